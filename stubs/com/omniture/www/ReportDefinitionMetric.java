// Stands in for the analytics vendor's report API type com.omniture.www.ReportDefinitionMetric (a metric of a report request).
package com.omniture.www;

public class ReportDefinitionMetric {
    private String id;
    public ReportDefinitionMetric() {}
    public ReportDefinitionMetric(String id) { this.id = id; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
