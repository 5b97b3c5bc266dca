package com.dalromex.calldirek2.widget.viewflow;

/**
 * Provides titles for the views of a flow.
 * 
 */
public interface TitleProvider {

	/**
	 * Returns the title associated with the specified position.
	 * 
	 * @param position
	 *            The position of the item whose data we want within the
	 *            adapter's data set.
	 * 
	 * @return The title at the specified position.
	 */
	public String getTitle(int position);

}
