/*
 * Handles AICC tracking requests from course content through five action handlers, each created
 * once in the static block and told apart by the name its getName returns. Every handler first
 * checks view permission, on the request's SCO or on the linked transcript's SCO. It then finds
 * the learner's transcript and reads or writes transcript rows, per-question interaction rows and
 * resume data. A ticket containing "c-" sends interaction and transcript rows to the
 * current-transcript tables instead of the standard ones. When a link transcript id is present,
 * writes are repeated onto that second transcript, and getAssetInteraction supplies the
 * interaction record that every row points to.
 */
package com.lanvadex.breeze.aicc;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.CurrentTranscriptInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ResumeData;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.sco.ScoManager;
import com.lanvadex.breeze.sco.TrackingManager;
import com.lanvadex.breeze.training.LearningPathManager;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * handles all AICC requests
 */
@SuppressWarnings("static-access")
public class AiccManager extends ActionDispatcher {
	
	private static final Logger logger = Logger.getLogger(AiccManager.class);
	
	/**
	 * Guards the parse-failure and time messages; as a constant true, those messages are always
	 * logged.
	 */
	private static final boolean DEBUG = true;
	
	/**
	 * Joined with a slide number to name slide-view interactions, and stripped again in
	 * getQuestion to recover that number; slide-hit 7 gives the name "breeze-slide-7".
	 */
	private static final String SLIDE_NAME_PREFIX = "breeze-slide-";
	
	/**
	 * Request parameter naming a second transcript that receives copies of the writes; when
	 * present, the permission check also moves to that transcript's SCO.
	 */
	private static final String LINK_TRANSCRIPT_ID = "link-transcript-id";

	// instantiate the AICC request handlers
	static {
		// The instances are not stored here; each handler is known by its getName string, such as
		// "aicc-put-param".
		new AiccSlideHit();
		new AiccPutInteraction();
		new AiccExitAu();
		new AiccPutParam();
		new AiccGetParam();
	}
	
	/**
	 * Records that the learner reached one slide, as an interaction row on the transcript.
	 */
	private static class AiccSlideHit extends ActionHandler {
		public String getName() { return "aicc-slide-hit"; }
		
		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "AICC";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The permission check runs before any lookup, so a request without view rights
			// touches no rows.
			checkScoPermissions(ctx, req);

			UIAiccInfo aiccInfo = new UIAiccInfo(req);
			
			Row tr = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
			// With no transcript for this SCO, nothing is recorded and the response stays empty.
			if (null == tr) {
				return;
			}
			
			// The slide-hit parameter is used twice, as text in the interaction name and as a
			// number for its display sequence; "4" gives the name "breeze-slide-4" with sequence
			// 4, so the value must be numeric.
			AssetInteraction assetInteraction = getAssetInteraction(ctx, req.getId(Sco.ID), SLIDE_NAME_PREFIX + req.getString("slide-hit"), AssetInteraction.TYPE_SLIDE_VIEW, req.getLong("slide-hit"), true);
			
			// The same "c-" ticket test appears in every handler, so slide rows land in the same
			// table family as the transcript they belong to.
			boolean useCurrent = tr.getString(Transcript.TICKET).contains("c-");
			
			Row trInteraction = useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) : new TranscriptInteraction(tr.getId(Transcript.ID));
			
			trInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
			// A slide view stores the slide number as its response and a fixed score of 0.
			trInteraction.set(TranscriptInteraction.RESPONSE, req.getString("slide-hit"));
			trInteraction.set(TranscriptInteraction.SCORE, 0L);
			ctx.update(trInteraction);
			
			if (req.contains(LINK_TRANSCRIPT_ID)) {
				
				// The link copy gets the interaction id and score but no response.
				Row linkTrInteraction = useCurrent ? new CurrentTranscriptInteraction(req.getId(LINK_TRANSCRIPT_ID)) : new TranscriptInteraction(req.getId(LINK_TRANSCRIPT_ID));
				
				linkTrInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
				linkTrInteraction.set(TranscriptInteraction.SCORE, 0L);
				ctx.update(linkTrInteraction);
			}

			
		}
	}

	/**
	 * Stores per-question results sent in the AICC data block; the work itself is in
	 * putInteractions.
	 */
	private static class AiccPutInteraction extends ActionHandler {
		public String getName() { return "aicc-put-interaction"; }
		
		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "AICC";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			checkScoPermissions(ctx, req);

			UIAiccInfo aiccInfo = new UIAiccInfo(req);
			
			Row tr = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
			if (null == tr) {
				return;
			}
			
			boolean useCurrent = tr.getString(Transcript.TICKET).contains("c-");
			
			// The link row is built from the id alone, not fetched, because putInteractions only
			// reads its id.
			Row linkTr = req.contains(LINK_TRANSCRIPT_ID) ? (useCurrent ? new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID)) : new Transcript(req.getId(LINK_TRANSCRIPT_ID))) : null;
			
			AiccData aiccData = aiccInfo.getAiccData();
			putInteractions(ctx, tr, linkTr, req.getId(Sco.ID), aiccData);
		}
	}
	
	/**
	 * Checks permission and looks up the transcript only; it changes no rows and adds nothing to
	 * the response.
	 */
	private static class AiccExitAu extends ActionHandler {
		public String getName() { return "aicc-exit-au"; }
		
		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "AICC";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			checkScoPermissions(ctx, req);

			UIAiccInfo aiccInfo = new UIAiccInfo(req);
			
			Row viewSession = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
			if (null == viewSession) {
				return;
			}
		}
	}
	
	/**
	 * Applies an AICC status report: time, score and lesson status go onto the transcript, then
	 * lesson location and core data are saved as interactions, each copied to the link transcript
	 * when one is given.
	 */
	private static class AiccPutParam extends ActionHandler {
		public String getName() { return "aicc-put-param"; }
		
		@Override
		public int getUpdate() {
			return 2;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "AICC";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			checkScoPermissions(ctx, req);
			
			UIAiccInfo aiccInfo = new UIAiccInfo(req);

			String aiccCommand = aiccInfo.getAiccCommand();
			
			Row tr = aiccInfo.getTranscriptByScoId(ctx, req.getId(Sco.ID));
			if (null == tr) {
				return;
			}
			
			Row scoInfo = ctx.fetch(new Sco(tr.getId(Transcript.SCO_ID)));
			// Meeting SCOs return here, after the lookup and before any parsing, so their
			// transcripts are never changed by AICC status.
			if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
				return;
			}
		
			
			logger.info("Processing putParam request:\n");
			logger.info("Transcript id: " + tr.getString(Transcript.ID));
			logger.info("SCO id: " + tr.getString(Transcript.SCO_ID));
			logger.info("AICC command: " + aiccCommand);
			logger.info("AICC data string: " + aiccInfo.getAiccDataString());
			if (req.contains(LINK_TRANSCRIPT_ID)) {
				logger.info("Link Transcript id: " + req.getString(LINK_TRANSCRIPT_ID));
			}
			
			// Converts an "hh:mm:ss" time to milliseconds: "01:30:15" gives 3,600,000 + 1,800,000
			// + 15,000 = 5,415,000, while "0:05" gives 300,000. Missing parts add nothing, and a
			// part that fails to parse counts as 0.
			double time = 0;
			String timeStr = aiccInfo.getAiccTime();
			if (DEBUG) logger.info("AICC time: " + timeStr);
			if (timeStr != null && timeStr.length() > 0) {
				StringTokenizer ts = new StringTokenizer(timeStr, ":");

				String timeHourStr = ts.nextToken();
				double timeHourInt = 0;
				try {
					timeHourInt = Double.parseDouble(timeHourStr);
				} catch (NumberFormatException e) {
					timeHourInt = 0;
					if (DEBUG) logger.info("NumberFormatException thrown while parsing time (hours) \"" + timeHourStr + "\"");
				}
				time = (timeHourInt*(60*60*1000));

				if (ts.hasMoreTokens()) {
					String timeMinuteStr = ts.nextToken();
					double timeMinuteInt = 0;
					try {
						timeMinuteInt = Double.parseDouble(timeMinuteStr);
					} catch (NumberFormatException e) {
						timeMinuteInt = 0;
						if (DEBUG) logger.info("NumberFormatException thrown while parsing time (minutes) \"" + timeMinuteStr + "\"");
					}
					time += (timeMinuteInt*(60*1000));

					if (ts.hasMoreTokens()) {
						String timeSecondStr = ts.nextToken();
						double timeSecondInt = 0;
						try {
							timeSecondInt = Double.parseDouble(timeSecondStr);
						} catch (NumberFormatException e) {
							timeSecondInt = 0;
							if (DEBUG) logger.info("NumberFormatException thrown while parsing time (seconds) \"" + timeSecondStr + "\"");
						}
						time += (timeSecondInt*(1000));
					}
				}
			}

			String status = aiccInfo.getAiccLessonStatus();
			// Only the first letter of the status is compared below.
			status = status.toUpperCase();

			// The score arrives as "score,max": "85,100" gives 85 and 100, while "85" alone leaves
			// the maximum at 0.
			double score = 0;
			double maxScore = 0;
			String scoreStr = aiccInfo.getAiccScore();
			if (scoreStr != null && scoreStr.length() > 0) {
				StringTokenizer st = new StringTokenizer(scoreStr,",");
				scoreStr = st.nextToken();
				try {
					score = Double.parseDouble(scoreStr);
				} catch (NumberFormatException e) {
					score = 0;
					if (DEBUG) logger.info("NumberFormatException thrown while parsing score \"" + scoreStr + "\"");
				}

				if (st.hasMoreTokens()) {
					String maxScoreStr = st.nextToken();
					try {
						maxScore = Double.parseDouble(maxScoreStr);
					} catch (NumberFormatException e) {
						maxScore = 0;
						if (DEBUG) logger.info("NumberFormatException thrown while parsing max score \"" + maxScoreStr + "\"");
					}
				}
			}

			boolean finished = false;
			// Maps the first letter to a stored status: C and P also mark the attempt finished,
			// and any letter other than C, N, I, F, P or L keeps the status already stored.
			String statusAsChar = status.substring(0,1);
			if (statusAsChar.equalsIgnoreCase("C")) {
				status = Transcript.STATUS_COMPLETED;
				finished = true;
			} else if (statusAsChar.equalsIgnoreCase("N")) {
				status = Transcript.STATUS_NOT_ATTEMPTED;
			} else if (statusAsChar.equalsIgnoreCase("I")) {
				status = Transcript.STATUS_INCOMPLETE;
			} else if (statusAsChar.equalsIgnoreCase("F")) {
				status = Transcript.STATUS_FAILED;
				// A failure on a SCO with a retry limit can use up the attempts: with MAX_RETRIES
				// 3, a count of 2 gives 3 >= 3 and triggers the invalidation, and a count of 1
				// does not.
				if (!scoInfo.isNull(Sco.MAX_RETRIES)) {
					long totalAttempts = DAL.getAttemptCount(ctx, scoInfo.getId(Sco.ID), tr.getId(Transcript.ID));
					if (totalAttempts +1 >= scoInfo.getLong(Sco.MAX_RETRIES)) {
						TrackingManager.invalidateConflictingTrans(ctx, tr);
					}
				}
			} else if (statusAsChar.equalsIgnoreCase("P")) {
				status = Transcript.STATUS_PASSED;
				finished = true;
			} else if (statusAsChar.equalsIgnoreCase("L")) {
				status = Transcript.STATUS_LOGOUT;
			} else {
				status = tr.getString(Transcript.STATUS);
			}
			
			//update the transcript
			tr.set(Transcript.STATUS, status);
			// The casts drop fractions, so a score of 72.9 is stored as 72.
			tr.set(Transcript.SCORE, (long)score);
			tr.set(Transcript.MAX_SCORE, (long)maxScore);
			tr.set(Transcript.TIME_AICC, (long)time);
			// The transcript is saved before the link copy, because the copy reads score, status
			// and time back from tr.
			ctx.update(tr);

			boolean useCurrent = tr.getString(Transcript.TICKET).contains("c-");
			Row linkTranscript = null;
			if (req.contains(LINK_TRANSCRIPT_ID)) {
				
				// The byte counters come from a fresh fetch of the transcript, while the other
				// copied values come from tr as just written.
				Row sourceTranscript = ctx.fetch(useCurrent ? new CurrentTranscript(tr.getId(Transcript.ID)) : new Transcript(tr.getId(Transcript.ID)));
				
				linkTranscript = useCurrent ? new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID)) : new Transcript(req.getId(LINK_TRANSCRIPT_ID));
				
				linkTranscript.set(Transcript.BYTES_DOWN, sourceTranscript.getString(Transcript.BYTES_DOWN));
				linkTranscript.set(Transcript.BYTES_UP, sourceTranscript.getString(Transcript.BYTES_UP));
				
				linkTranscript.set(Transcript.SCORE, tr.getLong(Transcript.SCORE));
				linkTranscript.set(Transcript.MAX_SCORE, tr.getLong(Transcript.MAX_SCORE));
				linkTranscript.set(Transcript.STATUS, tr.getString(Transcript.STATUS));
				linkTranscript.set(Transcript.TIME_AICC, tr.getLong(Transcript.TIME_AICC));
				
				ctx.update(linkTranscript);

				logger.info("XXX Tracking a sco link...");
				logger.info("XXX transcript-id=" + linkTranscript.getString(Transcript.ID));
				logger.info("XXX status=" + linkTranscript.getString(Transcript.STATUS));
				logger.info("XXX score=" + linkTranscript.getString(Transcript.SCORE));
				logger.info("XXX max-score=" + linkTranscript.getString(Transcript.MAX_SCORE));
				logger.info("XXX time-aicc=" + linkTranscript.getString(Transcript.TIME_AICC));							
			}

			
			// Runs only for a C or P status, after the link copy has been written.
			if (finished) {
				TrackingManager.invalidateConflictingTrans(ctx, tr);				
			}
			
			// Lesson location uses a fixed name and type with sequence 0, so there is one such
			// interaction per asset; AiccGetParam reads it back under the same name and type.
			String lessonLocation = aiccInfo.getAiccLessonLocation();
			if (lessonLocation != null) {
				AssetInteraction assetInteraction = getAssetInteraction(ctx, req.getId(Sco.ID), AssetInteraction.TYPE_LESSON_LOCATION, AssetInteraction.TYPE_LESSON_LOCATION, 0, true);
				Row interaction = useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) : new TranscriptInteraction(tr.getId(Transcript.ID));
				interaction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
				interaction.set(TranscriptInteraction.RESPONSE, lessonLocation);
				interaction.set(TranscriptInteraction.SCORE, 0L);
				ctx.update(interaction);
				
				if (linkTranscript != null) {
					Row linkInteraction = useCurrent ? new CurrentTranscriptInteraction(linkTranscript.getId(Transcript.ID)) : new TranscriptInteraction(linkTranscript.getId(Transcript.ID));
					linkInteraction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
					linkInteraction.set(TranscriptInteraction.RESPONSE, lessonLocation);
					linkInteraction.set(TranscriptInteraction.SCORE, 0L);
					ctx.update(linkInteraction);
				}
			}
			
			String core = aiccInfo.getAiccCore();
			if (core != null) {
				AssetInteraction assetInteraction = getAssetInteraction(ctx, req.getId(Sco.ID), AssetInteraction.TYPE_CORE, AssetInteraction.TYPE_CORE, 0, true);
				// Core data goes into ResumeData whatever the "c-" test says, unlike the other
				// interaction rows.
				ResumeData resumeData = new ResumeData(tr.getId(Transcript.ID));
				resumeData.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
				resumeData.set(TranscriptInteraction.RESPONSE, core);
				
				// A failed write is logged and swallowed; if the main row fails, the link row is
				// never written.
				try {
					ctx.update(resumeData);
					
					if (linkTranscript != null) {
						ResumeData linkResumeData = new ResumeData(linkTranscript.getId(Transcript.ID));
						linkResumeData.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
						linkResumeData.set(TranscriptInteraction.RESPONSE, core);
						ctx.update(linkResumeData);
					}
				}catch (Exception e) {
					logger.error("Exception thrown", e);
					logger.info("CORE Interaction too long.");
				}
			}
			
			//in case this is part of a course and root learning-objects exist, set transcript id in the learning-object transcript table
			try {
				if(linkTranscript != null) {
					// The link transcript is fetched to learn its SCO, and tr is then recorded
					// against that SCO's root learning object; a NoData, as when no root exists,
					// leaves the request to succeed.
					Row linkTranscriptInfo = ctx.fetch(linkTranscript);
					Sco scoLink = new Sco();
					scoLink.set(Sco.ID, linkTranscriptInfo.getId(Transcript.SCO_ID));
					Row rootLearningObject = LearningPathManager.fetchRootLearningPathObjectBySco(ctx, scoLink);
					LearningPathManager.setLearningObjectTranscript(ctx, linkTranscriptInfo, rootLearningObject, tr);
				}
			} catch (StatusException.NoData e) {}
		}
	}
	
	/**
	 * Answers a content launch with the principal, the saved lesson location, the core resume data
	 * and the lesson status, each added only when found.
	 */
	private static class AiccGetParam extends ActionHandler {
		public String getName() { return "aicc-get-param"; }
		
		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "AICC";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			boolean isLinkSco = false;
			Id sourceScoId = null;
			Id linkScoId = null;

			checkScoPermissions(ctx, req);
			
			// The transcript is found from the session_id ticket here, not through UIAiccInfo.
			String ticket = req.getString("session_id");

			Id scoId = req.getId(Sco.ID);
			Row tr = null;

			boolean useCurrent = ticket.contains("c-");


			// In the link case the transcript is looked up under the ticket prefixed with "l-" and
			// the SCO read from the link transcript row.
			if (req.contains(LINK_TRANSCRIPT_ID)) {

				Row linkTranscript = useCurrent ? new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID)) : new Transcript(req.getId(LINK_TRANSCRIPT_ID));
				Row linkTranscriptRow = ctx.fetch(linkTranscript);

				isLinkSco = true;
				sourceScoId = req.getId(Sco.ID);
				linkScoId = linkTranscriptRow.getId(Sco.ID);

				tr = TrackingManager.getTranscriptByTicketAndScoId(ctx, "l-" + ticket, linkScoId);
			} else {

				tr = TrackingManager.getTranscriptByTicketAndScoId(ctx, ticket, scoId);
			}

			// restart lesson if its a training sco
			if (ScoManager.isTraining(ctx, ctx.fetch(new Sco(scoId)))) {
				// Training SCOs restart: resume info is copied and the status reset to incomplete,
				// except that a link transcript keeps its stored status.
				TrackingManager.copyResumeInfo(ctx, ticket, scoId);

				// A row holding only the id and status, so the update writes just the status.
				Transcript curTr = new Transcript();
				curTr.set(Transcript.ID, tr.getId(Transcript.ID));

				curTr.set(Transcript.STATUS, isLinkSco ? tr.getString(Transcript.STATUS) : Transcript.STATUS_INCOMPLETE);
				ctx.update(curTr);
			}
			
			resp.add("principal", ctx.fetch(new Principal(ctx.getUser())));
			
			// Interactions are looked up on the source SCO's asset without creating them; null
			// means nothing was ever stored.
			AssetInteraction assetInteraction = getAssetInteraction(ctx, isLinkSco ? sourceScoId :  scoId, AssetInteraction.TYPE_LESSON_LOCATION, AssetInteraction.TYPE_LESSON_LOCATION, 0, false);
			if (assetInteraction != null) {
				Row interaction = useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) : new TranscriptInteraction(tr.getId(Transcript.ID));
				interaction.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
				// A NoData here means this transcript has no saved location, and the response just
				// leaves the key out.
				try {
					resp.add("lesson-location", ctx.fetch(interaction));
				} catch (StatusException.NoData e) {
				}
			}
			
			assetInteraction = getAssetInteraction(ctx, isLinkSco ? sourceScoId :  scoId, AssetInteraction.TYPE_CORE, AssetInteraction.TYPE_CORE, 0, false);
			if (assetInteraction != null) {
				ResumeData resumeData = new ResumeData(tr.getId(Transcript.ID));
				resumeData.set(TranscriptInteraction.INTERACTION_ID, assetInteraction.getId(AssetInteraction.ID));
				
				try {
					resp.add("core", ctx.fetch(resumeData));
				} catch (StatusException.NoData e) {
				}
			}
			
			// Turns the stored status back into AICC words, with logout sent as the letter "L";
			// any other status leaves lesson-status out of the response.
			Row lessonStatus = Row.emptyRow();
			String status = tr.getString(Transcript.STATUS);

			if (Transcript.STATUS_COMPLETED.equals(status)) {
				lessonStatus.set("status", "COMPLETED");
			} else if (Transcript.STATUS_NOT_ATTEMPTED.equals(status)) {
				lessonStatus.set("status", "NEW");
			} else if (Transcript.STATUS_INCOMPLETE.equals(status)) {
				lessonStatus.set("status", "INCOMPLETE");
			} else if (Transcript.STATUS_FAILED.equals(status)) {
				lessonStatus.set("status", "FAILED");
			} else if (Transcript.STATUS_PASSED.equals(status)) {
				lessonStatus.set("status", "PASSED");
			} else if (Transcript.STATUS_LOGOUT.equals(status)) {
				lessonStatus.set("status", "L");
			}
			if (lessonStatus.contains("status")) {
				resp.add("lesson-status", lessonStatus);
			}
		}
	}

	/**
	 * Finds the interaction named by (asset, name, type) on the SCO's output asset. If none exists
	 * and createIfNew is set, it inserts one with the given display sequence; a Duplicate error on
	 * insert means the row now exists, so it is read back. Returns null only when the row is
	 * missing and createIfNew is false.
	 */
	private static AssetInteraction getAssetInteraction(Context ctx, Id scoId, String name, String type, long displaySeq, boolean createIfNew) throws Exception {
		Row scoAssetInfo = ScoManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
		AssetInteraction assetInteraction;
		try {
			assetInteraction = new AssetInteraction(TrackingManager.getAssetInteraction(ctx, scoAssetInfo.getId(ScoAsset.ASSET_ID), name, type));
		} catch (StatusException.NoData e) {
			if (!createIfNew) {
				return null;
			}
			assetInteraction = new AssetInteraction();
			assetInteraction.set(AssetInteraction.ASSET_ID, scoAssetInfo.getId(ScoAsset.ASSET_ID));
			assetInteraction.set(AssetInteraction.DISPLAY_SEQ, displaySeq);
			assetInteraction.set(AssetInteraction.NAME, name);
			assetInteraction.set(AssetInteraction.TYPE, type);
			try {
				ctx.update(assetInteraction);
			} catch(StatusException.Invalid.Duplicate d) {
				assetInteraction = new AssetInteraction(TrackingManager.getAssetInteraction(ctx, scoAssetInfo.getId(ScoAsset.ASSET_ID), name, type));				
			}
		}

		return assetInteraction;
	}
	
	/**
	 * Scores one AICC row from its result and weighting: correct gives the weight; wrong,
	 * unanticipated and neutral give 0; anything else is parsed as a number and multiplied by the
	 * weight. With weighting "2", result "0.5" gives 1.0 and "c" gives 2. A weighting that won't
	 * parse counts as 0.
	 */
	private static float getInteractionScore(AiccData aiccData, int row) throws Exception {
		float score;
		String result = aiccData.getData(row, "result");
		float weight;
		String weightStr = aiccData.getData(row, "weighting");
		try {
			weight = Float.parseFloat(weightStr);
		} catch (NumberFormatException e) {
			weight = 0;
			if (DEBUG) logger.info("NumberFormatException thrown while parsing weighting \"" + weightStr + "\"");
		}
		String lowerResult = result.toLowerCase();
		if (lowerResult.equals("c") || lowerResult.equals("correct")) {
			score = weight;
		} else if (lowerResult.equals("w") || lowerResult.equals("wrong")) {
			score = 0;
		} else if (lowerResult.equals("u") || lowerResult.equals("unanticipated")) {
			score = 0;
		} else if (lowerResult.equals("n") || lowerResult.equals("neutral")) {
			score = 0;
		} else {
			score = Float.parseFloat(result) * weight;
		}
		return score;
	}
	
	/**
	 * Finds or creates the interaction for one AICC row, named by its interaction_id. The display
	 * sequence comes from that id: a slide id drops the prefix, "q.12" gives 12 from the text
	 * after the first dot, and "5" gives 5. An id with no number, such as "intro", goes after the
	 * current highest sequence.
	 */
	private static AssetInteraction getQuestion(Context ctx, Id sco, AiccData data, int row, String type) throws Exception {
		String idString = data.getData(row, "interaction_id");
		long displaySeq = 0;
		
		Row scoAssetInfo = ScoManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);
		
		try {
			if (type.equals(AssetInteraction.TYPE_SLIDE_VIEW) && idString.toLowerCase().startsWith(SLIDE_NAME_PREFIX)) {
				displaySeq = Long.parseLong(idString.substring(SLIDE_NAME_PREFIX.length()));
			} else {
				int dotIndex = idString.indexOf(".");
				displaySeq = dotIndex > -1 ? Long.parseLong(idString.substring(dotIndex+1)) : Long.parseLong(idString);
			}
		} catch (NumberFormatException e) {
			displaySeq = TrackingManager.getMaxDisplaySequence(ctx, scoAssetInfo.getId(ScoAsset.ASSET_ID)) + 1;
		}
		return getAssetInteraction(ctx, sco, idString, type, displaySeq, true);
	}
	
	/**
	 * Writes one transcript interaction per AICC data row, with response, type and score, plus a
	 * matching row on the link transcript when one is given.
	 */
	private static void putInteractions(Context ctx, Row tr, Row linkTr, Id scoId, AiccData aiccData) throws Exception {
		for (int row=0; row < aiccData.rows(); row++) {
			String response = aiccData.getData(row, "student_response");
			// Responses over 2048 characters are cut to that length; the error is only logged, so
			// the row is still stored.
			if (response.length() > 2048) {
				response = response.substring(0,2048);
				logger.error("Truncated response User entered response that was too long, it was truncated by the application.");
				logger.error(new StatusException.Invalid.Range("response",0,"0","2048"));
			}
			String type = aiccData.getData(row, "type_interaction");
			// The long cast drops the fraction, so an interaction score of 1.5 is stored as 1.
			long score = (long)getInteractionScore(aiccData, row);
			// A missing type, or one outside ENUM_TYPE, is stored as generic.
			type = null != type && AssetInteraction.ENUM_TYPE.contains(type) ? type : AssetInteraction.TYPE_GENERIC;
			AssetInteraction question = getQuestion(ctx, scoId, aiccData, row, type);

			// The ticket is the same on every row, so each row gets the same answer.
			boolean useCurrent = tr.getString(Transcript.TICKET).contains("c-");

			Row interaction = useCurrent ? new CurrentTranscriptInteraction(tr.getId(Transcript.ID)) : new TranscriptInteraction(tr.getId(Transcript.ID));

			interaction.set(TranscriptInteraction.INTERACTION_ID, question.getId(AssetInteraction.ID));
			interaction.set(TranscriptInteraction.RESPONSE, response);
			interaction.set(TranscriptInteraction.SCORE, score);
			ctx.update(interaction);
			
			if (linkTr != null) {

				// The link row gets the same interaction, response and score as the main row.
				Row linkTrInteraction = useCurrent ? new CurrentTranscriptInteraction(linkTr.getId(Transcript.ID)) : new TranscriptInteraction(linkTr.getId(Transcript.ID));

				linkTrInteraction.set(TranscriptInteraction.INTERACTION_ID, question.getId(AssetInteraction.ID));
				linkTrInteraction.set(TranscriptInteraction.RESPONSE, response);
				linkTrInteraction.set(TranscriptInteraction.SCORE, 0L);
				linkTrInteraction.set(TranscriptInteraction.SCORE, score);
				ctx.update(linkTrInteraction);
			}
		}
	}

	/**
	 * With a link id, VIEW is checked on the link transcript's SCO instead of the request's
	 * Sco.ID. When current transcript tables are enabled, the current table is tried first and the
	 * standard table is used on NoData.
	 */
	private static void checkScoPermissions(Context ctx, ActionRequest req) throws Exception {

		if (req.contains(LINK_TRANSCRIPT_ID)) {
			if (ConfigProperty.currentTranscriptTablesEnabled) {
				try {
					CurrentTranscript linkTranscript = new CurrentTranscript(req.getId(LINK_TRANSCRIPT_ID));					
					Row linkTranscriptInfo = ctx.fetch(linkTranscript);
					ctx.checkPermissions(Context.Perm.VIEW, linkTranscriptInfo.getId(Transcript.SCO_ID));
				} catch (StatusException.NoData e) {
					Transcript linkTranscript = new Transcript(req.getId(LINK_TRANSCRIPT_ID));					
					Row linkTranscriptInfo = ctx.fetch(linkTranscript);
					ctx.checkPermissions(Context.Perm.VIEW, linkTranscriptInfo.getId(Transcript.SCO_ID));
				}
			} else {
				Transcript linkTranscript = new Transcript(req.getId(LINK_TRANSCRIPT_ID));					
				Row linkTranscriptInfo = ctx.fetch(linkTranscript);
				ctx.checkPermissions(Context.Perm.VIEW, linkTranscriptInfo.getId(Transcript.SCO_ID));
			}
		} else {
			ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
		}
	}
}
