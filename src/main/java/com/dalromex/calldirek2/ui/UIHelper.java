/*
 * Converts density-independent pixels to screen pixels.
 */
package com.dalromex.calldirek2.ui;

import android.content.Context;

/**
 * Screen measures for code that places views itself.
 */
public final class UIHelper {

	private UIHelper() {
	}

	/**
	 * @return the pixels of dp on this screen, rounded to the nearest
	 */
	public static int getDpAsPx(Context context, int dp) {
		// E.g. 3 dp at density 1.5 gives 4.5, which Math.round makes 5.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

}
