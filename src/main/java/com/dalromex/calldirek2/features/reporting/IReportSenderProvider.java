package com.dalromex.calldirek2.features.reporting;

/**
 * Iterface for handling report send
 */
public interface IReportSenderProvider {
	/**
	 * Method for handling the report.
	 * @param report the newly created report
	 * @return TRUE if the report was successfully handled
	 */
	boolean sendReport(Report report);
}
