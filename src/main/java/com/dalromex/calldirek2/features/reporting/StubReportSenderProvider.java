package com.dalromex.calldirek2.features.reporting;

/**
 * Implmentation of {@link IReportSenderProvider} which does nothing with the reports.
 */
public class StubReportSenderProvider implements IReportSenderProvider {

	/**
	 * Returning true makes ReportsManager drop every due report from storage as if it had been
	 * sent.
	 */
	@Override
	public boolean sendReport(Report report) {
		//do nothing with the report
		return true;
	}

}
