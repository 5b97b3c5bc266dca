package com.dalromex.calldirek2.features.reporting;

import com.dalromex.calldirek2.VippieApplication;
import com.dalromex.calldirek2.settings.SettingsEditor;
import com.jalvatra.util.Log;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager for handling reports, sending etc. 
 */

public class ReportsManager {

	//1 hour in milliseconds
	public static final long HOUR = 1000 * 60 * 60;
	//one day
	public static final long SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS = 24 * HOUR;
	//after one day of unavailable
	
	/**
	 * Sets that the user has successfully connected to report's data.
	 * @param report
	 */
	public void reportSuccesConnection(Report report){
		try{
			SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
			
			// Holds a JSON array string of serialised reports, or "" when none are stored.
			final String failedConnections = settingsEditor.get("settings_key_complex_connection_info").getValue();
			
			Set<Report> dbReports = deserialiseStoredReports(failedConnections);
			
			// The lookup uses Report's equals and hashCode, because the reports are in a HashSet.
			if(dbReports.contains(report)){
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]. Clearing its history report",report.getType(),report.getIp()));
				//removing from db
				dbReports.remove(report);
			}
			else{
				Log.d(String.format("ReportsManager Connected succesfull to service [%s] with IP [%s]",report.getType(),report.getIp()));
			}
			//send previous failed reports
			if(!dbReports.isEmpty()){
				sendFailedConnectionReports(dbReports);
			}
			
			// Always written back, so both the cleared report and any reports sent successfully
			// leave storage.
			settingsEditor.get("settings_key_complex_connection_info").setValue(serialiseReports(dbReports));
			settingsEditor.commit();
			
			
		}
		catch(JSONException jex){
			Log.w("ReportsManager.reportSuccesConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info",jex);
		}
	}
	
	/**
	 * Sets that the user has failed to connect to this report domain
	 * @param newReport the newly created report
	 */
	public void reportFailedConnection(Report newReport){
		try{
			SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
			
			final String failedConnections = settingsEditor.get("settings_key_complex_connection_info").getValue();
			
			Set<Report> dbReports = deserialiseStoredReports(failedConnections);
			
			// An equal report already stored is kept, not replaced, so the first recorded failure
			// date stays and its age keeps growing.
			if(!dbReports.contains(newReport)){
				Log.d(String.format("ReportsManager Set unavaiable service [%s] with IP [%s] with date [%s]",newReport.getType(),newReport.getIp(),new Date(newReport.getDate()).toString()));
				//add to db
				dbReports.add(newReport);
				settingsEditor.get("settings_key_complex_connection_info").setValue(serialiseReports(dbReports));
				settingsEditor.commit();
			}
			
			
			
		}
		catch(JSONException jex){
			Log.w("ReportsManager.reportFailedConnection Problem with serialise/deserialise object from settings: settings_key_complex_connection_info",jex);
		}
	}

	/**
	 * First we check which reports can be send basing on timestamp, if true do send one
	 * @param reportsToSend
	 */
	private void sendFailedConnectionReports(Set<Report> reportsToSend){
		final long currentTime = System.currentTimeMillis();
		
		final IReportSenderProvider senderProvider = VippieApplication.getFeaturesManager().getReportSenderProvider(); 
		
		for(final Iterator<Report> it = reportsToSend.iterator();it.hasNext();){
			final Report dbReport = it.next();
			
			// Only failures older than 24 hours (86,400,000 ms) are sent. A failure stored 25
			// hours ago is sent, and one from 23 hours ago waits.
			if(currentTime-dbReport.getDate() > SEND_REPORT_WHEN_UNAVAIABLE_AFTER_IN_MS){
				Log.d(String.format("ReportsManager Service [%s] with IP [%s] is unavaiable since [%s]. Sending report",dbReport.getType(),dbReport.getIp(),new Date(dbReport.getDate()).toString()));
				
				// A report stays stored when sendReport returns false and is retried on the next
				// successful connection.
				if(senderProvider.sendReport(dbReport)){
					// Removes from the caller's set, which is then serialised.
					it.remove();
				}
				
			}
			else{
				Log.d(String.format("ReportsManager Still unavaiable service [%s] with IP [%s] since [%s]",dbReport.getType(),dbReport.getIp(),new Date(dbReport.getDate()).toString()));
			}
		}
	}
	
	
	/**
	 * Creates one string JSON array from reports set
	 * @param reports
	 * @return
	 * @throws JSONException
	 */
	private String serialiseReports(Set<Report> reports) throws JSONException{
		final JSONArray reportsJArray = new JSONArray();
		for(Report rep : reports){
			//serialise data and add it to array
			reportsJArray.put(rep.serialise());
		}
		
		//creates a valid one string json array
		return reportsJArray.toString();
	}
	
	/**
	 * Deserialises string db into set of lastConnectionsMade
	 * @param serialisedStrings database
	 * @return
	 * @throws JSONException 
	 */
	private Set<Report> deserialiseStoredReports(String serialisedStrings) throws JSONException{
		final Set<Report> dbReports = new HashSet<Report>();
		// "" means nothing is stored. A malformed string throws JSONException, and the caller then
		// logs it and saves nothing.
		if(!"".equals(serialisedStrings)){
			//we have data
			final JSONArray reportsArray = new JSONArray(serialisedStrings);
			for(int i = 0 ; i < reportsArray.length();i++){
				JSONObject currObject = reportsArray.getJSONObject(i);
				
				if(currObject != null){
					Report report = Report.deserialise(currObject);
					dbReports.add(report);
					
				}
			}
		}
		return dbReports;
	}
}
