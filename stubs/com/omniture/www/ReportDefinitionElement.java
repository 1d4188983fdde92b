// Stands in for the analytics vendor's report API type com.omniture.www.ReportDefinitionElement (a dimension of a report request).
package com.omniture.www;

public class ReportDefinitionElement {
    private String id;
    private Integer top;
    private ReportDefinitionSearch search;
    public ReportDefinitionElement() {}
    public ReportDefinitionElement(String id, Integer top, ReportDefinitionSearch search) { this.id = id; this.top = top; this.search = search; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Integer getTop() { return top; }
    public void setTop(Integer top) { this.top = top; }
    public ReportDefinitionSearch getSearch() { return search; }
    public void setSearch(ReportDefinitionSearch search) { this.search = search; }
}
