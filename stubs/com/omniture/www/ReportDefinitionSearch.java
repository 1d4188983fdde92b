// Stands in for the analytics vendor's report API type com.omniture.www.ReportDefinitionSearch (keyword filter of an element).
package com.omniture.www;

public class ReportDefinitionSearch {
    private String[] keywords;
    public ReportDefinitionSearch() {}
    public ReportDefinitionSearch(String... keywords) { this.keywords = keywords; }
    public String[] getKeywords() { return keywords; }
    public void setKeywords(String[] keywords) { this.keywords = keywords; }
}
