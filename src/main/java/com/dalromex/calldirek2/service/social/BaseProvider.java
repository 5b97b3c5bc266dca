package com.dalromex.calldirek2.service.social;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Base provider is a base class for all account related operations.
 * It gives IAccountProvider interface methods async execution so all the actions are event-driven with IAccountProviderListener.
 */
public class BaseProvider {

	/**
	 * Single thread: tasks run one at a time in submission order, so requests from one provider
	 * never overlap.
	 */
	private ExecutorService mExecutor;
	
	BaseProvider() {
		mExecutor = Executors.newSingleThreadExecutor();
	}
	
	public void execute(Runnable r) {
		// Once release() has shut the executor down, this throws RejectedExecutionException.
		mExecutor.execute(r);
	}
	
	/**
	 * Release this object so no more actions can be executed from this one
	 */
	public void release() {
		if (mExecutor != null) {
			mExecutor.shutdown();
			try {
				if (!mExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
					mExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				mExecutor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
	}
}
