/*
 * Exposes meeting monitoring data as a JMX standard MBean: live per-meeting user counts come from
 * this host's entry in the local MEETINGS cache, while detail, server, assignment and seminar
 * queries run SQL through a short-lived Context opened per call. Most read methods build XML
 * fragments or string maps by hand and turn failures into log lines, returning empty, partial or
 * null results. The assignment update and delete methods instead gather per-meeting failures and
 * throw one Exception whose message is XML. Every method that opens a Context closes it in a
 * finally block through closeContext. getMeetingAssignments emits the same meetings/meeting shape,
 * with scoid, primary and secondary attributes, that updateMeetingAssignments and
 * deleteMeetingAssignments parse; no instance state is shared between calls.
 */
package com.lanvadex.breeze.monitoring;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.cache.MeetingData;
import com.lanvadex.breeze.monitoring.cache.MeetingKey;
import com.lanvadex.breeze.monitoring.cache.MeetingsData;
import com.lanvadex.breeze.monitoring.cache.MeetingsKey;
import com.lanvadex.breeze.monitoring.mbean.MeetingMonitorMBean;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class MeetingMonitor extends StandardMBean implements MeetingMonitorMBean, ConnectMonitor {

	private static final Logger logger = Logger.getLogger(MeetingMonitor.class);

	/**
	 * Swallows and logs any close failure, so the finally blocks that call it never replace a
	 * method's result or exception. A null ctx also ends up here as a caught NullPointerException.
	 */
	private void closeContext(Context ctx) {
		try {
			ctx.close();
		} catch (Exception e) {
			logger.error("Couldn't close context for MeetingMonitor: " + e.getMessage());
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Registers this object as its own implementation of MeetingMonitorMBean; false selects a
	 * standard MBean rather than an MXBean.
	 */
	public MeetingMonitor() {
		super(MeetingMonitorMBean.class, false);
	}

	/**
	 * Counts only meetings whose cached user count is above zero. Any failure, such as a missing
	 * cache entry, is logged and the count reached so far is returned.
	 */
	public long getNumberOfMeetings() {
		long nr = 0;
		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");

			// The cache entry is keyed by this host's database id as a string, so each server sees
			// only its own meetings.
			String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());
			MeetingsData mData = (MeetingsData) cache.get(new MeetingsKey(theHost));

			Map<MeetingKey, MeetingData> mtgs = mData.getMap();

			for (MeetingData md : mtgs.values()) {
				long nrUsers = md.getCount();
				if (nrUsers > 0L) {
					nr += 1L;
				}
			}
		} catch (Throwable t) {
			logger.error(t.getMessage());
		}
		return nr;
    }

	/**
	 * Builds one string map per meeting with at least one user, for tabular MBean display; on
	 * failure the maps built so far are returned.
	 */
	public List<Map<String, String>> getMap() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");

			String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());
			MeetingsData mtgs = (MeetingsData) cache.get(new MeetingsKey(theHost));

			for (MeetingData md : mtgs.values()) {
				long nrUsers = md.getCount();
				if (nrUsers > 0L) {
					Map<String, String> mtg = new HashMap<String, String>();
					mtg.put("meetingid", md.getId());
					mtg.put("noofparticipant", String.valueOf(nrUsers));
					// Name and URL are XML-escaped here; id, version, account and server values
					// are passed through as given.
					mtg.put("meetingname", StringEscapeUtils.escapeXml(md.getName()));
					mtg.put("meetingurl", StringEscapeUtils.escapeXml(md.getUrl()));
					mtg.put("version", md.getVersion());
					mtg.put("accountid", md.getAccountId());
					// The Calendar only round-trips the millisecond value; the format renders it
					// in the JVM default time zone with milliseconds and a numeric zone offset.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(md.getLastEntry());
					mtg.put("lastEntry", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Long.valueOf(cal.getTimeInMillis())));
					mtg.put("primaryserver", md.getPrimary());
					mtg.put("backupserver", md.getBackup());
					mtg.put("recording", String.valueOf(md.isRecording()));
					list.add(mtg);
				}
			}
		} catch (Throwable t) {
			logger.error("Couldn't create map of properties for MeetingMonitor: " + t.getMessage());
		}
		return list;
	}

	/**
	 * Sums users over meetings with a positive count, e.g. counts 3, 0 and 5 give meetingcount 2
	 * and users 8.
	 */
	public Map<String, String> getAggregateMap() {
		Map<String, String> map = new HashMap<String, String>();

		long total = 0L;
		long nrMtgs = 0L;
		try {
			Cache cache = LocalCacheManager.getCache("MEETINGS");

			String theHost = String.valueOf(ConfigProperty.hostId.getDatabaseId());
			MeetingsData mtgs = (MeetingsData) cache.get(new MeetingsKey(theHost));

			for (MeetingData md : mtgs.values()) {
				long nrUsers = md.getCount();
				if (nrUsers > 0L) {
					nrMtgs += 1L;
					total += nrUsers;
				}
			}
		} catch (Throwable t) {
			logger.error("Couldn't create aggregate map of properties for MeetingMonitor: " + t.getMessage());
		}
		// The three keys are always present, so a cache failure yields zeros rather than an empty
		// map.
		map.put("name", "total");
		map.put("meetingcount", String.valueOf(nrMtgs));
		map.put("users", String.valueOf(total));
		return map;
	}

	/**
	 * Returns one record element per transcript row of the meeting, or an empty string when the id
	 * is not a positive-looking number or the query fails.
	 */
	public String getMeetingParticipantsDetail(String meetingId) {
		StringBuilder result = new StringBuilder();
		Long meetingScoId = Long.valueOf(0L);
		try {
			// A parse failure leaves the id at 0, and an explicit "0" is treated the same way by
			// the check below.
			meetingScoId = Long.valueOf(Long.parseLong(meetingId));
		} catch (Exception e) {
		}

		if (meetingScoId.longValue() == 0L) {
			return result.toString();
		}

		Context ctx = new Context("RC-getMeetingParticipantsDetail");
		try {
			// The comma join ties each transcript to its user session to pick up the session's IP
			// address and name.
			String sql = "select ts.transcript_id, ts.principal_id, ts.bytes_up, ts.bytes_down,"
					+ "ts.status, ts.date_created, ts.date_closed, us.ip_address, us.name "
					+ "from pps_transcripts ts (nolock), pps_user_sessions us (nolock) "
					+ "where ts.sco_id=? and ts.session_id=us.session_id";
			Statement ps = ctx.prepareStatement(sql);
			ps.setLong(1, meetingScoId.longValue());

			Rows rows = ps.getRows();
			for (Iterator<Row> iter = rows.iterator(); iter.hasNext();) {
				result.append("<record>");
				Row row = iter.next();
				// Each column of the row becomes an element named after its result-map key, with
				// the value appended unescaped.
				Map<String, String> datarow = row.getResultMap();
				for (Iterator<String> iter1 = datarow.keySet().iterator(); iter1.hasNext();) {
					String key = iter1.next();
					result.append("<" + key + ">" + datarow.get(key) + "</" + key + ">");
				}
				result.append("</record>");
			}
		} catch (Throwable t) {
			logger.error("Couldn't execute query to get meeting detail for MeetingMonitor: " + t.getMessage());
		} finally {
			closeContext(ctx);
		}

		return result.toString();
	}

	/**
	 * Dispatches the meeting-get-stats action for the given sco id and returns only the results
	 * section of the rendered response. Exceptions other than the not-available case are rethrown
	 * to the caller after logging.
	 */
	public String getMeetingClientStats(String meetingId) throws Exception {
		Context getStatsContext = null;
		ActionRequest req = null;
		ActionResponse response = new ActionResponse();
		String result = null;

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		XMLOutputHandler dh = new XMLOutputHandler(outputStream);
		String scoId = meetingId;
		getStatsContext = new Context("get-stats");
		try {
		try {
			// The request carries only the sco id; the response object is filled by the dispatched
			// action.
			req = new ActionRequest(new HashMap(), getStatsContext);

			req.set(Sco.ID, scoId);

			try {
				getStatsContext.dispatch("meeting-get-stats", req, response);
			} catch (StatusException.InternalError inte) {
				if (logger.isDebugEnabled()) {
					logger.debug("Ignoring failed meeting action meeting-get-stats. Must be because meeting has not started on FMS, while we the entry in DB shows its active, sco-id: " + meetingId);
				}

				// Converts an internal error into a not-available status so the caller gets a
				// rendered status instead of an exception.
				throw new StatusException.NoAccess.NotAvailable();
			}
		} catch (StatusException.NoAccess.NotAvailable noa) {
			// The status is stored on the response, so the parse step below still runs and renders
			// it.
			response.setStatus(noa);
		} catch (Exception e) {
			logger.debug("Exception: " + e.getMessage());
			throw e;
		}

		// Rendering must finish before the context closes, because the finally block follows right
		// after.
		response.parse(dh, true, true);
		result = outputStream.toString();
		} finally {
			closeContext(getStatsContext);
		}

		// keep only the <results> section of the rendered response
		int pos = result.indexOf("<results>");
		int pos1 = result.indexOf("</results>");
		// Keeps the first <results> through the first </results> inclusive, e.g. for
		// x<results>a</results>y pos is 1, pos1 is 11 and substring(1, 21) yields
		// <results>a</results>.
		result = result.substring(pos, pos1 + "</results>".length());
		return result;
	}

	/**
	 * Renders id and name always, then meetingurl and servername only when the row has those
	 * columns and they are non-null. Errors are logged and whatever was appended so far is
	 * returned.
	 */
	private String extractMeetingInfo(Row row) {
		StringBuilder buffer = new StringBuilder();

		try {
			String meetingId = row.getString("meetingid");

			String meetingName = row.getString("meetingname");

			String host = null;
			String url = null;

			// The hostname column exists only in the getMeetingInfo queries and meetingurl only in
			// the getMeetingInfoAll queries, so each caller gets one of the two optional elements.
			if (row.contains("hostname")) {
				host = row.getString("hostname");
			}

			buffer.append("<meetingid>" + meetingId + "</meetingid>");
			buffer.append("<meetingname>" + StringEscapeUtils.escapeXml(meetingName) + "</meetingname>");

			if (row.contains("meetingurl")) {
				url = row.getString("meetingurl");
			}
			if (url != null) {
				buffer.append("<meetingurl>" + StringEscapeUtils.escapeXml(url) + "</meetingurl>");
			}
			if (host != null)
				buffer.append("<servername>" + host + "</servername>");
		} catch (Exception e) {
			logger.error("Couldn't execute extractMeetingInfo to get meeting detail for MeetingMonitor: " + e.getMessage());
		}
		return buffer.toString();
	}

	/**
	 * Looks up a meeting either by numeric sco id (isMeetingId equal to "true", any case) or by
	 * meeting URL, then appends participant count, backup server and adapter elements. The reply
	 * is always wrapped in meetinginfo, with status ok or failed and a reason.
	 */
	public String getMeetingInfo(String meetingId, String isMeetingId) {
		StringBuilder result = new StringBuilder();
		result.append("<meetinginfo>");
		if (logger.isDebugEnabled()) {
			logger.debug("MeetingMonitor::getMeetingInfo: meetingId = " + meetingId + " isId = " + isMeetingId);
		}
		Context ctx = new Context("RC-getMeetingInfo");
		try {
			Long meetingScoId = Long.valueOf(0L);

			// Any other flag value leaves meetingScoId at 0, which routes the input to the URL
			// branch below.
			if (isMeetingId.equalsIgnoreCase("true")) {
				try {
					meetingScoId = Long.valueOf(Long.parseLong(meetingId));
				} catch (Exception e) {
				}
				// An unparsable or zero id returns an empty meetinginfo element without status;
				// the finally block still closes the context.
				if (meetingScoId.longValue() == 0L) {
					result.append("</meetinginfo>");
					return result.toString();
				}

			}
			if (meetingScoId.longValue() == 0L) {
				String domainname = "";
				String meetingname = "";
				int index = meetingId.indexOf("//");
				String substr = meetingId.substring(index + "//".length());
				String[] strs = substr.split("/");

				domainname = strs[0];
				meetingname = strs[1];

				logger.debug("MeetingMonitor::getMeetingInfo  domainname = " + domainname + " meeting name = " + meetingname);
				String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, pedh.name as hostname "
						+ " from "
						+ "\tpps_accounts pa (nolock), pps_scos ps (nolock), pps_enum_data_hosts pedh (nolock), "
						+ "pps_sco_active_hosts psah (nolock) where"
						+ "\tpa.domain_name= ? "
						+ " and ps.url_path= ? "
						+ " and ps.type=3 "
						+ " and pa.account_id=ps.account_id "
						+ " and ps.sco_id=psah.sco_id and psah.status='A'"
						+ "and psah.host_id=pedh.host_id";

				Statement ps = ctx.prepareStatement(sql);
				ps.setString(1, domainname);
				ps.setString(2, "/" + meetingname + "/");

				Rows rows = ps.getRows();
				// Only the first row is used, and its meetingid sets meetingScoId so the follow-up
				// queries run for URL lookups too.
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					String mId = row.getString("meetingid");
					try {
						meetingScoId = Long.valueOf(Long.parseLong(mId));
					} catch (Exception e) {
					}
					result.append(extractMeetingInfo(row));
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("MeetingMonitor::getMeetingInfo  meetingId = " + meetingScoId);
				}
				String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, pedh.name as hostname "
						+ " from "
						+ "pps_accounts pa (nolock), pps_scos ps (nolock), pps_enum_data_hosts pedh (nolock), "
						+ "pps_sco_active_hosts psah (nolock) where"
						+ "\tps.sco_id=? "
						+ " and ps.account_id=pa.account_id and ps.sco_id=psah.sco_id "
						+ " and psah.status='A' " + " and psah.host_id=pedh.host_id";
				Statement ps = ctx.prepareStatement(sql);
				ps.setLong(1, meetingScoId.longValue());
				Rows rows = ps.getRows();
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					result.append(extractMeetingInfo(row));
				}

			}

			// Skipped when the URL lookup found no row, leaving only the status elements.
			if (meetingScoId.longValue() > 0L) {
				// Counts the meeting's transcripts with status I.
				String sql = "select count(Transcript_Id) as noofparticipant from pps_transcripts (nolock) where sco_id=? and status = 'I'";
				Statement ps = ctx.prepareStatement(sql);
				ps.setLong(1, meetingScoId.longValue());
				Rows rows = ps.getRows();
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					result.append("<noofparticipant>" + row.getLong("noofparticipant") + "</noofparticipant>");
				}

				// A host row with status B is reported as the backup server; an empty element is
				// written when there is none.
				sql = "select host_id as hostid from pps_sco_active_hosts psah where psah.sco_id= ? and psah.status='B'";

				Statement ps1 = ctx.prepareStatement(sql);
				ps1.setLong(1, meetingScoId.longValue());
				Rows hrows = ps1.getRows();
				if (hrows.rowCount() > 0) {
					Row row = hrows.getRow();
					result.append("<backupserverid>" + row.getLong("hostid") + "</backupserverid>");
				} else {
					result.append("<backupserverid></backupserverid>");
				}

			}

			boolean found = false;
			if (meetingScoId.longValue() > 0L) {
				// The sco id is bound as the ACL id, and the provider is reached through the
				// profile stored in that ACL's field 204.
				String sql = "select telep.adaptor_id as teleprovider_id, telep.name as providername from pps_tele_providers telep (nolock) where telep.provider_id= (select tup.provider_id from pps_tele_user_profiles tup (nolock), pps_acl_fields af (nolock) where tup.profile_id=af.value and af.acl_id=? and af.field_id=204)";

				Statement ps = ctx.prepareStatement(sql);
				ps.setLong(1, meetingScoId.longValue());
				Rows rows = ps.getRows();
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();

					String val = row.getString("providername");
					result.append("<adapter>" + val + "</adapter>");
					found = true;
				}
			}
			// An adapter element holding a single space marks a known meeting with no provider.
			if ((!found) && (meetingScoId.longValue() > 0L))
				result.append("<adapter> </adapter>");
			// Reached only when no query threw; a failure below any earlier append keeps the
			// partial elements before the failed status.
			result.append("<status>ok</status>");
			result.append("<reason> </reason>");
		} catch (Exception e) {
			// The exception message is inserted unescaped into the reason element.
			result.append("<status>failed</status>");
			result.append("<reason>" + e.getMessage() + "</reason>");
			logger.error("Failed in MeetingMonitor::getMeetingInfo reason = " + e.getMessage());
		} finally {
			closeContext(ctx);
		}
		result.append("</meetinginfo>");
		return result.toString();
	}

	/**
	 * Like getMeetingInfo but also matches meetings not currently on an active host, skips
	 * disabled meetings, returns the meeting URL and adds no participant, server or adapter
	 * details.
	 */
	public String getMeetingInfoAll(String meetingId, String isMeetingId) {
		StringBuilder result = new StringBuilder();
		result.append("<meetinginfo>");
		if (logger.isDebugEnabled()) {
			logger.debug("MeetingMonitor::getMeetingInfoAll: meetingId = " + meetingId + " isId = " + isMeetingId);
		}
		Context ctx = new Context("RC-getMeetingInfoAll");
		try {
			Long meetingScoId = Long.valueOf(0L);

			if (isMeetingId.equalsIgnoreCase("true")) {
				try {
					meetingScoId = Long.valueOf(Long.parseLong(meetingId));
				} catch (Exception e) {
				}
				if (meetingScoId.longValue() == 0L) {
					result.append("</meetinginfo>");
					return result.toString();
				}

			}
			if (meetingScoId.longValue() == 0L) {
				String domainname = "";
				String meetingname = "";
				int index = meetingId.indexOf("//");
				String substr = meetingId.substring(index + "//".length());
				String[] strs = substr.split("/");


				// The URL path must split into exactly domain and meeting name; otherwise the
				// thrown message becomes the failed reason.
				if (strs.length != 2) {
					throw new Exception("Provided meeting url must contain domain and meeting sections, i.e. http(s)://domain/meeting");
				}
				domainname = strs[0];
				meetingname = strs[1];

				logger.debug("MeetingMonitor::getMeetingInfoAll  domainname = " + domainname + " meeting name = " + meetingname);
				String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, 'http://' + pa.domain_name + ps.url_path as meetingurl "
						+ " from "
						+ "\tpps_accounts pa (nolock), pps_scos ps (nolock) "
						+ " where"
						+ "\tpa.domain_name = ? "
						+ " and ps.url_path = ? "
						+ " and ps.type = 3 "
						+ " and ps.disabled is null"
						+ " and pa.account_id = ps.account_id ";

				Statement ps = ctx.prepareStatement(sql);
				ps.setString(1, domainname);
				ps.setString(2, "/" + meetingname + "/");

				Rows rows = ps.getRows();
				// Requires exactly one match; zero or several matches leave meetingScoId at 0 and
				// report status ok with no meeting elements.
				if (rows.rowCount() == 1) {
					Row row = rows.getRow();
					String mId = row.getString("meetingid");
					try {
						meetingScoId = Long.valueOf(Long.parseLong(mId));
					} catch (Exception e) {
					}
					result.append(extractMeetingInfo(row));
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("MeetingMonitor::getMeetingInfoAll  meetingId = " + meetingScoId);
				}
				// The id branch accepts any row count above zero and uses the first row.
				String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, 'http://' + pa.domain_name + ps.url_path as meetingurl "
						+ " from "
						+ "pps_accounts pa (nolock), pps_scos ps (nolock) "
						+ " where"
						+ "\tps.sco_id = ? "
						+ " and ps.disabled is null"
						+ " and ps.account_id = pa.account_id";
				Statement ps = ctx.prepareStatement(sql);
				ps.setLong(1, meetingScoId.longValue());
				Rows rows = ps.getRows();
				if (rows.rowCount() > 0) {
					Row row = rows.getRow();
					result.append(extractMeetingInfo(row));
				}

			}


			result.append("<status>ok</status>");
			result.append("<reason>success</reason>");
		} catch (Exception e) {
			result.append("<status>failed</status>");
			result.append("<reason>" + e.getMessage() + "</reason>");
			logger.error("Failed in MeetingMonitor::getMeetingInfoAll reason = " + e.getMessage());
		} finally {
			closeContext(ctx);
		}
		result.append("</meetinginfo>");
		return result.toString();
	}

	/**
	 * Lists every row of the host table as a hostinfo element; with no rows or on failure the
	 * result is an empty string.
	 */
	public String getMeetingServersInfo() {
		StringBuilder result = new StringBuilder();
		Context ctx = new Context("RC-getMeetingInfo");
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("MeetingMonitor::getMeetingServerInfo   ");
			}
			String sql = "select host_id as hostid, name as hostname from pps_enum_data_hosts (nolock)";

			Statement ps = ctx.prepareStatement(sql);
			Rows rows = ps.getRows();
			Row row;
			for (Iterator iter = rows.iterator(); iter.hasNext();) {
				row = (Row) iter.next();

				result.append("<hostinfo>");
				result.append("<hostname>" + row.getString("hostname") + "</hostname>");
				result.append("<hostid>" + row.getString("hostid") + "</hostid>");
				result.append("</hostinfo>");
			}
		} catch (Exception e) {
			logger.error("Failed in MeetingMonitor::getMeetingServersInfo reason = " + e.getMessage());
			logger.debug("Exception thrown", e);
		} finally {
			closeContext(ctx);
		}
		return result.toString();
	}

	/**
	 * Returns all meeting-to-server assignments as a meetings XML element, or null when the query
	 * or rendering fails.
	 */
	public String getMeetingAssignments() {
		Context ctx = null;
		String meetings = null;
		try {
			ctx = new Context("RC-getMeetingAssignments");

			String sql = "select m.sco_id, m.primary_host_id, m.secondary_host_id, m.date_created, m.date_modified, s.name, 'http://' + a.domain_name + s.url_path as url_path from PPS_MEETING_ASSIGNMENTS m (nolock), PPS_SCOS s (nolock), PPS_ACCOUNTS a (nolock) where m.sco_id = s.sco_id and   s.account_id = a.account_id";
			Statement ps = ctx.prepareStatement(sql);
			Rows rows = ps.getRows();

			Element rootElement = new Element("meetings");
			Document configDoc = new Document(rootElement);

			Row row;
			for (Iterator iter = rows.iterator(); iter.hasNext();) {
				row = (Row) iter.next();

				Element mtg = new Element("meeting");
				// sco id, primary host and dates are always set as attributes, while name, URL
				// path and secondary host are omitted when null.
				mtg.setAttribute("scoid", row.getString("sco-id"));
				if (row.getString("name") != null) {
					mtg.setAttribute("name", row.getString("name"));
				}
				if (row.getString("url-path") != null) {
					mtg.setAttribute("urlpath", row.getString("url-path"));
				}
				mtg.setAttribute("primary", row.getString("primary-host-id"));
				if (row.getString("secondary-host-id") != null) {
					mtg.setAttribute("secondary", row.getString("secondary-host-id"));
				}
				mtg.setAttribute("datecreated", row.getString("date-created"));
				mtg.setAttribute("datemodified", row.getString("date-modified"));

				rootElement.addContent(mtg);
			}

			XMLOutputter outputter = new XMLOutputter();
			// Only the root element is serialized, so the string has no XML declaration.
			meetings = outputter.outputString(configDoc.getRootElement());
		} catch (Throwable t) {
			logger.error("Failed to retrieve MeetingMonitor::getMeetingAssignments. Reason = " + t.getMessage());
			if (logger.isDebugEnabled()) {
				logger.debug(t);
			}
		} finally {
			closeContext(ctx);
		}

		return meetings;
	}

	/**
	 * Applies each meeting element's primary and optional secondary host. Insert failures are
	 * gathered and reported together in one Exception after the context is closed, while parse
	 * errors or update errors other than no-data propagate at once and stop the loop.
	 */
	public void updateMeetingAssignments(String xmlMeetings) throws Exception {
		String updateSqlAll = "update PPS_MEETING_ASSIGNMENTS set primary_host_id = ?, secondary_host_id = ?, date_modified = getutcdate() where sco_id = ? ";
		String insertSqlAll = "insert into PPS_MEETING_ASSIGNMENTS(sco_id, primary_host_id, secondary_host_id, date_created, date_modified) values(?, ?, ?, getutcdate(), getutcdate()) ";
		String updateSql = "update PPS_MEETING_ASSIGNMENTS set primary_host_id = ?, secondary_host_id = null, date_modified = getutcdate() where sco_id = ? ";
		String insertSql = "insert into PPS_MEETING_ASSIGNMENTS(sco_id, primary_host_id, date_created, date_modified) values(?, ?, getutcdate(), getutcdate()) ";
		Context ctx = null;
		StringBuilder errorList = new StringBuilder();

		try {
			ctx = new Context("updateMeetingAssignments");

			StringReader reader = new StringReader(xmlMeetings);
			Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);

			Element root = configDoc.getRootElement();

			List<Element> meetings = root.getChildren("meeting");
			for (Element meeting : meetings) {
				String scoId = meeting.getAttributeValue("scoid");
				String primary = meeting.getAttributeValue("primary");
				String secondary = meeting.getAttributeValue("secondary");
				Statement ps = null;
				Statement ips = null;

				// A missing, empty or "0" secondary picks the statements that store a null
				// secondary (update) or leave it out (insert).
				if ((secondary == null) || (secondary.length() == 0) || (secondary.equals("0"))) {
					ps = ctx.prepareStatement(updateSql);
					ips = ctx.prepareStatement(insertSql);
				} else {
					ps = ctx.prepareStatement(updateSqlAll);
					ips = ctx.prepareStatement(insertSqlAll);
				}

				// try an update first; insert when no assignment exists yet
				try {
					// The running index follows the chosen statement: with a secondary the binds
					// are primary 1, secondary 2, sco 3; without one primary 1, sco 2.
					int idx = 1;
					ps.setLong(idx++, primary);
					if ((secondary != null) && (secondary.length() > 0) && (!secondary.equals("0")))
						ps.setLong(idx++, secondary);
					ps.setLong(idx++, scoId);
					ps.executeUpdate();
				} catch (StatusException.NoData se) {
					try {
						int idx = 1;
						ips.setLong(idx++, scoId);
						ips.setLong(idx++, primary);
						if ((secondary != null) && (secondary.length() > 0) && (!secondary.equals("0")))
							ips.setLong(idx++, secondary);
						ips.executeUpdate();
					} catch (Throwable t) {
						// The failing meeting is echoed back in the same attribute form as the
						// input, and processing continues with the next meeting.
						errorList.append("<meeting scoid=\"" + scoId + "\" primary=\"" + primary + "\" secondary=\"" + secondary + "\"/>");
					}
				}
			}
		} finally {
			closeContext(ctx);
		}

		// Thrown only after every meeting was tried, so the message lists all failures, wrapped in
		// a reason and a meetings element.
		if (errorList.length() > 0) {
			StringBuilder sb = new StringBuilder("<reason>Meetings could not be added or updated</reason>");
			sb.append("<meetings>");
			sb.append(errorList.toString());
			sb.append("</meetings>");
			throw new Exception(sb.toString());
		}
	}

	/**
	 * Deletes the assignment row for each meeting element's scoid; per-meeting failures are
	 * gathered and thrown together at the end, while a parse failure propagates immediately.
	 */
	public void deleteMeetingAssignments(String xmlMeetings) throws Exception {
		String sql = "delete from PPS_MEETING_ASSIGNMENTS where sco_id = ? ";
		Context ctx = null;
		StringBuilder errorList = new StringBuilder();

		try {
			ctx = new Context("deleteMeetingAssignments");

			StringReader reader = new StringReader(xmlMeetings);
			Document configDoc = SAXParserFactory.getSAXBuilder().build(reader);

			Element root = configDoc.getRootElement();

			List<Element> meetings = root.getChildren("meeting");
			for (Element meeting : meetings) {
				String scoId = meeting.getAttributeValue("scoid");
				Statement ps = ctx.prepareStatement(sql);

				// Any failure for one meeting is recorded and the loop moves on, so the other
				// deletions still run.
				try {
					ps.setLong(1, scoId);
					ps.executeUpdate();
				} catch (Throwable t) {
					errorList.append("<meeting scoid=\"" + scoId + "\"/>");
				}
			}
		} finally {
			closeContext(ctx);
		}

		if (errorList.length() > 0) {
			StringBuilder sb = new StringBuilder("<reason>Meetings could not be deleted</reason>");
			sb.append("<meetings>");
			sb.append(errorList.toString());
			sb.append("</meetings>");
			throw new Exception(sb.toString());
		}
	}

	 /**
	  * Splits the period from startdate to enddate into windows of loadInterval units (HR, DD or
	  * MM, any case) and returns one load element per window with its seminar load and quota. Any
	  * failure yields an empty string.
	  */
	 public String getSeminarLoads(String startdate, String enddate, String loadInterval, String unit)
	  {
		 StringBuilder result = new StringBuilder();
	     Context ctx = new Context("RC-getSeminarLoads");
	     try
	     {
	       if (logger.isDebugEnabled()) {
	         logger.debug("MeetingMonitor::getSeminarLoads   ");
	       }
	       // An unparsable interval falls back to 1 unit; zero or negative values are rejected
	       // below.
	       int interval = 1;
	       try{
	    	   interval = Integer.parseInt(loadInterval);
	       }catch(Exception e){
	    	   logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse loadInterval "+loadInterval + " error msg = "+e.getMessage());
	    	   interval = 1;
	       }
	       SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	       Date beginDate = null;
	       try{
	    	   beginDate = dateFormater.parse(startdate);
	       }catch(Exception e){
	    	   logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse start date "+startdate + " error msg = "+e.getMessage());
	       }


	       Date endDate = null;
	       try{
	    	   endDate = dateFormater.parse(enddate);
	       }catch(Exception e){
	    	   logger.error(" Failed in MeetingMonitor::getSeminarLoads to parse end date "+enddate + " error msg = "+e.getMessage());
	       }

	       // A date that failed to parse stays null, so this comparison throws and the outer catch
	       // returns an empty result. Equal dates are also rejected, since end must be strictly
	       // after start.
	       if(!endDate.after(beginDate)){
	    	   throw new Exception("End date is before start date");
	       }
	       if(interval <= 0){
	    	   throw new Exception("Load interval must be positive");
	       }
	       Date date1 = beginDate;

	       Calendar cal = Calendar.getInstance();
	     	List<Long> values = new ArrayList<Long>();
	     	List<Long> quotas = new ArrayList<Long>();
	     	Date date2;
	     	// The do-while always yields at least one window and stops once a window end reaches
	     	// endDate, so the last window may run past it. For start 00:00, end 05:00 and 2 HR the
	     	// windows end at 02:00, 04:00 and 06:00, giving 3 loads.
	     	do{
	     		cal.setTime(date1);
		    	if(unit.equalsIgnoreCase("HR")){
		    		cal.add(Calendar.HOUR, interval);
		    	}else if (unit.equalsIgnoreCase("DD")) {
					cal.add(Calendar.DATE, interval);
				}else if (unit.equalsIgnoreCase("MM")) {
					cal.add(Calendar.MONTH, interval);
				}else {
					throw new Exception("Unsupported unit " + unit);
				}
		    	date2 = cal.getTime();
		    	String val = new String();
		    	int loadvalue = 0;
		    	try{
		    		// If this call fails, val stays empty; splitting it yields a single empty
		    		// element, so the parse below throws and the whole result becomes empty.
		    		val =	ScoManager.getScheduledSeminarsLoadWithQuota(ctx, date1, date2, loadvalue);
		    	}catch(Exception e){
		    		logger.info("Schedule Seminar load -1 due to seminar load calculation error = "+e.getMessage());
		    	}
		    	// result has the form "<load>##<quota>"
		    	String[] valArr = val.split("##");
		    	// A value without a ## separator has no second element and also aborts the whole
		    	// call through the outer catch.
		    	values.add(Long.valueOf(valArr[0]));
		    	quotas.add(Long.valueOf(valArr[1]));
		    	date1 = date2;
	     	}while(date2.before(endDate));
	    	// Output is written only after every window succeeded, so the result is never a
	    	// partial list; indexes start at 0.
	    	result.append("<loads>");
	    	for(int i=0; i< values.size(); i++){
	    		result.append("<load index=\"" + i + "\"" + " value=\""+values.get(i)+"\""+" quota=\""+quotas.get(i)+"\""+"/>");
	    	}
	    	result.append("</loads>");

	     }
	     catch (Exception e)
	     {
	       logger.error("Failed in MeetingMonitor::getSeminarLoads reason = " + e.getMessage());
	       logger.error("Exception thrown", e);
	     } finally {
	    	 closeContext(ctx);
	     }
	     return result.toString();
	  }

	 /**
	  * Lists all seminars between the two dates as the results section of a rendered response, or
	  * returns null on any failure.
	  */
	 public String getAllSeminarWithinTime(String startdate, String enddate)
	  {
	     String  result = null;
	     Context ctx = null;
	     try
	     {
	       if (logger.isDebugEnabled()) {
	         logger.debug("MeetingMonitor::getAllSeminarWithinTime   ");
	       }
	       SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	       Date beginDate = null;
	       try{
	    	   beginDate = dateFormater.parse(startdate);
	       }catch(Exception e){
	    	   logger.error(" Failed in MeetingMonitor::getAllSeminarWithinTime to parse start date "+startdate + " error msg = "+e.getMessage());
	       }


	       Date endDate = null;
	       try{
	    	   endDate = dateFormater.parse(enddate);
	       }catch(Exception e){
	    	   logger.error(" Failed in MeetingMonitor::getAllSeminarWithinTime to parse end date "+enddate + " error msg = "+e.getMessage());
	       }

	       // The same strict date validation as getSeminarLoads; failures here happen before ctx
	       // is created, so closeContext receives null and only logs.
	       if(!endDate.after(beginDate)){
	    	   throw new Exception("End date is before start date");
	       }

		   ActionResponse response = new ActionResponse();
		   ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		   XMLOutputHandler dh = new XMLOutputHandler(outputStream);
		   ctx = new Context("RC-getAllSeminarWithinTime");
		   try{
			   // The rows are added under a seminars element with one seminar element per row.
			   Rows rows = ScoManager.getAllSeminars(ctx, 0L, beginDate, endDate);
			   response.add("seminars", "seminar", rows);
		   }catch(Exception e){
			   logger.error(" Failed in MeetingMonitor::getAllSeminarWithinTime to get All seminars: "+e.getMessage());
			   throw e;
		   }

		   response.parse(dh, true, true);
		   result = outputStream.toString();
		   // Trims the rendered text to the first results section, as getMeetingClientStats does.
		   int pos = result.indexOf("<results>");
		   int pos1 = result.indexOf("</results>");
		   result = result.substring(pos, pos1 + "</results>".length());

	     } catch (Exception e)
	     {
	       logger.error("Failed in MeetingMonitor::getSeminarLoads reason = " + e.getMessage());
	       logger.error("Exception thrown", e);
	     } finally {
	    	 closeContext(ctx);
	     }
	     return result;
	 }

}
