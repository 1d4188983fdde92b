package com.lanvadex.breeze.aicc;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.sco.TrackingManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * <p>
 * Processes the http requests being passed among the UI, LMS, and Breeze.
 * The incoming http request is the basis of all the AICC-related operations.
 * </p>
 */
public class UIAiccInfo {
	private static final Logger logger = Logger.getLogger(UIAiccInfo.class);
	
	private ActionRequest m_request;
	private String m_ticket;
	private Row m_transcript = null;
	private String m_aiccCommand;
	private String m_aiccData;
	private Map<String,String> m_aiccDataMap;
	
	// Response parms to LMS Proxy
	private static final String ERROR = "error";
	private static final int NO_ERROR = 0;
	private static final String AICC_DATA = "aicc_data";
	private static final String CORE_LESSON_MARKER = "[core_lesson]\r\n";

	/**
	 * <p>
	 * Creates an instance that serves as an API for handling the AICC-related http requests
	 * coming in from LMSProxy.swf and the UI.
	 * </p>
	 * @param req
	 * @throws Exception
	 */
	public UIAiccInfo(ActionRequest req) throws Exception {
		StringBuilder buff = new StringBuilder("AICC Request Received: ");
		m_request = req;
		for (Iterator<String> paramNames = req.getMap().keySet().iterator(); paramNames.hasNext();) {
			String paramName = paramNames.next();
			String lower = paramName.toLowerCase();
			// the session ticket is kept out of the log
			buff.append(paramName + " -> " + (lower.equals("session_id") ? "***" : req.getString(paramName)) + "; ");
			if (lower.equals(AICC_DATA)) {
				setAiccData(req.getString(paramName));
			} else if (lower.equals("command")) {
				m_aiccCommand = req.getString(paramName);
			} else if (lower.equals("session_id")) {
				m_ticket = req.getString(paramName);
			}
		}
		logger.info(buff.toString());
	}
	
	/**
	 * <p>
	 * Determines the command to be processed per AICC specification.
	 * </p>
	 * @return parameter value associated with an AICC command
	 */
	public String getAiccCommand() {
		return m_aiccCommand;
	}
	
	public String getAiccDataString() {
		return m_aiccData;
	}
	
	private String getAiccDataValue(String name) {
		return (m_aiccDataMap == null) ? null : m_aiccDataMap.get(name.toLowerCase());
	}
	
	public String getAiccLessonStatus() {
		return getAiccDataValue("lesson_status");
	}

	public String getAiccScore() {
		return getAiccDataValue("score");
	}
	
	public String getAiccLessonLocation() {
		return getAiccDataValue("lesson_location");
	}
	
	public String getAiccCore() {
		return getAiccDataValue("core_lesson");
	}

	public String getAiccTime() {
		return getAiccDataValue("time");
	}

	private void setAiccData(String aiccData) {
		m_aiccData = aiccData;
		StringTokenizer tokenizer = new StringTokenizer(aiccData, "\n");
		m_aiccDataMap = new HashMap<String, String>();
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			int eq = line.indexOf('=');
			if (eq > 0) {
				String name = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				m_aiccDataMap.put(name.toLowerCase(), value);
			}
		}
		int index;
		if ((index = aiccData.toLowerCase().indexOf(CORE_LESSON_MARKER)) != -1) {
			m_aiccDataMap.put("core_lesson", aiccData.substring(index + CORE_LESSON_MARKER.length()));
		}
	}
	
	public AiccData getAiccData() throws Exception {
		return (null != getAiccDataString()) ? new AiccData(getAiccDataString()) : null;
	}
	
	/**
	 * <p>
	 * Determines the content of the http response to be sent to LMSProxy.swf
	 * </p>
	 * @param data aicc data
	 * @return aicc-compliant response
	 */
	public static String getResponseBody(AiccData data) {
		StringBuilder buff = new StringBuilder();

		buff.append(ERROR);
		buff.append("=");
		buff.append(String.valueOf(NO_ERROR));
		buff.append("\n");
		
		if (data != null) {
			buff.append(AICC_DATA);
			buff.append("=");
			buff.append(URLEncoder.encode(data.toString()));
		}
		
		return buff.toString();
	}

	/**
	 * <p>
	 * Determines the row corresponding to the current transcript.
	 * </p>
	 * @return transcript current transcript
	 */
	public Row getTranscript(Context ctx) throws Exception {
		if (m_ticket == null) return null;

		// Get transcript
		if (m_transcript == null) {
			m_transcript = (m_ticket.contains("c-")) ? 
					 new CurrentTranscript(TrackingManager.getTranscriptByTicket(ctx, m_ticket)) :
					 new Transcript(TrackingManager.getTranscriptByTicket(ctx, m_ticket));
		}
		
		return m_transcript;
	}
	
	/**
	 * <p>
	 * Determines the row corresponding to the current transcript of a specific sco.
	 * </p>
	 * @return transcript or null if there is no ticket
	 */
	public Row getTranscriptByScoId(Context ctx, Id scoId) throws Exception {
		if (m_ticket == null) return null;

		// Get transcript
		if (m_transcript == null) {
			try {
				m_transcript = (m_ticket.contains("c-")) ? 
										new CurrentTranscript(TrackingManager.getTranscriptByTicketAndScoId(ctx, m_ticket, scoId)) :
										new Transcript(TrackingManager.getTranscriptByTicketAndScoId(ctx, m_ticket, scoId));
			} catch ( StatusException.NoData e ) {
				// fall back to the transcript for the ticket alone
				m_transcript = getTranscript(ctx);
			}
		}
		
		return m_transcript;
	}
}
