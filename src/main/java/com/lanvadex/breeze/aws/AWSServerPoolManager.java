package com.lanvadex.breeze.aws;

import com.adobe.connect.dal.AWSServerDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AWSServerInfo;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSServerPoolManager {
    private static final Logger logger = LogManager.getLogger(AWSServerPoolManager.class);

    public static Row registerAWSInstance(Context ctx, String instanceid, String hostname, String externalname, long seminarId,
                                          long sessionId) throws Exception {
        // The DAL takes hostname and externalname before instanceid, an order different from this
        // method's parameters.
        return AWSServerDAL.registerAWSInstanceInDB(ctx, hostname, externalname, instanceid, seminarId, sessionId);

    }

    public static void unregisterAWSInstance(Context ctx, String instanceId, String hostname,
                                             String externalname) throws Exception {
        // Only instanceId selects the rows to remove; hostname and externalname are not used.
        AWSServerDAL.removeAWSInstancesFromDB(ctx, instanceId);

    }

    public static List<String> getAWSInstancesToTerminate(Context ctx) throws Exception {
        List<String> result = AWSServerDAL.getAWSInstancesForTermination(ctx);
        return result;
    }

    /**
     * Any failure in fetch or update is logged but not rethrown, so the caller gets no sign that the record was
     * not changed.
     */
    public static void updateAWSInstance(Context ctx, Id hostid, long seminarId, long sessionId) {
        try
        {
            AWSServerInfo info = new AWSServerInfo(hostid);
            ctx.fetch(info);
            info.set(AWSServerInfo.SEMINAR_SESSION_ID,sessionId);
            info.set(AWSServerInfo.DATE_ACQUIRED,new Date());
            ctx.update(info);
        }
        catch (Exception e)
        {
            logger.error("AWSServerPoolManger::updateAWSInstance: Could not update AWS instance " + hostid + " for session " + sessionId, e);
        }
    }

    // No-op: the instance status is left unchanged
    public static void updateAWSInstancesStatus(Context ctx, long seminarId, long sessionId, String state) {
    }

    /**
     * Returns null in every case where no pool instances are reserved, including when pooling is
     * disabled, the seminar id is null, one instance is enough, or a lookup fails.
     */
    public static Rows getFreeAWSInstances(Context ctx, Id seminarId, long sessionId) throws Exception {
        Rows result = null;

        logger.info("Entering AWSServerPoolManger::getFreeAWSInstance with seminar id = " + (seminarId != null ? (Object) seminarId.getDatabaseId() : (Object) ("NULL , sessionId= " + sessionId)));

        if (!ConfigProperty.useAwsStreamingPool) {
            logger.info("AWS Pooling disabled. useAwsStreamingPool= " + ConfigProperty.useAwsStreamingPool);
            return result;
        }

        if (seminarId == null ) {
            logger.error("AWSServerPoolManger::getFreeAWSInstance invalid null seminar id ");
            return result;
        }
        // sessionid is passed for specific session of the seminar
        // 1. case when seminar is launched , session id is passed as 0
        //   a. find if there is any seminar session scheduled
        //   b. if scheduled and no of instance required > 1 , get free instances from pool
        //       otherwise no action
        //   c. if no of instance required is 1,  no action
        // 2. case when session id is passed
        //   a. find quota for seminar
        //   b. if quota >= capacity, get free instances from pool

        // get Session ID either from calling function or find from ACL if launched.
        try {
            long seminarSessionId = 0;
            // A positive sessionId is used as given; zero or a negative value means the session is
            // looked up.
            if (sessionId > 0)
            {
                seminarSessionId = sessionId;
            }
            else
            {
                // If no session is running at ctx.getDate(), the next large seminar session is
                // used, but only if it begins within 12 hours.
                Row session = QuotaManager.getSessionForSeminar(ctx, seminarId, ctx.getDate(), false);
                if(session == null)
                {
                    session = ScoManager.getUpcomingLargeSeminarEventSession(ctx,seminarId,ctx.getDate());
                    if (session != null)
                    {
                        Date begindate = session.getDate(Sco.DATE_BEGIN);
                        // The 12-hour window is measured from the system clock, not from
                        // ctx.getDate().
                        Calendar now = Calendar.getInstance();
                        now.add(Calendar.HOUR, 12);
                        Date next12hr = now.getTime();
                        if (begindate.before(next12hr))
                        {
                            seminarSessionId = session.getLong(Sco.ID);
                        }
                        else
                        {
                            logger.error("AWSServerPoolManger::getFreeAWSInstance. Next session is after 12 hrs at " + begindate.toString());
                        }
                    }
                }
                else
                {
                    seminarSessionId = session.getLong(Sco.ID);
                }
            }
            if (seminarSessionId > 0 ) {
                Row quotaRow = QuotaManager.getSeminarQuota(ctx, seminarId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                long quota = quotaRow.getLong(AclQuota.LIMIT);
                // Integer division plus one. For example, quota 1000 with capacity 500 gives 3;
                // quota 499 gives 1. A capacity of zero throws ArithmeticException, which the
                // catch below turns into a null result.
                long noofinstances = quota / ConfigProperty.fmssCapacity + 1;

                // A single instance is served without the pool. This early return also skips the
                // "none found" log.
                if (noofinstances == 1)
                {
                    return result;
                }
                // find free instances from pool
                result = AWSServerDAL.getReservedAWSInstancesForSeminarSession(ctx, seminarId.getDatabaseId(), seminarSessionId, noofinstances);
            }
            else
            {
                logger.error("AWSServerPoolManger::getFreeAWSInstance: something is terribly bad as large seminar is being launched without any scheduled session in next 12 hr ");

            }
        }
        catch (Exception e)
        {
            logger.error("AWSServerPoolManger::getFreeAWSInstance: Could not get instances from AWS Pool due to  " + e.getMessage());
        }

        if (result == null) {
            logger.info("No AWS streaming server instances were found  for seminar= " + seminarId + " , sessionId= " + sessionId);
        }
        return result;
    }

    // helper function to fetch list of servers in Data Base table
    public static Rows getAWSStreamingServersList(Context ctx) {
        // Any DAL failure is logged and null is returned.
        Rows result = null;
        try {
            result = AWSServerDAL.getAllAWSInstances(ctx);
        } catch (Exception e) {
            logger.error("AWSServerPoolManger::getAWSStreamingServersList: Could not list AWS instances", e);
        }
        return result;
    }

    // helper function to fetch list of servers for given status in Data Base table
    public static Rows getAWSStreamingServersList(Context ctx, String state) {
        // Any DAL failure is logged and null is returned.
        Rows result = null;
        try {
            result = AWSServerDAL.getAllAWSInstances(ctx, state);
        } catch (Exception e) {
            logger.error("AWSServerPoolManger::getAWSStreamingServersList: Could not list AWS instances with state " + state, e);
        }
        return result;
    }

    public static void updateServerStatusForMeetingEnded(Context ctx, long seminarid, long sessionid) {
        AWSServerDAL.updateServerStatusForMeetingEnded(ctx, seminarid, sessionid);
    }

    public static Rows getFMSHealthCheckHostsFromDB(Context healthCheckContext,Long expiredFMSHealthCheckDuration) throws Exception {
        return AWSServerDAL.getFMSHealthCheckHostsFromDB(healthCheckContext,expiredFMSHealthCheckDuration);
    }

    public static void updateServerHealthStatus(Context ctx, Row host, String state) {
        AWSServerDAL.updateServerHealthStatus(ctx, host, state);
    }

}
