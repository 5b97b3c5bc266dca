package com.dalromex.calldirek2.features.recomend;

/**
 * An interface for handling events related with getting recomendation data. All methods are called from non-UI thread. 
 */
public interface IRecomendationProvider {

	/**
	 * A method called immediately when recomender is already set
	 * @param identifier - the recomender value which was tried to be set
	 */
	void onRecomenderAlreadySet(String identifier);
	/**
	 * A method called when setting the recomender returned a status code other than already set
	 * @param identifier - the status code returned by the server
	 */
	void onRecomenderSetResponse(String identifier);
	/**
	 * A method called when we got the recomender response
	 * @param identifier1 - one of {@link RecomendationProvider#RECOMENDER_TYPE_USER_NAME} or {@link RecomendationProvider#RECOMENDER_TYPE_PHONE_NUMBER}
	 * @param identifier2 - depends on type from identifier one
	 */
	void onWhoRecomendsResponse(String identifier1, String identifier2);

}
