/*
 * Static hooks for loading a content ad into a layout and for refreshing ads; both bodies are
 * empty, so calls change nothing.
 */
package com.mivorio.dev378700.app435370;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not part of this build. No ad is loaded: the ad layout stays empty.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
