package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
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
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /* Builds an XML list of all seminar sessions within the given time frame */
    public static String getSeminarSessionEventsWithinTimeFrame(Context ctx, Date startdate, Date enddate) throws java.lang.Exception
    {
        
        StringBuffer buffer = new StringBuffer();
        Map<String, Row> seminarsMap = new HashMap<String, Row>();
        Map<String, Row> licseminarsMap = new HashMap<String, Row>();
        Map<String, Row> quotaMap = new HashMap<String, Row>();
        
        Rows sessionrows = ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0l, startdate, enddate, 0,false);
        Iterator iter = sessionrows.iterator();
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Id seminarId = row.getId("semid");
            /*try to cache the using map */
            if (seminarsMap.get("" + seminarId.getDatabaseId()) == null)
            {
                Row semrow = ctx.fetch(new Sco(seminarId));   
                /* Add the seminar to seminar map*/
                seminarsMap.put("" + seminarId.getDatabaseId(), semrow);
                
                long seminarAccountId = semrow.getLong("account-id");
                String seminarname = semrow.getString("name");
                
                Id semlicid = semrow.getId("folder-id");
                // The seminar's folder-id is treated as its license folder. Several seminars under
                // one folder share one fetch and one quota lookup.
                if (licseminarsMap.get("" + semlicid.getDatabaseId()) == null)
                {
                    Row licrow = ctx.fetch(new Sco(semlicid));   
                    licseminarsMap.put("" + semlicid.getDatabaseId(), licrow);
                    // A missing or failing quota lookup leaves no quotaMap entry, and that
                    // session's quota is reported as 0.
                    try
                    {
                        Row quota = ACLDAL.getQuota(ctx, licrow.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        quotaMap.put("" + semlicid.getDatabaseId(), quota);
                    }catch(Exception ex)
                    {
                        /*continue, dont worry if quota is  not present*/
                    }
                }
            }
        }
        
        // Second pass over the same rows. Every semid and its folder were cached in the first
        // pass, so the map lookups below only miss if a fetch failed there.
        Iterator iter1 = sessionrows.iterator();
        while (iter1.hasNext()) {
            String sessionXML = "";
            Row row = (Row) iter1.next();
            long sessionid = row.getLong("sessionid");
            long account = row.getLong("account-id");
            String sessionname = row.getString("name");   
            long semid = row.getLong("semid");
            Row seminarRow = seminarsMap.get("" + semid);
            String seminarname = seminarRow.getString(Sco.NAME);
            Row licRow = licseminarsMap.get("" + seminarRow.getId(Sco.FOLDER_ID).getDatabaseId());
            String licname = licRow.getString(Sco.NAME);
            
            // quotaMap was keyed by the folder-id, so this lookup only hits if the fetched folder
            // row's id matches that folder-id.
            Row quotaRow = quotaMap.get("" + licRow.getId(Sco.ID).getDatabaseId());
            long quota = (quotaRow != null) ? quotaRow.getLong(AclQuota.LIMIT): 0;
            
            String type = row.getString("session-type");
           
            // Session type "5" becomes "seminarsession" and "16" becomes "event". Any other value
            // is written out unchanged.
            if(type.equalsIgnoreCase("5"))
            {
                type = "seminarsession";
            }
            else if(type.equalsIgnoreCase("16")){
                
                type= "event";
            }
            long expload = row.getLong("expload");
            
            Date sDate = row.getDate("date-begin", ctx.getTimezone());
            // A session with no begin or end date gets an empty attribute rather than being
            // skipped.
            String stdate = sDate != null ? Row.toISO8601(sDate.getTime(), ctx.getTimezone(), true):"";
            
            Date eDate = row.getDate("date-end", ctx.getTimezone());
            String endate = eDate != null ? Row.toISO8601(eDate.getTime(), ctx.getTimezone(), true):"";
            // Only the three name fields are escaped. The ids, load, quota and dates are numbers
            // or ISO 8601 text, and type is either a fixed word or the raw session-type value.
            sessionXML = "<session  sessionid=\"" + sessionid + "\" semid=\"" + semid + "\" accountid=\"" + account + "\" expected-load=\"" + expload + "\" name=\"" + escapeSeminarName(sessionname) + "\" type=\"" + type + "\" startdate=\"" + stdate + "\""
                       + " enddate=\"" + endate + "\" seminarname=\"" + escapeSeminarName(seminarname) + "\" license=\"" + escapeSeminarName(licname) + "\" quota=\"" + quota + "\"";
            sessionXML += " />";
            buffer.append(sessionXML);
                                    
        }
        return buffer.toString();
    }
    
    private static class getClusterSeminarLoad extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "get-cluster-seminar-load";
        }
        
        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            final Sco sco = new Sco(req);
            ctx.checkPermissions(18014398509481984L, ctx.getAccount());
            
            Date startdate = sco.getDate(Sco.DATE_BEGIN);
            // Both dates are required here, unlike in validate-seminar-load, which passes them
            // through unchecked.
            if (startdate == null)
            {
                throw new StatusException.Invalid.NotAllowed(Sco.DATE_BEGIN, 0);
            }
            
            Date enddate = sco.getDate(Sco.DATE_END);
            if (enddate == null)
            {
                throw new StatusException.Invalid.NotAllowed(Sco.DATE_END, 0);
            }
            
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            long ret = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
            // The result goes back as a single row with field "load", under the "clusterload" key.
            Row row = Row.emptyRow();
            row.set("load", ret);
            resp.add("clusterload", row);
        }

    }
    
    private static class validateSeminarLoad extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "validate-seminar-load";
        }
        
        @Override
        public int getUpdate()
        {
            return 1;
        }
        
        @Override
        public long getAccess()
        {
            return 1L;
        }
        
        @Override
        public String getModuleId()
        {
            return "SCO";
        }
        
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception
        {
            final Sco sco = new Sco(req);
            
            Date startdate = sco.getDate(Sco.DATE_BEGIN);
            Date enddate = sco.getDate(Sco.DATE_END);
            String strLoad = req.getString(FieldName.AF_SEMINAR_EXPECTED_LOAD);
            int newload = 0;
            // A missing or non-numeric expected load is taken as 0 rather than rejected.
            try {newload = Integer.parseInt(strLoad);}
            catch (Exception ex) { 
                logger.info("Invalid seminar-expected-load value  " + strLoad + " is passed. use new load value 0 ");
                newload = 0;
            }
            
            Id scoId = sco.getId(Sco.ID);
            long existingSemLoad = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, scoId); 
                
            int allowedLoad = ConfigProperty.maxConcurrencyAllowedPerCluster;
            int expectedMeetingLoad = ConfigProperty.expectedMeetingLoad;
            long currentload = 0;
            int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            // If the load calculation fails, it counts as 0 and validation carries on.
            try {   
                currentload = getScheduledSeminarsLoad(ctx, startdate, enddate, loadvalue);
            } catch (Exception ex) {
                logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = " + ex.getMessage());
            }
            
            // The session's previously stored load is subtracted, so re-validating an existing
            // session counts only the change. For example, current 500 + meeting 100 + new 300 -
            // existing 200 = 700.
            long totalExpectedLoad = currentload + expectedMeetingLoad + newload - existingSemLoad;
            logger.info("Total expected seminar load calculated based on current load " + currentload + " and expected meeting load " + expectedMeetingLoad + " is " + totalExpectedLoad);
            
            // Exceeding the cluster limit only logs a warning. Nothing is thrown and nothing is
            // added to the response.
            if (totalExpectedLoad > allowedLoad) {
                logger.info("WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; "
                        +"sco_id="+scoId.getDatabaseId()+"; start_time="+startdate+"; end_time=" + enddate + "; num_users="+newload);
            }            
        }
        
    }
    
    private static class getAllSeminars extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "get-all-seminars";
        }
        
        @Override
        public int getUpdate()
        {
            return 1;
        }
        
        @Override
        public long getAccess()
        {
            return 1L;
        }
        
        @Override
        public String getModuleId()
        {
            return "SCO";
        }
        
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);

            // Only seminar SCOs are served. Any other SCO gets an error log and a response without
            // a "seminars" entry.
            if (ScoLicenseTypeManager.isSeminar(ctx,sco))
            {
                Date startdate = sco.getDate(Sco.DATE_BEGIN);
                Date enddate = sco.getDate(Sco.DATE_END);
                // Read permission on the SCO is checked before it is fetched. The account id used
                // for the listing comes from the SCO row, not from the caller's own account.
                ctx.checkPermissions(4L, req.getId(Sco.ID));
                Row scoRow = ctx.fetch(new Sco(req.getId(Sco.ID)));
                long account_id = scoRow.getLong("account-id");
                String xml = ScoDAL.getAllAccountSeminarsInTimeframe(ctx, account_id, startdate, enddate);
                Row row = Row.emptyRow();
                row.set("seminarxml", xml);
                resp.add("seminars", row);
            }
            else
            {
                logger.error("Invalid Seminar Sco " + req.getId(Sco.ID));
            }

        }
    }

    private static class CreateDefaultMeeting extends ActionHandler
    {
        public String getName()
        {
            return "create-default-meeting";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception
        {
            if (req.contains(Sco.ICON))
            {
                // For virtual classrooms, both permission checks run before sco-update. If either
                // dispatch throws, the meeting is never created. The SKU-specific check's response
                // is discarded.
                if (req.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM))
                {
                    ctx.dispatch("virtual-classroom-permissions-check", req, resp);
                    ActionRequest preq = new ActionRequest(new HashMap(), ctx);
                    preq.set(Acl.ID, req.getId(Sco.FOLDER_ID));
                    preq.set("permissions-granted", "bit-author");
                    preq.set(Sco.ICON, Sco.ICON_VIRTUAL_CLASSROOM);
                    ActionResponse presp = new ActionResponse();
                    ctx.dispatch("permissions-check-sku-specific", preq, presp);    
                }
                
            }
            // sco-update writes into the caller's own response, so its result is what
            // create-default-meeting returns.
            ctx.dispatch("sco-update", req, resp);
            
            //set public permissions
            ActionRequest areq = new ActionRequest(new HashMap(), ctx);
            ActionResponse aresp = new ActionResponse();
            
            try
            {
                // Public access is set to denied only when the account has the
                // accepted-guest-entry feature row.
                Row r = AccountDAL.getSpecificFeature(ctx, req.getId(Account.ID), AccountFeature.FEATURE_ALLOW_ACCEPTED_GUEST_ROOM_ENTRY);
                if(r!=null)
                {
                    areq.set(Acl.ID, req.getId(Sco.ID));
                    areq.set(Principal.ID, Principal.ID_PUBLIC);
                    areq.set(AclEntry.PERMISSION, "denied");
                    ctx.dispatch("permissions-update", areq, aresp);
                }
            }catch(Exception e)
            {
                logger.error("Failed to update permissions in create-default-meeting ", e.getMessage());
            }
        }

    }

    private static class ScoUpdate extends ActionHandler
    {
        public static final String LOG_HEADER = "ScoUpdate";

        public String getName()
        {
            return "sco-update";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "SCO";
        }

    }
}
