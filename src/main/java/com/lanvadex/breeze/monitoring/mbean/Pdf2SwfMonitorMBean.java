/*
 * Operations of the pdf2swf category; execute converts the boolean, long and int arguments from
 * the request parameter text.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface Pdf2SwfMonitorMBean {
	public void enablePdf2Swf(boolean enable);
	public void abortPdf2SwfConversion(long scoId) throws Exception;
	public void abortAllPdf2SwfConversions();
	public void setConcurrencyLimit(int limit);
}
