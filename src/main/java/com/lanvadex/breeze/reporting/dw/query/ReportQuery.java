package com.lanvadex.breeze.reporting.dw.query;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class represents a complete query to be run against the Breeze 
 * database.
 */
public class ReportQuery {
    private static final Logger logger = Logger.getLogger(ReportQuery.class);

    
    //** PROTECTED MEMBER VARIABLES ***********************************************************

    protected String reportName;
    /**
     * Every list starts empty and non-null. A setter replaces it with the caller's list, which the
     * matching add method then changes; passing null makes that add method throw
     * NullPointerException.
     */
    protected List<String> selectElements = new ArrayList<>();
    protected List<String> noDisplayElements = new ArrayList<>();
    protected List<String> orderByElements = new ArrayList<>();
    protected List<ReportFilter> filters = new ArrayList<>();
    protected List<ComplexFilter> complexFilters = new ArrayList<>();
    /**
     * A single flag covers the whole query rather than each order-by element.
     */
    protected boolean orderAscending = true;
    protected List<String> mergeElements = new ArrayList<>();
    protected java.util.Map<String, String> hideElements = new java.util.LinkedHashMap<>();
    protected String reportManager;
    protected String commandText;
    protected List<Object> parameters = new ArrayList<>();

    public void addMergeElement(String column) { mergeElements.add(column); }
    public void addHideElement(String column, String value) { hideElements.put(column, value); }
    public void setReportManager(String reportManager) { this.reportManager = reportManager; }
    /** The SQL built for this query by a ReportQueryFactory. */
    public String getCommandText() { return commandText; }
    public void setCommandText(String commandText) { this.commandText = commandText; }
    /** Values of the statement's "?" parameters, in order (empty for the string factory). */
    public List<Object> getParameters() { return parameters; }
    public void setParameters(List<Object> parameters) { this.parameters = parameters; }

    
    // xml constants
    public static final String CONNECT_QUERY = "connect-reporting-query";

    
    //** PUBLIC MEMBER METHODS ****************************************************************
    /**
     * This method returns the name property of this object.
     * 
     * @return The name of this report
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * This method sets the name property of this object.
     * 
     * @param reportName The report name
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }
        
    /**
     * This method sets the list of strings that represent the names of those
     * columns to be placed in the displayed report. 
     * 
     * @param selectElements A List of Strings giving the names of the selected elements
     */
    public void setSelectElements(List<String> selectElements) {
        // The caller's list is kept, not copied.
        this.selectElements = selectElements;
    }

    /**
     * This method adds one element to the list of stings that represent each select
     * element to be placed in the displayed report.
     * 
     * @param select The name of the element being selected
     */
    public void addSelectElement(String select) {
        this.selectElements.add(select);
    }
    
    /**
     * This method adds one element to the list of stings that represent the select
     * elements that are not to be placed in the displayed report.
     * 
     * @param noDisplay The name of the element being selected
     */
    public void addNoDisplayElement(String noDisplay) {
        this.noDisplayElements.add(noDisplay);
    }
    
    /**
     * This method sets the list of strings that represent the names of those
     * columns to be used in the order by clause of the report query to be 
     * executed. 
     * 
     * @param orderByElements A List of Strings giving the names of the order by elements
     */
    public void setOrderByElements(List<String> orderByElements) {
        this.orderByElements = orderByElements;
    }

    /**
     * This method adds one element to the list of strings that represent each 
     * column to be used in the order by clause.
     */
    public void addOrderByElement(String order) {
        this.orderByElements.add(order);
    }

    /**
     * This method sets the list of Objects that represent the conditions to 
     * be used in the where clause of the report query to be executed.
     *  
     * @param filters A List of ReportFilter Objects
     */
    public void setFilters(List<ReportFilter> filters) {
        this.filters = filters;
    }

    /**
     * This method appends one ReportFilter Object to the list of Objects used in 
     * the where clause of the report query to be executed.
     * 
     * @param filter The <code>ReportFilter</code> Object to be added
     */
    public void addFilter(ReportFilter filter) {
        this.filters.add(filter);
    }
    
    /**
     * Gets the list of ReportFilter Objects that represent the conditions to 
     * be used in the where clause of the report query to be executed.
     */
    public List<ReportFilter> getFilters() {
        // Returns the live list, so changes made by the caller alter this query.
        return this.filters;
    }
    
    /**
     * Sets the list of ComplexFilter Objects that represent parenthesized
     * conditions to be used in the where clause of the report query to be 
     * executed.
     * 
     * @param complexFilters A List of ComplexFilter Objects
     */
    public void setComplexFilters(List<ComplexFilter> complexFilters) {
        this.complexFilters = complexFilters;
    }

    /**
     * Appends a single ComplexFilter Object to the list of those used to
     * represent parenthesized conditions to be used in the where clause of 
     * the report query to be executed.
     * 
     * @param complexFilter The <code>ComplexFilter</code> Object to be added
     */
    public void addComplexFilter(ComplexFilter complexFilter) {
        this.complexFilters.add(complexFilter);
    }
   
    /**
     * Returns the list of ComplexFilter Objects used to represent parenthesized
     * conditions to be used in the where clause of the report query to be 
     * executed.
     * 
     * @return List of ComplexFilter Objects in the query object
     */
    public List<ComplexFilter> getComplexFilters() {
        // Returns the live list, so changes made by the caller alter this query.
        return this.complexFilters;
    }
    
    /**
     * Determines whether the results of this query are to be ordered
     * in ascending or descending fashion.
     * 
     * @return <code>true</code> if ascending; <code>false</code> otherwise
     */
    public boolean isOrderAscending() {
        return orderAscending;
    }

    /**
     * Sets whether the results of this query are to be ordered in ascending 
     * or descending fashion.
     * 
     * @param orderAscending <code>true</code> if ascending; <code>false</code> otherwise
     */
    public void setOrderAscending(boolean orderAscending) {
        this.orderAscending = orderAscending;
    }
    
    /**
     * Returns the list of strings that represent each column to be used in the
     * order by clause of the query.
     * 
     * @return List of order by columns for this query
     */
    public List<String> getOrderByElements() {
        // Returns the live list, so changes made by the caller alter this query.
        return this.orderByElements;
    }

     /**
     * This method returns the list of strings that represent the names of those
     * columns to be placed in the displayed report.
     * 
     * @return List of names of the selected elements
     */
    public List<String> getSelectElements() {
        // Returns the live list, so changes made by the caller alter this query.
        return this.selectElements;
    }
    
    /**
     * This method returns the list of strings that represent the names of those
     * columns that are not to be placed in the displayed report,  but are
     * still to be fetched by the query.  
     * 
     * @return List of names of the non-displayed elements
     */
    public List<String> getNoDisplayElements() {
        // Returns the live list, so changes made by the caller alter this query.
        return this.noDisplayElements;
    }
    
    
    //PUBLIC STATIC METHODS
    /**
     * This method is here for testing purposes only.
     */
    public static void main(String[] args) {
        // Only this example runs from main; the other examples run only when called directly.
        scoExample1();
    }

    /**
     * Selects five sco columns, orders by sco_name and keeps rows whose sco_type is curriculum. It
     * prints the built query and then writes it as XML to a fixed local path.
     */
    public static void scoExample1() {
        ReportQuery scoQuery = new ReportQuery();
        scoQuery.setReportName("sco-report");
        scoQuery.addSelectElement("sco_id");
        scoQuery.addSelectElement("sco_version_date_created");
        scoQuery.addSelectElement("sco_name");        
        scoQuery.addSelectElement("test_out_subject_sco_id");
        scoQuery.addSelectElement("test_out_target_sco_id");
        scoQuery.addOrderByElement("sco_name");
        // The String constructor passes "curriculum" through Condition.addQuotes.
        ReportFilter curriculumFilter = new ReportFilter("sco_type", "=", "curriculum");
        scoQuery.addFilter(curriculumFilter);
        // Any exception from building the query or writing the XML is caught here and only its
        // message is printed. A null message prints "null", and no stack trace is kept.
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            factory.buildReportQueryStatement(null, scoQuery);
            String query = scoQuery.getCommandText();
            System.out.println(query);
                    
            factory.outputQueryToXML(scoQuery, "c:\\query");
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }       

    /**
     * Orders first by display_sequence and then by last_name, in the order the elements are added.
     */
    public static void slideViewExample1() {
        ReportQuery slideViewQuery = new ReportQuery();
        slideViewQuery.setReportName("slide-view-report");
        slideViewQuery.addSelectElement("sco_name");
        slideViewQuery.addSelectElement("slide_view_id");
        slideViewQuery.addSelectElement("date_slide_viewed");
        slideViewQuery.addSelectElement("display_sequence");        
        slideViewQuery.addSelectElement("first_name");
        slideViewQuery.addSelectElement("last_name");        
        slideViewQuery.addOrderByElement("display_sequence");
        slideViewQuery.addOrderByElement("last_name");
        // The int constructor stores 1 as the unquoted text "1".
        ReportFilter displaySeqFilter = new ReportFilter("display_sequence", "=", 1);
        slideViewQuery.addFilter(displaySeqFilter);
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            factory.buildReportQueryStatement(null, slideViewQuery);
            String query = slideViewQuery.getCommandText();
            System.out.println(query);
                    
            factory.outputQueryToXML(slideViewQuery, "c:\\query");
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }
 
    /**
     * Restricts rows to those whose activity_type is enrolled, ordered by start date.
     */
    public static void activityExample1() {
        ReportQuery activityQuery = new ReportQuery();
        activityQuery.setReportName("activity-report");
        activityQuery.addSelectElement("sco_name");
        activityQuery.addSelectElement("sco_type");
        activityQuery.addSelectElement("date_activity_started");        
        activityQuery.addSelectElement("date_activity_finished");
        activityQuery.addSelectElement("first_name");
        activityQuery.addSelectElement("last_name");        
        activityQuery.addOrderByElement("date_activity_started");
        ReportFilter displaySeqFilter = new ReportFilter("activity_type", "=", "enrolled");
        activityQuery.addFilter(displaySeqFilter);
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            factory.buildReportQueryStatement(null, activityQuery);
            String query = activityQuery.getCommandText();
            System.out.println(query);
                    
            factory.outputQueryToXML(activityQuery, "c:\\query");
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }

    /**
     * Unlike the other examples, this one adds no filter and writes no XML file; it only builds
     * and prints the query.
     */
    public static void trainingStatusExample1() {
        ReportQuery statusQuery = new ReportQuery();
        statusQuery.setReportName("training-status-report");
        statusQuery.addSelectElement("sco_name");
        statusQuery.addSelectElement("sco_type");
        statusQuery.addSelectElement("last_activity_date");
        statusQuery.addSelectElement("number_not_taken");
        statusQuery.addSelectElement("number_passed");
        statusQuery.addSelectElement("number_failed");
        statusQuery.addSelectElement("number_complete");
        statusQuery.addSelectElement("number_incomplete");
        statusQuery.addSelectElement("number_enrolled");
        statusQuery.addSelectElement("score");
        statusQuery.addSelectElement("max_possible_score");
        statusQuery.addSelectElement("attempt_number");
        // The ordering column is not one of the select elements added above.
        statusQuery.addOrderByElement("current_status");
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            factory.buildReportQueryStatement(null, statusQuery);
            String query = statusQuery.getCommandText();
            System.out.println(query);
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }
  
    public static void answerExample1() {
        ReportQuery answerQuery = new ReportQuery();
        answerQuery.setReportName("answer-report");
        answerQuery.addSelectElement("sco_name");
        answerQuery.addSelectElement("sco_type");
        answerQuery.addSelectElement("response");
        answerQuery.addSelectElement("score");
        answerQuery.addSelectElement("question_score");        
        answerQuery.addSelectElement("first_name");
        answerQuery.addSelectElement("last_name");        
        answerQuery.addOrderByElement("sco_name");
        // The timestamp is passed as a String, so it is quoted by addQuotes before the >=
        // comparison.
        ReportFilter displaySeqFilter = new ReportFilter("date_answered", ">=", "2006-04-17 20:28:50.670");
        answerQuery.addFilter(displaySeqFilter);
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            factory.buildReportQueryStatement(null, answerQuery);
            String query = answerQuery.getCommandText();
            System.out.println(query);
                    
            factory.outputQueryToXML(answerQuery, "c:\\query");
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }

    /**
     * No filter is added, so every row matching the selected columns is returned.
     */
    public static void groupMembershipExample1() {
        ReportQuery groupMembershipQuery = new ReportQuery();
        groupMembershipQuery.setReportName("group-membership-report");
        groupMembershipQuery.addSelectElement("group_name");
        groupMembershipQuery.addSelectElement("group_description");
        groupMembershipQuery.addSelectElement("first_name");        
        groupMembershipQuery.addSelectElement("last_name");        
        groupMembershipQuery.addOrderByElement("group_name");
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            factory.buildReportQueryStatement(null, groupMembershipQuery);
            String query = groupMembershipQuery.getCommandText();
            System.out.println(query);
                    
            factory.outputQueryToXML(groupMembershipQuery, "c:\\query");
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }

    public static void questionExample1() {
        ReportQuery questionQuery = new ReportQuery();
        questionQuery.setReportName("question-report");
        questionQuery.addSelectElement("sco_name");
        questionQuery.addSelectElement("question_description");
        questionQuery.addSelectElement("question_score");
        questionQuery.addSelectElement("number_correct");
        questionQuery.addSelectElement("number_incorrect");
        questionQuery.addSelectElement("response_display_sequence");
        questionQuery.addSelectElement("response_description");
        questionQuery.addOrderByElement("sco_name");
        // Restricts rows to those whose sco_type is course, whatever the variable name suggests.
        ReportFilter meetingFilter = new ReportFilter("sco_type", "=", "course");
        questionQuery.addFilter(meetingFilter);
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            factory.buildReportQueryStatement(null, questionQuery);
            String query = questionQuery.getCommandText();
            System.out.println(query);
                    
            factory.outputQueryToXML(questionQuery, "c:\\query");
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }

    /**
     * Reads the query from the same path the other examples write to, so it depends on one of them
     * having run first. Any failure while reading or building only prints a message.
     */
    public static void fileExample1() {
        try {
            ReportQueryFactory factory = new ReportQueryStringFactory();
            ReportQuery query = factory.constructQueryFromFile("c:\\query");           
            factory.buildReportQueryStatement(null, query);
            String queryString = query.getCommandText();
            System.out.println(queryString);
        }
        catch(Exception qe) {
            System.out.println(qe.getMessage());                
        }
    }   
}
