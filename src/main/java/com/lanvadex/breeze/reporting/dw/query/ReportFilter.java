/*
 * Carries one where-clause entry as three strings: field, comparison type and value; the
 * constructors differ only in how the value is turned into a string.
 */
package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;

import org.apache.log4j.Logger;

/**
 * This class represents an entry in the "where"
 * clause of a query.
 */
public class ReportFilter {
    private static final Logger logger = Logger.getLogger(ReportFilter.class);

    
    /**
     * These start as empty strings, so a filter built with the no-argument constructor returns
     * empty strings rather than null.
     */
    private String filterField = "";
    private String filterType = "";
    private String filterValue = "";
    
    
    public ReportFilter() {        
    }

    public ReportFilter(String field, String type, String value){
        filterField = field;
        filterType = type;
        // Only string values pass through Condition.addQuotes; numeric and boolean values are
        // stored as plain text.
        filterValue = Condition.addQuotes(value);
    }

    public ReportFilter(String field, String type, int value){
        filterField = field;
        filterType = type;
        // For example, 1 becomes "1", a float 2.5f becomes "2.5" and true becomes "true".
        filterValue = "" + value;
    }

    public ReportFilter(String field, String type, float value){
        filterField = field;
        filterType = type;
        filterValue = "" + value;
    }

    public ReportFilter(String field, String type, boolean value){
        filterField = field;
        filterType = type;
        filterValue = "" + value;
    }

    public String getFilterField() { return filterField; }
    public void setFilterField(String val) { this.filterField = val; }

    public String getFilterType() { return filterType; }
    public void setFilterType(String val) { this.filterType = val; }

    public String getFilterValue() { return filterValue; }
    /**
     * Stores the value as given, without the quoting the string constructor applies.
     */
    public void setFilterValue(String val) { this.filterValue = val; }
}
