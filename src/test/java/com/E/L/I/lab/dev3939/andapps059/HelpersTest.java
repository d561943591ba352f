/*
 * Checks two helpers under Robolectric: TimeFormatter's clock strings at the minute and hour
 * boundaries, and BlinkTicker's half-second ticking on the main looper, which the shadow looper's
 * simulated clock advances with no real waiting.
 */
package com.E.L.I.lab.dev3939.andapps059;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void timeFormatter() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 59999 ms shows as 0:59, so partial seconds are dropped rather than rounded up.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599000));
		// 3599000 ms is the last value shown without an hour field; one second more adds the hour
		// and pads the minutes to two digits.
		assertEquals("1:00:00", TimeFormatter.format(3600000));
	}

	@Test
	public void blinkTickerTicksEveryHalfSecondBetweenStartAndStop() {
		AtomicInteger ticks = new AtomicInteger();
		BlinkTicker ticker = new BlinkTicker(ticks::incrementAndGet);
		// A stop before any start and a second start in a row must not double the ticks: after 500
		// ms there is exactly one.
		ticker.stop();
		ticker.start();
		ticker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, ticks.get());
		// A start while already running keeps one tick per 500 ms, so 1000 ms more adds two,
		// making 3.
		ticker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3, ticks.get());
		ticker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks.get());
		ticker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(4, ticks.get());
	}
}
