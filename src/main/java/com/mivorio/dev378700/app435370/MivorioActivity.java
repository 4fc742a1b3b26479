/*
 * Gives the audio screens a shared lifecycle. onCreate lets the subclass set its layout and, when
 * enabled, installs the toolbar, showing Up only when a parent screen can be found. onPostCreate
 * reports -1 colours to the swatch hook, then posts the ad hook to run later, skipping it if the
 * screen is finishing. Up is resolved by ActivityHelper: it takes the first name from
 * getParentClassNamesArray that both loads as a class and is declared in the manifest. That parent
 * is then started with clear-top, and this screen finishes.
 */
package com.mivorio.dev378700.app435370;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: it sets the screen's layout and toolbar, offers Up navigation to the
 * parent screen the subclass names, and calls the subclass hooks once the screen is built.
 */
public class MivorioActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the toolbar lookup, because R.id.toolbar is searched in the layout
		// it sets.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			// A layout without that view keeps whatever action bar the theme provides; Up is still
			// set on it below if one exists.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				// Up shows only when findParent finds a declared parent, the same test
				// onOptionsItemSelected makes before acting on it.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette is taken from artwork here: the theme's colours stand (-1).
		onToolbarSwatchReady(-1, -1);
		// Posting to the decor view runs the ad hook after the work already queued for the window;
		// the isFinishing check skips it for a screen closed in between.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	/** Sets the screen's layout; called from onCreate. */
	protected void setContentView() {
	}

	/** Class names of the screens Up leads to, the first reachable one taken. */
	public String[] getParentClassNamesArray() {
		// An empty array means findParent returns null, so Up is hidden and ignored unless a
		// subclass names parents.
		return new String[0];
	}

	protected boolean isParentReachable() {
		// The result is just whether findParent finds a parent; the null variant has no effect on
		// it.
		return ActivityHelper.isReachable(this, null);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** Called once the screen is shown, to load its ads. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's and the status bar's colours, -1 where there is none. */
	protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
		// Setting the activity title as well keeps getTitle(), which getActivityTitleForAnalytics
		// reads, equal to the toolbar title.
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// This repeats the lookup isParentReachable just made, walking the same names in the
			// same order, so it yields the same class.
			Class<?> parent = ActivityHelper.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and removes
				// the screens above it instead of stacking a new copy. finish() then drops this
				// screen even when the parent was not on the stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Finds the parent screen a MivorioActivity names. */
	public static class ActivityHelper {

		/**
		 * Whether the activity names a parent screen that this app declares. The variant names the
		 * look the parent is built in; every screen here is built in one.
		 */
		public static boolean isReachable(Activity activity, String variant) {
			return findParent(activity) != null;
		}

		static Class<?> findParent(Activity activity) {
			// Only a MivorioActivity can name parents; for any other activity there is no parent.
			if (!(activity instanceof MivorioActivity)) {
				return null;
			}
			for (String className : ((MivorioActivity)activity).getParentClassNamesArray()) {
				try {
					Class<?> parent = Class.forName(className);
					// A class that loads but is not declared in the manifest makes this throw
					// NameNotFoundException, so it is passed over like a missing class.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
					return parent;
				} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
					// not part of this build: try the next one
				}
			}
			// Null when the array is empty or no name both loads and is declared.
			return null;
		}
	}
}
