/*
 * Hands out increasing request codes from a thread-safe counter; the first call returns 1, and the
 * count restarts with the process.
 */
package com.mivorio.dev378700.app435370;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one on every call, so no PendingIntent is reused. */
public final class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
