package com.dalromex.calldirek2.features.resources;

/**
 * An interface for getting resource feature.
 */
public interface IResourceProvider {
	/**
	 * Method called when we get the resource from the server
	 * @param resource - resource got from server
	 */
	void onResource(final String resource);
}
