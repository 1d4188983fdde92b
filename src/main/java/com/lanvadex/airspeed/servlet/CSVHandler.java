package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.Feature;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.reporting.dw.query.ReportQuery;
import com.lanvadex.breeze.reporting.dw.query.ReportQueryFactory;
import com.lanvadex.breeze.reporting.dw.reports.TrainingStatusReport;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * This Handler wraps a parent handler to provide a comma separated value
 * download of the results. It places plain text with appropriate mime and
 * download file types to cause the results of a query to be shown to the
 * user as a comma separated value file. The system defaults certain
 * character set encoding and instructs browsers to download the file.
 *
 */
public class CSVHandler extends Handler {

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(CSVHandler.class);

	/**
	 * Parent handler that is used for processing the request.
	 */
	private final Handler m_parent;
	private RequestHandler m_requestHandler;

	/**
	 * Constructor that sets up the handler, for parsing the request parameters
	 * it will reuse the HTMLHandler code, but instead of sending the result for
	 * display or processing in a template will return it as comma separated
	 * values.
	 * @param parent A reference to the handler that should be used for parsing
	 * 			the request and executing the action
	 */
	public CSVHandler(RequestHandler rh, Handler parent) {
		this(parent);
		m_requestHandler = rh;
	}

	public CSVHandler(Handler parent) {
		// All request parsing and execution are delegated to this parent, and it also renders
		// status errors that are not written as CSV.
		m_parent = parent;
	}

	/**
	 * This method parses the request using the parsing code provided by the
	 * parent handler.
	 * @param ctx The curent context
	 * @param req The servlet request
	 * @return The parsed ActionRequest
	 * @throws Exception If anything goes wrong during parsing
	 */
	@Override
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req)
		throws Exception
	{
		return m_parent.parseRequest(ctx, req);
	}

	/**
	 * Switches the context to simple dates and executes the action through
	 * the parent handler.
	 * @param ctx The active context
	 * @param req The incoming request
	 * @return The response from the action
	 * @throws Exception If anything goes wrong
	 */
	@Override
	public ActionResponse execute(Context ctx, ActionRequest req)
		throws Exception
	{
		// Switched before the parent runs, so dates in the file come out in the simple form.
		ctx.useSimpleDates();
		return m_parent.execute(ctx, req);
	}

	/**
	 * This method parses the generated records and formats them into a comma
	 * separated value format as plain text, it asks the browser to save the
	 * file into a new document and writes a unicode byte order mark first.
	 * Without a requested encoding the output is tab separated UTF-16LE.
	 * @param ctx The current context
	 * @param req Reference to the request object
	 * @param aresp Reference to the generated records from the action
	 * @param rreq The servlet request
	 * @param resp The servlet response
	 * @throws Exception If the request isn't as expected
	 */
	@Override
	public void parseResponse(Context ctx, ActionRequest req,
		ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp)
		throws Exception
	{
		// Use defaulted unicode if not specified
		boolean useTabs = !req.contains("encoding");
		// CR and LF are stripped from the requested encoding because it goes into a response
		// header. Only a request without an encoding gets tab separated output; any requested
		// encoding gives quoted comma separated fields.
		if (!useTabs) {
			String encodingStr =
			TextUtil.removeCRLF(req.getString("encoding"));
			resp.setContentType("text/csv; charset=" + encodingStr);
		} else {
			// The default charset is UTF-16LE, and the byte order mark written below must match
			// it.
			resp.setContentType("text/csv; charset=utf-16le");
		}

		// Asks the browser to save the body as data.csv instead of showing it.
		resp.addHeader("Content-Disposition",
			"attachment; filename=data.csv");

		Rows data = null;
		// Use the "csv" response if present, otherwise the default one
		if (aresp.contains("csv")) {
			data = (Rows) aresp.getResponse("csv");
		} else {
			data = (Rows) aresp.getResponse(null);
		}

		// The first row is read here for its column names. Both write loops start from this same
		// row, so it must not be fetched again.
		Row row = data.next();

		// theres no data to print, return now and save the effort
		if(null == row) {
			data.cleanup();
			return;
		}
		
		boolean mustReplaceCertificateId = false;
		String na = "{not-applicable}";
    	ArrayList<String> valuesForNoReplace = new ArrayList<String>(2);
		List<String> noDisplayColumns = new ArrayList<String>();
		
		// Any failure reading the xml-query parameter, including a missing or malformed query,
		// leaves the defaults: no certificate replacement and no hidden columns.
		try{
			// determine if we'll be replacing the certificate id column
	        String xmlString = req.getString("xml-query");
	        ReportQueryFactory factory = ReportQueryFactory.getInstance(ctx);
	        ReportQuery query = factory.constructQueryFromXMLString(xmlString);
	        // Replacement needs the training status report to select both current_status and
	        // certificate_id. The texts passed to fixCertificateInRow are localized to the context
	        // language first.
	        if (query.getReportName().equals("training-status-report")
	            && query.getSelectElements().contains("current_status")
	            && query.getSelectElements().contains("certificate_id")) {
	        	mustReplaceCertificateId = true;
	        	na = localize(ctx, na);
	        	//find the values that we should not replace
	        	valuesForNoReplace.add(localize(ctx, "{passed}"));
	        	valuesForNoReplace.add(localize(ctx, "{complete}"));
	        }
	        
			if (query.getReportName().equals("training-status-report") 
			|| query.getReportName().equals("curriculum-objects-report")){
				noDisplayColumns = query.getNoDisplayElements(); 
			}

		} catch (Exception e) {
			//no big deal, just don't do the special treatment for the cert_id column
		}

		try {
			boolean noHeaders = req.contains("no-headers")
				&& req.getBoolean("no-headers");

			String[] cols = row.columns();

			if (useTabs) {
				OutputStream output = resp.getOutputStream();
				// Separators are encoded once: the tab is 2 bytes and CR LF is 4 bytes in
				// UTF-16LE.
				byte tab[] = (new String("\t")).getBytes("UTF-16LE");
				byte newline[] = (new String("\r\n")).getBytes("UTF-16LE");
				byte bom[] = {
					(byte) 0xFF,
					(byte) 0xFE
				};
				// FF FE is the UTF-16 little-endian byte order mark, so it must be the first bytes
				// of the body.
				output.write(bom);

				if (!noHeaders) {
					if (aresp.contains("csv-headers")) {
						Rows headerResp =
							(Rows) aresp.getResponse("csv-headers");
						boolean isFirst = true;
                        int ii = 0;
						// isFirst keeps a hidden leading column from leaving a leading tab. A
						// header past cols.length is never hidden.
						for (Iterator iter = headerResp.iterator(); iter.hasNext();) {
							Row header = (Row) iter.next();
                            // headers are matched to columns by position
                            boolean hidden = ii < cols.length && noDisplayColumns.contains(cols[ii]);
                            ii++;
                            if(hidden){
                                continue;
                            }

							if(!isFirst){
								output.write(tab);
							}
							output.write(header.getString("header").getBytes("UTF-16LE"));
							isFirst = false;
						}
					} else {
						//skip columns that should not be displayed
						boolean isFirst = true;
                        for (int i = 0; i < cols.length; ++i) {
                            if(noDisplayColumns.contains(cols[i])){ continue; }
							if (!isFirst) {
								output.write(tab);
							}
							output.write(cols[i].getBytes("UTF-16LE"));
							isFirst = false;
						}
					}
					output.write(newline);
				}

				int i;
				for (; null != row; row = data.next()) {
					if(mustReplaceCertificateId){
						TrainingStatusReport.fixCertificateInRow(row, valuesForNoReplace, na); 
					}
				
					String[] vals = row.values();
					boolean isFirstVal = true;
					for (i = 0; i < vals.length; ++i) {
	                    // Values are matched to the first row's column names by index, so no row
	                    // may hold more values than cols.
	                    if(noDisplayColumns.contains(cols[i])){ continue; }

						if (!isFirstVal) {
							output.write(tab);
						}
						isFirstVal = false;
						// A null value writes nothing, which leaves an empty field between tabs.
						if (null != vals[i]) {
							// Tab and CR LF delimit fields and lines, and nothing is quoted, so
							// they become spaces inside values. For example, "a\tb\r\nc" is
							// written as "a b  c".
							String replacedReturns = vals[i].replace('\r', ' ');
							String replacedNewlines = replacedReturns.replace('\n', ' ');
							String replacedTabs = replacedNewlines.replace('\t', ' ');
							output.write(replacedTabs.getBytes("UTF-16LE"));
						}
					}
					output.write(newline);
				}
			} else {
				PrintWriter output = resp.getWriter();
				// write the byte order mark in the requested encoding
				String s = new String("\ufeff" );
				output.print(s);

				if (!noHeaders) {
					if (aresp.contains("csv-headers")) {
						Rows headerResp =
							(Rows) aresp.getResponse("csv-headers");
						boolean isFirst = true;
                        int ii = 0;
						for (Iterator<Row> iter = headerResp.iterator(); iter.hasNext();) {
							Row header = iter.next();
                            // headers are matched to columns by position
                            boolean hidden = ii < cols.length && noDisplayColumns.contains(cols[ii]);
                            ii++;
                            if(hidden){
                                continue;
                            }

							write(output, header.getString("header"), !isFirst);
							isFirst = false;
						}
						// println ends lines with the platform line separator, unlike the fixed CR
						// LF of the tab branch.
						output.println();
					} else {
						//skip columns that should not be displayed
						boolean isFirst = true;
                        for (int i = 0; i < cols.length; ++i) {
                            if(noDisplayColumns.contains(cols[i])){ continue; }
							write(output, cols[i], !isFirst);
							isFirst = false;
						}
						output.println();
					}
				}

				int i;
				for (; null != row; row = data.next()) {
					if(mustReplaceCertificateId){
						TrainingStatusReport.fixCertificateInRow(row, valuesForNoReplace, na);

					}
					String[] vals = row.values();
					boolean isFirstVal = true;
					for (i = 0; i < vals.length; ++i) {
						//skip columns that should not be displayed
	                    if(noDisplayColumns.contains(cols[i])){ continue; }
						
						write(output, vals[i], !isFirstVal);
						isFirstVal = false;
					}
					output.println();
				}
			}
		} catch (Exception e) {
			// The failure is rethrown after logging, and cleanup still runs.
			logger.warn("CSVHandler.parseResponse(), exception caught:" + e);
			throw e;
		} finally {
			// Releases the row source after writing, whether it succeeded or failed.
			data.cleanup();
		}
	}

	/**
	 * Service using the parent handler by configuring and parsing the request
	 * using this classes processors.
	 * @param ctx The active context
	 * @param servlet Servlet making the request
	 * @param req Incoming request
	 * @param resp Outgoing response
	 * @throws Exception If anything goes wrong
	 */
	@Override
	public void service(Context ctx, HttpServlet servlet,
		HttpServletRequest req, HttpServletResponse resp)
		throws Exception
	{
		// Parse the requst
		ActionRequest areq = parseRequest(ctx, req);
		// Check accessability
		Feature feature = m_requestHandler.getFeature(ctx, areq,
			((HTMLHandler) m_parent).m_feature);

		// Requires the parent to be an HTMLHandler and the feature to list at least one action.
		// Only the first action decides the required access level.
		Feature.Action action = feature.actions.get(0);
		// The first action is always the default

		long actionAccessLevel = ActionDispatcher.getAccess(action.name);

		String session = ctx.getCookie();

		String overrideKey = req.getParameter("ok");

		// A valid override key for this session drops the required level to 0.
		if (overrideAccess(session, overrideKey)) {
			actionAccessLevel = 0;
		}

		// The action is refused when its required bit access level exceeds the configured API
		// access level.
		if (bitAccess(actionAccessLevel) >
			bitAccess(ConfigProperty.apiAccessLevel)) {
			throw new StatusException.NoAccess.NotAvailable();
		}

		// Execute the action
		ActionResponse aresp = execute(ctx, areq);

		// Set before the body is written, because headers cannot be added once output is
		// committed.
		setFilterCookie(ctx, resp);

		// Put the results into csv format or a status exception response
		if (ActionResponse.OK != aresp.getStatus()) {
			// Status exceptions are rendered by the parent, not as CSV. Any other non-OK status
			// produces no body here.
			if (aresp.getStatus() instanceof StatusException) {
				m_parent.parseResponse(ctx, areq, aresp, req, resp);
			}
		} else {
			parseResponse(ctx, areq, aresp, req, resp);
		}
	}

	/**
	 * Look up the localized version of a "{key}" string
	 * @param ctx the context with information on what language to use
	 * @param text The string containing the key in braces
	 * @return The text translated
	 * @throws Exception If there is a problem looking up the localization
	 */
	private static String localize(Context ctx, String text)
		throws Exception
	{
		// text must have the form "{key}", so "{passed}" looks up "passed". With language "none"
		// or a null lookup result, the text comes back unchanged, braces included.
		int len = text.length();
		int end = text.indexOf('}');

		String lang = ctx.getLanguage();

		Object o = "none".equals(lang)
			? text.substring(0, len)
			: LocalizedMessages.getMessage(lang,
				text.substring(1, end), false);

		// Messages stored as elements are flattened to a string.
		String xlat = (o instanceof String)
			? (String) o
			: TextUtil.elementToString((Element) o);

		if (null != xlat) {
			text = xlat;
		}

		return text;
	}

	/**
	 * Print a field to the output stream and add the appropriate commas.
	 * @param output the output stream
	 * @param value The value of the text or data to write
	 * @param hadPrevious Whether a value precedes this one on the line
	 */
	private void write(PrintWriter output, String value, boolean hadPrevious) {
		// Every field is quoted and inner quotes are doubled, so commas and line breaks stay
		// inside the field. For example, he said "hi" becomes "he said ""hi""". A null value
		// becomes an empty quoted field.
		if (hadPrevious) {
			output.print(',');
		}

		if (null == value) {
			output.print("\"\"");
		} else {
			output.print('"');
			String escapedValue = value.replaceAll("\"", "\"\"");
			output.print(escapedValue);
			output.print('"');
		}
	}
}
