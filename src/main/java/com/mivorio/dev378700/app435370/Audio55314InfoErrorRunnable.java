package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55314InfoErrorRunnable implements Runnable {

	final Audio55314 this$0;

	Audio55314InfoErrorRunnable(Audio55314 audio_55314) {
		this.this$0 = audio_55314;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
