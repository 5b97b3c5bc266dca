package com.dalromex.calldirek2.features.search;

/**
 * Interface for search single number listener
 * 
 */
public interface INumberSearch {
	/**
	 * Implementations are called on the search worker thread, with start and end wrapping each
	 * check.
	 */
	void onSearchStart();
	void onSearchEnd();
	void onFoundVippieByNb(FoundUser fUser);
	void onNotFoundVippieByNb(String phoneNumber);
	
	
}
