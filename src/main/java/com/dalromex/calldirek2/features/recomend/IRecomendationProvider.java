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
	 * @param statusCode - the status code returned by the server
	 */
	void onRecomenderSetResponse(String statusCode);
	/**
	 * A method called when we got the recomender response
	 * @param type - one of {@link RecomendationProvider#RECOMENDER_TYPE_USER_NAME} or {@link RecomendationProvider#RECOMENDER_TYPE_PHONE_NUMBER}
	 * @param value - depends on type
	 */
	void onWhoRecomendsResponse(String type, String value);

}
