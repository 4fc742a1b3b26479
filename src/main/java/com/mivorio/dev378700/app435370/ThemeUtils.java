/*
 * Resolves single theme attributes through obtainStyledAttributes and recycles each TypedArray in
 * a finally block. It also derives the active and inactive control colours from the theme's text
 * colours.
 */
package com.mivorio.dev378700.app435370;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour the theme gives the attribute, 0 where it gives none. */
	public static int getAttrColor(Context context, int attr) {
		// With a one-element attribute array, the value sits at index 0.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource (e.g. a style) the theme gives the attribute, 0 where it gives none. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The context themed with the style (e.g. the toolbar's theme overlay). */
	public static Context createThemedContext(Context context, int resId) {
		return new ContextThemeWrapper(context, resId);
	}

	/** The active control colour: the theme's primary text colour. */
	public static int getPrimaryColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	/** The inactive control colour: the active colour at the opacity of the theme's secondary text. */
	public static int getSecondaryTextColor(Context context, int activeColor) {
		int secondary = getAttrColor(context, android.R.attr.textColorSecondary);
		// Takes only the alpha byte of the secondary colour and the RGB of the active one. For
		// example, secondary 0x80FFFFFF and active 0xFF123456 give 0x80123456. A theme without
		// textColorSecondary yields alpha 0, which is fully transparent.
		return (Color.alpha(secondary) << 24) | (activeColor & 0x00FFFFFF);
	}
}
