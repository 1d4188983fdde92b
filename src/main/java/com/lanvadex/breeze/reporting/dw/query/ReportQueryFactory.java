package com.lanvadex.breeze.reporting.dw.query;

import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.reporting.dw.reports.ActiveMeetingsReport;
import com.lanvadex.breeze.reporting.dw.reports.ActivityReport;
import com.lanvadex.breeze.reporting.dw.reports.AllContentUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.AllTrainingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.AnswerReport;
import com.lanvadex.breeze.reporting.dw.reports.AttendanceReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackConcurrentUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackNamedCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.BurstPackNamedUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.ClassroomCourseStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CompletedTrainingsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.ConcurrentMeetingUsers;
import com.lanvadex.breeze.reporting.dw.reports.CostCenterReport;
import com.lanvadex.breeze.reporting.dw.reports.CumulativeUserCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumClassroomStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumMeetingNotTakenReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumMeetingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.CurriculumObjectsReport;
import com.lanvadex.breeze.reporting.dw.reports.CustomFieldReport;
import com.lanvadex.breeze.reporting.dw.reports.DiskUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.GroupMembershipReport;
import com.lanvadex.breeze.reporting.dw.reports.GroupReport;
import com.lanvadex.breeze.reporting.dw.reports.HostMeetingMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.LearnerStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingActivityUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingAttendeesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingHostsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingRoomsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingSessionsSystemUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingSessionsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.MeetingUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileDeviceReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileGuestsReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileMeetingHostsUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.MobileMinutesUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakConcurrentUsersPerDayReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakMeetingUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.PeakSingleMeetingUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.QuestionReport;
import com.lanvadex.breeze.reporting.dw.reports.RecordingUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.Report;
import com.lanvadex.breeze.reporting.dw.reports.ScoReport;
import com.lanvadex.breeze.reporting.dw.reports.SlideViewReport;
import com.lanvadex.breeze.reporting.dw.reports.SystemActiveUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.SystemUsersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingLinkStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingManagersUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.TrainingObjectsUsageView;
import com.lanvadex.breeze.reporting.dw.reports.TrainingStatusReport;
import com.lanvadex.breeze.reporting.dw.reports.UserCostCenterUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.UserDiskUsageReport;
import com.lanvadex.breeze.reporting.dw.reports.UserReport;
import com.lanvadex.breeze.reporting.dw.reports.UserUsageReport;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.xml.sax.AttributeList;

/**
 * Class that can generate a ReportQuery from an XML file or an XML string
 */
public abstract class ReportQueryFactory {
    private final static Logger logger = LogManager.getLogger(ReportQueryFactory.class);
	
    /**
     * Root XML tag for all reports
     */
	public final static String CONNECT_QUERY = "connect-reporting-query";

	/**
	 * Returns a new factory, which binds the filter values as parameters of the statement,
	 * and sets the time zone of the shared date format from the context.
	 * @param ctx
	 * @throws Exception
	 */
	public static ReportQueryFactory getInstance(Context ctx) throws Exception {
		// The filter values come from the request, so they are always bound as parameters; the
		// string factory would write them into the SQL text.
		ReportQueryFactory result = new ReportQueryPreparedStatementFactory();
		
		// This sets the zone only on the calling thread's format. Each thread sets its own zone
		// when it obtains a factory.
		DATE_FORMAT.get().setTimeZone(ctx.getTimezone());
		
		return result;
	}
	
	/**
	 * Derived classes must override this method
	 * @param ctx
	 * @param query
	 * @throws QueryException
	 */
	public abstract void buildReportQueryStatement(Context ctx, ReportQuery query) throws QueryException;

    /**
     * Constructs a query using a specified XML file.
     * @param xmlFilePath Full path to the XML file.
     * @throws QueryException Thrown if the XML file is invalid.
     * @return the constructed ReportQuery object
     */
    public ReportQuery constructQueryFromFile(String xmlFilePath)
        throws QueryException
    {
        FileInputStream xmlInputStream = null;
        try
        {
            xmlInputStream = new FileInputStream(xmlFilePath);
        }
        catch (FileNotFoundException exp)
        {
            // The file path is left out of the message.
            throw new QueryException("Invalid XML file. File not found.");
        }
        try
        {
            ReportQuery query = constructQueryFromStream(xmlInputStream);
            return query;
        }
        finally
        {
            try
            {
                xmlInputStream.close();
            }
            catch (IOException exp)
            {
                logger.warn("Could not close XML file stream.", exp);
            }
        }
    }


    /**
     * Constructs a query using a specified XML string.
     * @param xmlString The XML string to parse.
     * @throws QueryException Thrown if the XML cannot be successfully parsed.
     */
    public ReportQuery constructQueryFromXMLString(String xmlString)
        throws QueryException
    {
        ReportQuery query = null;
        ByteArrayInputStream xmlInputStream =
            new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
        query = constructQueryFromStream(xmlInputStream);
        return query;
    }

    /**
     * Static factory method to return the correct Report object for
     * the given request name.
     * @param ctx The Context so that the Report can "callback"
     * and fetch request data if necessary
     * @param reportName The name of the report as defined in an XML
     * request file
     * @return the Report object requested, or an
     * IllegalArgumentException if no such report exists.
     */
    public static Report getReport(Context ctx, String reportName) {
    	// Lookup must match the request name exactly. A null or unknown name finds no supplier and
    	// ends in IllegalArgumentException.
    	Supplier<Report> supplier = reportObjectsMap.get(reportName);
    	if (null != supplier) {
    		// Each call builds a new Report, so the context set here belongs to that one instance.
    		Report report = supplier.get();
    		report.ctx = ctx;
    		return report;
    	} else {
    		throw new IllegalArgumentException("No such report: " + reportName);
    	}

    }

    /**
     * Outputs the object query to XML format
     * @param query - fully filled out query object
     * @param filepath - file to store output
     */
    public void outputQueryToXML(ReportQuery query,
    		String filepath) throws Exception {
    	// The output file is created or overwritten before anything is written.
    	FileOutputStream outputStream = new FileOutputStream(filepath);
    	try {
    	XMLOutputHandler dh = new XMLOutputHandler(outputStream);
    	dh.startDocument();
    	dh.startElement(CONNECT_QUERY, ActionResponse.Atts.NONE);
    	String[] attNames = new String[1];
    	attNames[0] = "name";
    	String[] attVals = new String[1];
    	attVals[0] = query.getReportName();
    	AttributeList reportAtts = new ActionResponse.Atts(attNames, attVals);
    	dh.startElement("report", reportAtts);

    	//select elements
    	Iterator selectIter = query.getSelectElements().iterator();

    	while (selectIter.hasNext()){
    		String nextSelect = (String)selectIter.next();
    		// Select names are written as stored, already with hyphens turned into underscores.
    		// Parsing them again leaves them unchanged.
    		attVals[0] = nextSelect;
    		AttributeList atts = new ActionResponse.Atts(attNames, attVals);
    		dh.startElement("select", atts);
    		dh.endElement("select");
    	}

    	//order-by elements
    	Iterator orderByIter = query.getOrderByElements().iterator();
    	while (orderByIter.hasNext()) {
    		String nextOrder = (String)orderByIter.next();
    		attVals[0] = nextOrder;
    		AttributeList atts = new ActionResponse.Atts(attNames, attVals);
    		dh.startElement("order-by", atts);
    		dh.endElement("order-by");
    	}

    	//filter element
    	String[] filterAttNames = new String[3];
    	filterAttNames[0] = "field";
    	filterAttNames[1] = "type";
    	filterAttNames[2] = "value";

    	String[] filterAttVals = new String[3];
    	Iterator<ReportFilter> filterIter = query.getFilters().iterator();
    	while (filterIter.hasNext()) {
    		ReportFilter nextFilter = filterIter.next();
    		filterAttVals[0] = nextFilter.getFilterField();
    		filterAttVals[1] = nextFilter.getFilterType();
    		filterAttVals[2] = nextFilter.getFilterValue();
    		AttributeList atts = new ActionResponse.Atts(filterAttNames, filterAttVals);
    		dh.startElement("filter", atts);
    		dh.endElement("filter");
    	}

    	//complex-filter element
    	String[] complexFilterAttNames = new String[1];
    	complexFilterAttNames[0] = "operator";
    	String[] complexFilterAttVals = new String[1];
    	Iterator complexFilterIter = query.getComplexFilters().iterator();
    	while (complexFilterIter.hasNext()) {
    		ComplexFilter nextFilter = (ComplexFilter)complexFilterIter.next();
    		complexFilterAttVals[0] = nextFilter.getOperator();
    		AttributeList atts = new ActionResponse.Atts(complexFilterAttNames, complexFilterAttVals);
    		dh.startElement("complex-filter", atts);
    		String [] leftFilterAttVals = new String[3];
    		String [] rightFilterAttVals = new String[3];
    		// Each pass reads three entries in a row from the complex-filter list: a
    		// ComplexFilter, then its left and then its right ReportFilter. A list whose length is
    		// not a multiple of three ends with NoSuchElementException.
    		ReportFilter leftFilter = (ReportFilter)complexFilterIter.next();
    		leftFilterAttVals[0] = leftFilter.getFilterField();
    		leftFilterAttVals[1] = leftFilter.getFilterType();
    		leftFilterAttVals[2] = leftFilter.getFilterValue();
    		AttributeList leftAtts = new ActionResponse.Atts(filterAttNames, leftFilterAttVals);
    		dh.startElement("filter", leftAtts);
    		dh.endElement("filter");
    		ReportFilter rightFilter = (ReportFilter)complexFilterIter.next();
    		rightFilterAttVals[0] = rightFilter.getFilterField();
    		rightFilterAttVals[1] = rightFilter.getFilterType();
    		rightFilterAttVals[2] = rightFilter.getFilterValue();
    		AttributeList rightAtts = new ActionResponse.Atts(filterAttNames, rightFilterAttVals);
    		dh.startElement("filter", rightAtts);
    		dh.endElement("filter");
    		dh.endElement("complex-filter");
    	}

    	//order element
    	String[] orAttNames = new String[1];
    	orAttNames[0] = "order";

    	String[] orAttVals = new String[1];
    	if (query.isOrderAscending()) {
    		orAttVals[0] = "ascending";
    	} else {
    		orAttVals[0] = "descending";
    	}

    	AttributeList orAtts = new ActionResponse.Atts(orAttNames, orAttVals);
    	dh.startElement("orientation", orAtts);
    	dh.endElement("orientation");

    	dh.endElement("report");

    	dh.endElement(CONNECT_QUERY);
    	dh.endDocument();
    	outputStream.flush();
    	} finally {
    		outputStream.close();
    	}
    }

    /**
     * Constructs a ReportQuery object from an XML stream.
     * @param xmlInputStream
     * @return the constructed ReportQuery object
     * @throws QueryException Thrown if the XML cannot be successfully parsed.
     */
    private ReportQuery constructQueryFromStream(InputStream xmlInputStream)
        throws QueryException
    {
        Element root;
        ReportQuery query = null;

        try
        {
            Document doc = SAXParserFactory.getSAXBuilder().build(xmlInputStream);
            root = doc.getRootElement();
        }
        catch (JDOMException exp)
        {
            // Only a fixed message is kept, and the parser's own message is dropped.
            throw new QueryException("JDOMException caught.");
        }
        catch (IOException exp)
        {
            throw new QueryException("IOException caught.");
        }

        query = new ReportQuery();
        // A document without a report child element makes this null and fails with
        // NullPointerException on the next line. The root element's own name is never checked.
        Element reportElement = root.getChild("report");
        query.setReportName(
            reportElement.getAttributeValue("name"));

        List childElements = reportElement.getChildren();
        Iterator elemIter = childElements.iterator();
        // Children are handled in document order. Tags that match none of the cases below are
        // skipped without any error.
        while (elemIter.hasNext())
        {
            Element nextElement = (Element) elemIter.next();

            // Check for "select" tag.
            if (nextElement.getName().equals("select"))
            {
                String name = nextElement.getAttributeValue("name");
                String display = nextElement.getAttributeValue("display");
                // The no-display list gets the name as written in the XML, before hyphens become
                // underscores. The select list gets the converted name, so the two lists can hold
                // different spellings of one column.
                if ((display != null) && display.equals("false"))
                {
                    query.addNoDisplayElement(name);
                }
                // A select without a name attribute throws NullPointerException here. Filter
                // field, type and value, and the orientation order attribute, are required in the
                // same way.
                name = name.replaceAll("-", "_");
                query.addSelectElement(name);
            }
            // Check for "order-by" tag.
            else if (nextElement.getName().equals("order-by"))
            {
                String name = nextElement.getAttributeValue("name");
                name = name.replaceAll("-", "_");
                query.addOrderByElement(name);
            }
            // Check for "filter" tag.
            else if (nextElement.getName().equals("filter"))
            {
                ReportFilter filter = new ReportFilter();
                // get "field" attribute
                String field =
                    nextElement.getAttributeValue("field");
                field = field.replaceAll("-", "_");
                filter.setFilterField(field);
                // get "type" attribute
                String filterType =
                    nextElement.getAttributeValue("type");
                //fix for escape sequence condition
                if (filterType.equals("amp;gt;="))
                    filterType = ">=";
                if (filterType.equals("amp;lt;="))
                    filterType = "<=";
                if (!FILTER_TYPES.contains(filterType.toUpperCase()))
                    throw new QueryException("Invalid filter type.");
                filter.setFilterType(filterType);
                // get "value" attribute
                //TODO: Handle more than 1 value
                String value =
                    nextElement.getAttributeValue("value");
                // A value in single quotes, such as "'abc'", is stored as abc. Double quotes are
                // kept.
                value = removeEnclosingQuotes(value);
                filter.setFilterValue(value);
                query.addFilter(filter);
            }
            // Check for "complex-filter" tag.
            else if (nextElement.getName().equals("complex-filter"))
            {
                String operator = nextElement.getAttributeValue("operator");
                ComplexFilter complexFilter = new ComplexFilter(operator);
                List filterElements = nextElement.getChildren();
                //There should be only two children - filter
                Element leftFilterElement = (Element) filterElements.get(0);
                ReportFilter leftFilter = new ReportFilter();
                // get "field" attribute
                String leftFilterfield =
                    leftFilterElement.getAttributeValue("field");
                leftFilterfield = leftFilterfield.replaceAll("-", "_");
                leftFilter.setFilterField(leftFilterfield);
                // get "type" attribute
                String leftFilterType =
                    leftFilterElement.getAttributeValue("type");
                //fix for escape sequence condition
                if (leftFilterType.equals("amp;gt;="))
                    leftFilterType = ">=";
                if (leftFilterType.equals("amp;lt;="))
                    leftFilterType = "<=";
                if (!FILTER_TYPES.contains(leftFilterType.toUpperCase()))
                    throw new QueryException("Invalid filter type.");
                leftFilter.setFilterType(leftFilterType);
                // get "value" attribute
                String leftValue = removeEnclosingQuotes(leftFilterElement.getAttributeValue("value"));
                leftFilter.setFilterValue(leftValue);
                Element rightFilterElement = (Element) filterElements.get(1);
                ReportFilter rightFilter = new ReportFilter();
                // get "field" attribute
                String rightFilterfield =
                    rightFilterElement.getAttributeValue("field");
                rightFilterfield = rightFilterfield.replaceAll("-", "_");
                rightFilter.setFilterField(rightFilterfield);
                // get "type" attribute
                String rightFilterType =
                    rightFilterElement.getAttributeValue("type");
                //fix for escape sequence condition
                if (rightFilterType.equals("amp;gt;="))
                    rightFilterType = ">=";
                if (rightFilterType.equals("amp;lt;="))
                    rightFilterType = "<=";
                if (!FILTER_TYPES.contains(rightFilterType.toUpperCase()))
                    throw new QueryException("Invalid filter type.");
                rightFilter.setFilterType(rightFilterType);
                //get "value" attribute
                String rightValue = removeEnclosingQuotes(rightFilterElement.getAttributeValue("value"));
                rightFilter.setFilterValue(rightValue);
                complexFilter.setLeftFilter(leftFilter);
                complexFilter.setRightFilter(rightFilter);
                query.addComplexFilter(complexFilter);
            }
            // Check for "orientation" tag.
            else if (nextElement.getName().equals(
                "orientation"))
            {
                // Any value other than "ascending" sets descending order. If several orientation
                // tags are present, the last one wins.
                if (nextElement.getAttributeValue(
                    "order").equals(
                        "ascending"))
                {
                    query.setOrderAscending(true);
                }
                else
                {
                    query.setOrderAscending(false);
                }
            }
            // Check for "merge" tag.
            else if (nextElement.getName().equals(
                "merge"))
            {
                String colName =
                    nextElement.getAttributeValue("column");
                // Merge and hide column names are stored as given, without the
                // hyphen-to-underscore conversion that select, order-by and filter names get.
                query.addMergeElement(colName);
            }
            // Check for "hide" tag.
            else if (nextElement.getName().equals(
                "hide"))
            {
                String colName =
                    nextElement.getAttributeValue("column");
                String colValue =
                    nextElement.getAttributeValue("value");
                query.addHideElement(colName, colValue);
            }
            // Check for the optional report-manager element.
            else if (nextElement.getName().equals(
            		"report-manager"))
            {
            	String reportManager = nextElement.getAttributeValue(
            			"name");
				query.setReportManager(reportManager);
            }
        }
        return query;
    }

    protected long getDateValue(Context ctx, String dateTimeString)
        throws ParseException {
    		// This pattern must stay in step with DATE_FORMAT and with the 23-character length
    		// test below.
    		final String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    		SimpleDateFormat sdf = null;
    		// longer than a date without zone means a zone offset is present
    		if (dateTimeString.length() > "2000-01-01T00:00:00.000".length()) {
    			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    		}else{
    			sdf = new SimpleDateFormat(dateTimeFormat);
    			// If the context cannot give a time zone, the value is read as GMT instead of
    			// failing the parse.
    			try{
    				sdf.setTimeZone(ctx.getTimezone());
    			}catch(Exception ex){
    				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    			}
    		}
    		Date sdfD = sdf.parse(dateTimeString);
    		long sdfDTime = sdfD.getTime();
    		return sdfDTime;
    }

    /**
     * Returns true if there are enclosing quotes around the string
     * @param aString - string to search
     * @return boolean - represents results of search
     */
    protected boolean hasEnclosingQuotes (String aString) {
    	boolean result = false;
    	// Only single quotes count, and both ends must have one. A null string throws
    	// NullPointerException. A value made of a lone quote character also passes this test.
    	result = aString.startsWith("\'") && aString.endsWith("\'");
    	return result;
    }

    /**
     * Returns the string minus the enclosing quotes, if any are present
     * @param aString - string to modify
     * @return String aString minus enclosing quotes
     */
    protected String removeEnclosingQuotes(String aString) {
    	String result = aString;
    	if (hasEnclosingQuotes(aString)) {
    		// This removes exactly one character from each end, so "''x''" becomes "'x'".
    		result = aString.substring(1, aString.length()-1);
    	}
    	return result;
    }

    /**
     * Package-private, so only classes in this package can subclass the factory. Callers obtain
     * one through getInstance.
     */
    ReportQueryFactory() {
    }
    
    protected static ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
    };
    
    protected static final String IS = "IS";
    protected static final String IS_NOT = "IS NOT";
    protected static final String NULL = "NULL";

    /**
     * The filter types a query may name, in upper case. The type is written into the SQL as it
     * is, so a filter of any other type is refused.
     */
    protected static final List<String> FILTER_TYPES =
        Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE", "NOT LIKE", "IN", IS, IS_NOT);
	
	 //Hash map of possible report objects corresponding to the report
    //names that are requested to factory.  Hash map for quick lookup.
    protected static Map<String, Supplier<Report>> reportObjectsMap =
        new HashMap<String, Supplier<Report>>()
        {

		// HashMap is Serializable, and this anonymous subclass fills itself in an instance
		// initializer, so it declares its own serialVersionUID.
		private static final long serialVersionUID = -1129843188595858872L;

			{
				// TRAINING/SCO Reports
				put("sco-report", ScoReport::new);
				put("slide-view-report", SlideViewReport::new);
				put("activity-report", ActivityReport::new);
				put("attendance-report", AttendanceReport::new);
				put("training-status-report", TrainingStatusReport::new);
				put("learner-status-report", LearnerStatusReport::new);
				put("training-link-status-report", TrainingLinkStatusReport::new);
				put("meeting-status-report", MeetingStatusReport::new);
				put("all-content-usage-report", AllContentUsageReport::new);
				put("all-training-status-report", AllTrainingStatusReport::new);

				// CP Reports
				put("disk-usage-report", DiskUsageReport::new);
				put("burst-pack-named-usage-report", BurstPackNamedUsageReport::new);
				put("burst-pack-concurrent-usage-report", BurstPackConcurrentUsageReport::new);
				put("burst-pack-named-cost-center-usage-report", BurstPackNamedCostCenterUsageReport::new);

				// CP Admin reports
				put("active-meetings-report", ActiveMeetingsReport::new);
				put("answer-report", AnswerReport::new);
				put("group-membership-report", GroupMembershipReport::new);
				put("question-report", QuestionReport::new);
				put("group-report", GroupReport::new);
				put("user-report", UserReport::new);
				put("custom-field-report", CustomFieldReport::new);
				put("cost-center-report", CostCenterReport::new);

				// Low Level CP Reports
				put("meeting-minutes-report", MeetingMinutesUsageReport::new);
				put("host-meeting-minutes-report", HostMeetingMinutesUsageReport::new);
				put("completed-trainings-report", CompletedTrainingsUsageReport::new);
				put("meeting-sessions-report", MeetingSessionsUsageReport::new);
				put("meeting-attendees-report", MeetingAttendeesUsageReport::new);
				put("meeting-rooms-report", MeetingRoomsUsageReport::new);
				put("meeting-hosts-report", MeetingHostsUsageReport::new);
				put("peak-meeting-users-report", PeakMeetingUsersUsageReport::new);
				put("peak-single-meeting-users-report", PeakSingleMeetingUsersUsageReport::new);
				put("training-managers-report", TrainingManagersUsageReport::new);
				put("system-users-report", SystemUsersUsageReport::new);
				put("system-active-users-report", SystemActiveUsersUsageReport::new);
				put("training-objects-report", TrainingObjectsUsageView::new);
				put("user-usage-report", UserUsageReport::new);
				put("meeting-usage-report", MeetingUsageReport::new);

				// Curriculum Reports
				put("curriculum-objects-report", CurriculumObjectsReport::new);
				put("curriculum-meetings-not-taken-report", CurriculumMeetingNotTakenReport::new);
				put("curriculum-meeting-status-report", CurriculumMeetingStatusReport::new);
				put("curriculum-classroom-status-report", CurriculumClassroomStatusReport::new);
				put("classroom-course-status-report", ClassroomCourseStatusReport::new);

				// User Cost Center Reports
				put("user-disk-usage-report", UserDiskUsageReport::new);
				put("user-cost-center-usage-report", UserCostCenterUsageReport::new);
				put("cumulative-user-cost-center-usage-report", CumulativeUserCostCenterUsageReport::new);

				// Mobile Reports
				put("mobile-minutes-report", MobileMinutesUsageReport::new);
				put("mobile-device-report", MobileDeviceReport::new);
				put("mobile-meeting-hosts-report", MobileMeetingHostsUsageReport::new);
				// The key says "guests", and it maps to MobileGuestsReport.
				put("mobile-meeting-guests-report", MobileGuestsReport::new);

				// Recording, session and concurrency reports
				put("recording-usage-report", RecordingUsageReport::new);
				// "meeting-sessions-usage-report" and "meeting-sessions-report" are separate keys
				// that build different report classes.
				put("meeting-sessions-usage-report", MeetingSessionsSystemUsageReport::new);
				put("meeting-activity-usage-report", MeetingActivityUsageReport::new);
				put("peak-concurrent-meeting-users", ConcurrentMeetingUsers::new);
				put("peak-concurrent-users-per-day-report", PeakConcurrentUsersPerDayReport::new);

			}
        };

}
