/*
 * Checks that millisecond durations format as m:ss under an hour and as h:mm:ss from an hour up.
 */
package com.mivorio.dev378700.app435370;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void minutesAndSecondsThenHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms becomes 65 s, that is 1:05, so partial seconds are dropped, not rounded.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:07", TimeFormatter.format(3607000));
	}
}
