/*
 * Checks, on Robolectric's main looper, that a Blinker runs its callback once every PERIOD_MS
 * while started and never after stop(), and that a second start() does not speed it up.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest {
	private int ticks;

	@Test
	public void ticksAtItsPeriodUntilStopped() {
		Blinker blinker = new Blinker(new Runnable() {
			@Override
			public void run() {
				ticks++;
			}
		});
		blinker.start();
		blinker.start(); // a second start keeps the pace
		// Idling the looper for three periods runs exactly the callbacks due in that span, so
		// three ticks means the doubled start() left a single schedule.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.PERIOD_MS));
		assertEquals(3, ticks);
		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.PERIOD_MS));
		assertEquals(3, ticks);
	}
}
