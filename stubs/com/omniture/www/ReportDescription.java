// Stands in for the analytics vendor's report API type com.omniture.www.ReportDescription (one report request).
package com.omniture.www;

/**
 * Each setter stores its argument as given, arrays by reference, and each getter returns it
 * unchanged.
 */
public class ReportDescription {
    private String reportSuiteID, dateFrom, dateTo;
    private ReportDefinitionElement[] elements;
    private ReportDefinitionMetric[] metrics;
    public String getReportSuiteID() { return reportSuiteID; }
    public void setReportSuiteID(String v) { reportSuiteID = v; }
    public String getDateFrom() { return dateFrom; }
    public void setDateFrom(String v) { dateFrom = v; }
    public String getDateTo() { return dateTo; }
    public void setDateTo(String v) { dateTo = v; }
    public ReportDefinitionElement[] getElements() { return elements; }
    public void setElements(ReportDefinitionElement[] v) { elements = v; }
    public ReportDefinitionMetric[] getMetrics() { return metrics; }
    public void setMetrics(ReportDefinitionMetric[] v) { metrics = v; }
}
