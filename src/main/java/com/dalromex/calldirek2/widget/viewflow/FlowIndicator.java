/*
 * Lets an indicator bind to a ViewFlow, hearing its switches and scrolls.
 */
package com.dalromex.calldirek2.widget.viewflow;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	public void setViewFlow(ViewFlow viewFlow);

	public void onScrolled(int h, int v, int oldh, int oldv);
}
