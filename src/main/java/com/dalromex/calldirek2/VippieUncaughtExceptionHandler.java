/*
 * Catches crashes on any thread it is installed for, writes the whole cause chain to the app log,
 * shuts the logger down, and then passes the crash to the handler that was in place before.
 */
package com.dalromex.calldirek2;

import com.jalvatra.util.Log;

public class VippieUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	
	public VippieUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		// Any failure while logging or shutting the logger down is swallowed so that the previous
		// handler still runs.
		try {
			logStackTrace(ex);
			VippieApplication.destroyLogger();
		} catch (Throwable e) {
			/* no-op */
		}

		// With no previous handler, nothing happens after logging.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
		
	}
	
	private void logStackTrace(Throwable throwable) {
		
		// 512 is only the starting capacity; the buffer grows as needed.
		StringBuffer sb =  new StringBuffer(512);
		
		sb.append("UNCAUGHT EXCEPTION!");
		
		Throwable t = throwable;
		
		// Walks the cause chain, adding the message, the toString text and every stack frame for
		// each level, one per line.
		while (t != null) {
			
			sb.append(LINE_SEPARATOR);
			sb.append(t.getMessage());
			sb.append(" ");
			sb.append(t.toString());
			
			StackTraceElement[] trace = t.getStackTrace();
			
			if (trace != null) {
				for (StackTraceElement el : trace) {
					sb.append(LINE_SEPARATOR);
					sb.append(el.toString());
				}
			}
			
			sb.append(LINE_SEPARATOR);
			
			t = t.getCause();
			
		}
		
		Log.e(sb.toString());
		
	}

}
