/*
 * Repeats a Runnable on the main thread every PERIOD_MS ms: repeater runs the tick and posts
 * itself again, and stop removes the pending post. The first tick comes one period after start,
 * not at once.
 */
package com.mivorio.dev378700.app435370;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed period from start() until stop(). */
public class Blinker {
	static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a blinker already running keeps its pace. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeater, PERIOD_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeater);
	}
}
