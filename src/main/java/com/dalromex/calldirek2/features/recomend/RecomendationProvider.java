/*
 * Sends recommender requests to one web service endpoint on background threads and reports the
 * outcome to the listener set through setRecomendationProvider. The two public setters check the
 * value for its type and post it under the keys "t" and "v". A reply longer than three characters
 * is then treated as JSON, and a shorter one as a numeric status code. getRecomender posts an
 * empty parameter list and, when the reply parses, passes its "t" and "v" fields to
 * onWhoRecomendsResponse. The listener must be set before any request starts, since each worker
 * thread reads mProvider when its reply arrives.
 */
package com.dalromex.calldirek2.features.recomend;

import com.dalromex.calldirek2.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider for recomendation feature.
 */
public class RecomendationProvider {

	/**
	 * These keys are used both for the outgoing form fields and for the fields read back from the
	 * JSON reply.
	 */
	private static final String RECOMENDER_KEY_TYPE = "t";
	private static final String RECOMENDER_KEY_VALUE = "v";
	
	private static final String WS_RECOMENDATION_LINK = "https://ercs.app.example/reco.ashx";
	
	/**
	 * If the application identifier in the db, i.e. trying to set second time
	 */
	private static final int RECOMENDER_ALREADY_SET = 426;//426 error
	private static final int RECOMENDER_GET_ERROR = -1;
	private static final int RECOMENDER_SET_ERROR = -2;
	
	/**
	 * This listener is called only from the worker threads started in this class, never on the
	 * caller's thread.
	 */
	protected IRecomendationProvider mProvider;
	/**
	 * A type of recomender. Username, i.e. login.
	 */
	public static final String RECOMENDER_TYPE_USER_NAME = "un";
	/**
	 * A type for recomender. Phone number.
	 */
	public static final String RECOMENDER_TYPE_PHONE_NUMBER = "pn";
	
	//minimum length of correct phone number
	private static final int LENGTH_PHONENUMBER_MIN = 7;
	//maximum length of correct phone number
	private static final int LENGTH_PHONENUNUMBER_MAX = 15;
	//minimum length of correct vippie id
	private static final int LENGTH_ID_MIN = 6;
	
	
	public void setRecomendationProvider(IRecomendationProvider recomendProvider){
		mProvider = recomendProvider;
	}
	
	//sets a username as recomender
	public void setRecomenderFromUsername(String username){
		setRecomender(RECOMENDER_TYPE_USER_NAME, username);
	}
	
	//sets a phone number
	public void setRecomenderFromPhonenumber(String ph_number){
		setRecomender(RECOMENDER_TYPE_PHONE_NUMBER,ph_number);
	}
	
	/**
	 * Gets recomended by user
	 */
	public void getRecomender(){
		
		final Thread getRecomended = new Thread(){
			public void run(){
				List<NameValuePair> list = new ArrayList<NameValuePair>(); 
				String response = request(list);
				handleGetResponse(response);
			}
		};
		getRecomended.start();
		
	}
	
	protected void handleGetResponse(String response){
		// Replies of three characters or fewer are dropped with no callback; a reply without "t"
		// or "v" is logged and also gives no callback.
		if(response.length() > 3){
			JSONObject json;
			try {
				json = new JSONObject(response);
				final String type = json.getString(RECOMENDER_KEY_TYPE);
				final String value = json.getString(RECOMENDER_KEY_VALUE);
				mProvider.onWhoRecomendsResponse(type, value);
			} catch (JSONException e) {
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		}
	}

	
	private void setRecomender(final String type, final String value){
		
		// Invalid input sends nothing and triggers no callback; list and value are final so the
		// anonymous thread can capture them.
		if(isSetInputDataCorrect(value, type)){
			//create list of nameValuePairs
			final List<NameValuePair> list = new ArrayList<NameValuePair>(2);
			
			list.add(new BasicNameValuePair(RECOMENDER_KEY_TYPE, type));
			list.add(new BasicNameValuePair(RECOMENDER_KEY_VALUE, value));
			
			final Thread setRecomended = new Thread(){
				public void run(){
					
					final String response = request(list);
					
					handleSetResponse(response, value);
					
				}
			};
			setRecomended.start();
		}
		
	}
	
	private boolean isSetInputDataCorrect(String data, String type) {
		boolean isCorrect = false;
		
		// Phone numbers pass on length alone, 7 to 15 characters inclusive, with no check on the
		// characters. User names need at least 6 ASCII letters, so "abcdef" passes and "abc123"
		// fails. Any other type is rejected.
		if(RECOMENDER_TYPE_PHONE_NUMBER.equals(type)){
			int len = data.length();
			if(len >= LENGTH_PHONENUMBER_MIN && len <= LENGTH_PHONENUNUMBER_MAX){
				isCorrect = true;
			}
		}
		else{
			if(RECOMENDER_TYPE_USER_NAME.equals(type)){
				if(data.length()>=LENGTH_ID_MIN && hasOnlyLetters(data)){
					isCorrect = true;
				}
			}
		}
		
		return isCorrect;
	}
	
	public boolean hasOnlyLetters(String s) {
	    return s.matches("^[a-zA-Z]+$");
	} 
	
	
	private void handleSetResponse(final String response, final String value) {
		Log.d("RecomendationProvider set response: " + response);
		// A longer reply is only checked to be JSON, and no callback follows. A reply of three
		// characters or fewer is read as a status code such as "426".
		if(response.length() > 3){
			try {
				new JSONObject(response);
			} catch (JSONException e) {
				Log.e("Problem parsing recomenderSet response: ", e);
			}
		}
		else{
			try{
				// parseInt throws on a non-numeric reply, the empty one included; that lands in
				// the catch below and gives no callback.
				handleSetError(response, value);
			}
			catch(Exception e){
				Log.e("RecomendationProvider: recomender set, p[roblem parsing response",e);
			}
		}
	}

	private void handleSetError(String responseStatusCode, String identifier) {
		int errorCode = Integer.parseInt(responseStatusCode);
		switch(errorCode){
	
			// 426 goes to onRecomenderAlreadySet with the value that was sent, while every other
			// code, e.g. "500", goes to onRecomenderSetResponse as the raw string.
			case RECOMENDER_ALREADY_SET:
					mProvider.onRecomenderAlreadySet(identifier);
				break;
				
			default:
					mProvider.onRecomenderSetResponse(responseStatusCode);
				break;
		}
	}

	
	private String request(List <NameValuePair>nameValuePairs){
		// This starts as the empty string, so when the post throws, the callers' length check sees
		// a reply of length zero.
		String response = "";
		if(nameValuePairs != null){
			FastPostHttpUserAuth httpPost = new FastPostHttpUserAuth();
			try {
				response = httpPost.request(nameValuePairs, WS_RECOMENDATION_LINK);
				Log.d("response: " + response);
				return response;
			} catch (Exception e) {
				Log.e(e);
			}
		}
		return response;
	}
	
	
}
