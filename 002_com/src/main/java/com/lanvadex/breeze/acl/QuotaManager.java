/*
 * Tracks live and training attendance against ACL quota rows and records quota usage, threshold
 * events and quota history. addTrainingUser and addLiveUser fill two static synchronized maps,
 * keyed by the database id as a string; checkQuotaAvailable and isQuotaAvaliable read those maps
 * to decide whether another user may enter. cleanupCachedQuotas must be called periodically: it
 * drops expired training users and closed rooms, and once per CACHED_QUOTA_LIFESPAN it reloads
 * limits, seminar schedules and the named-organizer cache. The burst-pack methods switch an
 * account field and write old quota values to history before DAL rewrites the quotas.
 * incrementQuota, updateQuota and checkQuotaAvailable accept a null type and derive it from the
 * ACL row and an action code.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AclQuotaHistory;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Every member is static, so all callers in the process share one set of caches no matter how many
 * dispatcher instances exist.
 */
public class QuotaManager extends ActionDispatcher {
 
    private static final Logger logger = Logger.getLogger(QuotaManager.class);
    
    /**
     * Action codes for incrementQuota, updateQuota and checkQuotaAvailable when they get no
     * explicit type; getQuotaIdFromAction turns them into a quota type, and ACTION_GET always
     * yields the bandwidth quota.
     */
    public static final int ACTION_CREATE = 0;
    public static final int ACTION_VIEW = 1;
    public static final int ACTION_GET = 2;
    
    /**
     * Milliseconds between database refreshes of cached limits, fixed once when the class loads; a
     * non-numeric config value makes Integer.parseInt throw inside the static initializer, so the
     * class fails to initialize.
     */
    private static final int CACHED_QUOTA_LIFESPAN;
    static
    {
		if(ConfigProperty.getPropertyMap().containsKey("CACHED_QUOTA_LIFESPAN")) {
			// The property map holds strings, so the value is cast and parsed, for example
			// "120000" gives two minutes.
			CACHED_QUOTA_LIFESPAN = Integer.parseInt((String)ConfigProperty.getPropertyMap().get("CACHED_QUOTA_LIFESPAN"));
		} else {
			// 5*60*1000 = 300000 ms.
			CACHED_QUOTA_LIFESPAN = 5*60*1000; // Defaults to 5 minutes
		}
    	
    }
    
    /**
     * Time of the next limit refresh; cleanupCachedQuotas moves it forward by one lifespan each
     * time it refreshes, so the first refresh comes one lifespan after class load.
     */
    private static long m_nextCachedQuotaUpdate = System.currentTimeMillis() + CACHED_QUOTA_LIFESPAN;
    
    /**
     * Cached state of one meeting room: its limit, users counted so far, seminar schedule and
     * threshold settings. m_used starts at 0 and is either set outright by resetAndSyncRoomCount
     * or increased by addLiveUser.
     */
    private static class MeetingRoomCount {
        private MeetingRoomCount(Id account, Id scoId, long limit, boolean isSeminar, String icon, Date beginDate, Date endDate, int thresholdPercent, Id quotaId, boolean emailNotif, boolean isConcurrentObj, long seminarLicenseId) {
            m_limit = limit;
            m_account = account;
            m_scoId = scoId;
            m_isSeminar = isSeminar;
            m_icon = icon;
            m_beginDate = beginDate;
            m_endDate = endDate;
            m_quotaId = quotaId;
            m_thresholdPercent = thresholdPercent;
            m_emailNotif = emailNotif;
            m_isConcurrentObj = isConcurrentObj;
            m_seminarLicenseId = seminarLicenseId;
        }
        
        Id m_account;
        Id m_scoId;
        
        /**
         * Maximum users for the room; 1000000000 when no per-meeting quota row exists and 0 when
         * cleanupCachedQuotas finds the quota outside its date window, which makes addLiveUser
         * refuse every new user.
         */
        long m_limit;
        long m_used = 0;
        
        /**
         * Seminar rooms get schedule checks in addLiveUser and are not charged to the live-user
         * quota.
         */
        boolean m_isSeminar;
        /**
         * Stay null when the sco-info lookup fails or lacks either date; addLiveUser then lets
         * users in and only logs.
         */
        Date m_beginDate;
        Date m_endDate;
        String m_icon;
        
        /**
         * Percentage of m_limit at which addLiveUser sends a notification email; 100 when
         * resetAndSyncRoomCount found no quota row, 0 when addLiveUser found none.
         */
        int m_thresholdPercent;
        Id m_quotaId;
        boolean m_emailNotif;
        
        /**
         * True when the seminar's active-object quota showed more than one in use; addLiveUser
         * logs a license warning once and then clears it.
         */
        boolean m_isConcurrentObj;
        /**
         * Database id of the parent ACL of the seminar sco, used only in the warning log.
         */
        long m_seminarLicenseId;
    }

    /**
     * One account's current training sessions, keyed by ticket, together with the account's
     * training-user limit; the map size is the concurrent count.
     */
    private static class ConcurrentTrainingUsers {
        private ConcurrentTrainingUsers(Id accountId, long limit) {
            m_accountId = accountId;
            m_limit = limit;
            m_users = new HashMap();
        }
        
        /**
         * Drops sessions idle longer than concurrentTrainingCountInterval and, when asked,
         * re-reads the limit; called only from cleanupCachedQuotas while it holds the
         * m_trainingCount lock.
         */
        private void cleanUp(Context ctx, boolean updateLimit) throws Exception {
            // Remove users that have expired
            Iterator iter = m_users.values().iterator();
            while (iter.hasNext()) {
                ConcurrentTrainingUser user = (ConcurrentTrainingUser)iter.next();
                
                // A session stamped at time t with an interval of 600000 is removed on the first
                // cleanup after t+600000; the stamp is set only at creation, so re-adding the same
                // ticket is what keeps a session alive.
                if (System.currentTimeMillis() > user.m_date+ConfigProperty.concurrentTrainingCountInterval) 
                    // Remove if last activity was longer than concurrentTrainingCountInterval 
                    iter.remove();
            }
            
            // To minimize the frequency of DB connections, update the quota limit
            // only once per cache lifespan
            if (updateLimit) {
                try {
                    // getQuota throws NoQuota when today is outside the quota's begin/end window,
                    // which is handled below.
                    Row quota = getQuota(ctx, m_accountId, AclQuota.TYPE_TRAINING_USER);
                    // NoData leaves the old limit in place; a missing row does not reset it.
                    m_limit = quota.getLong(AclQuota.LIMIT);
                } catch (StatusException.NoData e) {
                    // AclQuota row did not exist
                } catch (StatusException.NoAccess.NoQuota e) {
                    // A zero limit makes checkQuotaAvailable reject any request for one or more
                    // users.
                    m_limit = 0;
                }
            }
        }
        
        Id m_accountId;
        long m_limit;
        /**
         * Raw map from ticket string to ConcurrentTrainingUser.
         */
        Map m_users;
    }

    /**
     * One training session; m_date is its creation time in milliseconds and is what cleanUp
     * compares against.
     */
    private static class ConcurrentTrainingUser {
        private ConcurrentTrainingUser(String ticket) {
            m_ticket = ticket;
            m_date = System.currentTimeMillis();
        }
        
        long m_date;
        String m_ticket;
    }
    
    
    /**
     * Account database id string to ConcurrentTrainingUsers. The map is synchronized, but
     * check-then-act sequences still lock on the map itself so they run as one step.
     */
    private static Map m_trainingCount = Collections.synchronizedMap(new HashMap());
    /**
     * Sco database id string to MeetingRoomCount; writers lock on this map, while isQuotaAvaliable
     * reads it without the lock.
     */
    private static Map m_roomSizeCount = Collections.synchronizedMap(new HashMap());    
    /**
     * Account database id string to the LIMIT string of its named-organizer quota, or
     * ENUM_QUOTA_VALUES_UNLIMITED once a lookup found nothing.
     */
    private static Map<String,String> m_namedOrganizerQuotas = Collections.synchronizedMap(new HashMap<String,String>());


    
    //
    // Concurrent training
    //
    
    public static void addTrainingUser(Context ctx, Id account, String ticket) throws Exception {
        
        // The whole add runs under the map lock, including its DB calls, so two threads cannot
        // both create an entry for the same account.
        synchronized (m_trainingCount) {
            // The database id as text is the key used everywhere for this map.
            String key = String.valueOf(account.getDatabaseId());
            ConcurrentTrainingUsers users = null;
            Row quota = null;
            
            if (m_trainingCount.containsKey(key)) {
                users = (ConcurrentTrainingUsers)m_trainingCount.get(key);
                // For a known account the quota row is re-read only for the threshold step; any
                // failure leaves quota null, skips that step, and never changes the cached limit.
                try {
                    quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
                } catch(Exception e) {}
            } else {
                long limit = 0;
                try{
                    // For a new account, NoData leaves the limit at 0, while NoQuota or other
                    // errors leave the method before any entry is cached.
                    quota = getQuota(ctx, account, AclQuota.TYPE_TRAINING_USER);
                    limit = quota.getLong(AclQuota.LIMIT);
                } catch(StatusException.NoData e) {}
                
                // The entry is cached even with limit 0, so later checkQuotaAvailable calls for
                // this account are rejected until a refresh finds a limit.
                users = new ConcurrentTrainingUsers(account, limit);
                m_trainingCount.put(key, users);
            }
            
            long previous = users.m_users.size();
            // Reusing a ticket replaces its entry with a fresh timestamp, so the count does not
            // grow.
            users.m_users.put(ticket, new ConcurrentTrainingUser(ticket));         
            // Limits of 1000000000 (no quota row) and 1 skip threshold tracking.
            if(quota != null && users.m_limit != 1000000000 && users.m_limit != 1) {
                // Integer multiply then divide by 100.0 and round up: limit 50 at 80% gives 40,
                // limit 3 at 50% gives ceil(1.5) = 2.
                long threshold =(long) Math.ceil((users.m_limit*quota.getLong(AclQuota.THRESHOLD_PCT))/100.0);
                
                Date date = ctx.getDate();
                // Record a learner entry once the threshold is reached
                if (users.m_users.size() >= threshold) {
                    DAL.addLearnerEntry(ctx, quota.getId(AclQuota.ID), date, quota.getLong(AclQuota.THRESHOLD_PCT));
                }  
            }
        }
    }

    //
    // Remove the cached room count of the meeting
    //
    public static void resetRoomCount(Id sco) throws Exception {
        // Forgets the room so the next addLiveUser rebuilds its limit and starts counting from
        // zero.
        synchronized (m_roomSizeCount) {
            String key = String.valueOf(sco.getDatabaseId());
            m_roomSizeCount.remove(key);
        }
    }
    
    //
    // Reset the cached room count and set it to the given amount
    //
    public static void resetAndSyncRoomCount(Context ctx, Id account, Id sco, long amount) throws Exception {
        // Rebuilds the room's entry from the database and sets its count to amount, so the cache
        // matches a count supplied by the caller; the lock is held for the whole rebuild,
        // including the dispatch and DB calls.
        synchronized (m_roomSizeCount) {
            String key = String.valueOf(sco.getDatabaseId());

            // Only the icon survives from the old entry; with no old entry it stays empty, so the
            // sco's own quota is used instead of the account meeting-tree quota.
            String icon = "";
            if (m_roomSizeCount.containsKey(key)) {
                // Retrieve previous icon value
                MeetingRoomCount count = (MeetingRoomCount)m_roomSizeCount.get(key);
                icon = count.m_icon;
            }
            // Remove from the cache
            m_roomSizeCount.remove(key);
            
            // The old entry is already gone, so if an exception other than NoData escapes below,
            // the room is left uncached.
            MeetingRoomCount count = null;
            Row quota = null; 
            long limit = 0;
            // Defaults to 100 here; addLiveUser uses 0 for the same no-quota case.
            int thresholdPercent = 100;
            Id quotaId = null;
            boolean emailNotif = false;
            Date beginDate = null;
            Date endDate = null;
            boolean isSeminar = false;
            boolean isConcurrentObj = false;
            long seminarLicenseId = 0;
            
            // Seminar status decides whether schedule and license data are gathered below.
            isSeminar = DAL.isSeminar(ctx, sco);
           
            if(isSeminar) {
                // Get seminar schedule
                Context scoInfoContext = new Context("scoinfo-context");
                // Reads the schedule by dispatching the sco-info action on its own context, which
                // the finally block always closes.
                try {
                    ActionRequest scoInforeq = new ActionRequest(new HashMap(), ctx);
                    ActionResponse scoInforesp = new ActionResponse();
                    
                    scoInforeq.set("sco-id", sco);
                    
                    scoInfoContext.dispatch("sco-info", scoInforeq, scoInforesp);
                    Map scoInfoMap = (Map)scoInforesp.getResultMap().get("sco");
                    // Both dates must be present and non-null; otherwise begin and end stay null.
                    if(scoInfoMap != null && scoInfoMap.containsKey(Sco.DATE_BEGIN) && scoInfoMap.containsKey(Sco.DATE_END) 
                        && (String)scoInfoMap.get(Sco.DATE_BEGIN) != null && (String)scoInfoMap.get(Sco.DATE_END) != null) {
                        
                        // A Sco row parses the two date strings into Date values through getDate.
                        Sco semSco = new Sco();
                        semSco.set(Sco.DATE_BEGIN, (String)scoInfoMap.get(Sco.DATE_BEGIN));
                        semSco.set(Sco.DATE_END, (String)scoInfoMap.get(Sco.DATE_END));
                        
                        endDate = semSco.getDate(Sco.DATE_END);
                        beginDate =  semSco.getDate(Sco.DATE_BEGIN);
                    } 
                    
                } catch (Exception e) {
                    // Any failure only logs, leaving the schedule null so later seminar checks let
                    // users in.
                    logger.info("There is a problem(unknown) validating the seminar schedule.");
                } finally {
                    scoInfoContext.close();
                }
                // Cross-check that the user is using one license per seminar, not more
                try {
                    // Reads the seminar's active-object quota; more than one in use sets the
                    // concurrent flag, and the seminar's parent ACL id is kept for the warning
                    // log. Any failure keeps the defaults (flag false, id 0).
                    Row quotaObj = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
                    long used = quotaObj.getLong(AclQuota.USED);
                    Row aclSco = ctx.fetch(new Acl(sco));
                    seminarLicenseId = aclSco.getId(Acl.PARENT_ID).getDatabaseId();
                    if (used > 1) {
                        isConcurrentObj = true;
                    }
                } catch (Exception e) {
                    ;
                }
            }
            
            // Need to determine the limit for the room
            try {
                // Virtual-classroom rooms take the quota of the account's meeting tree; others
                // take the quota set on the sco.
                if (Sco.ICON_VIRTUAL_CLASSROOM.equals(icon))
                    quota = getVirtualClassroomQuota(ctx, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                else
                    quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
            
                // NoData is caught below and means no quota, while NoQuota (quota outside its
                // dates) leaves the method uncaught.
                limit = quota.getLong(AclQuota.LIMIT);
                thresholdPercent =  (int)quota.getLong(AclQuota.THRESHOLD_PCT);
                quotaId = quota.getId(AclQuota.ID);
                emailNotif = quota.getBoolean(AclQuota.EMAIL_NOTIF);
            } catch (StatusException.NoData e) {
                // this is the case if there is no meeting room quota applied to the location
                limit = 1000000000;
            }
            
            
            // create and add count to cache
            count = new MeetingRoomCount(account, sco, limit, isSeminar, icon, beginDate, 
                    endDate, thresholdPercent, quotaId, emailNotif, isConcurrentObj, seminarLicenseId);

            // Overwrites rather than adds, which is the point of the sync.
            count.m_used = amount;
            
            // The new entry replaces whatever another thread cached after the earlier remove,
            // since both happen under the same lock.
            m_roomSizeCount.put(key, count);
        }
    }
    
    //
    // Validate if quota is available for scoId
    //
    public static boolean isQuotaAvaliable(Context ctx, Id sco, long amount) throws Exception {
        // Read-only check without the lock; a room not yet cached, or any exception while reading,
        // counts as available.
        try {
            String key = String.valueOf(sco.getDatabaseId());
            MeetingRoomCount count = null;

            if (!m_roomSizeCount.containsKey(key))
                // Room not cached yet, allow
                return true;
            
            // used 48 with amount 2 and limit 50 gives 50 <= 50, available; amount 3 gives 51, not
            // available.
            count = (MeetingRoomCount)m_roomSizeCount.get(key);
            if (count.m_used + amount <= count.m_limit) {
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            return true;
        }
    }
    
    
    //
    // Add number of live users to the room
    //
    
    public static void addLiveUser(Context ctx, Id account, Id sco, long amount, String publicAccess, String icon) throws Exception {
        // Declared outside the lock because the live-user quota increment after the block still
        // reads it.
        MeetingRoomCount count = null;
        boolean isSeminar;
        // All checks, cache creation and the count update happen under the room-map lock, so two
        // joins cannot both pass the limit check.
        synchronized (m_roomSizeCount) {
            String key = String.valueOf(sco.getDatabaseId());
            if (m_roomSizeCount.containsKey(key)) {
                count = (MeetingRoomCount)m_roomSizeCount.get(key);
                // Taken from the cached entry, so seminar status is not re-read for known rooms.
                isSeminar = count.m_isSeminar;
                
                // Reject when the room would exceed its limit
                if (count.m_used + amount > count.m_limit) { 
                    // Thrown before any count changes: used 10, limit 10, amount 1 gives 11 > 10
                    // and the user is refused.
                    throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                }
                
                // Seminar schedule checks start only once the new total passes
                // quotaValueOutsideScheduledTime; smaller seminars join without them.
                if(count.m_isSeminar && (count.m_used + amount) > ConfigProperty.quotaValueOutsideScheduledTime) {
                    // Only warn to the log
                    if(count.m_isConcurrentObj) {
                        // Logged once per cached entry because the flag is cleared right after.
                        logger.info("WARNING: seminar license violation; running concurrent seminars; seminar_license_id = "+count.m_seminarLicenseId);
                        count.m_isConcurrentObj = false;
                    }
                    
                    // Deny the user on a seminar license violation
                    if((count.m_used + amount) > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                        // Without both schedule dates the user is let in with a log line.
                        if(count.m_beginDate != null && count.m_endDate != null) {
                            // Stays this high if the expected-load field cannot be read, so the
                            // expected-load tests below pass unless the violation threshold is at
                            // least this large.
                            int expUsersInt = 1000000000;
                            try {
                                // Check if 'expectedNumberOfParticipants' field was set
                                String expUsersStr = AclManager.getAclFieldValue(ctx, sco, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                                // A missing or non-numeric field throws here and is caught below,
                                // keeping the default.
                                expUsersInt = Integer.parseInt(expUsersStr);
                            } catch (Exception e) {
                                logger.info("User allowed, upto license-quota, unknown error while trying to retrieve the expected-number-partcipants value for the seminar");
                            }
                            
                            // Inside the schedule, inclusive at both ends; entry is refused only
                            // if the expected load was set to at most the violation threshold.
                            if(!ctx.getDate().after(count.m_endDate) && !ctx.getDate().before(count.m_beginDate)) {
                                if(expUsersInt <= ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                                   // Do not allow user if expectedNumberOfParticipants were populated with a value less than or equal to quotaValueSemLicenseViolationThreshold
                                   logger.info("User denied, though the seminar is launched within its schedule the expected-number-partcipants entered was less than quotaValueSemLicenseViolationThreshold");
                                   throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                                }
                            } else {
                                
                                // seminarScheduleBuffer is in seconds, converted with 1000L; with
                                // 900 the room may open up to 900000 ms before its begin date,
                                // under the same expected-load test.
                                if (ctx.getDate().before(count.m_beginDate) && (count.m_beginDate.getTime() - ctx.getDate().getTime()) <= ConfigProperty.seminarScheduleBuffer*1000L) {
                                    // Within the buffer before the schedule: check that 'expectedNumberOfParticipants'
                                    //  field was populated with a value greater than 'ConfigProperty.quotaValueSemLicenseViolationThreshold'
                                    if(expUsersInt <= ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                                        // Do not allow user if expectedNumberOfParticipants were populated with a value less than or equal to quotaValueSemLicenseViolationThreshold
                                        logger.info("User denied, expected-number-partcipants entered was less than quotaValueSemLicenseViolationThreshold");
                                        throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                                    }
                                } else {
                                    // Accessed outside schedule, deny
                                    logger.info("User denied as the seminar is accessed outside its scheduled time.");
                                    // Reached after the end date, or earlier than the buffer
                                    // before the begin date.
                                    throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                                }
                            }
                        } else {
                            logger.info("User is allowed, there is a problem retrieving the seminar schedule.");
                        }
                    }
                } // IF isSeminar && (count.m_used + amount) > ConfigProperty.quotaValueOutsideScheduledTime
            } else {
                // Room not cached yet: determine its limit and add it to the cache
                Row quota = null;
                // Defaults for a room without a quota row: limit becomes 1000000000 in the NoData
                // handler below.
                long limit = 0;
                int thresholdPercent = 0;
                Id quotaId = null;
                boolean emailNotif = false;
                Date beginDate = null;
                Date endDate = null;
                boolean isConcurrentObj = false;
                long seminarLicenseId = 0;
                
                // Seminar status is read once, here, and kept in the cached entry.
                isSeminar = DAL.isSeminar(ctx, sco);
                
                if(isSeminar) {
                    // Get seminar schedule
                    Context scoInfoContext = new Context("scoinfo-context");
                    // Same sco-info schedule lookup as in resetAndSyncRoomCount; failures only
                    // log, and the context is always closed.
                    try {
                        ActionRequest scoInforeq = new ActionRequest(new HashMap(), ctx);
                        ActionResponse scoInforesp = new ActionResponse();
                        
                        scoInforeq.set("sco-id", sco);
                        
                        scoInfoContext.dispatch("sco-info", scoInforeq, scoInforesp);
                        Map scoInfoMap = (Map)scoInforesp.getResultMap().get("sco");
                        if(scoInfoMap != null && scoInfoMap.containsKey(Sco.DATE_BEGIN) && scoInfoMap.containsKey(Sco.DATE_END) 
                            && (String)scoInfoMap.get(Sco.DATE_BEGIN) != null && (String)scoInfoMap.get(Sco.DATE_END) != null) {
                            
                            Sco semSco = new Sco();
                            semSco.set(Sco.DATE_BEGIN, (String)scoInfoMap.get(Sco.DATE_BEGIN));
                            semSco.set(Sco.DATE_END, (String)scoInfoMap.get(Sco.DATE_END));
                            
                            endDate = semSco.getDate(Sco.DATE_END);
                            beginDate =  semSco.getDate(Sco.DATE_BEGIN);
                            
                        } 
                        
                        // A lookup that succeeded but lacked dates also lets the user in.
                        if (beginDate == null || endDate == null) {
                            logger.info("User allowed, there is a problem retrieving the seminar schedule.");
                        }
                    } catch (Exception e) {
                        // allow the user
                        logger.info("User allowed, there is a problem (unknown) validating the seminar schedule.");
                    } finally {
                        scoInfoContext.close();
                    }
                    
                    // Cross-check that the user is using one license per seminar, not more
                    try {
                        // Same active-object and license check as in resetAndSyncRoomCount; any
                        // failure keeps the defaults.
                        Row quotaObj = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
                        long used = quotaObj.getLong(AclQuota.USED);
                        Row aclSco = ctx.fetch(new Acl(sco));
                        seminarLicenseId = aclSco.getId(Acl.PARENT_ID).getDatabaseId();
                        if (used > 1) {
                            isConcurrentObj = true;
                        }
                    }catch (Exception e) {
                       ;
                    }
                } // IF valid seminar                
                // Add validation whether the user is allowed to enter the room
                try {
                    // Same quota choice as resetAndSyncRoomCount: the account's meeting tree for
                    // virtual classrooms, the sco otherwise.
                    if (Sco.ICON_VIRTUAL_CLASSROOM.equals(icon)) {
                        quota = getVirtualClassroomQuota(ctx, account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    } else {   
                        quota = getQuota(ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    }
                    
                    limit = quota.getLong(AclQuota.LIMIT);
                    thresholdPercent =  (int)quota.getLong(AclQuota.THRESHOLD_PCT);
                    quotaId = quota.getId(AclQuota.ID);
                    emailNotif = quota.getBoolean(AclQuota.EMAIL_NOTIF);
                 
                    // Login and permission checks run only for rooms not marked VIEW_HIDDEN and
                    // only after the quota row was read; a NoData lookup skips them, and a failure
                    // here leaves before the room is cached.
                    if(!AclEntry.VIEW_HIDDEN.equals(publicAccess)) {
                        if(!ctx.isLoggedIn()) {
                            throw new StatusException.NoAccess.Denied();
                        }
        
                        // A permission failure propagates and nothing is cached or counted.
                        ctx.checkPermissions(8L, sco);
                    }
                    
                } catch (StatusException.NoData e) {
                    // this is the case if there is no meeting room quota applied to the location
                    limit = 1000000000;
                }
                
                // On this first call the limit is not compared with amount; only rooms already
                // cached go through the check above.
                count = new MeetingRoomCount(account, sco, limit, isSeminar, icon, beginDate, 
                    endDate, thresholdPercent, quotaId, emailNotif, isConcurrentObj, seminarLicenseId);
                m_roomSizeCount.put(key, count);
            }
            
            // previous keeps the count before this join so the email below fires only on crossing
            // the threshold.
            long previous = count.m_used;
            count.m_used += amount;
            // Limits of 1000000000 (no quota row) and 1 skip concurrent-entry logging and
            // notifications.
            if (count.m_limit != 1000000000 && count.m_limit != 1) {
                // limit 20 at 75% gives ceil(15.0) = 15.
                long threshold =(long) Math.ceil((count.m_limit*count.m_thresholdPercent)/100.0);
                Date date = ctx.getDate();
                
                // A concurrent-usage entry is written on every counted join, with both the old and
                // new count.
                DAL.addConcurrentEntry(ctx, count.m_quotaId, sco, count.m_used, count.m_limit, count.m_thresholdPercent, previous, date);
                
                // Sent only on the crossing join: previous 14 to 15 with threshold 15 sends, the
                // next join (15 to 16) does not.
                if (count.m_used >= threshold && previous < threshold && count.m_emailNotif) {
                    // The email needs only the quota id, limit and percentage, so a bare row is
                    // built from the cached values.
                    Row quota = Row.emptyRow();
                    quota.set(AclQuota.QUOTA_ID, count.m_quotaId);
                    quota.set(AclQuota.LIMIT, count.m_limit);
                    quota.set(AclQuota.THRESHOLD_PCT, count.m_thresholdPercent);
                    ThresholdManager.sendNotificationEmail(ctx, account, ctx.getDate(), quota, sco, date);
                }
            }
        }
        // Outside the lock; non-seminar joins are also charged to the account's live-user quota,
        // with the type derived from the sco through ACTION_VIEW.
        if(!isSeminar) {
            incrementQuota(ctx, sco, null, QuotaManager.ACTION_VIEW, amount);
            logger.info("MeetingUserQuota Account "+count.m_account.getDatabaseId()+" adding "+amount+" quota(s) for meeting "+sco.getDatabaseId()+".");
        }
    }
    
    
    /**
     * Charges overage to the account's live-overage (burst pack) quota and runs the threshold
     * check; the returned row has the new USED so the caller can pass it to scanBurstPackUsage.
     */
    public static Row updateBurstPackUsage(Context ctx, Id accountId, long overage) throws Exception {
         
        AclQuota quota = new AclQuota(accountId);
        quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_OVERAGE);
        
        Row quotaInfo = ctx.fetch(quota);
        // Balance before the charge: limit 100, used 40 gives 60.
        long previousBalance = quotaInfo.getLong(AclQuota.LIMIT) - quotaInfo.getLong(AclQuota.USED);
        
        DAL.updateBurstPackQuota(ctx, accountId, overage);
        
        // Only the fetched copy is updated to match what DAL stored, so with overage 10 the
        // returned USED is 50 without another read.
        quotaInfo.set(AclQuota.USED, quotaInfo.getLong(AclQuota.USED) + overage);
        ThresholdManager.checkThresholdExceeded(ctx, accountId, AclQuota.TYPE_LIVE_OVERAGE, previousBalance, quotaInfo);
        
        return quotaInfo;
    }
    
    
    /**
     * Uses the USED value in the given row, normally the one returned by updateBurstPackUsage.
     */
    public static void scanBurstPackUsage(Context ctx, Id accountId, Row quotaInfo) throws Exception {
        // If the current burst pack usage is more than the limit (plus tolerance margin if any),
        // immediately disable usage of any additional burst packs. (In case of per-meeting model,
        // this also restores quotas to the regular threshold)
        if(quotaInfo.getLong(AclQuota.USED) > quotaInfo.getLong(AclQuota.LIMIT) + ConfigProperty.overageToleranceMargin) {
            // With limit 100 and margin 5, USED 106 disables burst packs while 105 does not.
            disableBurstPacks(ctx, accountId);
        }
    }
    
    
      /**
       * Turns off the account's burst-pack flag first, then restores its meeting quotas through
       * the pricing-model branch.
       */
      public static void disableBurstPacks(Context ctx, Id accountId) throws Exception {
       
          // Disable burst pack usage in account
          AclField aclField = new AclField(accountId);
        aclField.set(AclField.FIELD_ID, FieldName.AF_BURST_PACK_ENABLED);
        aclField.set(AclField.VALUE, false);
        ctx.update(aclField);
        
        // Decrease quotas that were increased for burst pack usage back to their
        // regular values
        AclField pricingModel = new AclField(accountId);
        pricingModel.set(AclField.FIELD_ID, FieldName.AF_PRICING_MODEL_MEETING);
        Row pricingModelInfo = ctx.fetch(pricingModel);
        
        // Any pricing-model value other than concurrent-attendee takes the per-meeting branch.
        if("concurrent-attendee".equals(pricingModelInfo.getString(AclField.VALUE))){
            updateLiveUserQuotaForBurstPack(ctx,accountId,false);
        } else {
            updatePerMeetingQuotasForBurstPack(ctx, accountId, false);
        }
       
    }
      
      /**
       * Writes the current live-user quota to history before DAL changes it, so the old values are
       * kept for the past period.
       */
      public static void updateLiveUserQuotaForBurstPack(Context ctx, Id accountId, boolean burstPack) throws Exception {
          AclQuota quota3 = new AclQuota(accountId);
          quota3.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_USER);
          updateAclQuotaHistory(ctx, ctx.fetch(quota3));
          
          // No tree ids are needed for the account-level live-user quota.
          DAL.updateMeetingQuotas(ctx, accountId, null, null, burstPack, AclQuota.TYPE_LIVE_USER);
      }
      
      /**
       * The per-meeting quota lives on two trees, shared meetings and user meetings, and both are
       * written to history before the update.
       */
      public static void updatePerMeetingQuotasForBurstPack(Context ctx, Id accountId, boolean burstPack) throws Exception {
         // Get ACL IDs of meeting tree nodes
          Id treeId1 = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID);   
          Id treeId2 = ScoManager.getTreeByType(ctx, Tree.TYPE_USER_MEETING, accountId).getId(Tree.ID);
          
          // Record the current quotas in the history
          AclQuota quota1 = new AclQuota(treeId1);
          quota1.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
          updateAclQuotaHistory(ctx, ctx.fetch(quota1));
          
          AclQuota quota2 = new AclQuota(treeId2);
          quota2.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
          updateAclQuotaHistory(ctx, ctx.fetch(quota2));
          
        // Update all individual meetings in the account
        DAL.updateMeetingQuotas(ctx, accountId, treeId1, treeId2, burstPack, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
      }
      
      
      /**
       * Writes the given quota row's values to history, closing at the current date. If the latest
       * history record has the same limit and soft limit, its end date is simply moved to now;
       * otherwise a new record runs from where the latest one ended, or from the quota's begin
       * date when no history exists, up to now.
       */
      public static void updateAclQuotaHistory(Context ctx, Row oldQuotaInfo) throws Exception {
      
          Date currentDate = ctx.getDate();
          Date startDate = null;
          
          try {
              // NoData here means no history yet and is handled below.
              Row latestRecordInfo = DAL.getLatestQuotaHistoryRecord(ctx, oldQuotaInfo.getId(AclQuota.ID), oldQuotaInfo.getString(AclQuota.QUOTA_ID));
              
              if(   latestRecordInfo.getLong(AclQuotaHistory.LIMIT)==oldQuotaInfo.getLong(AclQuota.LIMIT)
                 && latestRecordInfo.getLong(AclQuotaHistory.SOFT_LIMIT)==oldQuotaInfo.getLong(AclQuota.SOFT_LIMIT)){
                  // No change in the quota. Just update the end-date of the last history entry
                  AclQuotaHistory latestRecord = new AclQuotaHistory(latestRecordInfo.getId(AclQuotaHistory.HISTORY_ID));
                  latestRecord.set(AclQuotaHistory.DATE_END, currentDate);
                  ctx.update(latestRecord);
                  // Returns early so no duplicate record is written for an unchanged quota.
                  return;
                   
              }
              // The new period starts where the previous record ended, so records line up end to
              // begin.
              startDate = latestRecordInfo.getDate(AclQuota.DATE_END);
              
          } catch(StatusException.NoData e) {
              
              // This is the first change in the quota, insert history entry
              // with full lifetime duration
              startDate = oldQuotaInfo.getDate(AclQuota.DATE_BEGIN);
          }
          
          AclQuotaHistory quotaHistory = new AclQuotaHistory();
          // A fresh id from the context identifies the new record.
          quotaHistory.set(AclQuotaHistory.HISTORY_ID, ctx.getNextId());
          quotaHistory.set(AclQuotaHistory.ACL_ID, oldQuotaInfo.getId(AclQuota.ID));
          quotaHistory.set(AclQuotaHistory.QUOTA_ID, oldQuotaInfo.getString(AclQuota.QUOTA_ID));
          quotaHistory.set(AclQuotaHistory.DATE_BEGIN, startDate);
          quotaHistory.set(AclQuotaHistory.DATE_END, currentDate);
          quotaHistory.set(AclQuotaHistory.LIMIT, oldQuotaInfo.getLong(AclQuota.LIMIT));
          quotaHistory.set(AclQuotaHistory.SOFT_LIMIT, oldQuotaInfo.getLong(AclQuota.SOFT_LIMIT));
          
          // The new record is written through ctx.update with the old limits.
          ctx.update(quotaHistory);
       
      }
    
    /**
     * gets the quota (checking dates too)
     * Method must throw, not return null if it's no good.
     */
    protected static Row getQuota(Context ctx, Id acl, String type) throws Exception {
        // DAL errors, including NoData, go to the caller, who treats NoData as no quota.
        Row row = DAL.getQuota(ctx, acl, type);
        // Valid on both boundary dates; only strictly before begin or after end throws NoQuota.
        if (ctx.getDate().after(row.getDate(AclQuota.DATE_END)) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
            throw new StatusException.NoAccess.NoQuota(type);
        }
        return row;
    }
    
    /**
     * Same date check as getQuota, but on the account's meeting-tree ACL instead of the given
     * object.
     */
    protected static Row getVirtualClassroomQuota(Context ctx, Id accountId, String type) throws Exception {
        Id treeId1 = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID);
        
        Row row = DAL.getQuota(ctx, treeId1, type);
        if (ctx.getDate().after(row.getDate(AclQuota.DATE_END)) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
            throw new StatusException.NoAccess.NoQuota(type);
        }
        return row;
    }
    
    /**
     * Same as getQuota, but public.
     */
    public static Row getSeminarQuota(Context ctx, Id acl, String type) throws Exception {
        
        // No different than any other quota but requires 
        // a method to be used against the interface
        return getQuota(ctx, acl, type);
    }
    
    /**
     * Public delegate to the DAL seminar test.
     */
    public static boolean isSeminar(Context ctx, Id acl) throws Exception {
        return DAL.isSeminar(ctx, acl);
    }
    
    //
    // Expire cached training users and closed meeting rooms, refreshing limits once per cache lifespan
    //
    public static void cleanupCachedQuotas(Context ctx) throws Exception {
        // Called periodically: each call expires idle training sessions and closed rooms, and
        // refreshes limits only once the lifespan has passed.
        long millis = System.currentTimeMillis();
        
        boolean updateLimit = false;
        // With a 300000 ms lifespan, a call at or after the due time refreshes and sets the next
        // due time 300000 ms later; calls in between only expire entries.
        if(millis >= m_nextCachedQuotaUpdate) {
            // To minimize the frequency of DB connections the following actions are only
            // performed if the cache lifespan time has expired
            updateLimit = true; // Update limit numbers
            m_nextCachedQuotaUpdate = millis + CACHED_QUOTA_LIFESPAN;
        }
        
        // Each account is cleaned under the map lock, so the DB reads inside cleanUp block
        // training adds until done.
        synchronized (m_trainingCount) {
            Iterator iter = m_trainingCount.values().iterator();
            while (iter.hasNext()) {
                ConcurrentTrainingUsers users = (ConcurrentTrainingUsers)iter.next();
                users.cleanUp(ctx, updateLimit);
                // Accounts with no live sessions are dropped, and their limit is read again when
                // they next add a user.
                if (users.m_users.size() == 0) {
                    // No users left for this account, remove it from the list
                    iter.remove();
                }
            }
        }

        // Closed rooms are dropped; rooms still active on this host get their limit and schedule
        // reloaded on refresh calls.
        synchronized (m_roomSizeCount) {
            Iterator iter = m_roomSizeCount.values().iterator();
            while (iter.hasNext()) {
                MeetingRoomCount count = (MeetingRoomCount)iter.next();
                String icon = count.m_icon;
                // need to lookup sco to see if its still active.
                if (!RTMPHandler.isActiveOnHost(RTMPManager.getMeetingInstance(count.m_account, count.m_scoId))) {
                    // Meeting room is already closed, remove from the list
                    iter.remove();
                } else if(updateLimit){ // To minimize the frequency of DB connections the quotas of active meeting rooms
                                        // are only retrieved if the cache lifespan time has expired
                    try {
                        // Same quota choice as addLiveUser, using the cached icon.
                        Row quota = null;
                        
                        if (Sco.ICON_VIRTUAL_CLASSROOM.equals(icon)) {
                            quota = getVirtualClassroomQuota(ctx, count.m_account, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        } else {   
                            quota = getQuota(ctx, count.m_scoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        }
                        
                        count.m_limit = quota.getLong(AclQuota.LIMIT);
                        
                        // The schedule is re-read because it may have changed; a failed read keeps
                        // the old dates.
                        if(count.m_isSeminar) {
                            // Update seminar schedule since it could have changed from last retreival
                            Context scoInfoContext = new Context("scoinfo-context");
                            try {
                                ActionRequest scoInforeq = new ActionRequest(new HashMap(), ctx);
                                ActionResponse scoInforesp = new ActionResponse();
                                
                                scoInforeq.set("sco-id", count.m_scoId);
                                
                                scoInfoContext.dispatch("sco-info", scoInforeq, scoInforesp);
                                Map scoInfoMap = (Map)scoInforesp.getResultMap().get("sco");
                                if(scoInfoMap != null && scoInfoMap.containsKey(Sco.DATE_BEGIN) && scoInfoMap.containsKey(Sco.DATE_END) 
                                    && (String)scoInfoMap.get(Sco.DATE_BEGIN) != null && (String)scoInfoMap.get(Sco.DATE_END) != null) {
                                    
                                    Sco semSco = new Sco();
                                    semSco.set(Sco.DATE_BEGIN, (String)scoInfoMap.get(Sco.DATE_BEGIN));
                                    semSco.set(Sco.DATE_END, (String)scoInfoMap.get(Sco.DATE_END));
                                    
                                    count.m_endDate = semSco.getDate(Sco.DATE_END);
                                    count.m_beginDate =  semSco.getDate(Sco.DATE_BEGIN);
                                }
                            } catch (Exception e) {
                                // If for any reason the new dates cannot be retreived then keep the old values
                                logger.warn("cleanupCachedQuotas: unable to update dates for the seminar, scoId: "+count.m_scoId.getDatabaseId());
                            } finally {
                                scoInfoContext.close();
                            }
                        } 
                    } catch (StatusException.NoData e) { 
                        // Default number of live users allowed when no quota information exists
                        count.m_limit = 1000000000; 
                    } catch (StatusException.NoAccess.NoQuota e) { 
                        // Quota is not valid at this date, no access
                        count.m_limit = 0;
                    }
                }
            }
        }
        
        // The named-organizer cache is refreshed with the limits, and its errors are only logged
        // so cleanup itself does not fail.
        if (updateLimit) {
            try {
                updateNamedOrganizerQuotasCache(ctx);
            } catch (Exception e) {
                logger.error("There was a problem trying to update the named organizer quota cache, exception: "+e.getMessage());
            }
        }
    }
    
    public static boolean isMonthlyQuota(Context ctx, String quotaId) throws Exception {
        return DAL.isMonthlyQuota(ctx, quotaId);
    }

    /**
     * Writes quota with the current month as its period in GMT. USED carries over only when the
     * stored row already starts in this month and year; a new month or a missing row resets it to
     * 0.
     */
    public static void updateMonthlyQuota(Context ctx, AclQuota quota) throws Exception {
        
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        try {
            Row quotaUpdate = ctx.fetch(quota);
            
            // Date.getMonth and getYear compare month and years-since-1900 of the stored begin
            // date with now.
            if (quotaUpdate.getDate(AclQuota.DATE_BEGIN).getMonth() == cal.getTime().getMonth()
                    && quotaUpdate.getDate(AclQuota.DATE_BEGIN).getYear() == cal.getTime().getYear()) {
                quota.set(AclQuota.USED, quotaUpdate.getLong(AclQuota.USED));
            } else {
                quota.set(AclQuota.USED, 0L);
            }
        } catch(StatusException.NoData e) {
            quota.set(AclQuota.USED, 0L);
        }

        // getYear counts from 1900, hence +1900; the period begins on day 1 of the current month
        // at 00:00:00.
        cal.set(cal.getTime().getYear() + 1900, cal.getTime().getMonth(), 1, 0, 0, 0);
        quota.set(AclQuota.DATE_BEGIN, cal.getTime());
        
        // One month later is the 1st of the next month; for December Calendar rolls into January
        // of the next year.
        cal.add(Calendar.MONTH, 1);
        quota.set(AclQuota.DATE_END, cal.getTime());
        
        // Saves the used value and the new period in one update.
        ctx.update(quota);
    }

    /**
     * Derives the quota type from columns of the ACL row and the action; returns null when none
     * applies, and callers then skip quota handling.
     */
    private static String getQuotaIdFromAction(Context ctx, Id acl, int action) throws Exception {
        // guess what quota to use based on the action.
        Row aclInfo = DAL.getAclInfo(ctx, acl);
        switch(action) {
        case ACTION_CREATE:
            // Creating a principal counts against members; sco-type 0 against disk space; sco-type
            // 3 against active objects.
            if (!aclInfo.isNull("principal-type")) {
                // adding or removing a user.
                return AclQuota.TYPE_NUM_OF_MEMBERS;
            } else if (!aclInfo.isNull("sco-type") && aclInfo.getLong("sco-type") == 0L) {
                // adding or removing content
                return AclQuota.TYPE_HARD_DISK;
            } else if (!aclInfo.isNull("sco-type") && aclInfo.getLong("sco-type") == 3L) {
                // a meeting
                return AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT;
            }
            // Any other object for ACTION_CREATE falls through to null.
            break;
        case ACTION_VIEW:
            // Viewing a sco of type 3 that is not a seminar counts as a live user; viewing a
            // course counts as a training user.
            if(!aclInfo.isNull("sco-type") && aclInfo.getLong("sco-type") == 3L && !DAL.isSeminar(ctx, acl)) {
                // a live user...
                return AclQuota.TYPE_LIVE_USER;
            } else if (aclInfo.getBoolean("is-course")) {
                // a training user
                return AclQuota.TYPE_TRAINING_USER;
            }
            // Neither case for ACTION_VIEW gives null.
            break;
        case ACTION_GET:
            // Any unknown action code falls through to null.
            return AclQuota.TYPE_BANDWIDTH;
        }
        return null;
    }
    
    /**
     * Adds count to the quota and runs the threshold check; on NoQuota, monthly quotas are rolled
     * to the current month and retried once, and three quota types fail only when they have a
     * limit.
     */
    public static void incrementQuota(Context ctx, Id acl, String type, int action, long count) throws Exception {
        
        if (type == null) {
            type = getQuotaIdFromAction(ctx, acl, action);
            if (type == null) {
                return; // no quota for this.
            }
        }
        try {
            // previous is the used count before the change, for the threshold check.
            long previous = DAL.getNumberOfUsedSeats(ctx, acl, type);
            
            DAL.incrementQuota(ctx, acl, type, count);
            ThresholdManager.checkThresholdExceeded(ctx, acl, type, previous);
        } catch(StatusException.NoAccess.NoQuota e) {
            // For active object, member and per-meeting quotas the failure is only
            // reported when the quota has a limit
            if (!AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type) && !AclQuota.TYPE_NUM_OF_MEMBERS.equals(type) && !AclQuota.TYPE_CONCURRENT_USER_PER_MEETING.equals(type)) {
                // A monthly quota whose period is over is reset by updateMonthlyQuota and
                // incremented again, without a threshold check. A StatusException in this path is
                // swallowed and the original NoQuota rethrown; non-monthly quotas rethrow it
                // directly.
                try {
                    if(DAL.isMonthlyQuota(ctx, type)) {
                        AclQuota quota = new AclQuota();
                        quota.set(AclQuota.ID, acl);
                        quota.set(AclQuota.QUOTA_ID, type);
                        updateMonthlyQuota(ctx, quota);
                        DAL.incrementQuota(ctx, acl, type, count);
                        return;
                    }
                } catch(StatusException e2) {}
                throw e;
            }
            // For the active-object, member and per-meeting types, a quota without a limit lets
            // the increment fail silently.
            if (DAL.hasLimit(ctx, acl, type)) {
                throw e;
            }
        }
    }

    /**
     * Same type derivation as incrementQuota, then DAL.updateQuota and the threshold check against
     * the prior used count; a NoQuota failure is not handled here.
     */
    public static void updateQuota(Context ctx, Id acl, String type, int action, long count) throws Exception {
        
        if (type == null) {
            type = getQuotaIdFromAction(ctx, acl, action);
            if (type == null) {
                return; // no quota for this.
            }
        }
        long previous = DAL.getNumberOfUsedSeats(ctx, acl, type);
        
        DAL.updateQuota(ctx, acl, type, count);
        ThresholdManager.checkThresholdExceeded(ctx, acl, type, previous);
    }
    
    /**
     * Training users are checked against the in-memory session count; every other type is checked
     * by DAL.
     */
    public static void checkQuotaAvailable(Context ctx, Id acl, String type, int action, long amount) throws Exception {
        if (type == null) {
            type = getQuotaIdFromAction(ctx, acl, action);
            if (type == null) {
                return; // no quota for this.
            }
        }
        if (AclQuota.TYPE_TRAINING_USER.equals(type)) {
            synchronized (m_trainingCount) {
                String key = String.valueOf(acl.getDatabaseId());
                // An account with no cached sessions is let in, because its limit is only loaded
                // on its first addTrainingUser.
                if (!m_trainingCount.containsKey(key)) {
                    return; // no quota info, then allow
                } else {
                    ConcurrentTrainingUsers users = (ConcurrentTrainingUsers)m_trainingCount.get(key);
                    // 9 sessions plus 1 with limit 10 gives 10, allowed; with 10 sessions it is
                    // refused.
                    if (users.m_users.size() + amount > users.m_limit) {
                        throw new StatusException.NoAccess.NoQuota(type);
                    }
                }    
            }
        } else {
            try {
                DAL.checkQuotaAvailable(ctx, acl, type, amount);
            } catch (StatusException.NoAccess.NoQuota e) {
                // A failed check is forgiven only when the monthly quota check says the amount
                // fits.
                if(!DAL.monthlyQuotaCheck(ctx, type, acl, amount)) {
                    throw e;
                }
            }
        }
    }    
    
    /**
     * Updates the meeting session quota of a seminar license.
     */
    public static void updateMeetingSessionQuota(Context ctx, Id seminarLicenseAcl) throws Exception {
        // Passes through to DAL with the seminar license ACL.
        DAL.updateMeetingSessionQuota(ctx, seminarLicenseAcl);
    }
    
    /**
     * Retreives the most recent information on named organizer quotas
     * and updates the local copy in the cache.
     * 
     * @param ctx Context instance
     * @throws Exception
     */
    private static void updateNamedOrganizerQuotasCache(Context ctx) throws Exception {
        // Reads every named-organizer quota row and stores each account's limit; entries are only
        // added or overwritten, never removed here.
        Rows quotas = DAL.getNamedOrganizerQuotas(ctx);
        
        // An empty result leaves the cache unchanged and is logged as an error.
        if (quotas.rowCount() == 0) {
            logger.error("No named organizer quotas found in the system");
            return;
        }
        
        // Locked so isNamedOrganizerLicModel does not see the map half-refreshed.
        synchronized(m_namedOrganizerQuotas) {
            // Update the quota limits for each namedHost quota
            Iterator <Row> iter = quotas.iterator();
            while (iter.hasNext()) {
                Row child = iter.next();
                
                // The limit is kept as its string form and later compared with
                // ENUM_QUOTA_VALUES_UNLIMITED.
                String limit = child.getString(AclQuota.LIMIT);
                Id accountId = child.getId(Principal.ACCOUNT_ID);
                String key = String.valueOf(accountId.getDatabaseId());
                m_namedOrganizerQuotas.put(key, limit);
            }
        }
    }
    
    /**
     * Verifies if the account is using the named host licensing model
     * 
     * @param ctx   Context instance
     * @param accountId Account id that will be checked
     * @return boolean true if account is using named host licensing model
     */
    public static boolean isNamedOrganizerLicModel(Context ctx, Id accountId) {
        // An account counts as named-organizer when its cached limit is set and is not the
        // unlimited value; a missing entry triggers one full cache reload, and any error gives
        // false.
        boolean isNamedOrganizer = false;
        try {
            String key = String.valueOf(accountId.getDatabaseId());
            
            boolean toUpdate = false;
            // Here the cache is check to see if named organizer data is already loaded
            // we do not put this inside the next block since it would lock the cache and 
            // other threads would not be able to read the data while being updated
            synchronized(m_namedOrganizerQuotas) {
                // Only the membership test is locked; the reload below runs outside this lock.
                if(!m_namedOrganizerQuotas.containsKey(key)) {
                    // The cache does not contain an entry for this account
                    toUpdate = true;
                }
            }
            
            // One miss reloads all accounts' quotas, not just this one.
            if(toUpdate) {
                // Load information into the named organizer quota cache
                updateNamedOrganizerQuotasCache(ctx);
            }

            synchronized(m_namedOrganizerQuotas) {
                String limit = m_namedOrganizerQuotas.get(key);
                
                // Still missing after the reload: UNLIMITED is stored so later calls skip the
                // database until the next refresh overwrites it.
                if(limit == null || limit.isEmpty()) {
                    logger.warn("Named host qouta for account with Id = "+accountId.toString()+" was not found in the cache. Assuming the account is not using named host license model.");
                    // Set default value to avoid re-retreiving it; the cached value
                    // will be updated during refresh interval
                    m_namedOrganizerQuotas.put(key, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
                } else {
                   // Any other stored limit, including a numeric string, marks the account as
                   // named-organizer.
                   if(!AclQuota.ENUM_QUOTA_VALUES_UNLIMITED.equals(limit)) {
                       isNamedOrganizer = true;
                   }
                }
            }
        } catch(Exception e) {
            // If an exception is thrown return false so normal processing occurs
            logger.error("There was a problem trying to retrieve named host quota for account with id = "+accountId.toString()+", exception: "+e.getMessage());
        }
        // Stays false if any exception occurred above.
        return isNamedOrganizer;
    }
}
