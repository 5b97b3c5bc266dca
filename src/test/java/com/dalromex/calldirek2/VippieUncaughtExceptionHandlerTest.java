/*
 * Checks that the default handler is a VippieUncaughtExceptionHandler, that a new one wrapping a
 * recording lambda passes the crash on unchanged, and that the last log line names both the
 * exception and its cause.
 */
package com.dalromex.calldirek2;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VippieUncaughtExceptionHandlerTest {

	@Test
	public void crashIsLoggedWithItsCausesAndHandedOn() {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof VippieUncaughtExceptionHandler);
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = (thread, ex) -> handedOn[0] = ex;
		RuntimeException crash = new RuntimeException("outer", new IllegalStateException("inner"));

		new VippieUncaughtExceptionHandler(previous).uncaughtException(Thread.currentThread(), crash);

		assertSame(crash, handedOn[0]);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// The latest log entry is taken as the crash report, so any log written after it would
		// break the check.
		String logged = logs.get(logs.size() - 1).msg;
		assertTrue(logged.contains("RuntimeException: outer"));
		assertTrue(logged.contains("IllegalStateException: inner"));
	}

}
