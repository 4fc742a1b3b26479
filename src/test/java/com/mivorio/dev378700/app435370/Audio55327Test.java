/*
 * Configures AudioScreenTestBase for Audio55327: four rows, asset at row 0, stream at row 3;
 * expandable and thirdTag keep the base defaults.
 */
package com.mivorio.dev378700.app435370;

import android.app.Activity;

public class Audio55327Test extends AudioScreenTestBase {
	@Override
	protected Class<? extends Activity> screen() {
		return Audio55327.class;
	}

	@Override
	protected int titleRes() {
		return R.string.Audio55327_activity_title;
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
