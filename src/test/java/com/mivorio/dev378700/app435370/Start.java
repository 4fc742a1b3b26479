/*
 * Launches the main activity through its full setup lifecycle, then prints its title. It follows
 * this with the text of each visible text view, found by walking the window's view tree
 * depth-first from the decor view.
 */
package com.mivorio.dev378700.app435370;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric and prints what the launcher's screen shows (README: start). */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown is false when the view or any of its ancestors is not visible, so hidden text is
		// skipped.
		if (view instanceof TextView && view.isShown()) {
			System.out.println(((TextView)view).getText());
		}
		// A view group's own text, if any, is printed before its children are visited.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
