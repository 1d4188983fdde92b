/*
 * Tracks and enforces usage quotas for training learners, live meeting rooms, seminars, burst and
 * MP4 conversion packs, and monthly and historical quota records, on top of the acl quota rows
 * read through the data access layer. Live room attendance is kept in a process-wide cache keyed
 * by the room's database id, one MeetingRoomCount per running room. addLiveUser and
 * resetAndSyncRoomCount build and update these entries, isQuotaAvaliable and getRunningSeminarInfo
 * read them, and cleanupCachedQuotas drops entries for rooms no longer active and refreshes their
 * limits. Training licenses go from reservation (a TrainingLicenseActivity row) to confirmation
 * (quota incremented) to release (quota decremented). getQuota is the shared read path: it applies
 * seminar and named webinar rules, then allows a 30-day grace window after a quota's end date.
 */
package com.lanvadex.breeze.acl;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingLicenseActivityDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.meeting.MeetingManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.meeting.RoomLicenseEnforcementManagerFactory;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AclQuotaHistory;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TrainingLicenseActivity;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.UserSession;
import com.lanvadex.breeze.monitoring.cache.SeminarData;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.ScoLicenseTypeManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuotaManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(QuotaManager.class);
	/**
	 * Action codes accepted by getQuotaIdFromAction, which turns an acl plus an action into a
	 * quota type: create gives members, hard disk or concurrent active object; view gives live
	 * user or training user; get always gives bandwidth.
	 */
	public static final int ACTION_CREATE = 0;
	public static final int ACTION_VIEW = 1;
	public static final int ACTION_GET = 2;
	/**
	 * addLiveUser updates shared event usage for a SKU-2023 seminar only when the cached count is
	 * strictly greater than this, so the fourth attendee is the first to trigger it.
	 */
	public static final int MINIMUM_ATTENDEE_COUNT_FOR_SHARED_EVENT_QUOTA_USAGE = 3;
	/**
	 * 86,400,000 ms; multiplied by 30 to build the grace window after a quota's end date. The
	 * product is long arithmetic because this constant is a long.
	 */
	private static final long MILLSECS_PER_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Read once when the class loads. A missing key gives 300000 ms; a value that Integer.parseInt
	 * cannot read fails class initialisation.
	 */
	private static final int CACHED_QUOTA_LIFESPAN = ConfigProperty.getPropertyMap().containsKey("CACHED_QUOTA_LIFESPAN") ? Integer
			.parseInt((String) ConfigProperty.getPropertyMap().get("CACHED_QUOTA_LIFESPAN")) : 300000;
	/**
	 * Time after which cleanupCachedQuotas next reloads room limits from the database; only that
	 * method moves it forward, by CACHED_QUOTA_LIFESPAN each time.
	 */
	private static long m_nextCachedQuotaUpdate = System.currentTimeMillis() + CACHED_QUOTA_LIFESPAN;

	/**
	 * Cached state of one running room: its limits, seminar session window, license data and the
	 * in-memory attendee count m_used. Entries live in m_roomSizeCount and are changed in place,
	 * so every holder of an entry sees the same values.
	 */
	public static class MeetingRoomCount {
		Id m_account;
		Id m_scoId;
		public long m_limit;
		/**
		 * In-memory attendee count. addLiveUser adds joins and subtracts leaves;
		 * resetAndSyncRoomCount overwrites it with an externally supplied total.
		 */
		long m_used = 0;
		boolean m_isSeminar;
		Date m_beginDate;
		Date m_endDate;
		String m_icon;
		int m_thresholdPercent;
		Id m_quotaId;
		String m_quotaType;
		boolean m_emailNotif;
		/**
		 * Set when the seminar license's concurrent active object usage is above 1; addLiveUser
		 * clears it after logging one warning, so the warning appears once per entry.
		 */
		boolean m_isConcurrentObj;
		long m_seminarLicenseId;
		String m_sessionName;
		Id m_sessionId;
		boolean m_namedvc;
		boolean m_virtualClassroom;
		/**
		 * Marks a SKU-2025 room whose meeting concurrency quota has already been incremented, so
		 * that addLiveUser increments it only once for the life of this entry.
		 */
		boolean isConcurrencyUpdated;
		public String m_roomCurrentLicense;
		public long m_softLimit;

		/**
		 * Private, so entries are only made by this class; m_used starts at 0 and the caller sets
		 * it afterwards when needed.
		 */
		private MeetingRoomCount(Id account, Id scoId, long limit, boolean isSeminar, String icon, Date beginDate,
				Date endDate, int thresholdPercent, Id quotaId, String quotaType, boolean emailNotif,
				boolean isConcurrentObj, long seminarLicenseId, String sessionname, Id sessionId, boolean namedvc,
				boolean isVC, String roomBaseLicense, long softLimit) {
			m_limit = limit;
			m_account = account;
			m_scoId = scoId;
			m_isSeminar = isSeminar;
			m_icon = icon;
			m_beginDate = beginDate;
			m_endDate = endDate;
			m_quotaId = quotaId;
			m_quotaType = quotaType;
			m_thresholdPercent = thresholdPercent;
			m_emailNotif = emailNotif;
			m_isConcurrentObj = isConcurrentObj;
			m_seminarLicenseId = seminarLicenseId;
			m_sessionName = sessionname;
			m_sessionId = sessionId;
			m_namedvc = namedvc;
			m_virtualClassroom = isVC;
			m_roomCurrentLicense = roomBaseLicense;
			m_softLimit = softLimit;
			isConcurrencyUpdated = false;
		}

		/**
		 * Copies the seminar fields into a monitoring value; getSeminarDetails calls this for each
		 * cached seminar entry.
		 */
		SeminarData getSeminarData() {
			SeminarData ret = new SeminarData(m_account, m_scoId, m_limit, m_used, m_beginDate, m_endDate,
					m_seminarLicenseId, m_sessionName, m_sessionId);
			return ret;
		}
	}

	/**
	 * Method cleanUp.
	 * 1. Releases the training user acl_quota held by TrainingLicenseActivity rows that are ready for release,
	 *    then marks those activities as released.
	 * 2. Cleans up TrainingLicenseActivity rows when the cleanup batch size is configured.
	 */
	public static void cleanUp(Context ctx) throws Exception {
		try {
			ctx.beginTrans();
			// Each row carries an account id and a "number-for-close" count of licenses ready to
			// be released for that account.
			Rows trainingLicenseActivityRows = TrainingLicenseActivityDAL.getTraningLicensesCountForRelease(ctx);
			if (trainingLicenseActivityRows.rowCount() > 0) {
				for (Iterator<Row> it = trainingLicenseActivityRows.iterator(); it.hasNext();) {
					Row trainingLicenseActivityRow = it.next();
					Id accountId = trainingLicenseActivityRow.getId(TrainingLicenseActivity.ACCOUNT_ID);
					// Parsed from a string; a non-numeric value throws, which rolls back the whole
					// batch in the catch below.
					long numberOfLicensesToBeReleased = Long.parseLong(trainingLicenseActivityRow.getString("number-for-close"));
					if (numberOfLicensesToBeReleased > 0) {
						Row quota = getQuota(ctx, accountId, AclQuota.TYPE_TRAINING_USER);
						// Caps the release at current usage so usage never goes negative; for
						// example used 5 and number-for-close 8 releases 5, leaving used at 0.
						long usedTrainingQuota = quota.getLong(AclQuota.USED);
						if(numberOfLicensesToBeReleased > usedTrainingQuota) { // Release only consumed licenses.
							numberOfLicensesToBeReleased = usedTrainingQuota;
						}
						// SKU-2023 accounts without the concurrent learner model keep their usage
						// unchanged, yet their activity rows are still marked released below.
						boolean isFeatureDisabledSKU23 = ctx.skuManager().isSku23(accountId) && !AccountUtils.isConcurrentLearner(ctx, accountId); 
						if(!isFeatureDisabledSKU23){
							ACLDAL.incrementQuota(ctx, accountId, AclQuota.TYPE_TRAINING_USER, -numberOfLicensesToBeReleased);
						}
					}
				}
				// Marks the ready activities as released in the same transaction as the
				// decrements, so a failure undoes both together.
				int countOfTrainingLicensesReleased = TrainingLicenseActivityDAL.updateTraningLicensesForRelease(ctx);
				logger.info(countOfTrainingLicensesReleased + " of training license activity were released.");
			}
			ctx.commitTrans();
		} catch (Exception e) {
			logger.warn("Training licenses were not released: " + e.getMessage(), e);
			ctx.failTrans();
		}
		// Runs outside the transaction above; a batch size of zero or less turns this stage off.
		try {
			if (ConfigProperty.concurrentTrainingCleanupBatchSize > 0) {
				TrainingLicenseActivityDAL.cleanUpTrainingLicenses(ctx);
			} else {
				logger.debug("Training license activity cleanup job is disabled");
			}
		} catch (Exception e) {
			logger.warn("Reserved licenses cleanup failed. Reason: " + e.getMessage(), e);
		}
	}

	/**
	 * Room cache: the key is String.valueOf of the room's database id, the value a
	 * MeetingRoomCount. Multi-step updates hold the map's own lock; getRunningRoomDetails,
	 * isQuotaAvaliable and isRoomConcurrencyQuotaUpdated read it without taking that lock.
	 */
	private static Map m_roomSizeCount = Collections.synchronizedMap(new HashMap());
	/**
	 * Account database id as a string mapped to the named organizer quota limit as a string; it is
	 * filled by updateNamedOrganizerQuotasCache and read by isNamedOrganizerLicModel.
	 */
	private static Map<String, String> m_namedOrganizerQuotas = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Method reserveTrainingLicense.
	 * 1. Returns the id of the created TrainingLicenseActivity, or -1 when no reservation is made.
	 * 2. This method creates a row for training content in TrainingLicenseActivity table with TrainingLicenseActivity.STATUS_RESERVED status.
	 */
	public static long reserveTrainingLicense(Context ctx, Id account, Row transcript, Row namedVCQuota, Sku sku)
			throws Exception {
		Id scoId = transcript.getId(Transcript.SCO_ID);
		Row scoRow = ctx.fetch(new Sco(scoId));
		
		// A SKU-2023 room whose icon is a meeting type needs no training reservation.
		boolean isSku23Room = Sku.SKU_2023.equals(sku) && ScoLicenseTypeManager.isIconMeetingType(scoRow.getString(Sco.ICON));
		
		boolean isUserTrainingProPackUser = Sku.SKU_2023.equals(sku) 
				&& ctx.isLoggedIn() 
				&& ctx.getUser() != null 
				&& PrincipalManager.isPrincipalTrainingProPackHost(ctx, ctx.getUser());
		
		// Any one of these three conditions returns -1 before any row is built or inserted, so the
		// caller gets no activity id to confirm later.
		if (namedVCQuota != null || isUserTrainingProPackUser || isSku23Room) {
			return -1;
		} else {

			Id transcriptId = transcript.getId(Transcript.ID);
			// The session id is read from the transcript row under the UserSession.ID column, so
			// the row passed in must carry that column.
			Id sessionId = transcript.getId(UserSession.ID);
			TrainingLicenseActivity licenseActivity = new TrainingLicenseActivity();
			licenseActivity.set(TrainingLicenseActivity.TRANSCRIPT_ID, transcriptId);
			licenseActivity.set(TrainingLicenseActivity.SCO_ID, scoId);
			licenseActivity.set(TrainingLicenseActivity.ACCOUNT_ID, account);
			licenseActivity.set(TrainingLicenseActivity.SESSION_ID, sessionId);
			licenseActivity.set(TrainingLicenseActivity.START_DATE, ctx.getDate());

			// Only SKU-2023 accounts outside the concurrent learner model reach this throw; pro
			// pack hosts and meeting rooms on SKU-2023 have already returned -1.
			if (Sku.SKU_2023.equals(sku) && !AccountUtils.isConcurrentLearner(ctx, account)) {
				throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
			}

			Row quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
			// A reservation is refused when one more learner would exceed the limit: with limit
			// 10, used 9 passes and used 10 fails. Reserving does not change usage;
			// confirmTrainingLicense increments it.
			if (quota.getLong(AclQuota.USED) + 1 > quota.getLong(AclQuota.LIMIT)) {
				// Named virtual classroom managers are let in with -1 and no activity row is
				// written.
				if(ctx.isNamedVirtualManager()) {
					logger.info("Allow virtual classroom manager to review the course or enter a course/room even if no quota is available");
					return -1;
				}
				// The denied attempt is stored with the usage at that moment and an end date, and
				// is inserted before the NoQuota is thrown.
				licenseActivity.set(TrainingLicenseActivity.RESERVED_LICENSES, quota.getLong(AclQuota.USED));
				licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_DENIED);
				licenseActivity.set(TrainingLicenseActivity.END_DATE, ctx.getDate());
				logger.info("Training license qouta limit breached on reservation.");
				ctx.insert(licenseActivity);
				throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
			} else {
				// Record the reservation together with the current quota usage
				licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_RESERVED);
				// RESERVED_LICENSES records usage before this learner is counted; the increment
				// happens at confirmation.
				licenseActivity.set(TrainingLicenseActivity.RESERVED_LICENSES, quota.getLong(AclQuota.USED));
				ctx.insert(licenseActivity);
				// Returns the id read back from the entity after ctx.insert.
				return licenseActivity.getLong(TrainingLicenseActivity.ID);
			}

		}
	}
	/**
	 * Fetches the current quota for the training users.
	 * Throws NoQuota when the quota is already used up, unless the user is a named virtual classroom manager
	 * or a named VC license applies.
	 */
	public static void checkTrainingConcurrentLearnerQuota(Context ctx, Row namedVCQuota) throws Exception {
		// Checks the account of the current context, not an account passed in, and never changes
		// usage.
		Id account = ctx.getAccount();

		Row quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
		// Same rule as in reservation: used + 1 must not exceed the limit, so limit 10 with used
		// 10 fails. Managers are only logged, and a non-null named VC quota lets the caller
		// through silently.
		if (quota.getLong(AclQuota.USED)+1	> quota.getLong(AclQuota.LIMIT)) {
			if(ctx.isNamedVirtualManager()) {
				logger.info("Allow virtual classroom manager to review the course or enter a course/room even if no quota is available");
			}
			else if(namedVCQuota == null) {
				throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
			}
		}
		
	}

	/**
	 * Method confirmTrainingLicense.
	 * 1. This method confirms the reserved license by incrementing acl quota. Sets quota status to TrainingLicenseActivity.STATUS_ASSIGNED.
	 *    Checks whether feature is enabled for account, if not, throw exception.
	 * 2. Also checks if quote threashold limit is exceeded, and logs the details to audit table.
	 * 3. In-case of error, make use of transaction.
	 * 
	 */
	public static void confirmTrainingLicense(Context ctx, TrainingLicenseActivity licenseActivity) throws Exception {

		boolean transactionSuccess = true;
		Id account = licenseActivity.getId(TrainingLicenseActivity.ACCOUNT_ID);
		Id transcriptId = licenseActivity.getId(TrainingLicenseActivity.TRANSCRIPT_ID);
		// The transcript is loaded only to find the room, which decides whether a named virtual
		// classroom license covers this learner.
		Transcript transcript = ScoDAL.getTranscriptById(ctx, transcriptId, false);
		
		Id scoId = transcript.getId(Transcript.SCO_ID);
		
		Row vcLicenseQuota = checkAndGetNamedVCLicense(ctx, scoId, account); 
		
		// Named VC licenses are not counted per learner, so the method returns before any
		// transaction and the activity keeps its reserved status.
		if(vcLicenseQuota != null) {
			return;
		}

		try {

			ctx.beginTrans();
			if (ctx.skuManager().isSku23(account) && !AccountUtils.isConcurrentLearner(ctx, account)) {
				throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
			}
			// Increments first, then re-reads the quota so that RESERVED_LICENSES and the
			// threshold test below see the usage after this learner.
			ACLDAL.incrementQuota(ctx, account, AclQuota.TYPE_TRAINING_USER, 1);
			Row quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
			licenseActivity.set(TrainingLicenseActivity.RESERVED_LICENSES, quota.getLong(AclQuota.USED));
			licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_ASSIGNED);
			ctx.update(licenseActivity);
			// Unlimited and single-seat quotas are not audited
			if (quota == null || quota.getLong(AclQuota.LIMIT) == Long.parseLong("100000000000") || quota.getLong(AclQuota.LIMIT)==1) {
				return;
			}
			// threshold = ceil(limit × percent / 100); for example limit 50 and 80% gives 40. A
			// learner entry is added on every confirmation at or above it, not only when it is
			// first crossed.
			long threshold = (long) Math.ceil(((quota.getLong(AclQuota.LIMIT) * quota.getLong(AclQuota.THRESHOLD_PCT)) / 100.0));

			Date date = ctx.getDate();
			if (quota.getLong(AclQuota.USED) >= threshold) {
				ACLDAL.addLearnerEntry(ctx, quota.getId(AclQuota.ID), date, quota.getLong(AclQuota.THRESHOLD_PCT));
			}

		}catch(StatusException.NoAccess.NoQuota limitBreachedException) {
			logger.info(
					"Qouta limit breached, could not confirm training license " + licenseActivity.getLong(TrainingLicenseActivity.ID) + " for accountId: " + account);
			throw limitBreachedException; 
		}
		catch (StatusException.InternalError internalError) {
			logger.warn(
					"Could not confirm training license " + licenseActivity.getLong(TrainingLicenseActivity.ID) + " for accountId: " + account,
					internalError);
			transactionSuccess = false; // Transaction will be rolledback.
			throw internalError;
		} finally {
			if (transactionSuccess) {
				ctx.commitTrans();
			} else {
				ctx.failTrans();
			}
		}
	}

	public static long getQuotaValueOutsideScheduledTime(Context ctx, Id accountId) { 
		
		// The configured default is used whenever the account field cannot be read, including when
		// it is absent, because the catch below is empty.
		long quotaValueOutsideScheduledTime = ConfigProperty.quotaValueOutsideScheduledTime;
		try {
			quotaValueOutsideScheduledTime = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_QUOTA_VALUE_OUTSIDE_SCHEDULED_TIME)
					.getLong(AclField.VALUE);
		} catch (Exception e) {

		}
		return quotaValueOutsideScheduledTime;
	}

	/**
	 * Method removeTrainingUser.
	 * To remove the user from acl_quota, when training role of the user is removed from course.
	 * Also sets TrainingLicenseActivity.STATUS to TrainingLicenseActivity.STATUS_RELEASED
	 * 
	 * @param ctx
	 * @param transcript
	 * @throws Exception
	 */
	public static boolean removeTrainingUser(Context ctx, Row transcript) throws Exception {

		boolean removed = false;

		try {

			ctx.beginTrans();
			// Finds the assigned activity for this transcript; a NoData here is handled below as a
			// successful removal.
			Row trainingLicenseActivityRow = TrainingLicenseActivityDAL.getTraningLicense(ctx,
					transcript.getId(Transcript.ID), TrainingLicenseActivity.STATUS_ASSIGNED);
			Id account = trainingLicenseActivityRow.getId(TrainingLicenseActivity.ACCOUNT_ID);
			Id scoId = transcript.getId(Transcript.SCO_ID);
			// Named VC learners hold no per-learner usage, so there is nothing to decrement and
			// false is returned.
			Row namedVCQuota = checkAndGetNamedVCLicense(ctx, scoId, account); 
			if(namedVCQuota != null) {
				logger.debug("License is associated with named virtual classroom. Nothing to release here");
				return removed;
			}
			// This NoQuota falls to the generic catch below, which rolls back and returns false
			// rather than throwing.
			if (ctx.skuManager().isSku23(account) && !AccountUtils.isConcurrentLearner(ctx, account)) {
				throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_TRAINING_USER);
			}
			ACLDAL.incrementQuota(ctx, trainingLicenseActivityRow.getId(TrainingLicenseActivity.ACCOUNT_ID),
					AclQuota.TYPE_TRAINING_USER, -1);
			// Set training activity status to released.
			TrainingLicenseActivity licenseActivity = new TrainingLicenseActivity();
			licenseActivity.set(TrainingLicenseActivity.ID,
					trainingLicenseActivityRow.getId(TrainingLicenseActivity.ID));
			licenseActivity.set(TrainingLicenseActivity.STATUS, TrainingLicenseActivity.STATUS_RELEASED);
			licenseActivity.set(TrainingLicenseActivity.END_DATE, ctx.getDate());
			ctx.update(licenseActivity);
			removed = true;
			ctx.commitTrans();

		} catch (StatusException.NoData e) {
			logger.info("No data is available and so could not remove training license with accountId: " + ctx.getAccount(),e);
			ctx.failTrans();
			removed = true;
		} catch (Exception e) {
			logger.info("could not remove training license with accountId: " + ctx.getAccount(), e);
			ctx.failTrans();
			removed = false;
		}
		return removed;

	}

	/**
	 * Dropping the entry makes the next addLiveUser rebuild it from the database with m_used back
	 * at 0.
	 */
	public static void resetRoomCount(Id sco) throws Exception {
		synchronized (m_roomSizeCount) {
			String key = String.valueOf(sco.getDatabaseId());
			m_roomSizeCount.remove(key);
		}
	}

	/**
	 * Rebuilds the room's cache entry from the database and sets its attendee count to amount. The
	 * whole rebuild runs under the cache lock, database calls included.
	 */
	public static void resetAndSyncRoomCount(Context ctx, Id account, Id sco, long amount) throws Exception {
		synchronized (m_roomSizeCount) {
			boolean isSku23 = ctx.skuManager().isSku23(account);
			boolean isSku25 = ctx.skuManager().isSku25(account);
			String key = String.valueOf(sco.getDatabaseId());
			// The icon is the only value carried over from the old entry; it feeds the virtual
			// classroom test below.
			String icon = "";
			if (m_roomSizeCount.containsKey(key)) {
				MeetingRoomCount count = (MeetingRoomCount) m_roomSizeCount.get(key);
				icon = count.m_icon;
			}
			m_roomSizeCount.remove(key);

			MeetingRoomCount count = null;
			Row quota = null;
			long limit = 0;
			int thresholdPercent = 100;
			Id quotaId = null;
			boolean emailNotif = false;
			Date beginDate = null;
			Date endDate = null;
			boolean isConcurrentObj = false;
			long seminarLicensedatabaseId = 0;
			Id sessionId = null;
			String sessionname = null;
			boolean isVC= false;
			boolean isNamedvc = false;
			boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, account, sco);
			long softLimit = 0;
			String quotaType = null;
			String roomBaseLicense = null;
			if (isSeminar) {
				try {

					// Seminars start at the standby limit and switch to the session's effective
					// load only if a current session is found.
					limit = getQuotaValueOutsideScheduledTime(ctx, account);
					softLimit = limit;
					Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);

					if (session != null) {
						beginDate = session.getDate(Sco.DATE_BEGIN);
						endDate = session.getDate(Sco.DATE_END);
						sessionname = session.getString(Sco.NAME);
						sessionId = session.getId(Sco.ID);
						limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, sessionId, isSeminar);
						softLimit = limit;
						if (isSku23 || isSku25) {
							Row seminarRoom = ctx.fetch(new Sco(sco));
							Id seminarLicenseId = ScoManager.getSeminarParentLicense(ctx, seminarRoom);
							if (seminarLicenseId != null) {
								seminarLicensedatabaseId = seminarLicenseId.getDatabaseId();
								roomBaseLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, account).getSharedRoomsLicenseTypeById(ctx, seminarLicenseId);
							}
						}
						logger.info("resetAndSyncRoomCount: 1a. Session info are sessionname=" + sessionname
								+ "sessionId=" + sessionId.getDatabaseId() + ", limit=" + limit + ", starttime="
								+ beginDate.toString() + ", endtime=" + endDate.toString());
					}
					if (beginDate == null || endDate == null) {
						logger.info("User allowed, there is a problem retrieving the seminar session info.");
					}

				} catch (Exception e) {
					logger.info("There is a problem(unknown) with getting session for seminar " + sco.getDatabaseId() + " "
							+ e.getMessage());

				}
				// A concurrent active object usage above 1 flags concurrent seminars. On success
				// this also replaces any license id found above with the room's acl parent id.
				try {
					Row quotaObj = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
					long used = quotaObj.getLong(AclQuota.USED);
					Row aclSco = ctx.fetch(new Acl(sco));
					seminarLicensedatabaseId = aclSco.getId(Acl.PARENT_ID).getDatabaseId();
					if (used > 1) {
						isConcurrentObj = true;
					}
				} catch (Exception e) {
				}

			} else {
				try {

					
					// Non-seminar rooms resolve their per-room quota by plan: SKU-2023/2025
					// through the enforcement manager; older plans through the named VC or account
					// meeting tree quota for virtual classrooms, otherwise the room's own quota.
					isVC = ScoLicenseTypeManager.isVirtualClassroom(account, sco, Sco.TYPE_MEETING, icon); 
					if(isSku23 || isSku25) {
						Row scoInfo = ctx.fetch(new Sco(sco));
						quota = RoomLicenseEnforcementManagerFactory.getManager(ctx, account).getRunningMeetingRoomQuota(ctx, scoInfo, account, isVC);
					} else {
					if (isVC) {
						if(checkAndGetNamedVCLicense(ctx, sco, account) != null) {
							isNamedvc = true;
						}
						quota = getVirtualClassroomQuota(ctx, sco, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
					} else {
						quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
					}
					}
					
					limit = quota.getLong(AclQuota.LIMIT);
					softLimit = quota.getLong(AclQuota.SOFT_LIMIT);
					thresholdPercent = (int) quota.getLong(AclQuota.THRESHOLD_PCT);
					quotaId = quota.getId(AclQuota.ID);
					quotaType = quota.getString(AclQuota.QUOTA_ID);
					emailNotif = quota.getBoolean(AclQuota.EMAIL_NOTIF);

				} catch (StatusException.NoData e) {
					quotaId = new Id() {
						public long getDatabaseId() {
							return ((Long) AclQuota.ENUM_TYPE.getMap().get(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING))
									.longValue();
						}
					};
					quotaType = AclQuota.TYPE_CONCURRENT_USER_PER_MEETING;
					limit = Long.parseLong("100000000000");
					softLimit = limit;
				}
			}
			Row scoInfo = ctx.fetch(new Sco(sco));
			// SKU rooms that did not get a license type from a seminar license take the named
			// license of the running room.
			if ((isSku25 || isSku23) && roomBaseLicense == null) {
				roomBaseLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, account)
						.getNamedLicenseForRunningRoom(ctx, scoInfo, account);
			}

			count = new MeetingRoomCount(account, sco, limit, isSeminar, icon, beginDate, endDate, thresholdPercent,
					quotaId, quotaType, emailNotif, isConcurrentObj, seminarLicensedatabaseId, sessionname, sessionId,
					isNamedvc, isVC, roomBaseLicense, softLimit);
			count.m_used = amount;
			// When the supplied count already meets the SKU-2025 minimum, the entry is flagged as
			// counted, so addLiveUser will not increment the meeting concurrency quota again for
			// it. For example, with a minimum of 2 and amount 3 the flag is set.
			if(isSku25 && count.m_used >= ConfigProperty.minAttendeeCountNeededToConsumeQuota) {
				count.isConcurrencyUpdated = true;
			}
			m_roomSizeCount.put(key, count);
			logger.info("resetAndSyncRoomCount: session info details are = sessionname = " + count.m_sessionName
					+ ",licenseid=" + count.m_seminarLicenseId + ",limit="
					+ count.m_limit + ", starttime=" + (count.m_beginDate != null ? count.m_beginDate.toString() : "")
					+ ", endtime=" + (count.m_endDate != null ? count.m_endDate.toString() : ""));
		}

	}
	
	/**
	 * Reads the cache without the lock and without touching the database. A room not in the cache
	 * is always reported as having quota.
	 */
	public static boolean isQuotaAvaliable(Context ctx, Id sco, long amount) throws Exception {
		
		boolean ret = true; 
		try {
		String key = String.valueOf(sco.getDatabaseId());
		MeetingRoomCount count = null;
		if (m_roomSizeCount.containsKey(key)) {
			 count = (MeetingRoomCount) m_roomSizeCount.get(key);
			 // With limit 10, used 9 and amount 2 the total is 11, so only hosts, presenters or
			 // proxy viewers are allowed. Any exception makes the answer false.
			 if (count.m_used + amount > count.m_limit) {
				 ret = isUserAllowedOverQuota(ctx, sco) || Principal.TYPE_PROXY_VIEWER.equals(ctx.getUserType());
				}
			}
		} catch(Exception e) {
			ret = false; 
			logger.info("isQuotaAvaliable::exception with error message " + e. getMessage());
		}
		
		return ret;
	}
	
	public static long getAVPublisherAllowed(Context ctx, Row accountRow) { 
		// The account's own field overrides this configured default; any failure reading it
		// returns the default.
		long limit = ConfigProperty.maxAVConcurrentConnectionLimit;
		try {
			
			Id account = accountRow.getId(Account.ID);
			Row row = ACLDAL.getAclFieldValueById(ctx, account, FieldName.AF_AV_PUBLISHER_ALLOWED);
			return row.getLong(AclField.VALUE);
		
		}catch(Exception e) {}
		return limit;
	}
	
	public static long getConcurrentUserLimit(Context ctx, Id account, Row scoRow)  { 
		// -1 is returned when no limit could be worked out, including when an exception is logged
		// below.
		long limit = -1;
		try {
			Id sco = scoRow.getId(Sco.ID);
			scoRow.getString(Sco.ICON);
			boolean isSku23 = ctx.skuManager().isSku23(account);
			boolean isSku25 = ctx.skuManager().isSku25(account);
			boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, sco);
			if (isSeminar) {
				try {
					// Seminars use the current session's effective load; without a session they
					// use the seminar's per-meeting quota limit.
					Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
	
					if (session != null) {
						Id sessionId = session.getId(Sco.ID);
						limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, sessionId, isSeminar);
					}else {
						Row quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						limit = quota.getLong(AclQuota.LIMIT);
					}
					
				} catch (Exception e) {
					logger.error("Error in calculating seminar maxUserPerRoom", e);
				}
			} else {

				Row quota = null;

				if (isSku23 || isSku25) {
					quota = RoomLicenseEnforcementManagerFactory.getManager(ctx, account).getRunningMeetingRoomQuota(ctx, scoRow, account, ScoLicenseTypeManager.isVirtualClassroom(scoRow, null));
					// A null quota from the enforcement manager leaves the result at -1.
					if(quota!=null) {
						limit = quota.getLong(AclQuota.LIMIT);
					}
				} else {
					if (ScoLicenseTypeManager.isVirtualClassroom(scoRow, null)) {
						quota = getVirtualClassroomQuota(ctx, sco, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						limit = quota.getLong(AclQuota.LIMIT);
					} else {
						Row row = AccountDAL.getAccountMeetingLicenseType(ctx, account);						
						// Under concurrent attendee pricing the room is capped by the smaller of
						// its own limit and the live user limit, both looked up on the room's acl;
						// for example 100 and 50 give 50.
						if ("concurrent-attendee".equalsIgnoreCase(row.getString(AclField.VALUE))) {
							Row roomQuota = ACLDAL.getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
							long roomLimit = roomQuota.getLong(AclQuota.LIMIT);
							Row accountQuota = ACLDAL.getQuota(ctx, sco, AclQuota.TYPE_LIVE_USER);
							long accountLimit = accountQuota.getLong(AclQuota.LIMIT);

							limit = Math.min(roomLimit, accountLimit);
						} else {
							quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
							limit = quota.getLong(AclQuota.LIMIT);
						}
					}
				}
			}
		}catch(Exception e) { 
			logger.error("Error in calculating maxUserPerRoom", e);
		}
		
		return limit;
	}
	
	public static boolean isLargeRoomForFm(Context ctx, Row accountRow, Row scoRow) throws Exception {
		Id account = accountRow.getId(Account.ID);
		Id sco = scoRow.getId(Sco.ID);
		boolean isSku23 = ctx.skuManager().isSku23(account);
		boolean isSku25 = ctx.skuManager().isSku25(account);
		// Starting at the threshold means the final test, limit strictly greater than threshold,
		// is false unless a larger limit is found.
		long limit = ConfigProperty.fmLargeMeetingThreshold;
		Row quota = null;
	
		try {
			boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, sco);
			if (isSeminar) {
				try {
					Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
	
					if (session != null) {
						Id sessionId = session.getId(Sco.ID);
						limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, sessionId, isSeminar);
					}else {
						Row quotaRow = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						limit = quotaRow.getLong(AclQuota.LIMIT);
					}
					
				} catch (Exception e) {
					logger.error("Error in calculating seminar maxUserPerRoom", e);
				}
			} else {
				
				if (isSku23 || isSku25) {
					quota = RoomLicenseEnforcementManagerFactory.getManager(ctx, account).getRunningMeetingRoomQuota(ctx, scoRow, account, ScoLicenseTypeManager.isVirtualClassroom(scoRow, null));
					if(quota!=null) {
						limit = quota.getLong(AclQuota.LIMIT);
						// Room limits at or above the threshold do not decide on their own; the
						// room's AF_IS_LARGE_MEETING field does. "true" maps to threshold + 1
						// (large), and any other value or a missing field maps to threshold - 1
						// (not large). With a threshold of 500, limit 1000 and the field "true"
						// give 501, so the room is large.
						if(limit>=ConfigProperty.fmLargeMeetingThreshold) {
							try {
								Row row = ACLDAL.getAclFieldValueById(ctx, sco,
										FieldName.AF_IS_LARGE_MEETING);
								limit = "true".equals(row.getString(AclField.VALUE)) ? ConfigProperty.fmLargeMeetingThreshold + 1
										: ConfigProperty.fmLargeMeetingThreshold - 1;

							} catch (Exception e) {
								limit = ConfigProperty.fmLargeMeetingThreshold - 1;
							}
						}
					}
				} else {
					// Legacy virtual classrooms and non-concurrent rooms compare their raw limit
					// with the threshold and never consult the field.
					if (ScoLicenseTypeManager.isVirtualClassroom(scoRow, null)) {
						quota = getVirtualClassroomQuota(ctx, sco, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						limit = quota.getLong(AclQuota.LIMIT);
					} else {
						Row row = AccountDAL.getAccountMeetingLicenseType(ctx, account);						
						if ("concurrent-attendee".equalsIgnoreCase(row.getString(AclField.VALUE))) {
							Row roomQuota = ACLDAL.getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
							long roomLimit = roomQuota.getLong(AclQuota.LIMIT);
							Row accountQuota = ACLDAL.getQuota(ctx, sco, AclQuota.TYPE_LIVE_USER);
							long accountLimit = accountQuota.getLong(AclQuota.LIMIT);

							// Below the threshold the smaller limit is used directly; for example
							// 300 and 200 give 200, which is not large.
							if(Math.min(roomLimit, accountLimit) < ConfigProperty.fmLargeMeetingThreshold) {
								limit = Math.min(roomLimit, accountLimit);
							} else {
								try {
									row = ACLDAL.getAclFieldValueById(ctx, sco,
											FieldName.AF_IS_LARGE_MEETING);
									limit = "true".equals(row.getString(AclField.VALUE)) ? ConfigProperty.fmLargeMeetingThreshold + 1
											: ConfigProperty.fmLargeMeetingThreshold - 1;

								} catch (Exception e) {
									limit = ConfigProperty.fmLargeMeetingThreshold - 1;
								}
							}
						} else {
							quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
							limit = quota.getLong(AclQuota.LIMIT);
						}
					}
				}
			}
		}catch(Exception e) { 
			logger.error("Error in calculating maxUserPerRoom", e);
		}
		
		return limit > ConfigProperty.fmLargeMeetingThreshold ? true : false;
	}
	
	public static long addLiveUser(Context ctx, Id account, Id sco, long amount, String publicAccess, String icon) throws Exception {
		// Proxy viewers are neither counted nor checked, and 0 is returned before any cache or
		// database work.
		if (Principal.TYPE_PROXY_VIEWER.equals(ctx.getUserType())) return 0;

		long committedAmount = 0;
		MeetingRoomCount count = null;
		boolean isUserAllowedOverQuota = false;
		boolean isSku23 = ctx.skuManager().isSku23(account);
		boolean isSku25 = ctx.skuManager().isSku25(account);
		// The standby limit is read before the lock is taken; it serves both the over-limit test
		// and seminar entries that have no session.
		long seminarStandbyLimit = getQuotaValueOutsideScheduledTime(ctx, account);
		boolean isSeminar;
		// Everything from the lookup to the threshold email runs under the cache lock, database
		// calls included, so concurrent joins to any room wait on each other.
		synchronized (m_roomSizeCount) {
			String key = String.valueOf(sco.getDatabaseId());
			if (m_roomSizeCount.containsKey(key)) {
				count = (MeetingRoomCount) m_roomSizeCount.get(key);
				isSeminar = count.m_isSeminar;
				// The rejection only applies when the cached limit is at least the standby limit.
				// Example: limit 100, used 100, amount 1 and a user who is neither host nor
				// presenter gives NoQuota. Seminar entries still at a smaller standby limit are
				// handled by the standby check further down.
				if(count.m_limit >= seminarStandbyLimit  && count.m_used + amount > count.m_limit) {
					isUserAllowedOverQuota = isUserAllowedOverQuota(ctx, sco);
					if (!isUserAllowedOverQuota) {
						throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
					} else {
						logger.info("Quota exceeded: allowed user " + ctx.getUser() + " to enter/re-enter to running meeting sco_id = " + sco
								+ " isUserAllowedOverQuota = " + isUserAllowedOverQuota);
					}
				}

				if (count.m_isSeminar) {
					// Shared event usage is reported for SKU-2023 seminars only once the session
					// has begun and more than the minimum count is in the room. The lambda
					// captures a final copy of the entry because count is reassigned in this
					// method.
					if (count.m_beginDate != null && count.m_endDate != null && isSku23) {
						if (ctx.getDate().compareTo(count.m_beginDate) >= 0
								&& count.m_used > MINIMUM_ATTENDEE_COUNT_FOR_SHARED_EVENT_QUOTA_USAGE) {
							final MeetingRoomCount finalCount = count;
							RoomLicenseEnforcementManagerFactory.getManager(ctx, account)
									.updateSharedEventsUsage(ctx, () -> finalCount.m_seminarLicenseId);
						}
					}
					// An entry built before the session window looks for a session on every join.
					// Once one is found, its dates, name, effective load and, for SKU plans, the
					// elevated license are stored on the entry.
					if (count.m_beginDate == null && count.m_endDate == null) {
						Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);

						if (session != null) {
							Date beginDate = session.getDate(Sco.DATE_BEGIN);
							Date endDate = session.getDate(Sco.DATE_END);
							count.m_beginDate = beginDate;
							count.m_endDate = endDate;
							count.m_sessionName = session.getString(Sco.NAME);
							count.m_sessionId = session.getId(Sco.ID);
							count.m_limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, count.m_sessionId,
																			   count.m_isSeminar);
							if (isSku23 || isSku25) {
								Row seminarRoom = ctx.fetch(new Sco(sco));
								Id seminarLicenseId = ScoManager.getSeminarParentLicense(ctx, seminarRoom);
								if (seminarLicenseId != null) {							
									count.m_roomCurrentLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, account).getSharedRoomsLicenseTypeById(ctx, seminarLicenseId);
									RoomLicenseEnforcementManagerFactory.getManager(ctx, account).updateScoAssetForElevatedLicense(ctx, sco,
											seminarLicenseId);
									count.m_seminarLicenseId = seminarLicenseId.getDatabaseId();
								}
							}
							count.m_softLimit = count.m_limit;
							logger.info("1a.Session info for running seminar are sessionname=" + count.m_sessionName
									+ ", sessionId=" + count.m_sessionId.getDatabaseId() + ", licenseid="
									+ count.m_seminarLicenseId + ", limit=" + count.m_limit);
							logger.info("1a.Session info for running seminar are "
									+ (count.m_beginDate != null ? count.m_beginDate.toString() : "") + ", endtime="
									+ (count.m_endDate != null ? count.m_endDate.toString() : ""));
						}
					}
					// Still without a session, a join beyond the standby limit is allowed only for
					// hosts and presenters. Such a join is counted right here because the general
					// increment below adds only while m_used is under m_limit. Example: standby
					// 10, used 10, a host joining takes used to 11.
					if (count.m_beginDate == null && count.m_endDate == null) {
						if (count.m_used + amount > seminarStandbyLimit) {
							if (count.m_isConcurrentObj) {
								logger.info(
										"WARNING: seminar license violation; running concurrent seminars; seminar_license_id = "
												+ count.m_seminarLicenseId);
								// Cleared so the concurrent seminar warning is logged once per
								// entry.
								count.m_isConcurrentObj = false;
							}
							if (count.m_beginDate == null && count.m_endDate == null) {
								isUserAllowedOverQuota = isUserAllowedOverQuota(ctx, sco);
								if (!isUserAllowedOverQuota) {
									logger.error(seminarStandbyLimit + 1
											+ "th user trying to enter but still no session found seminar_license_id = "
											+ count.m_seminarLicenseId);
									throw new StatusException.NoAccess.NoQuota(
											AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
								} else {
									count.m_used += amount; 
									logger.info("Standby Quota exceeded: allowed user " + ctx.getUser()
											+ " to enter/re-enter running meeting sco_id = " + sco
											+ " isUserAllowedOverQuota = " + isUserAllowedOverQuota);
								}
							}
						}
					}
				}

			} else {
				// First join for this room: a new entry is built from the database and stored
				// before the count is applied below.
				long limit = 0;
				int thresholdPercent = 0;
				Id quotaId = null;
				boolean emailNotif = false;
				Date beginDate = null;
				Date endDate = null;
				boolean isConcurrentObj = false;
				long seminarLicensedatabaseId = 0;
				String sessionname = null;
				Id sessionId = null;
				boolean isVC = false;
				boolean isNamedVC = false;
				isSeminar = ScoLicenseTypeManager.isSeminar(ctx, account, sco);
				String roomBaseLicense = null;
				long softLimit = 0;
				String quotaType = null;
				
				if (isSeminar) {
					try {

						// Seminars start at the standby limit; a session found at this moment
						// replaces it with the session's effective load and, for SKU plans,
						// records the license and elevates the room asset.
						limit = seminarStandbyLimit;
						softLimit = limit;
						Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
						if (session != null) {
							beginDate = session.getDate(Sco.DATE_BEGIN);
							endDate = session.getDate(Sco.DATE_END);
							sessionname = session.getString(Sco.NAME);
							sessionId = session.getId(Sco.ID);
							limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, sessionId, isSeminar);
							softLimit = limit;
							if (isSku23 || isSku25) {
								Row seminarRoom = ctx.fetch(new Sco(sco));
								Id seminarLicenseId = ScoManager.getSeminarParentLicense(ctx, seminarRoom);
								if (seminarLicenseId != null) {
									seminarLicensedatabaseId = seminarLicenseId.getDatabaseId();
									roomBaseLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, account)
											.getSharedRoomsLicenseTypeById(ctx, seminarLicenseId);
									RoomLicenseEnforcementManagerFactory.getManager(ctx, account).updateScoAssetForElevatedLicense(ctx,
											sco, seminarLicenseId);
								}
							}
						}else {
							// Called only for its checks: a disabled named webinar or an expired
							// shared license makes getQuota throw QuotaExpired.
							getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						}
						if (beginDate == null || endDate == null) {
							logger.info("During meeting start, no session was found but user was allowed");
						}

					} catch (Exception e) {
						logger.info(
								"During meeting start, User allowed, there is a problem (unknown) with getting session"
										+ e.getMessage());
						// Only QuotaExpired stops the join; any other failure lets the user in
						// with the standby limit and no session.
						if(e instanceof StatusException.NoAccess.QuotaExpired) {
							throw new StatusException.NoAccess.QuotaExpired();
						}

					}
				}
				try {
					Row quota = null;
					if (!isSeminar) {
						isVC = ScoLicenseTypeManager.isVirtualClassroom(account, sco, Sco.TYPE_MEETING, icon);
						if(isSku23 || isSku25) {
							Row scoInfo = ctx.fetch(new Sco(sco));
							quota = RoomLicenseEnforcementManagerFactory.getManager(ctx, account).getRunningMeetingRoomQuota(ctx, scoInfo, account, isVC);
						} else {
						if (isVC) {
							if(checkAndGetNamedVCLicense(ctx, sco, account) != null) {
								isNamedVC = true;
							}
							quota = getVirtualClassroomQuota(ctx, sco, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						} else {
							quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						}
						}
						// On SKU plans a null quota from the enforcement manager denies entry.
						if((isSku23 || isSku25) && quota == null) {
							logger.info("User is denied as the quota/user-limit is exceeded.");
							throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						}
						limit = quota.getLong(AclQuota.LIMIT);
						softLimit = quota.getLong(AclQuota.SOFT_LIMIT);
						thresholdPercent = (int) quota.getLong(AclQuota.THRESHOLD_PCT);
						quotaId = quota.getId(AclQuota.ID);
						quotaType = quota.getString(AclQuota.QUOTA_ID);
						emailNotif = quota.getBoolean(AclQuota.EMAIL_NOTIF);
					}
					// For a logged-in, non-guest user, the room's acl entry for the logged-in
					// principal decides whether account members may join: only a VIEW permission
					// enables it.
					boolean canAccountMemberJoin = false;
					if (ctx.getUserType() != null && !ctx.getUserType().equalsIgnoreCase(Principal.TYPE_GUEST)) {
						AclEntry loggedInUserPerm = new AclEntry();
						loggedInUserPerm.set(AclEntry.ID, sco);
						loggedInUserPerm.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
						try {
							Row perms = ctx.fetch(loggedInUserPerm);
							if(perms.getString(AclEntry.PERMISSION).equalsIgnoreCase(AclEntry.VIEW)) {
								canAccountMemberJoin = true;
							}
						} catch(StatusException.NoData data) {}
					}
					// Unless the room's public access is VIEW_HIDDEN, the user must be logged in
					// and pass a permission check. Account members use level 4 only when the room
					// also has ENTER_ROOM_MEMBERS_WITHOUT_HOST set to "true"; everyone else is
					// checked at level 8.
					if(!AclEntry.VIEW_HIDDEN.equals(publicAccess)) {
						boolean isAccAllowed = false;
						if(!ctx.isLoggedIn()) {
							throw new StatusException.NoAccess.Denied();
						}
						try {
							Row row = ACLDAL.getAclFieldValueById(ctx, sco,
									FieldName.ENTER_ROOM_MEMBERS_WITHOUT_HOST);
		
							isAccAllowed = "true".equals(row.getString(AclField.VALUE));
		
						} catch (StatusException.NoData e) {
		
						}
						if (canAccountMemberJoin && isAccAllowed) {
							ctx.checkPermissions(4, sco);
							logger.info("View permission checked for Sco " + sco.getDatabaseId()
									+ " for non-host account member");
						} else {
							ctx.checkPermissions(8, sco);
						}
					}
				} catch (StatusException.NoData e) {
					quotaId = new Id() {
						public long getDatabaseId() {
							return ((Long) AclQuota.ENUM_TYPE.getMap().get(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING))
									.longValue();
						}
					};
					quotaType = AclQuota.TYPE_CONCURRENT_USER_PER_MEETING;
					limit = Long.parseLong("100000000000");
					softLimit = limit;
				}
				Row scoInfo = ctx.fetch(new Sco(sco));
				// Seminars without a license type are marked standby; SKU rooms take the named
				// license of the running room.
				if (roomBaseLicense == null) {
					if (isSeminar) {
						roomBaseLicense = ScoAsset.BASE_LICENSE_TYPE_STANDBY;
					} else if (isSku23 || isSku25) {
						roomBaseLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, account).getNamedLicenseForRunningRoom(ctx, scoInfo, account);
					}
				}

				count = new MeetingRoomCount(account, sco, limit, isSeminar, icon, beginDate, endDate, thresholdPercent,
						quotaId, quotaType, emailNotif, isConcurrentObj, seminarLicensedatabaseId, sessionname, sessionId,
						isNamedVC, isVC, roomBaseLicense, softLimit);
				m_roomSizeCount.put(key, count);
				logger.info("Session info during first time meeting load are = ");
				logger.info("scoId=" + sco.getDatabaseId() + ", sessionname = " + sessionname + ",sessionId=" + sessionId
						+ ", licenseid=" + seminarLicensedatabaseId + ",limit=" + limit);
				logger.info("session start time = " + (beginDate != null ? beginDate.toString() : "") + ", end time="
						+ (endDate != null ? endDate.toString() : ""));
			}
			// The count before this change; the concurrent entry and the threshold email below
			// compare against it.
			long previous = count.m_used;

			// Leaves are always subtracted. Joins are added only while the count is under the
			// limit, so with limit 10, used 9 goes to 10, while a host allowed in at 10 leaves it
			// at 10.
			if (amount < 0) {
				count.m_used += amount;
			} else {
				if (count.m_used < count.m_limit) {
					count.m_used += amount;
				}
			}
			// Seminars, unlimited rooms and single-seat rooms skip concurrency counting,
			// concurrent entries and threshold emails.
			if (!isSeminar && count.m_limit != Long.parseLong("100000000000")
					&& count.m_limit!=1) {
				// The first time a SKU-2025 room reaches the minimum attendee count, the account's
				// meeting concurrency is validated, which may throw, and then incremented by one.
				// The flag makes this happen once per cache entry.
				if (isSku25 && count.m_used >= ConfigProperty.minAttendeeCountNeededToConsumeQuota
						&& !count.isConcurrencyUpdated) {
					RoomLicenseEnforcementManagerFactory.getRoomLicenseEnforcementManagerSku2025().validateMeetingConcurrencyQuota(ctx,
							account);
					updateMeetingConcurrencyQuota(ctx, account, 1);
					count.isConcurrencyUpdated = true;
				}
				// threshold = ceil(limit × percent / 100); for example limit 25 and 80% gives 20.
				// A concurrent entry is written on every call, but the email goes out only when
				// this change crosses the threshold: 19 to 20 sends it, 20 to 21 does not.
				if (AclQuota.TYPE_CONCURRENT_USER_PER_MEETING.equals(count.m_quotaType)) {
					final long threshold = (long) Math
							.ceil(((count.m_limit * count.m_thresholdPercent) / 100.0));

					Date date = ctx.getDate();

					ACLDAL.addConcurrentEntry(ctx, count.m_quotaId, sco, count.m_used, count.m_limit,
							count.m_thresholdPercent, previous, date);

					if (count.m_used >= threshold && previous < threshold && count.m_emailNotif) {
						// The notification gets a row built from the cached values rather than a
						// fresh database read.
						Row quota = Row.emptyRow();
						quota.set(AclQuota.QUOTA_ID, count.m_quotaType);
						quota.set(AclQuota.LIMIT, count.m_limit);
						quota.set(AclQuota.THRESHOLD_PCT, count.m_thresholdPercent);
						ThresholdManager.sendNotificationEmail(ctx, account, ctx.getDate(), quota, sco, date);
					}
				}
			}
		}

		// Increment the non-concurrency quotas
		if (!isSeminar) {
			boolean namedVC = false;
			if(count.m_virtualClassroom) {
				namedVC = count.m_namedvc;
			}
			// A named host base plan draws on a shared pool, so live user and other quotas are not
			// incremented for it.
			boolean isNamedHostBasePlan = (isSku23 || isSku25) && count.m_roomCurrentLicense != null && 
					RoomLicenseEnforcementManagerFactory.getManager(ctx, account).isBaseLicenseNamedPlan(count.m_roomCurrentLicense);	
			// if sku23 and previous sku license type then skip incement quota. Associated currentLicene will be null
			boolean isOldSkuLicenseOnSku23Account = isSku23 && count.m_roomCurrentLicense == null;
			/*
			 * Do not increment live user quota if room use named vc manager licenses (in
			 * which case they do not have individual quota. They have a shared pool of VC
			 * Rooms from which they use). Another case is, user has something other than
			 * based license on Named Host Plan2023 then use shared pool.
			 */
			if (namedVC || isNamedHostBasePlan || isOldSkuLicenseOnSku23Account || count.m_limit==1) {
		        // we do not support increment quota and committedAmount is default as 0.
				if(namedVC) {
					logger.debug("Virtual class room " + sco.getDatabaseId() + " is using named virtual classroom model. " + "No need to increment live user and other quotas in DB.");
				} else if(isNamedHostBasePlan) {
					logger.debug("Room " + sco.getDatabaseId() + " is using named host base plan. " + "No need to increment live user and other quotas in DB.");
				} else if(isOldSkuLicenseOnSku23Account) {
					logger.warn("Room " + sco.getDatabaseId() + " is using pre-2023 SKU license, while account is migrated to SKU-2023. " + "Skipping incrementing live user and other quotas in DB.");
				}
			} else {
				// Meetings outside seminar trees map to the live user quota, which is incremented
				// in a separate context and returned as the committed amount; revertLiveUserQuota
				// subtracts such a count. Any other type, such as training user for courses, goes
				// through incrementQuota with the account's plan.
				String type = getQuotaIdFromAction(ctx, sco, QuotaManager.ACTION_VIEW);
				if (type != null && type.equals(AclQuota.TYPE_LIVE_USER)) {
					committedAmount = incrementLiveUserQuota(ctx, sco, amount);
				} else {
					Sku sku = ctx.skuManager().getAccountSku(account);
					incrementQuota(ctx, sco, null, QuotaManager.ACTION_VIEW, amount, sku);
				}
			}
			logger.info("MeetingUserQuota Account " + count.m_account.getDatabaseId() + " adding " + amount + " quota(s) for meeting "
					+ sco.getDatabaseId() + ".");
		}
		return committedAmount;
	}
	
	public static Row updateBurstPackUsage(Context ctx, Id accountId, long overage) throws Exception {
		AclQuota quota = new AclQuota(accountId);
		quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_OVERAGE);
		Row quotaInfo = ctx.fetch(quota);
		// Balance before the update; for example limit 100, used 30 and overage 10 give a previous
		// balance of 70 and an in-memory used of 40 for the threshold check.
		long previousBalance = quotaInfo.getLong(AclQuota.LIMIT) - quotaInfo.getLong(AclQuota.USED);
		ACLDAL.updateBurstPackQuota(ctx, accountId, overage);
		// The returned row is updated in memory to match the database change, so the caller and
		// the threshold check see the new usage without a re-read.
		quotaInfo.set(AclQuota.USED, (quotaInfo.getLong(AclQuota.USED) + overage));
		ThresholdManager.checkThresholdExceeded(ctx, accountId, AclQuota.TYPE_LIVE_OVERAGE, previousBalance, quotaInfo);
		return quotaInfo;
	}
	
	public static Row updateMP4ConversionPackUsage(Context ctx, Id accountId, long overage) throws Exception {
		AclQuota quota = new AclQuota(accountId);
		quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_MP4_CONVERSION_PACKS);
		Row quotaInfo = null;
		try {
			quotaInfo = ctx.fetch(quota);
		}catch(StatusException.NoData e) {
			// No MP4 conversion pack quota exists for this account
			throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_MP4_CONVERSION_PACKS);
		}
		
		long limit = quotaInfo.getLong(AclQuota.LIMIT);
		// The unlimited limit is detected by comparing the number as a string; such packs are
		// charged without a balance or threshold check.
		if("100000000000".equals(""+limit)) {
			ACLDAL.updateMP4ConversionPackQuota(ctx, accountId, overage);
			quotaInfo.set(AclQuota.USED, (quotaInfo.getLong(AclQuota.USED) + overage));
			//if limit is unlimited then do not check thresholds
		}else {
			long previousBalance = quotaInfo.getLong(AclQuota.LIMIT) - quotaInfo.getLong(AclQuota.USED);
			// A conversion that does not fit the remaining balance is refused before any update;
			// for example limit 20, used 18 and overage 3 leave a balance of 2, so NoQuota is
			// thrown.
			if(previousBalance < overage) {
				throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_MP4_CONVERSION_PACKS);
			}
			ACLDAL.updateMP4ConversionPackQuota(ctx, accountId, overage);
			quotaInfo.set(AclQuota.USED, (quotaInfo.getLong(AclQuota.USED) + overage));
			ThresholdManager.checkThresholdExceeded(ctx, accountId, AclQuota.TYPE_MP4_CONVERSION_PACKS, previousBalance, quotaInfo);
		}
		return quotaInfo;
	}
	
	public static void scanBurstPackUsage(Context ctx, Id accountId, Row quotaInfo) throws Exception {
		// Burst packs are switched off only beyond the tolerance margin; for example limit 100 and
		// margin 5 disable at 106 but not at 105.
		if (quotaInfo.getLong(AclQuota.USED) > (quotaInfo.getLong(AclQuota.LIMIT) + ConfigProperty.overageToleranceMargin)  ) {
			disableBurstPacks(ctx, accountId);
		}
	}
	
	public static void disableBurstPacks(Context ctx, Id accountId) throws Exception {
		AclField aclField = new AclField(accountId);
		// The account field is cleared first; then, by plan, the meeting quotas that burst packs
		// had changed are restored with burstPack false.
		aclField.set(AclField.FIELD_ID, FieldName.AF_BURST_PACK_ENABLED);
		aclField.set(AclField.VALUE, false);
		ctx.update(aclField);
		
		Sku sku = ctx.skuManager().getAccountSku(accountId);
		switch (sku) {
			case SKU_2025:
				if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_REGISTERED_USERS_PLAN)) {
					updatePerMeetingQuotasForBurstPack(ctx, accountId, false);
				}
				break;
			case SKU_2023:
				if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_CONCURRENT_USERS)) {
					updateLiveUserQuotaForBurstPack(ctx, accountId, false);
				}
				if (!FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_NAMED_BASE_PLANS)) {
					updatePerMeetingQuotasForBurstPack(ctx, accountId, false);
					updateNamedUpgradeHostPerMeetingQuotasForBurstPack(ctx, accountId, false);
				}
				break;
			case SKU_PRE_2023:
				// Pre-2023 accounts choose by their meeting pricing model; a missing pricing field
				// makes the fetch fail and the method throw.
				AclField pricingModel = new AclField(accountId);
				pricingModel.set(AclField.FIELD_ID, FieldName.AF_PRICING_MODEL_MEETING);
				Row pricingModelInfo = ctx.fetch(pricingModel);
				
				if ("concurrent-attendee".equals(pricingModelInfo.getString(AclField.VALUE))) {
			    	updateLiveUserQuotaForBurstPack(ctx, accountId, false);
			    } else {
			    	updatePerMeetingQuotasForBurstPack(ctx, accountId, false);
			    }
				break;
			default: break;
		}
	}
	
	public static void updateLiveUserQuotaForBurstPack(Context ctx, Id accountId, boolean burstPack) throws Exception {
		// Update live user quota history
		AclQuota quota3 = new AclQuota(accountId);
		quota3.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_USER);
		// History is written before the update, so it records the limits that were in force until
		// now.
		QuotaManager.updateAclQuotaHistory(ctx, ctx.fetch(quota3));
		
		// Update live user quota
		ACLDAL.updateMeetingQuotas(ctx, burstPack, AclQuota.TYPE_LIVE_USER, accountId);
	}
	
	public static void updatePerMeetingQuotasForBurstPack(Context ctx, Id accountId, boolean burstPack) throws Exception {
		// Covers both the shared meeting tree and the user meeting tree of the account; history
		// for each is written before the quotas change.
		Id treeId1 = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID);
		Id treeId2 = ScoManager.getTreeByType(ctx, Tree.TYPE_USER_MEETING, accountId).getId(Tree.ID);
		
		// Update meeting quota history
		QuotaManager.updateAclQuotaHistoryForMeetingQuota(ctx, treeId1);
		QuotaManager.updateAclQuotaHistoryForMeetingQuota(ctx, treeId2);
		
		// Update meeting quotas
		ACLDAL.updateMeetingQuotas(ctx, burstPack, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING, accountId, treeId1, treeId2);
	}
	
	public static void updateNamedUpgradeHostPerMeetingQuotasForBurstPack(Context ctx, Id accountId, boolean burstPack) throws Exception {
		// Get Named Host Plan Quota Ids
		Row principalRow1 = PrincipalManager.getGroupByTypeNoThrow(ctx, Principal.TYPE_NAMED_HOST_UPGRADE_500, accountId);
		Row principalRow2 = PrincipalManager.getGroupByTypeNoThrow(ctx, Principal.TYPE_NAMED_HOST_UPGRADE_1000, accountId);
		Row principalRow3 = PrincipalManager.getGroupByTypeNoThrow(ctx, Principal.TYPE_NAMED_HOST_UPGRADE_1500, accountId);
		
		// Create Id List
		List<Id> principalIdList = new ArrayList<Id>();
		if(principalRow1 != null){
			principalIdList.add(principalRow1.getId(Principal.ID));
		}
		if(principalRow2 != null){
			principalIdList.add(principalRow2.getId(Principal.ID));
		}
		if(principalRow3 != null){
			principalIdList.add(principalRow3.getId(Principal.ID));
		}
		
		// Update meeting quota history
		for(Iterator<Id> iter = principalIdList.iterator(); iter.hasNext();) {
			QuotaManager.updateAclQuotaHistoryForMeetingQuota(ctx, iter.next());
		}
		
		// Update meeting quotas
		Id principalIds[] = new Id[principalIdList.size()];
		principalIds = principalIdList.toArray(principalIds);
		ACLDAL.updateMeetingQuotas(ctx, burstPack, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING, principalIds);
	}
	
	public static void updateAclQuotaHistory(Context ctx, Row oldQuotaInfo) throws Exception {
		// Keeps one history record per run of unchanged limits. If the latest record matches the
		// current limit and soft limit, its end date is moved to now. Otherwise a new record is
		// written with the current values, starting where the last record ended, or at the quota's
		// begin date when no record exists.
		Date currentDate = ctx.getDate();
		Date startDate = null;
		try {
			// Get Latest Quota History Record
			Row latestRecordInfo = ACLDAL.getLatestQuotaHistoryRecord(ctx, oldQuotaInfo.getId(AclQuota.ID), oldQuotaInfo.getString(AclQuota.QUOTA_ID));
			
			// There exists a Quota History Record and Limit & Soft Limit Not Changed
			if (latestRecordInfo.getLong(AclQuotaHistory.LIMIT) ==  oldQuotaInfo.getLong(AclQuota.LIMIT) && 
					latestRecordInfo.getLong(AclQuotaHistory.SOFT_LIMIT) ==  oldQuotaInfo.getLong(AclQuota.SOFT_LIMIT)) {
				// Update latest Quota History Record DateEnd (remainder of quota period)
				AclQuotaHistory latestRecord = new AclQuotaHistory(latestRecordInfo.getId(AclQuotaHistory.HISTORY_ID));
				latestRecord.set(AclQuotaHistory.DATE_END, currentDate);
				ctx.update(latestRecord);
				return;
			} else {
				// There exists a Quota History Record and Limit and/or Soft Limit Changed
				// Set DateBegin for New Record to Old End Date (prev quota period)
				startDate = latestRecordInfo.getDate(AclQuota.DATE_END);
			}
		} catch (StatusException.NoData e) {
			// No Quota History Record Found
			// Set DateBegin for New Record to Old Begin Date (current quota period)
			startDate = oldQuotaInfo.getDate(AclQuota.DATE_BEGIN);
		}
		
		// New Quota History Record
		AclQuotaHistory quotaHistory = new AclQuotaHistory();
		// A new id is taken from the context and the record is written with ctx.update.
		quotaHistory.set(AclQuotaHistory.HISTORY_ID, ctx.getNextId());
		quotaHistory.set(AclQuotaHistory.ACL_ID, oldQuotaInfo.getId(AclQuota.ID));
		quotaHistory.set(AclQuotaHistory.QUOTA_ID, oldQuotaInfo.getString(AclQuota.QUOTA_ID));
		quotaHistory.set(AclQuotaHistory.DATE_BEGIN, startDate);
		quotaHistory.set(AclQuotaHistory.DATE_END, currentDate);
		quotaHistory.set(AclQuotaHistory.LIMIT, oldQuotaInfo.getLong(AclQuota.LIMIT));
		quotaHistory.set(AclQuotaHistory.SOFT_LIMIT, oldQuotaInfo.getLong(AclQuota.SOFT_LIMIT));
		ctx.update(quotaHistory);
	}
	
	public static long getQuotaGracePeriodStatus(Context ctx, Id acl, String type) throws Exception {
		long gracePeriodLeft =0;
		try {
			Row row = getQuota(ctx, acl, type);
			// Grace ends 30 days after the quota's end date. Example: a quota that ended 25 days
			// ago gives 5. A quota still running gives 30 or more days, so the result stays 0.
			Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime()
					+ 30*MILLSECS_PER_DAY );
			long timeLeft = gracedate.getTime() - ctx.getDate().getTime();
			long daysLeft = timeLeft / MILLSECS_PER_DAY;
			// Under one full day but still positive rounds up to 1, so the last day is not
			// reported as 0.
			if(daysLeft == 0 && timeLeft >0) {
				gracePeriodLeft =1;
			}else if(daysLeft < 30 ){
				gracePeriodLeft = daysLeft;
			}
		}catch(Exception e) {
		}
		return gracePeriodLeft;
	}
	
	private static void validateNamedWebinarLicense(Context ctx, Row quota) throws Exception {
		// Each fetch is used only for its failure: a missing room, group id or group surfaces as
		// NoData, which getQuota turns into QuotaExpired.
		ctx.fetch(new Sco(quota.getId(AclQuota.ID)));
		Id groupId = ScoDAL.getNamedWebinarLicenseGroupId(ctx, quota.getId(AclQuota.ID));
		if (groupId == null) {
			throw new StatusException.NoData();
		}
		ctx.fetch(new Principal(groupId));
	}

	public static Row getQuota(Context ctx, Id acl, String type) throws Exception {
		Row row = null;
		// Seminars try the named webinar quota first. Without one, accounts on any plan other than
		// pre-2023 need a shared license, otherwise QuotaExpired. BAMA contexts read the plan from
		// the database rather than through getAccountSku.
		if (ScoLicenseTypeManager.isSeminar(ctx, acl)) {
			
			row = ACLDAL.getNamedWebinarQuota(ctx, acl);
			if(row!=null) {
			try {
				validateNamedWebinarLicense(ctx, row);
			}catch(StatusException.NoData e) {
				logger.debug("Seminar is named webinar and its license is disabled as user is no longer part of a webinar group");
				throw new StatusException.NoAccess.QuotaExpired();
			}
			} 
			if(row == null) {
				Sco sco = new Sco(acl);
				Row scoRow = ctx.fetch(sco);
				Id accountId = scoRow.getId(Sco.ACCOUNT_ID);
				Sku sku;
				if (ctx.isBama()) {
					sku = ctx.skuManager().getAccountSkuFromDb(accountId);
				} else {
					sku = ctx.skuManager().getAccountSku(accountId);
				}
				if (!Sku.SKU_PRE_2023.equals(sku) && !AccountUtils.isSharedLicenseAvailable(ctx, accountId)) {
					throw new StatusException.NoAccess.QuotaExpired();
				}else {
					row = ACLDAL.getSeminarQuota(ctx, acl, type);
				}
			}
		} else {
			row = ACLDAL.getQuota(ctx, acl, type);
		}
		// Outside the begin–end window a quota is still returned during the 30-day grace after its
		// end date; for an end date E, E plus 10 days returns the row and E plus 31 days throws. A
		// date before the begin has no grace. BAMA account ids always get the row back.
		if (ctx.getDate().after(row.getDate(AclQuota.DATE_END))
				|| ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
			Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime()
					+ 30*MILLSECS_PER_DAY );
			if (ctx.getDate().after(gracedate)
					|| ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
				if(ctx.isBamaAccountId())	return row;
				throw new StatusException.NoAccess.QuotaExpired();
			}
		}
		return row;
	}

	protected static Row getVirtualClassroomQuota(Context ctx, Id scoId, Id accountId, String type) throws Exception {

		// Named VC licenses take priority; otherwise the account's meeting tree quota applies. The
		// date window is the same as in getQuota, but failure throws NoQuota for the requested
		// type instead of QuotaExpired.
		Row row = checkAndGetNamedVCLicense(ctx, scoId, accountId);
		if(row == null) {
			Row treeMeeting = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId);
			Id treeId1 = treeMeeting.getId(Tree.ID);
			row = ACLDAL.getQuota(ctx, treeId1, type);
		}
		
		if (ctx.getDate().after(row.getDate(AclQuota.DATE_END))
				|| ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
			Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime()
					+ 30*MILLSECS_PER_DAY);
			if (ctx.getDate().after(gracedate) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
				throw new StatusException.NoAccess.NoQuota(type);
			}
		}

		return row;
	}
	
	public static Row checkAndGetNamedVCLicense(Context ctx, Id scoId,  Id accountId) {
		// Never throws: SKU-2023/2025 accounts, non-VC rooms, accounts without the feature and any
		// error all give null.
		Row quota = null;
		Id roomOwnerId = null;
		try {
			Row sco = ctx.fetch(new Sco(scoId));
			boolean isSku23 = ctx.skuManager().isSku23(accountId);
			boolean isSku25 = ctx.skuManager().isSku25(accountId);
			if (isSku23 || isSku25 || !ScoLicenseTypeManager.isVirtualClassroom(sco, null)) {
				// Named virtual classroom licenses do not apply to SKU-2023/SKU-2025 accounts or non-VC rooms.
				return null;
			}
			if(isNamedVCManagerEnabled(ctx, accountId)) {
				logger.debug("Named Virtual classroom feature is enabled for account " + accountId.getDatabaseId());
				// A room with an owner principal gets the named VC quota only when that owner is
				// in the named VC admins group; the answer is final at that point. Rooms without
				// such an owner qualify if they are registered as named virtual classrooms.
				roomOwnerId = ScoDAL.getMyScoOwnerPrincipalId(ctx, scoId, accountId);
				if(roomOwnerId != null) {
					if(PrincipalManager.isPrincipalMemberOfGroupType(ctx, roomOwnerId,  accountId, Principal.TYPE_NAMED_VC_ADMINS)) {
						logger.debug("Using named virtual classroom quota for my room "+ scoId.getDatabaseId());
						quota = ScoDAL.getNamedVCLicenseQuota(ctx, accountId);
					} else {
						logger.debug("Not using named virtual classroom quota for my room "+ scoId.getDatabaseId());
					}
					return quota;
				} 
				Row room = ScoDAL.getNamedVirtualClassroomInfo(ctx, scoId);
				if(room != null) {
					 quota = ScoDAL.getNamedVCLicenseQuota(ctx, accountId);
					logger.debug("Virtual class room " + scoId.getDatabaseId() + " is a named virtual class room");
				}
			} 
			if(quota != null) {
				logger.debug("Virtual classroom " + scoId.getDatabaseId() + " is using NVCM quota");
			} else {
				logger.debug("Virtual classroom " + scoId.getDatabaseId() + " is not using NVCM quota");
			}
		}catch(Exception e) {
			logger.debug("failed to find name virtual classroom quota " + e.getMessage());
		}
		
		return quota;
	}
	
	public static Row getSeminarQuota(Context ctx, Id acl, String type) throws Exception {
		Row quota = getQuota(ctx, acl, type);
		return quota;
	}

	public static Row getQuotaForScheduledSession(Context ctx, Id parentScoId) throws Exception {
		return getSeminarQuota(ctx, parentScoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
	}

	public static void cleanupCachedQuotas(Context ctx) throws Exception {
		long millis = System.currentTimeMillis();
		boolean updateLimit = false;
		// Limits are reloaded at most once per lifespan, while training cleanup and the removal of
		// inactive rooms run on every call.
		if (millis >= m_nextCachedQuotaUpdate) {
			updateLimit = true;
			m_nextCachedQuotaUpdate = millis + CACHED_QUOTA_LIFESPAN;
		}
		cleanUp(ctx);
		synchronized (m_roomSizeCount) {
			for (Iterator iter = m_roomSizeCount.values().iterator(); iter.hasNext();) {
				MeetingRoomCount count = (MeetingRoomCount) iter.next();
				boolean isSku23 = ctx.skuManager().isSku23(count.m_account);
				boolean isSku25 = ctx.skuManager().isSku25(count.m_account);
				boolean isVC = count.m_virtualClassroom;
				// Rooms with no active instance on this host are dropped; removing through the
				// iterator keeps the loop valid while the lock is held.
				if (RTMPHandler.isActiveOnHost(RTMPManager.getMeetingInstance(count.m_account, count.m_scoId)) == false) {
					iter.remove();
				} else {
					try {
						// Seminar limits are not reloaded here; they follow their sessions in
						// addLiveUser and getRunningSeminarInfo.
						if (updateLimit && !count.m_isSeminar) {
							Row quota = null;
							if(isSku23 || isSku25) {
								Row scoInfo = ctx.fetch(new Sco(count.m_scoId));
								quota = RoomLicenseEnforcementManagerFactory.getManager(ctx, count.m_account).getRunningMeetingRoomQuota(ctx, scoInfo, count.m_account, isVC);
							} else {
							if(isVC) {
								quota = getVirtualClassroomQuota(ctx, count.m_scoId, count.m_account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
							}else {
								quota = getQuota(ctx, count.m_scoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
							}
							}
							count.m_limit = quota.getLong(AclQuota.LIMIT);
							count.m_softLimit = quota.getLong(AclQuota.SOFT_LIMIT);
						}
					} catch (StatusException.NoData e) {
						count.m_limit = Long.parseLong("100000000000");
						count.m_softLimit = count.m_limit;
					} catch (StatusException.NoAccess.NoQuota e) {
						count.m_limit = 0;
					}catch (StatusException.NoAccess.QuotaExpired e) {
						count.m_limit = 0;
					}
				}
			}
		}
		if (updateLimit) {
			try {
				// Failures here are logged only, so the room cache work above stands.
				updateNamedOrganizerQuotasCache(ctx);
			} catch (Exception e) {
				logger.error("There was a problem trying to update the named organizer quota cache, exception: " + e.getMessage());
			}
		}
	}

	public static int resetLiveUserUsage(Context ctx) throws Exception {
		return ACLDAL.resetIncorrectLiveUserUsage(ctx);
	}
	
	public static boolean isMonthlyQuota(Context ctx, String quotaId) throws Exception {
		return ACLDAL.isMonthlyQuota(ctx, quotaId);
	}

	public static void updateMonthlyQuota(Context ctx, AclQuota quota) throws Exception {
		// Bandwidth quotas are stored against the account, so a room or other acl id is swapped
		// for its account id first.
		if(quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_BANDWIDTH)) {
			replaceIdWithAccountIdForBandwidthQuotaUpdate(ctx, quota);
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		try {
			Row quotaUpdate = ctx.fetch(quota);
			// Usage is kept only if the stored begin date falls in the current GMT month and year;
			// otherwise, or if no row exists, it restarts at 0.
			if (quotaUpdate.getDate(AclQuota.DATE_BEGIN).getMonth() == cal.getTime().getMonth()
					&& quotaUpdate.getDate(AclQuota.DATE_BEGIN).getYear() == cal.getTime().getYear()) {
				quota.set(AclQuota.USED, quotaUpdate.getLong(AclQuota.USED));
			}
			else {
				quota.set(AclQuota.USED, 0L);
			}
		}
		catch (StatusException.NoData e) {
			quota.set(AclQuota.USED, 0L);
		}
		// The period is then set to the first of this month at midnight GMT through the first of
		// next month; for example a call in mid-March gives March 1 to April 1.
		cal.set(cal.getTime().getYear() + 1900, cal.getTime().getMonth(), 1, 0, 0, 0);
		quota.set(AclQuota.DATE_BEGIN, cal.getTime());
		cal.add(GregorianCalendar.MONTH, 1);
		quota.set(AclQuota.DATE_END, cal.getTime());
		ctx.update(quota);
	}
	
	private static String getQuotaIdFromAction(Context ctx, Id acl, int action) throws Exception {
		String result = null;
		// The flags come from the acl info columns for principal, tree and room type; a null
		// column means the acl is not of that kind.
		Row aclInfo = ACLDAL.getAclInfo(ctx, acl, action);
		boolean isPrincipal = !aclInfo.isNull("principal-type");
		boolean isCourse = !aclInfo.isNull("tree-type")
				&& (aclInfo.getLong("tree-type") == Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_COURSE)
						|| aclInfo.getLong("tree-type") == Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_USER_COURSE));
		boolean isSeminar = !aclInfo.isNull("tree-type")
				&& aclInfo.getLong("tree-type") == Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_SEMINAR);
		boolean isHardDisk = !aclInfo.isNull("sco-type")
				&& aclInfo.getLong("sco-type") == Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_CONTENT);
		boolean isMeeting = !aclInfo.isNull("sco-type")
				&& aclInfo.getLong("sco-type") == Sco.ENUM_TYPE.getEnumValue(Sco.TYPE_MEETING);

		switch (action) {
		case ACTION_CREATE: 
			if (isPrincipal) {
				result = AclQuota.TYPE_NUM_OF_MEMBERS;
			} else if (isHardDisk) {
				result = AclQuota.TYPE_HARD_DISK;
			} else if (isMeeting) {
				result = AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT;
			}
			break;
		case ACTION_VIEW:
			if (isMeeting && !isSeminar) {
				result = AclQuota.TYPE_LIVE_USER;
			} else if (isCourse) {
				result = AclQuota.TYPE_TRAINING_USER;
			}
			break;
		case ACTION_GET:
			result = AclQuota.TYPE_BANDWIDTH;
			break;
		}
		// null means the action has no quota for this acl, and the callers then return without
		// doing anything.
		return result;
	}

	private static AclQuota replaceIdWithAccountIdForBandwidthQuotaUpdate(Context ctx, AclQuota quota) throws Exception {
		try {
			// Attempt to get accountId for bandwidth quota update (acl id = account id)
			Id bandwidthQuotaUpdateAccountId = ScoDAL.getAccount(ctx, quota.getId(AclQuota.ID));
			quota.set(AclQuota.ID, bandwidthQuotaUpdateAccountId);
		} catch (StatusException.NoData e) {
			// Acl id was already accountId, no modification needed
		}
		return quota;
	}
	
	public static void incrementQuota(Context ctx, Id acl, String type, int action, long count, Sku sku)
			throws Exception {
		// previous is passed to the threshold check; it is kept only for member, live user and
		// hard disk quotas and is -1 for all others.
		long previous = 0;
		long limit = 0;
		long softLimit = 0;
		if (type == null) {
			type = getQuotaIdFromAction(ctx, acl, action);
			if (type == null) {
				return;
			}
		}
		try {
			Row quotaRows = ACLDAL.getNumberOfUsedSeatsAndLimit(ctx, acl, type);
			previous = quotaRows.getLong(AclQuota.USED);
			if (!(type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) 
					|| type.equals(AclQuota.TYPE_LIVE_USER) 
					|| type.equals(AclQuota.TYPE_HARD_DISK))) {
				previous = -1;
			}
			limit = quotaRows.getLong(AclQuota.LIMIT);
			softLimit = quotaRows.getLong(AclQuota.SOFT_LIMIT);
			// Unlimited live user and bandwidth quotas are not charged unless the configuration
			// asks for usage on unlimited quotas.
			if (!ConfigProperty.updateUsedIfUnlimitedQuota
					&& (String.valueOf(limit).equals("100000000000") && skipTypeIfUnlimited(type))) {
				logger.info("incrementQuota: unlimited quota, skipping");
				return;
			}
			ACLDAL.incrementQuota(ctx, acl, type, count);
			boolean isSku25 = Sku.SKU_2025.equals(sku);
			boolean isSku23 = Sku.SKU_2023.equals(sku);
			// The unlimited hard disk test uses the limit on pre-2023 plans but the soft limit on
			// SKU-2023 and SKU-2025.
			if (type.equals(AclQuota.TYPE_HARD_DISK) 
					&& (!isSku23 && !isSku25 ? limit : softLimit ) == 100000000000L) {
				logger.info("incrementQuota: unlimited hard disk quota, skipping checkThresholdExceeded()");
				return;
			}
			ThresholdManager.checkThresholdExceeded(ctx, acl, type, previous);
		} catch (StatusException.NoAccess.NoQuota e) {
			if (AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type) || AclQuota.TYPE_NUM_OF_MEMBERS.equals(type)
					|| AclQuota.TYPE_CONCURRENT_USER_PER_MEETING.equals(type)) {
				if (ACLDAL.hasLimit(ctx, acl, type)) {
					throw e;
				}
			} else {
				try {
					if (ACLDAL.isMonthlyQuota(ctx, type)) {
						AclQuota quota = new AclQuota();
						quota.set(AclQuota.ID, acl);
						quota.set(AclQuota.QUOTA_ID, type);
						updateMonthlyQuota(ctx, quota);
						if (!ConfigProperty.updateUsedIfUnlimitedQuota
								&& (String.valueOf(limit).equals("100000000000") && skipTypeIfUnlimited(type))) {
							logger.info("incrementQuota: unlimited quota, skipping");
							return;
						}
						ACLDAL.incrementQuota(ctx, acl, type, count);
					} else {
						throw e;
					}
				} catch (StatusException e1) {
					throw e;
				}
			}
		}
	}
	

	public static boolean skipTypeIfUnlimited(String type) throws Exception {
		boolean isSkip = false;
		isSkip = AclQuota.TYPE_LIVE_USER.equals(type) ||
				 AclQuota.TYPE_BANDWIDTH.equals(type);
		return isSkip;
	}
	
	public static long incrementLiveUserQuota(Context mainCtx, Id acl, long count)
			throws Exception {
			
		// Runs in its own context, so this change does not depend on the caller's transaction, and
		// the context is closed on every path.
		String type = AclQuota.TYPE_LIVE_USER;
		long previous = 0;
		long limit = 0;
		Context newCtx = null;
		long committedCount = 0;
		
		try {
			newCtx = new Context("incrementLiveUserQuota");
			
			Row quotaRows = ACLDAL.getNumberOfUsedSeatsAndLimit(newCtx, acl, type);
			previous = quotaRows.getLong(AclQuota.USED);
			limit = quotaRows.getLong(AclQuota.LIMIT);
			
			if (!ConfigProperty.updateUsedIfUnlimitedQuota && 
				String.valueOf(limit).equals("100000000000")) {
				logger.info("incrementQuota: unlimited quota, skipping");
				return committedCount;
			}
			
			// Update the db usage
			ACLDAL.incrementQuota(newCtx, acl, type, count);
			
			// Set only after the increment succeeded, so the catch below reverts only a change
			// that was actually made, for example when the threshold check fails.
			committedCount = count;
			
			// Check to see if the thresholds were exceeded (if they were, emails might be sent).
			ThresholdManager.checkThresholdExceeded(newCtx, acl, type, previous);		
			return committedCount;
		} catch (Exception e) {
			// Try to revert this change if there was a problem
			if (committedCount != 0) {
				try {
					ACLDAL.incrementQuota(newCtx, acl, type, count*-1);
				} catch (Exception f) {
					logger.error(
							"Failed to revert live-user quota for acl=" + acl.getDatabaseId(),
							f);
				}
			}
			throw e;
		} finally {
			if (newCtx != null) {
				try {
					newCtx.close();
				} catch (Exception e) {
					;  // We don't want to mess with the return value or repackage the exception
				}
			}
		}
	}
	
	/**
	 * Subtracts count in its own context; failures are logged and never thrown to the caller.
	 */
	public static void revertLiveUserQuota(Id acl, long count) {
		String type = AclQuota.TYPE_LIVE_USER;
		Context ctx = null;
		try {
			ctx = new Context("revertLiveUserQuota");
			// Update the db usage
			ACLDAL.incrementQuota(ctx, acl, type, count*-1);
		} catch (Exception e) {
			logger.error(
					"Failed to revert live-user quota for acl=" + acl,
					e);
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e) {
					;  // We don't want to mess with the return value or repackage the exception
				}
			}
		}
	}

	/**
	 * Sets usage to an absolute value rather than adding to it.
	 */
	public static void updateQuota(Context ctx, Id acl, String type, int action, long count) throws Exception {

		if (type == null) {
			type = getQuotaIdFromAction(ctx, acl, action);
			if (type == null) {
				return;
			}
		}

		Row quotaRows = ACLDAL.getNumberOfUsedSeatsAndLimit(ctx, acl, type);
		long previous = quotaRows.getLong(AclQuota.USED);
		if (!(type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) || type.equals(AclQuota.TYPE_LIVE_USER))) {
			previous = -1;
		}
		long limit = quotaRows.getLong(AclQuota.LIMIT);
		// The write is skipped when the value is unchanged; since previous is -1 for types other
		// than members and live user, this only applies to those two.
		if (!ConfigProperty.updateUsedIfUnlimitedQuota && previous == count) {
			logger.info("updateQuota: usage unchanged, skipping update");
		} else {
			ACLDAL.updateQuota(ctx, acl, type, count);
		}
		if (!ConfigProperty.updateUsedIfUnlimitedQuota && String.valueOf(limit).equals(AclQuota.ENUM_QUOTA_VALUES_UNLIMITED)) {
			logger.info("updateQuota: unlimited quota, skipping check");
			return;
		}
		ThresholdManager.checkThresholdExceeded(ctx, acl, type, previous);
	}

	public static void checkQuotaAvailable(Context ctx, Id acl, String type, int action, long amount)
			throws Exception {

		if (type == null) {
			type = getQuotaIdFromAction(ctx, acl, action);
			if (type == null) {
				return;
			}
		}

		//training users are not checked here
		if(AclQuota.TYPE_TRAINING_USER.equals(type)){
			return;
		}

		try {
			ACLDAL.checkQuotaAvailable(ctx, acl, type, amount);
		}
		catch (StatusException.NoAccess.NoQuota e) {
			// A monthly quota can still pass after NoQuota if monthlyQuotaCheck allows the amount.
			if (ACLDAL.monthlyQuotaCheck(ctx, type, acl, amount)) {
				return;
			}
			throw e;
		}
	}

	public static void updateMeetingSessionQuota(Context ctx, Id seminarLicenseAcl, Id accountId) throws Exception {
		ACLDAL.updateMeetingSessionQuota(ctx, seminarLicenseAcl, accountId);
	}

	public static void updateMeetingSessionQuota(Context ctx, Id seminarLicenseAcl) throws Exception {
		// Uses the current context's account.
		updateMeetingSessionQuota(ctx, seminarLicenseAcl, ctx.getAccount());
	}

	/** As incrementQuota/6 with the licence plan of ctx's account. */
	public static void incrementQuota(Context ctx, Id acl, String type, int action, long count) throws Exception {
		incrementQuota(ctx, acl, type, action, count, ctx.skuManager().getAccountSku(ctx.getAccount()));
	}

	public static boolean isSeminar(Context ctx, Id acl) throws Exception {
		return ScoLicenseTypeManager.isSeminar(ctx, acl);
	}
	
	private static void updateNamedOrganizerQuotasCache(Context ctx) throws Exception {
		// Adds or overwrites one limit per account; accounts no longer returned keep their old
		// entries. An empty result leaves the cache unchanged.
		Rows quotas = ACLDAL.getNamedOrganizerQuotas(ctx);
		if (quotas.rowCount() == 0) {
			logger.error("No named organizer quotas found in the system");
			return;
		}
		synchronized (m_namedOrganizerQuotas) {
			Iterator<Row> iter = quotas.iterator();
			while (iter.hasNext()) {
				Row child = iter.next();
				String limit = child.getString(AclQuota.LIMIT);
				Id accountId = child.getId(Principal.ACCOUNT_ID);
				String key = String.valueOf(accountId.getDatabaseId());
				m_namedOrganizerQuotas.put(key, limit);
			}
		}
	}

	public static boolean isNamedOrganizerLicModel(Context ctx, Id accountId) {
		boolean isNamedOrganizer = false;
		try {
			String key = String.valueOf(accountId.getDatabaseId());
			boolean toUpdate = false;
			synchronized (m_namedOrganizerQuotas) {
				// A cache miss reloads the whole named organizer cache outside the lock before the
				// account is read again.
				if (!m_namedOrganizerQuotas.containsKey(key)) {
					toUpdate = true;
				}
			}
			if (toUpdate) {
				updateNamedOrganizerQuotasCache(ctx);
			}
			String limit;
			synchronized (m_namedOrganizerQuotas) {
				limit = m_namedOrganizerQuotas.get(key);
				// Still missing or empty after the reload, the account is stored with the
				// unlimited value so later calls hit the cache and return false without a reload.
				if (limit == null || limit.isEmpty()) {
					logger.warn("Named host qouta for account with Id = " + accountId.toString()
							+ " was not found in the cache. Assuming the account is not using named host license model.");
					m_namedOrganizerQuotas.put(key, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
					return isNamedOrganizer;
				}
				// Named organizer licensing means any limit other than the unlimited value; errors
				// also give false.
				isNamedOrganizer = !AclQuota.ENUM_QUOTA_VALUES_UNLIMITED.equals(limit);
			}
		} catch (Exception e) {
			logger.error("There was a problem trying to retrieve named host quota for account with id = "
					+ accountId.toString() + ", exception: " + e.getMessage());
		}
		return isNamedOrganizer;
	}

	public static Row getSessionForSeminar(Context ctx, Id sco, Date startDate, boolean isMeetingFailover) {
		Row session = null;
		try {
			// Called for its checks: an expired or disabled seminar license throws, and every
			// exception here ends with a null session.
			Row quotarow = getSeminarQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
			if(quotarow == null)
				throw new StatusException.NoData();
			if (startDate != null) {
				// The lookup allows the configured launch buffer around the start time; for
				// meeting failover a second lookup with no buffer is tried.
				session = ScoDAL.getAssociatedSeminarSessionForSeminar(ctx, sco, startDate,
						ConfigProperty.seminarLaunchBuffer, true);

				if (session == null && isMeetingFailover) {
					logger.info("Finding session for meeting failover scenario..");
					session = ScoDAL.getAssociatedSeminarSessionForSeminar(ctx, sco, startDate, 0, true);
					if (session!=null)
						logger.info("session found within meeting shutdown period ; seminar_id = "
								+ sco.getDatabaseId() + " in time slot " + startDate.toString());
					else logger.info("No seminar session for seminar_id " + sco.getDatabaseId() + " was found ");
				}
			}
			else {
				logger.info("Session for seminar_id = " + sco.getDatabaseId() + " found in time slot "
						+ startDate.toString());
			}
		}catch(Exception e){
			logger.error("getSessionForSeminar::failed to find session with error " + e.getMessage());
		}
		return session;
	}
	
	public static Row getRunningSeminarInfo(Context ctx, Id sco, Id accountId) throws Exception {
		
		long seminarStandbyLimit = getQuotaValueOutsideScheduledTime(ctx, accountId);
		// Defaults describe standby with the standby limit. An uncached room throws NoData, which
		// is logged and rethrown, while a cached non-seminar room gets these defaults.
		Row ret = Row.emptyRow();
		ret.set("standby", Boolean.TRUE.booleanValue());
		ret.set("meeting-start-time", "");
		ret.set("meeting-end-time","");
		ret.set("limit", ""+ seminarStandbyLimit);
		ret.set("softLimit", ""+ seminarStandbyLimit);
		ret.set("sessionid", "");
		
		try {
			synchronized(m_roomSizeCount) {
				String key = String.valueOf(sco.getDatabaseId());
				if (!m_roomSizeCount.containsKey(key))
					throw new StatusException.NoData();
				MeetingRoomCount count = (MeetingRoomCount)m_roomSizeCount.get(key);
				if (count.m_isSeminar) {
					if (count.m_beginDate != null && count.m_endDate != null) {
						ret.set("standby", Boolean.FALSE.booleanValue());
						ret.set("meeting-start-time", count.m_beginDate);
						ret.set("meeting-end-time", count.m_endDate);
						ret.set("session-name", count.m_sessionName);
						ret.set("limit", ""+ count.m_limit);
						// softLimit is reported as the hard limit for seminars, matching what
						// addLiveUser sets on the entry.
						ret.set("softLimit", ""+count.m_limit);
						ret.set("sessionid", ""+count.m_sessionId.getDatabaseId());
						ret.set("used", ""+count.m_used);
						ret.set("license-id", count.m_seminarLicenseId);
						ret.set("current-room-license", count.m_roomCurrentLicense);
					}else{
						// A seminar entry without a session tries to find one now and stores what
						// it finds on the cached entry, so later calls and addLiveUser see it.
						Row session = getSessionForSeminar(ctx, sco, ctx.getDate(), false);
						if (session != null) {
							Date beginDate = session.getDate(Sco.DATE_BEGIN);
							Date endDate = session.getDate(Sco.DATE_END);
							count.m_beginDate = beginDate;
							count.m_endDate = endDate;
							count.m_sessionId = session.getId(Sco.ID);
							count.m_limit = ScoManager.getSeminarEffectiveLoad(ctx, sco, count.m_sessionId, count.m_isSeminar);
							count.m_softLimit = count.m_limit;
							count.m_sessionName = session.getString(Sco.NAME);
							Row seminarRoom = ctx.fetch(new Sco(sco));
							Id seminarLicenseId = ScoManager.getSeminarParentLicense(ctx, seminarRoom);
							boolean isSku23 = ctx.skuManager().isSku23(accountId);
							boolean isSku25 = ctx.skuManager().isSku25(accountId);
							if (seminarLicenseId != null && (isSku25 || isSku23)) {
								count.m_seminarLicenseId = seminarLicenseId.getDatabaseId();
								RoomLicenseEnforcementManagerFactory.getManager(ctx, accountId).updateScoAssetForElevatedLicense(ctx,
										sco, seminarLicenseId);
								count.m_roomCurrentLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, accountId)
										.getSharedRoomsLicenseTypeById(ctx, seminarLicenseId);
								ret.set("license-id", count.m_seminarLicenseId);
							} 
							ret.set("current-room-license", count.m_roomCurrentLicense);							
							ret.set("standby", Boolean.FALSE.booleanValue());
							ret.set("meeting-start-time", count.m_beginDate);
							ret.set("meeting-end-time", count.m_endDate);
							ret.set("session-name", count.m_sessionName);
							ret.set("limit", ""+count.m_limit);
							ret.set("softLimit", ""+count.m_limit);
							ret.set("sessionid", ""+count.m_sessionId.getDatabaseId());
							logger.info("getRunningSeminarInfo::Session info for running seminar are = sessionname = "
									+ count.m_sessionName +
									", sessionId = " + count.m_sessionId.getDatabaseId() +
									",limit=" + count.m_limit +
									", starttime=" + (count.m_beginDate != null ? count.m_beginDate.toString() : "") +
									", endtime=" + (count.m_endDate != null ? count.m_endDate.toString() : ""));
						}
					}
				}
			}
			return ret;
		}catch(Exception e) {
			logger.error("getRunningSeminarInfo::exception with error message " + e.getMessage() );
			throw e;
				
		}
		
	}
	
	public static boolean isUserAllowedOverQuota(Context ctx, Id sco) throws Exception {
		// Only the room's hosts and presenters may go over quota; an error while checking gives
		// false.
		boolean ret = true;
		try {
			ret = MeetingManager.isMeetingHost(ctx, sco, ctx.getUser());
			if (!ret)
				 ret = MeetingManager.isMeetingPresenter(ctx, sco, ctx.getUser());
		}catch(Exception e) {
			ret =  false;
			logger.info("isUserAllowedOverQuota::exception with error message " +e.getMessage()); 
			
		}
		
		return ret; 
	}
	
	public static void resetRunningSeminarEndTime(Context ctx, Id sco, Date newEndDate) {
		try {
			synchronized(m_roomSizeCount) {
				
				String key = String.valueOf(sco.getDatabaseId());
				if (m_roomSizeCount.containsKey(key)) {
					  MeetingRoomCount count = (MeetingRoomCount) m_roomSizeCount.get(key);
					  // Only entries that already have a session end date are changed; errors are
					  // logged and not thrown.
					  if (count.m_isSeminar && count.m_endDate != null) {
						count.m_endDate = newEndDate;
					  }
				}
			} 
			}catch(Exception e) {
				logger.error("resetSeminarEndTime::exception with error message " + e.getMessage() );
				
		}
	}
	
	public static List<SeminarData>  getSeminarDetails(){
		
		List<SeminarData> ret = new ArrayList<SeminarData>();
		// Returns new monitoring values for cached seminar rooms only.
		for (Iterator iter = m_roomSizeCount.values().iterator(); 
				iter.hasNext(); ) {
				MeetingRoomCount count = (MeetingRoomCount) iter.next();
				if(count.m_isSeminar){
					ret.add(count.getSeminarData());
				}
		}
		return ret;
	}

	public static boolean isNamedVCManagerEnabled(Context ctx, Id accountId) {
		// A missing field or any error counts as disabled.
		boolean result = true;
		try {
			AclField field = new AclField(accountId);
			field.set(AclField.FIELD_ID, FieldName.AF_NAMED_VC_LICENSE_ENABLED);
			Row row = ctx.fetch(field);
			result = row.getBoolean(AclField.VALUE);
		} catch(Exception e) {
			result = false;
		}	
		return result;
	}
	
	public static long getNamedVCCapacity(Context ctx, Id accountId) {
		long capacity = 0;
		try {
			Row quota = ScoDAL.getNamedVCLicenseQuota(ctx, accountId);
			// Returns 0 when the account has no named VC license quota or it cannot be read.
			capacity = quota.getLong(AclQuota.LIMIT);
		} catch(Exception e) {}	
		return capacity;
	}
	
	public static boolean isWebinarLicenseEnabled(Context ctx, Id accountId, String type) {
		boolean isEnabled = false;
		try {
			Account account = new Account(accountId);
			Row webinarRow = PrincipalDAL.getPrincipal(ctx, type, account);
			// Enabled only when the group exists and has no disabled date; a missing group or a
			// disabled one both give false.
			if (webinarRow.getDate(Principal.DISABLED) != null) {
	            throw new Exception();
	        } else {
	        	isEnabled = true;
	        }
		} catch(Exception e) {}
		return isEnabled;
	}
	
	public static boolean isExemptFromEmailLimits(Context ctx, Row account) throws Exception {
		// Payment type 1 marks an e-commerce account; a null payment type is not e-commerce.
		boolean isEcommerceAccount = !account.isNull(Account.PAYMENT_TYPE) && account.getLong(Account.PAYMENT_TYPE) == 1;
		boolean isTrialAccount = AccountUtils.isTrialAccount(account.getString(Account.STATUS));
		account.getString(Account.DOMAIN_NAME);
		Date accountDate = account.getDate(Account.DATE_CREATED);
		Date thresholdDate = ConfigProperty.emailLinkCheckStartDate;
		
		// First check for explicit overrides via "all" and "none"
		if (Arrays.stream(ConfigProperty.exemptAccountTypes).anyMatch(given -> "all".equalsIgnoreCase(given))) {
			return true; // Always exempt
		}
	    if (Arrays.stream(ConfigProperty.exemptAccountTypes).anyMatch(given -> "none".equalsIgnoreCase(given))) {
	        return false; // Never exempt
	    }
		
        // Apply specific categories
		if (!isTrialAccount && !isEcommerceAccount && 
			Arrays.stream(ConfigProperty.exemptAccountTypes).anyMatch(given -> "active".equalsIgnoreCase(given))) {
			return true;
		}
		
	    if (isEcommerceAccount && 
	        Arrays.stream(ConfigProperty.exemptAccountTypes).anyMatch(given -> "bots".equalsIgnoreCase(given))) {
	        return true;
	    }
	    
	    if (isTrialAccount && 
	        Arrays.stream(ConfigProperty.exemptAccountTypes).anyMatch(given -> "trial".equalsIgnoreCase(given))) {
	        return true;
	    }
	    
        // Fallback: accounts created before the threshold date are exempt
        return accountDate != null && accountDate.before(thresholdDate);
	}
	
	// Gets the deliverable limit for the account type
	public static int getEmailCountThresholdLimit(Context ctx, Row account, boolean isTraining) throws Exception {
		
		// Payment type 1 marks an e-commerce account; the limit depends on the account kind unless
		// a manual limit is set.
		boolean isEcommerceAccount = !account.isNull(Account.PAYMENT_TYPE) && account.getLong(Account.PAYMENT_TYPE) == 1;
		boolean isTrialAccount = AccountUtils.isTrialAccount(account.getString(Account.STATUS));
		
		int accountLimit = 0; // Default
	    int botsAccountLimit = ConfigProperty.maxBotsEmailRecipientCount;
	    double licenseMultiplier = ConfigProperty.botsEmailRecipientMultiplier;
	    int trialsAccountLimit = ConfigProperty.maxTrialsEmailRecipientCount;
	    int generalAccountLimit = ConfigProperty.maxGeneralEmailRecipientCount;
	    Row accountEmailLimitField = null;
	    
		// Check to see if limit was manually set regardless of account type
		try {
			accountEmailLimitField = ctx.fetch(new AclField(account.getId(Account.ID), FieldName.AF_BULK_EMAIL_LIMIT));
			// An explicit limit on the account wins; a stored 0 counts as not set and falls
			// through. A non-numeric value throws NumberFormatException, which this method does
			// not catch.
			accountLimit = Integer.parseInt(accountEmailLimitField.getString(AclField.VALUE));
			 logger.info("Account-specific limit found: " + accountLimit);
		} catch (StatusException.NoData ex) {
			logger.info("No account-specific limit found for " + account.getString(Account.ID));
		}
		
		// Assign limit based on account type
		if (accountLimit == 0 ) {
			
			if (isTrialAccount) {
				if (ConfigProperty.maxTrialsEmailRecipientCount > 0)
					accountLimit = trialsAccountLimit;
			}
			// E-commerce accounts scale the bots multiplier by their largest enabled webinar tier,
			// or by the named VC capacity when isTraining is set and it is larger. For example
			// tier 100 and multiplier 1.5 give 150; the cast drops any fraction. Without such a
			// license the configured bots limit applies.
			if (isEcommerceAccount) {
				if (ConfigProperty.maxBotsEmailRecipientCount > 0)
					try {
				        // Check if account has any webinar only plans
						long licenseLimit = 0;
						boolean webinar1000 = isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
						boolean webinar500 = isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_500);
						boolean webinar100 = isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_100);
						boolean webinar25 = isWebinarLicenseEnabled(ctx, account.getId(Account.ID), Principal.TYPE_NAMED_WEBINAR_ADMINS_25);
					    licenseLimit = (webinar1000 ? 1000 :
					                    webinar500 ? 500 :
				                        webinar100 ? 100 :
			                            webinar25 ? 25 : 0);
					    logger.info("Webinar license limit=" + licenseLimit );
					    
					    // Check if account has VC license.
					    // If so, update the licenseLimit if its greater than webinar license limit
					    boolean isVCEnabled = isNamedVCManagerEnabled(ctx, account.getId(Account.ID));
					    if (isVCEnabled && isTraining) {
					    	long vcLicenseLimit = getNamedVCCapacity(ctx, account.getId(Account.ID));
					    	if(vcLicenseLimit > licenseLimit) {
					    		licenseLimit = vcLicenseLimit;
					    		logger.info("Overriding webinar license limit with VC license limit=" +licenseLimit);
					    	}
					    }
						
						if (licenseLimit > 0) {
							botsAccountLimit = (int) (licenseLimit * licenseMultiplier);
							logger.info("eCommerce account license limit including multiplier=" + botsAccountLimit);
						}
						
						accountLimit = botsAccountLimit;
					} catch (Exception e) {
					}
			}
			
			// Only accounts that are neither trial nor e-commerce get the general limit; an
			// account that is both ends with the e-commerce value because it is assigned last.
			if (!isTrialAccount && !isEcommerceAccount) {
				if (ConfigProperty.maxGeneralEmailRecipientCount > 0)
					accountLimit = generalAccountLimit;
			}
		}
		
		return accountLimit;
	}
	
	// Get the event count threshold for the account type	
	 public static int getEventCountThresholdLimit(Context ctx, Row account) throws Exception {
		    boolean isEcommerceAccount = !account.isNull(Account.PAYMENT_TYPE) && account.getLong(Account.PAYMENT_TYPE) == 1;
		    boolean isTrialAccount = AccountUtils.isTrialAccount(account.getString(Account.STATUS));
		    int thresholdLimit = 0; // Default

		    // Get limits for account type
		    if (isTrialAccount) {
		        thresholdLimit = ConfigProperty.maxTrialsConcurrentEventCount; // Trial account limit
		    } else if (isEcommerceAccount) {
		        thresholdLimit = ConfigProperty.maxBotsConcurrentEventCount; // Bots account limit
		    }

		    return thresholdLimit;
	 }
	 
	 
	 /**
	  * Returns the live cached entry itself, so a caller that changes its public fields changes
	  * the cache.
	  */
	 public static MeetingRoomCount getRunningRoomDetails(Id scoId) throws Exception {
		 String key = String.valueOf(scoId.getDatabaseId());
		 if (m_roomSizeCount.containsKey(key)) {
			 MeetingRoomCount count = (MeetingRoomCount) m_roomSizeCount.get(key);
			 return count;
		 }
		 return null;
	 }
	 
	private static void updateAclQuotaHistoryForMeetingQuota(Context ctx, Id aclId) throws Exception {
		AclQuota quota = new AclQuota(aclId);
		quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		QuotaManager.updateAclQuotaHistory(ctx, ctx.fetch(quota));
	}

	public static void updateMeetingConcurrencyQuota(Context ctx, Id accountId, int count) throws Exception {
		AclQuota quota = new AclQuota(accountId);
		quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
		Row quotaInfo = ctx.fetch(quota);
		// The usage before the change goes to the threshold check, and the returned row is updated
		// in memory to the new usage.
		long previous = quotaInfo.getLong(AclQuota.USED);
		ACLDAL.updateMeetingConcurrencyQuota(ctx, accountId, count);
		quotaInfo.set(AclQuota.USED, (quotaInfo.getLong(AclQuota.USED) + count));
		ThresholdManager.checkThresholdExceeded(ctx, accountId, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA, previous, quotaInfo);
	}

	public static void insertAttendeeUnitsUsage(Context ctx, List<Row> attendeeUnits) throws Exception {
		ACLDAL.updateAttendeeUnitsUsage(ctx, attendeeUnits);
	}
	
	public static void updateAttendeeUnitsQuota(Context ctx, Id accountId, int count) throws Exception {
		AclQuota quota = new AclQuota(accountId);
		quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_ATTENDEE_UNITS_QUOTA);
		Row quotaInfo = ctx.fetch(quota);
		// Same pattern as the meeting concurrency update: usage before, database update, in-memory
		// new usage, then the threshold check.
		long previous = quotaInfo.getLong(AclQuota.USED);
		ACLDAL.updateAttendeeUnitsQuota(ctx, accountId, count);
		quotaInfo.set(AclQuota.USED, (quotaInfo.getLong(AclQuota.USED) + count));
		ThresholdManager.checkThresholdExceeded(ctx, accountId, AclQuota.TYPE_ATTENDEE_UNITS_QUOTA, previous, quotaInfo);
	}
	
	public static boolean isRoomConcurrencyQuotaUpdated(long scoId) {
		// Takes the raw database id and builds the same string key that the other cache lookups
		// use; an uncached room gives false.
		String key = String.valueOf(scoId);
		if (m_roomSizeCount.containsKey(key)) {
			MeetingRoomCount cache = (MeetingRoomCount) m_roomSizeCount.get(key);
			return cache.isConcurrencyUpdated;
		}
		return false;
	}



	public static void resetQuotaUsage(Context ctx,  int batchSize, String quota) throws Exception{
		ACLDAL.resetQuotaUsage(ctx,  batchSize,  quota);
	}
}
