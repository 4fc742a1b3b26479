/*
 * Configures AudioScreenTestBase for Audio55312: four rows, asset at row 0, stream at row 3;
 * expandable and thirdTag keep the base defaults.
 */
package com.mivorio.dev378700.app435370;

import android.app.Activity;

public class Audio55312Test extends AudioScreenTestBase {
	@Override
	protected Class<? extends Activity> screen() {
		return Audio55312.class;
	}

	@Override
	protected int titleRes() {
		return R.string.Audio55312_activity_title;
	}

	@Override
	protected int rows() {
		return 4;
	}

	@Override
	protected int assetRow() {
		return 0;
	}

	@Override
	protected int streamRow() {
		return 3;
	}
}
