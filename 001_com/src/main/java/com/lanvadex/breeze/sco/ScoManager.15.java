package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.meeting.RoomLicenseEnforcementManagerFactory;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Sco;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher  {
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /**
     * This method calculates expected load of the session/event being scheduled.
     * If the newly scheduled load (assuming, all users are going to attend it)
     * plus the expected numbers of users attending all Seminars in the buffered timeframe
     * is greater than maxSeminarLoadAllowedPerCluster, a ClusterCapacityOverload error is thrown.
     */
    private static void validateClusterCapacityForEventOrSession(Context ctx, Id scoId, Sco theSco, long newload, Date beginDate, Date endDate, Date beginDateWithBuffer, Date endDateWithBuffer) throws Exception
    {
        //if the newly scheduled seminar load is not above the violation threshold,
        //we can just schedule seminar session and go ahead without performing
        //expensive operation of getting the server load in the given timeframe.
        if (newload <= ConfigProperty.quotaValueSemLicenseViolationThreshold) {
            return;
        }

        //If validateSeminarLoad is not enabled, then go ahead and schedule seminar without
        //performing validation.
        if (!ConfigProperty.isValidateSeminarLoad) {
            logger.info("No cluster capacity calculation performed. VALIDATE_SEMINAR_LOAD = "+ConfigProperty.isValidateSeminarLoad);
            return;
        }

        //If he is updating existing session (end time modification)
        //then even if we will compare his slot with other scheduled session slots,
        //we will get his own load in that slot. So, we need to subtract his own load
        //from the load we get for that slot which will be equivalent to curr expected load
        //for his own session slot.
        long existingSemLoad = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, scoId);


        long currentSeminarLoad = 0;
        try {
            currentSeminarLoad = ScoDAL.getTotalSeminarSessionsLoad(ctx, beginDateWithBuffer, endDateWithBuffer,
                    ConfigProperty.quotaValueSemLicenseViolationThreshold);
        } catch (Exception e) {
            logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = " + e.getMessage());
        }

        boolean sameslot = false;
        if (existingSemLoad > 0) {
            Row sessionRow = ctx.fetch(theSco);
            Date dbdatebegin = sessionRow.getDate(Sco.DATE_BEGIN);
            Date dbdateend = sessionRow.getDate(Sco.DATE_END);

            // the stored slot counts as the same slot when it overlaps the new one in any of these ways
            if ((dbdatebegin.after(beginDate) && dbdateend.before(endDate)) ||
                    (dbdatebegin.before(beginDate) && dbdateend.before(endDate)) ||
                    (dbdatebegin.before(endDate) && dbdateend.after(endDate)) ||
                    (dbdatebegin.before(beginDate) && dbdateend.after(endDate))
                    ){
                sameslot = true;
            }
        }


        //current expected seminar load total for this creation or modification
        //of event or session
        long totalSeminarExpectedLoad =  currentSeminarLoad + newload;



        //If the seminar is getting scheduled at the same slot for which it has already reserved slot
        //then subtract the already reserved expected load of that seminar from the total expected load.
        if (sameslot) {
            totalSeminarExpectedLoad -=  existingSemLoad;
        }

        //If seminar (event / seminar session) expected load goes remorsely high,
        //then throw error
        if (totalSeminarExpectedLoad > ConfigProperty.maxSeminarLoadAllowedPerCluster) {
            logger.info("WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; sco_id=" + scoId.getDatabaseId() + "; start_time=" + beginDateWithBuffer + "; end_time=" + endDateWithBuffer + "; num_users=" + newload);

            logger.info(" MaxSeminarLoadAllowed = " + ConfigProperty.maxSeminarLoadAllowedPerCluster+ ", Total Expected load= " + totalSeminarExpectedLoad + ", currentSeminarLoad= " + currentSeminarLoad);

            throw new StatusException.Invalid.ClusterCapacityOverload(Sco.DATE_BEGIN, 0);
        }
    }

    /**
     * Checks that the planned usage of a shared license's number-of-events quota stays within its limit.
     */
    private static void validateSharedLicenseCapacityForEventOrSessionSku23(Context ctx, Id licenseId, Row newSession)
            throws Exception {
        AclQuota sharedEventsQuota = new AclQuota();
        sharedEventsQuota.set(AclQuota.ID, licenseId);
        sharedEventsQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);

        Row sharedEventsQuotaInfo;
        // if the license is not a shared license, get operation will throw NoData
        // because id and quotaId doesn't exist in acl_quota table
        // don't throw an exception
        try
        {
            sharedEventsQuotaInfo = ctx.fetch(sharedEventsQuota);
        } catch (StatusException.NoData e)
        {
            // because quota id was not found, nothing to do.
            return;
        }
        // if it's a shared license, check whether exceeded the shared license events quota
        if (sharedEventsQuotaInfo != null)
        {
            long used = sharedEventsQuotaInfo.getLong(AclQuota.USED);
            long limit = sharedEventsQuotaInfo.getLong(AclQuota.LIMIT);
            long plannedUsage = RoomLicenseEnforcementManagerFactory.getManager(ctx, ctx.getAccount()).getSharedEventsPlannedUsage(ctx, ctx.getAccount(), licenseId, newSession);
            if (plannedUsage + used > limit) {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
            }
        }
    }

    /**
     * Get All Seminars sessions and Events for an account
     */
    public static class getAllSeminarSessionsEvents extends ActionHandler {
        @Override
        public String getName() { return "get-all-seminar-sessions-events"; }
        @Override
        public int getUpdate() { return 1; }
        @Override
        public long getAccess() { return 1L; }
        @Override
        public String getModuleId() { return "SCO"; }

        //Get the Seminars whose sessions and events fall in the required startdate and enddate
        //and create an xml structure from them
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception
        {
            Sco sco = new Sco(req);

            if (!ScoLicenseTypeManager.isSeminar(ctx, sco)) {
                logger.error("Invalid Seminar Sco " + req.getId(Sco.ID));
                return;
            }
            Date startdate = sco.getDate(Sco.DATE_BEGIN);
            Date enddate = sco.getDate(Sco.DATE_END);
            long account_id = sco.getLong(Sco.ACCOUNT_ID);

            ctx.checkPermissions(4L, req.getId(Sco.ID));

            String xml = getAllAccountSessionsEventsInTimeframe(ctx, account_id, startdate, enddate);

            Row row = Row.emptyRow();
            row.set("seminarxml", xml);

            resp.add("seminars", row);
        }
    }

    public static String getAllAccountSessionsEventsInTimeframe(Context ctx,long accountid, Date startdate, Date enddate) throws Exception{
        String result = null;
        Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

        Map<String, String> accountMap = new HashMap<String, String>();


        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d hh:mm:ss a yyyy");
        displayDateFormat.setTimeZone(ctx.getTimezone());

        Row accountRow = ScoDAL.getAccountDetails(ctx, accountid);
        long account_id = accountRow.getLong("accountid");

        String accountxml = "<account  actid=\"" +accountRow.getLong("accountid") +
                            "\"  name=\"" + escapeSeminarName(accountRow.getString("name")) + "\"" +
                            " domain=\"" + escapeSeminarName(accountRow.getString("domainname")) + "\"  >";
        accountMap.put(""+account_id, accountxml);

        //parse the results to get all the licenses for which we will add in the xml
        Map<String, String> licenseMap = new HashMap<String, String>();
        Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();
        Map<String, String> licLoadMap = new HashMap<String, String>();

        Map<String, Map<String, String>> licenseDetails = new HashMap<String, Map<String, String>>();
        Rows licensrows = ScoDAL.getLicenseForAccount(ctx, accountid);
        Sku sku = ctx.skuManager().getAccountSku(() -> accountid);
        boolean isSku25 = Sku.SKU_2025.equals(sku);

        Iterator<Row> iter = licensrows.iterator();
        while (iter.hasNext()){
            Row row = iter.next();
            long licid = row.getLong("licid");
            long acctid = row.getLong("acctid");
            String licname = row.getString("name");

            String quota_id= row.getString("quota-id");

            //we need to  return only 1 MyWebinar license to know the users limit
            if (quota_id.equals(AclQuota.TYPE_NAMED_WEBINAR) &&
                    !(myWebinarLicenseId != null && myWebinarLicenseId.getDatabaseId() == licid)) {
                continue;
            }

            long limit = row.getLong("limit");
            Date sDate = row.getDate("date-begin",ctx.getTimezone());
            String stdate =  sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true) : "";

            Date eDate = row.getDate("date-end",ctx.getTimezone());

            //allow 30 days of grace period
            if (ctx.getDate().after(row.getDate(AclQuota.DATE_END)) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN))) {
                Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime()+60L*60L*1000L*24L*30);

                if (!(ctx.getDate().after(gracedate) || ctx.getDate().before(row.getDate(AclQuota.DATE_BEGIN)))) {
                    eDate = gracedate;
                }
            }


            String endate = eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true) : "";


            //create a directory of licids and list of seminars
            if(!isSku25){
                String licxml = "<semlicense  licid=\"" +licid +
                            "\" accountid=\"" + acctid + "\" name=\""
                            + escapeSeminarName(licname) +
                            "\" startdate=\"" + ( stdate != null ? stdate : "") + "\" displaystartdate=\"" + (sDate != null ? sDate.getTime() : "")+
                            "\" enddate=\"" + (endate != null ? endate : "") + "\" displayenddate=\"" + (eDate != null ? eDate.getTime() : "" )+
                            "\" limit=\"" + limit +
                            "\" >";

            licenseMap.put(""+licid, licxml);
            } else{
                // license attributes are added to each seminar element later
                Map<String, String> details = new HashMap<String, String>();
                details.put("licid", String.valueOf(licid));
                details.put("licname", escapeSeminarName(licname));
                details.put("liclimit", String.valueOf(limit));
                details.put("licstartdate", String.valueOf(stdate));
                details.put("licenddate", String.valueOf(endate));

                licenseDetails.put(String.valueOf(licid), details);
            }

            licLoadMap.put(""+licid, ""+limit);

            List<String> licensids = accountlicMap.get(""+acctid);
            if (licensids == null) {
                licensids = new ArrayList<String>();
                licensids.add(""+licid);
                accountlicMap.put(""+acctid, licensids);
            } else {
                licensids.add(""+licid);
            }
        }


        //parse through all the seminars, session information to build the xml structure
        Map<String, String> seminarsMap = new HashMap<String, String>();
        Map<String, List<String>> licseminarsMap = new HashMap<String, List<String>>();
        Map<String, List<String>> sessionsMap = new HashMap<String, List<String>>();
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, accountid, startdate, enddate, 0, true);
        iter = sessionrows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            long semid = row.getLong("semid");

            //Get the seminar information
            //Seminar principal might not have view permission on the seminar.
            //We should skip this seminar and corresponding it's session
            boolean hasPermission = true;
            try {
                Id seminarId = row.getId("semid");

                String semxml = seminarsMap.get("" + semid);
                if (semxml == null) {
                    Row semrow = ctx.fetch(new Sco(seminarId));
                    long account = semrow.getLong("account-id");
                    String seminarname = semrow.getString("name");
                    long semlicid = getSeminarParentLicense(ctx, semrow).getDatabaseId();
                    String seminarxml = "<seminar  semid=\"" +semid +
                            "\" accountid=\"" + account + "\" name=\""
                            + escapeSeminarName(seminarname) + "\"";

                    String load = licLoadMap.get("" + semid);
                    if (load != null) {
                        seminarxml = seminarxml + " expected-load=\"" + load + "\"";
                    }

                    if (isSku25) {
                        Map<String, String> details = licenseDetails.get(String.valueOf(semlicid));
                        if (details != null) {
                            seminarxml = seminarxml + " licid=\"" + details.get("licid") + "\"" +
                                    " licname=\"" + details.get("licname") + "\"" +
                                    " liclimit=\"" + details.get("liclimit") + "\"" +
                                    " licstartdate=\"" + details.get("licstartdate") + "\"" +
                                    " licenddate=\"" + details.get("licenddate") + "\"";
                        }
                    }

                    seminarxml = seminarxml + " >";

                    seminarsMap.put("" + semid, seminarxml);


                    List<String> semids = licseminarsMap.get("" + semlicid);
                    if (semids == null) {
                        semids = new ArrayList<String>();
                        semids.add("" + semid);
                        licseminarsMap.put("" + semlicid, semids);
                    } else {
                        semids.add("" + semid);
                    }
                }
            }
            catch (Exception e){
                hasPermission = false;
            }

            if(!hasPermission){
                continue;
            }
            //Get the session / event information for this seminar
            long sessionid = row.getLong("sessionid");
            long account = row.getLong("account-id");
            String seminarname = row.getString("name");
            String type= row.getString("session-type");

            if (type.equalsIgnoreCase("5")) {
                type = "seminarsession";
            } else if(type.equalsIgnoreCase("16")){
                type ="event";
            }


            long expload = row.getLong("expload");
            Date sDate = row.getDate("date-begin", ctx.getTimezone());
            String stdate =  sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true) : "";
            Date eDate = row.getDate("date-end", ctx.getTimezone());
            String endate = eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true) : "";


            String sessionXML = "<session  sessionid=\"" + sessionid +"\"" +
                                " semid=\"" + semid + "\" accountid=\"" +
                                account + "\" expected-load=\"" + expload + "\" name=\"" +
                                escapeSeminarName(seminarname) +"\" type=\""
                                + type+"\" startdate=\"" + stdate +
                                "\" displaystartdate=\"" + (sDate != null ? sDate.getTime() : "") +
                                "\" enddate=\"" + endate +
                                "\" displayenddate=\"" + (eDate != null ? eDate.getTime() : "")+"\"";

            sessionXML = sessionXML + " />";

            List<String> semxmls = sessionsMap.get(String.valueOf(semid));
            if (semxmls == null) {
                semxmls = new ArrayList<String>();
                semxmls.add(sessionXML);
            } else {
                semxmls.add(sessionXML);
            }

            sessionsMap.put(""+semid, semxmls);
        }

        //create the flattened xml structure
        result = prepareAllSeminarSessionXML(accountMap, accountlicMap, licenseMap, licseminarsMap, seminarsMap, sessionsMap, sku) ;
        return result;
    }

    private static String prepareAllSeminarSessionXML(Map<String, String> accountMap,
                                               Map<String, List<String>> accountLicMap,
                                               Map<String, String> licMap,
                                               Map<String, List<String>> licseminarsMap,
                                               Map<String, String> seminarsMap,
                                               Map<String, List<String>> sessionsMap,
                                               Sku sku){

        boolean isSku25 = Sku.SKU_2025.equals(sku);

        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = accountMap.keySet().iterator();
        while (iter.hasNext()) {
            String accountId = iter.next();
            String accountxml = accountMap.get(accountId);
            builder.append(accountxml+"\n");

            List<String> licids = accountLicMap.get(accountId);
            if (licids != null) {
                for (int i = 0; i < licids.size(); i++) {
                    if(!isSku25) {
                        String licxml = licMap.get(licids.get(i));
                        builder.append(licxml + "\n");
                    }

                    List<String> seminars = licseminarsMap.get(licids.get(i));
                    if (seminars != null) {
                        for (int j = 0; j < seminars.size(); j++) {
                            builder.append(seminarsMap.get(seminars.get(j)));
                            List<String> sessions = sessionsMap.get(seminars.get(j));
                            if (sessions != null) {
                                for(String session : sessions){
                                    builder.append(session);
                                }
                            }
                            builder.append("</seminar>\n");
                        }
                    }

                    if(!isSku25) {
                        builder.append("</semlicense>\n");
                    }
                }
            }

            builder.append("</account>\n");
        }

        return builder.toString();
    }

    private static String escapeSeminarName(String str)
    {
        if (str == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int strLength = str.length();
        for (int strIdx = 0; strIdx < strLength; strIdx++)
        {
            char ch = str.charAt(strIdx);
            if (ch == '&') { sb.append("&amp;"); }
            else if (ch == '\'') { sb.append("&apos;"); }
            else if (ch == '"') { sb.append("&quotes;"); }
            else if (ch == '<') { sb.append("&lt;"); }
            else if (ch == '>') { sb.append("&gt;"); }
            else { sb.append(ch); }
        }
        return (sb.toString());
    }
}
