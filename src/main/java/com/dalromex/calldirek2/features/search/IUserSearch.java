package com.dalromex.calldirek2.features.search;

import java.util.ArrayList;

/**
 * Interface for search user listener
 * 
 */
public interface IUserSearch {

	/**
	 * Searches for user options 
	 */
	void onStart();

	/**
	 * Sums all the search in one
	 */
	void onUpdateView();
	
	/**
	 * It fires when users are retrieved and waiting for display. Displays loading part of displaying.
	 * @param users Users to display
	 */
	void onUsersFound(ArrayList<FoundUser> users);
	
	/**
	 * Fires when user found by vippie id. Displays loading part
	 * @param fUser
	 */
	void onVippieId(ArrayList<FoundUser> fUser);
	
	/**
	 * Fires when user found by phone number. Displays loading part
	 * @param fUser
	 */
	void onNumber(ArrayList<FoundUser> fUser);
	
	/**
	 * Fires when user found by email. Displays loading part
	 * @param fUser
	 */
	void onEmail(ArrayList<FoundUser> fUser);
	
	
	/**
	 * It fires when loading has finished and has been completed. Displays loading part.
	 */
	void onEnd();
	
	/**
	 *  Called from a non UI thread so it can call UI thread
	 *  @param fUser
	 */
	void onFoundUserAdd(FoundUser fUser);
	
	/**
	 * Reports a search that failed.
	 */
	void onError();
	
}
