package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55329InfoErrorRunnable implements Runnable {
	final Audio55329 this$0;

	Audio55329InfoErrorRunnable(Audio55329 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(
			this$0,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
