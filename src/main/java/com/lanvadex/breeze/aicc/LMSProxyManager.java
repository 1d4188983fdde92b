/*
 * Turns one request from the Flash LMSProxy into AICC PutInteractions and PutParam payloads and
 * dispatches each to its AICC action. The qdata parameter is split on "~" and each command is
 * handled in order. "qm" records the chapter, passing score and maximum score in locals that later
 * "sv" and "qq" commands of the same request read. "qd" becomes a one-row interactions CSV. "sv"
 * and "qq" become a [Core] block. A "qm" must come before a "qq" in the same request, or the
 * PutParam sees a maximum of 0 and reports status "c" with no score.
 */
package com.lanvadex.breeze.aicc;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.sco.TrackingManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * <p>
 * LMSProxyManager is an interface between Breeze and the LMSProxy in Flash.
 * Commands from Flash are received, parsed, persisted, and responded to.
 * </p>
 */
public class LMSProxyManager extends ActionDispatcher {
	private static final Logger logger = Logger.getLogger(LMSProxyManager.class);
	
	private static final String AICC_CMD_PUT_INTERACTION = "PutInteractions";
	private static final String AICC_CMD_PUT_PARAM = "PutParam";
	
	private static final String Q_VIEW = "sv";
	private static final String Q_METADATA = "qm";
	private static final String Q_QUESTIONDATA = "qd";
	private static final String Q_COMPLETE = "qq";

	private static final String SEP_NEWLINE = "\r\n";
	
	private static final String INTERACTIONS_HEADERS = "\"course_id\",\"student_id\",\"date\",\"time\"," +
		"\"interaction_id\",\"objective_id\",\"type_interaction\",\"correct_response\"," +
		"\"student_response\",\"result\",\"weighting\"" + SEP_NEWLINE;
	
	/**
	 * SimpleDateFormat is not thread-safe, and these instances are shared statics, so every use
	 * locks on the formatter first.
	 */
	private static final SimpleDateFormat NEW_DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");
	private static final SimpleDateFormat OLD_DATE_FORMATTER = new SimpleDateFormat("dd/MM/yy");
	private static final SimpleDateFormat TIME_FORMATTER     = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat INTERVAL_FORMATTER = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Held as an int so it can go straight to String.indexOf; it is cast back to char where a
	 * StringTokenizer delimiter string is needed.
	 */
	private static final int SEP_PARAM = '|';
	
	static {
		// intervals are formatted as dates from the epoch, so no zone offset may apply
		INTERVAL_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
		// One LMSProxy instance is created when this class is initialized.
		new LMSProxy();
	}
	
	private static class LMSProxy extends ActionHandler {
		public String getName() {
			return "lms-proxy";
		}
		public int getUpdate(){
			return 0;
		}
		public long getAccess(){
			return 5L;
		}
		public String getModuleId() {
			return "AICC";
		}
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			// These start at 0 on every request and change only when a "qm" command is read, so
			// they carry chapter data only between commands of the same request.
			long passingScore = 0;
			long maxScore = 0;
			long chapter = 0;

			// Request comes in from LMSProxy like:
            // "qdata=sv|quiz:chapter1:slide1|ThisIntro.swf|5|1
            //       ~sv|quiz:chapter2:slide2|AnotherIntro.swf|7|0
            //       ~qm|3|70|quiz:chapter3|100
            //       ~qm|4|75|quiz:chapter4|100
            //       ~qq"

			// Pass the session id on as the AICC session id
			req.set("session_id", req.getString("sid"));
			
			StringTokenizer qdataTokens = new StringTokenizer(req.getString("qdata"), "~");
			while (qdataTokens.hasMoreTokens()) {
				String qdata = qdataTokens.nextToken();
				// The command is the text before the first "|", or the whole token when there is
				// none, as with "qq".
				int sepIndex = qdata.indexOf(SEP_PARAM);
				String command = sepIndex > -1 ? qdata.substring(0, sepIndex) : qdata;

				if (command.equals(Q_VIEW)) {
					// StringTokenizer merges adjacent separators, so an empty field shifts every
					// later field; fewer than five fields throws NoSuchElementException.
					StringTokenizer tokens = new StringTokenizer(qdata, String.valueOf((char)SEP_PARAM));
					tokens.nextToken(); // skip command
					req.set("slide-hit", tokens.nextToken());
					tokens.nextToken(); // skip swf relative path
					long minimumSlides = Long.parseLong(tokens.nextToken());
					int hasQuiz = Integer.parseInt(tokens.nextToken());

					ctx.dispatch("aicc-slide-hit", req, resp);

					// Only a slide without a quiz can complete the lesson here. For example, with
					// a minimum of 5, five distinct views send a PutParam and four send nothing.
					if (hasQuiz == 0) {
						long numSlideViews = DAL.getDistinctSlideViews(ctx, req.getString("sid"));
						if (numSlideViews >= minimumSlides) {
							req.set("command", AICC_CMD_PUT_PARAM);
							req.set("aicc_data", getPutParamData(ctx, TrackingManager.getTranscriptByTicket(ctx, req.getString("sid")), passingScore, maxScore, chapter));
							ctx.dispatch("aicc-put-param", req, resp);
						}
					}
				} else if (command.equals(Q_METADATA)) {
					StringTokenizer tokens = new StringTokenizer(qdata, String.valueOf((char)SEP_PARAM));
					tokens.nextToken(); // skip command
					// For "qm|3|70|quiz:chapter3|100" this gives chapter 3, passing score 70 and
					// maximum 100.
					chapter = Long.parseLong(tokens.nextToken());
					passingScore = Long.parseLong(tokens.nextToken());
					tokens.nextToken(); // skip chapter bookmark
					maxScore = Long.parseLong(tokens.nextToken());
				} else if (command.equals(Q_QUESTIONDATA)) {
					// The same request object is reused for each dispatch, so "command" and
					// "aicc_data" are overwritten by every command.
					req.set("command", AICC_CMD_PUT_INTERACTION);
					req.set("aicc_data", getPutInteractionsData(qdata));
					ctx.dispatch("aicc-put-interaction", req, resp);
				} else if (command.equals(Q_COMPLETE)) {
					req.set("command", AICC_CMD_PUT_PARAM);
					req.set("aicc_data", getPutParamData(ctx, TrackingManager.getTranscriptByTicket(ctx, req.getString("sid")), passingScore, maxScore, chapter));
					ctx.dispatch("aicc-put-param", req, resp);
				}
			}
		}
	}			

	////// PutInteractions
	
	private static String getPutInteractionsData(String rawData) throws Exception {
		// The payload is the fixed header line followed by exactly one data row.
		StringBuffer aiccData = new StringBuffer(INTERACTIONS_HEADERS);
		Date currentDate = new Date();
		String timeString;
		synchronized (TIME_FORMATTER) {
			timeString = TIME_FORMATTER.format(currentDate);
		}
		String dateString;
		synchronized (NEW_DATE_FORMATTER) {
			dateString = NEW_DATE_FORMATTER.format(currentDate);
		}
		
		// tokenize data
		
		Iterator param = tokenize(rawData, SEP_PARAM);
		// tokenize keeps empty fields, so the positions are fixed: command, quiz id, interaction
		// id, weighting, correct response, student response.
		param.next();  // skip command field
		String quizIdString = (String) param.next();
		String interactionId = (String) param.next();
		String weighting = (String) param.next();
		String correctResponse = (String) param.next();
		String studentResponse = (String) param.next();
		
		// course_id and student_id are sent empty and appear as quoted empty strings.
		addPutInteractionsField(aiccData, "");
		addPutInteractionsField(aiccData, "");
		addPutInteractionsField(aiccData, dateString);
		addPutInteractionsField(aiccData, timeString);
		addPutInteractionsField(aiccData, interactionId);
		addPutInteractionsField(aiccData, quizIdString);
		addPutInteractionsField(aiccData, "choice");
		addPutInteractionsField(aiccData, correctResponse);
		addPutInteractionsField(aiccData, studentResponse);
		
		// A positive weighting gives "c" when the responses match exactly and "w" otherwise; zero
		// or negative gives "n". A non-numeric weighting throws NumberFormatException.
		if (Float.parseFloat(weighting) > 0) {
			if (correctResponse.equals(studentResponse)) {
				addPutInteractionsField(aiccData, "c");
			} else {
				addPutInteractionsField(aiccData, "w");
			}
		} else {
			addPutInteractionsField(aiccData, "n");
		}
		addPutInteractionsField(aiccData, weighting);

		finishPutInteractionsLine(aiccData);
		
		return aiccData.toString();
	}

	/**
	 * Turn a string into parsed tokens. Fast, but won't handle escaping.
	 * 
	 *@param src  string to be tokenized
	 *@param sep  seperator character
	 */
	private static Iterator tokenize(String src, int sep) {
		int pos = 0;
		List list = new LinkedList();
		do {
			// The loop ends once indexOf returns -1, because pos then becomes 0. For example,
			// "a||b" yields "a", "" and "b", and a trailing separator adds a final empty field.
			int next = src.indexOf(sep, pos);
		
			list.add(src.substring(pos, next > -1 ? next : src.length()));
			pos = next + 1;
		} while (pos > 0);
		return list.iterator();
	}
	
	/**
	 * Each field is quoted and escaped, then followed by a comma, which finishPutInteractionsLine
	 * removes from the last field.
	 */
	private static void addPutInteractionsField(StringBuffer buff, String data) {
		buff.append(AiccData.escape(data));
		buff.append(',');
	}
	
	private static void finishPutInteractionsLine(StringBuffer buff) {
		buff.deleteCharAt(buff.length() - 1);
		buff.append(SEP_NEWLINE);
	}
	
	////// PutParam

	private static String getPutParamData(Context ctx, Row transcript, long passingScore, long maxScore, long chapter) throws Exception {
		String lessonLocation = "";
		String lessonTime;
		synchronized (INTERVAL_FORMATTER) {
			// The elapsed time since the transcript was created is formatted as a time of day in
			// UTC. For example, 3,725,000 ms gives "01:02:05".
			lessonTime = INTERVAL_FORMATTER.format(new Date(System.currentTimeMillis() - transcript.getDate(Transcript.DATE_CREATED).getTime()));
		}
		String lessonStatus;
		String lessonScore;

		// A maximum of 0 means no quiz metadata was seen, so the lesson is marked complete and the
		// score line is left empty.
		if (maxScore == 0) {
			lessonStatus = "c";
			lessonScore = null;
		} else {
			// This sums the scores of interactions whose names begin with the chapter number and a
			// dot. For example, a user score of 80 against a passing score of 70 gives "p".
			long userScore = DAL.getScoreByChapter(ctx, transcript.getId(Transcript.ID), chapter);
			lessonStatus = (userScore >= passingScore) ? "p" : "f";
			lessonScore = buildAiccScore(userScore, maxScore);
		}

		StringBuffer buff = new StringBuffer();

		buff.append("[Core]").append(SEP_NEWLINE);
		addPutParamField(buff, "Lesson_Status", lessonStatus);
		addPutParamField(buff, "Lesson_Location", lessonLocation);
		addPutParamField(buff, "score", lessonScore);
		addPutParamField(buff, "time", lessonTime);

		return buff.toString();
	}
	
	private static void addPutParamField(StringBuffer buff, String field, String value) throws Exception {
		buff.append(field);
		buff.append("=");
		// A null value still writes "name=" and the line break, so every field line is always
		// present.
		if (value != null) {
			buff.append(value);
		}
		buff.append(SEP_NEWLINE);
	}
	
	
	/**
	 * Packages a score and its maximum as an AICC defined score
	 * @param score score earned by the participant
	 * @param maxScore maximum permitted score
	 * @return score value represented in tri-partite aicc score format
	 */
	private static String buildAiccScore(long score, long maxScore) {
		StringBuffer buff = new StringBuffer();
		buff.append(String.valueOf(score));
		buff.append(",");
		buff.append(String.valueOf(maxScore));
		// For example, a score of 80 out of 100 is written as "80,100,0".
		buff.append(",0"); // minscore always 0
		return buff.toString();
	}
}
