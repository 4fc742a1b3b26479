package com.mivorio.dev378700.app435370;

import android.widget.Toast;

final class Audio55313InfoErrorRunnable implements Runnable {
	final Audio55313 this$0;

	Audio55313InfoErrorRunnable(Audio55313 param1) {
		this.this$0 = param1;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. The dialog is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
