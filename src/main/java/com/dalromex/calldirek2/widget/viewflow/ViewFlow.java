package com.dalromex.calldirek2.widget.viewflow;

/**
 * A flow of views that FlowIndicator follows. No screen of this build shows one: only the
 * listener type that FlowIndicator extends is here.
 */
public class ViewFlow {

	/**
	 * Told when the flow switches to another view.
	 */
	public interface ViewSwitchListener {
	}

}
