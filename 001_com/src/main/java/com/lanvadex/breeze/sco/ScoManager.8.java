package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.RoomLicenseEnforcementManagerFactory;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Sco;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoManager extends ActionDispatcher {

    public enum SeminarFilter {
        SHARED_SEMINARS, NAMED_WEBINARS, NO_FILTER
    };

    private static class ScoSeminarLicensesList extends ActionHandler {

         @Override
         public String getName () {
            return "sco-seminar-licenses-list";
        }
        
        @Override
        public int getUpdate () { return 1; }
        
        @Override
        public long getAccess () { return 1L; }
        
        @Override
        public String getModuleId() { return "SCO"; }
        
        @Override
        public void execute (Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {

            // optimization: if optional-sco-id is set and there is no sco-id, 
            // don't attempt to dispatch
            if (req.contains("optional-sco-id") &&
                req.getBoolean("optional-sco-id") &&
                !req.contains(Sco.ID))
                return;

            Sco sco = new Sco(req);
            boolean checkHostPerms = false;
            ActionResponse.Response userWebinarSelected = null;
            if (!req.contains("sort-name"))
                req.set("sort9-name","asc");
            try {
                userWebinarSelected = resp.getResponse("override");
            } catch(Exception e) {
               // do nothing!
            }

            if(!req.contains("seminar-sco-id") &&
               ((req.contains("user-webinar-selected") &&
                 req.getBoolean("user-webinar-selected")) ||
                (userWebinarSelected != null &&
                 resp.getResponse("override").toString().startsWith("user-webinar-selected=true")))) {
                //When the called is made to get the list of users, the seminar licence is returned, The
                //seminar license Id is not present but user-webinar-selected is to be kept true. So we
                //dispatch into webinar user list
                req.set("user-webinar-selected",true);
                ctx.dispatch("webinar-user-list",req,resp);
                return;
            }
            req.set("sort0-is-folder","desc");//put the folder to end
            // 1. If this is seminar WORK space return our seminar license
            if (req.contains("seminar-sco-id")) {
               LinkedList<Row> dest = new LinkedList<Row>();
               Row seminar = ctx.fetch(new Sco(req.getId("seminar-sco-id")));
               Row lic = ScoDAL.getScoInfo(ctx,new Sco(getSeminarParentLicense(ctx,seminar)));
               Row license = Row.copyRow (lic);
               try {
                   Row quota = QuotaManager.getSeminarQuota (ctx, lic.getId (Sco.ID), 
                                                             AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                   license.set ("quota", quota.getLong (AclQuota.LIMIT));
                   license.set ("is-expired", "false");
                   license.set ("begindate", quota.getDate (AclQuota.DATE_BEGIN));
                   license.set ("enddate", quota.getDate (AclQuota.DATE_END));
                   license.set ("quota-id", quota.getString (AclQuota.QUOTA_ID));
                   license.set (AclQuota.ID, quota.getId (AclQuota.ID));
               } catch (Exception e) {
                   license.set ("quota", "");
                   license.set ("is-expired", "true");
                   license.set ("begindate", "");
                   license.set ("enddate", "");
                   license.set ("quota-id", "");
                   license.set (AclQuota.ID, "");
               }
               dest.add(license);
               resp.add ("seminar-licenses", "sco", dest);
               return;
            }
            if (req.contains ("check-host-perm")) {
               checkHostPerms = req.getBoolean ("check-host-perm");
            }
            Id seminarId = req.contains("seminar-sco-id") ? req.getId("seminar-sco-id") : null;
            Row seminar = null;
            if (seminarId != null) {
               seminar = ctx.fetch(new Sco(seminarId));
            }
            Map<String, Row> licenseMap = new HashMap<String, Row>();
            if (ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.ID)) ||
                    ScoDAL.isSeminarInTree(ctx, sco.getId(Sco.ID))) {
               Filterator filterator = Filterator.cleanRequestAndCreateFilterator(req);

               // 2. Return list of all seminar licenses under my account
               Id accountId = (req.contains(Account.ID) && req.getId(Account.ID)!=null) ? req.getId(Account.ID) : ctx.getAccount();
               Rows licenses = ScoDAL.getContents(ctx, accountId, sco, null,
                                                       new Filter(req), false, false, false, true,false,false, false, false, true,
                                                       SeminarFilter.NO_FILTER);

                 LinkedList<Row> dest = new LinkedList<Row>();
		
               // 3. Use User's Seminars' Checking Logic to see if they have host permissions to use the seminar
               Iterator<Row> iter = licenses.iterator();
               while (iter.hasNext() && !filterator.isDone()) {
                  boolean isHostInSeminars = true;
                  Row destRow  = iter.next();
                  try {
                     ctx.checkPermissions(4L, destRow.getId(Sco.ID));
                  } catch (Exception t) {
                     if ( !checkHostPerms ) {
                        continue;
                     }
                     isHostInSeminars = ScoDAL.isUserMeetingHostUnderLicense(ctx, destRow.getId(Sco.ID));
                  }

                  if ( isHostInSeminars ) {
                     Row license = Row.copyRow(destRow);
                    Id quotaid = null;
                     try {
                        Row quota = QuotaManager.getSeminarQuota(ctx, destRow.getId(Sco.ID),
                                                            AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        quotaid = quota.getId(AclQuota.ID);
                        license.set("quota", quota.getLong(AclQuota.LIMIT));
                        license.set ("is-expired", "false");
                        license.set ("begindate", quota.getDate (AclQuota.DATE_BEGIN));
                        license.set ("enddate", quota.getDate(AclQuota.DATE_END));
                        license.set ("quota-id", quota.getString(AclQuota.QUOTA_ID));
                        license.set (AclQuota.ID, quota.getId(AclQuota.ID));
                     } catch (Exception e) {
                        license.set("quota", "");
                        license.set ("is-expired", "true");
                        license.set ("begindate", "");
                        license.set ("enddate", "");
                        license.set ("quota-id", "");
                        license.set (AclQuota.ID, "");
                     }
                    boolean isSharedSeminar = false;
                    if (quotaid != null &&
                       ((licenseMap.get("" + quotaid.getDatabaseId()) == null) || license.getString("is-folder").equals("0")) ) {
                         //if licences are shared.
                         // when multiple shared licenes are present select a valid one
                            if ((!license.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)
                                 && !license.getBoolean("is-expired")) ||
                                seminar != null
                                && seminar.getId(Sco.FOLDER_ID).getDatabaseId() == license.getId(AclQuota.ID).getDatabaseId()) {
                                isSharedSeminar = true;
                            }

                            //dont add a folder into the map, the license might get over written
                            if (!license.getString(Sco.ICON).equals(Sco.ICON_FOLDER)) {
                                licenseMap.put("" + quotaid.getDatabaseId(), license);
                            }
                    } else if (license.getBoolean("is-expired") && !ScoDAL.isNamedWebinarLicense(ctx,license.getId(Sco.ID))) {
                        isSharedSeminar = true;
                    }

                    if (isSharedSeminar && filterator.filter()) {
                       dest.add(license);
                    }

                  }
               }

            List<Id> acls = new ArrayList<Id>();
            for(Row license: dest){
                if(license.contains(AclQuota.ID) && license.getString(AclQuota.ID).length() > 0){
                    acls.add(license.getId(AclQuota.ID));
                }
            }
            if(acls.size() > 0){
                    List<String> columns = new ArrayList<String>();
                    columns.add("acl_id"); columns.add("quota_id"); columns.add(AclQuota.USED); columns.add(AclQuota.LIMIT);
                    Rows licenseUsage = ACLDAL.getAllQuotaFromLicenses(ctx,acls,columns);
                    Map<String, Row> destMap = new HashMap<String,Row>();
                    for(Row license: dest){
                        destMap.put(license.getString(AclQuota.ID), license);
                    }
                    //flag licenses as expired that were not used anywhere
                    for(Row license: dest){
                        if(!destMap.containsKey(license.getString(AclQuota.ID))){
                            license.set("is-expired","true");
                        }
                    }
                    //licenses having quota present are maintained in this set
                    Set<String> licenseQuotaPresent = new HashSet<String>();
                    //iterate thru the usage of any quota by any customer and populate in licenses
                    List<Row> licenseUsages = licenseUsage.toList();
                    for(Row usage: licenseUsages){
                        Row license = destMap.get(usage.getString(AclQuota.ID));
                        license.set(AclQuota.LIMIT,usage.getString(AclQuota.LIMIT));
                        license.set(AclQuota.USED,usage.getString(AclQuota.USED));
                        //for multiple customer case
                        //calculate the planned-usages for the license as a whole
                        //everytime its quota is used. Not the folder count but the acl id count(mapping license to sco)
                        if(license.getId(Sco.ID).getDatabaseId() == license.getId(AclQuota.ID).getDatabaseId() &&
                           usage.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA)){
                            int plannedUsage = (RoomLicenseEnforcementManagerFactory.getManager(ctx,accountId)).getSharedEventsPlannedUsage(ctx,ctx.getAccount(),license.getId(AclQuota.ID),null);
                            license.set ("planned-usage", plannedUsage);
                            licenseQuotaPresent.add(license.getString(AclQuota.ID));
                        }
                    }
                    for(Row license: dest){
                        if(!licenseQuotaPresent.contains(license.getString(AclQuota.ID))){
                            //used by few customers and no quota present against the customers
                            license.set("used", 0L);
                            license.set("limit", 0L);
                            license.set("planned-usage", -1L);
                        }
                        if(!license.contains("used")){
                            license.set("used", 0L);
                        }
                        if(!license.contains("limit")){
                            license.set("limit", 0L);
                        }
                        if(!license.contains("planned-usage")){
                                license.set("planned-usage", -1L);
                        }
                    }
            }

               resp.add("seminar-licenses", "sco", dest);
            }
        }

       private static class Filterator {
           private int filterRows = Integer.MAX_VALUE;
           private int filterStart = 0;

           private Filterator(ActionRequest req) throws StatusException.Invalid {
              if (req.contains("filter-rows")) {
                 filterRows = (int) req.getLong("filter-rows");
                 if ( filterRows < 0 ) { filterRows = 0; }
                 req.remove("filter-rows");
              }
              if (req.contains("filter-start")) {
                 filterStart = (int) req.getLong("filter-start");
                 if(filterStart < 0) { filterStart = 0; }
                 req.remove("filter-start");
              }
           }

           public boolean filter() {
              if (filterStart == 0) {
                 filterRows--;
                 return true;
              } else {
                 filterStart--;
                 return false;
              }
           }

           public boolean isDone() {
              return filterRows <= 0;
           }

           public static Filterator cleanRequestAndCreateFilterator(ActionRequest req) throws StatusException.Invalid {
              return new Filterator(req);
           }
    }		
    }
}
