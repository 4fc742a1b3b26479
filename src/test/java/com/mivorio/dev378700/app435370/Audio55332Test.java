/*
 * Runs the shared screen tests on Audio55332, a six-row list expanded through its PlaylistManager,
 * so the playlist server binds port 8089. The asset is at 0, the stream at 3, and the info dialog
 * shows "Jazz".
 */
package com.mivorio.dev378700.app435370;

import android.app.Activity;

public class Audio55332Test extends AudioScreenTestBase {
	@Override
	protected Class<? extends Activity> screen() {
		return Audio55332.class;
	}

	@Override
	protected int titleRes() {
		return R.string.Audio55332_activity_title;
	}

	@Override
	protected int rows() {
		return 6;
	}

	@Override
	protected int assetRow() {
		return 0;
	}

	@Override
	protected int streamRow() {
		return 3;
	}

	@Override
	protected boolean expandable() {
		return true;
	}

	@Override
	protected String thirdTag() {
		return "Jazz";
	}
}
