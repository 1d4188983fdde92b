package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.MeetingDAL;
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
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.miniclusterwebinar.WebinarRequestHandler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    private static class ScoUpdate extends ActionHandler {

        /**
         * Renaming a folder whose source sco is a curriculum is rejected. Any failure fetching the
         * stored sco is taken as a sco still being created, and the rename goes through.
         */
        private void blockRenamingCurrResourceFolder(Context ctx, Sco sco) throws Exception {
            Row originalSco = null;
            try {
                originalSco = ctx.fetch(new Sco(sco.getId(Sco.ID)));
            } catch (Exception e) {
                return; // sco does not exist yet
            }

            if (Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE))) {
                if (sco.contains(Sco.NAME) && !(originalSco.getString(Sco.NAME)).equals(sco.getString(Sco.NAME))) {
                    Row sourceSco = null;
                    try {
                        sourceSco = ctx.fetch(new Sco(originalSco.getId(Sco.SOURCE_ID)));
                    } catch (StatusException.NoData nde) {
                        sourceSco = null; //if sourceSco is deleted, this shouldn't be blocked
                    }
                    if (sourceSco != null) {
                        if (Sco.TYPE_CURRICULUM.equals(sourceSco.getString(Sco.TYPE)) && Sco.TYPE_FOLDER.equals(originalSco.getString(Sco.TYPE))) {
                            throw new StatusException.Invalid.NotAllowed( "name", 0 );
                        }
                    }

                }
            }
        }
    }

    private static class RoomNameUpdateOfMeeting extends ActionHandler {
	    public static final String LOG_HEADER = "UpdateRoomSettingParameter";

        public String getName() {
            return "update-room-setting-parameter";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id scoId = req.getId(Sco.ID);
            if (scoId != null) {
                // A null row means the room has no active meeting, so nothing is sent and the
                // request only logs. A null paramValue also skips all work.
                Row hostScoMapInfo = MeetingDAL.getActiveMeetingHostInfoBySco(ctx, scoId);
                if (req.getString("paramValue")!= null) {
                    // The value is URL-decoded here on every server it reaches. The forwarding
                    // branch therefore encodes it twice: URL parsing on the receiving server
                    // undoes one layer and this line undoes the other.
                    req.set("paramValue", URLDecoder.decode(req.getString("paramValue"), "UTF-8"));
                    if (hostScoMapInfo != null) {
                        Id hostID = hostScoMapInfo.getId(Host.ID);
                        // The meeting is handled locally only when its active host has the same
                        // database id as this server. Otherwise the request goes to the host named
                        // in the map row.
                        if (hostID.getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
                            logger.info("processing request for updating room setting.");
                            sendRoomSettingSoParam(ctx, scoId, req);
                        } else {
                            String externalName = hostScoMapInfo.getString(Host.NAME);
                            if (externalName != null && externalName.length() > 0) {
                                // paramValue is decoded once more by this action on the receiving server
                                String url = ConfigProperty.internalCPSProto + "://" + externalName + getUpdateRoomSettingSoUrl(scoId, encodeParam(req.getString("paramName")), encodeParam(encodeParam(req.getString("paramValue"))), ctx.getSession());
                                logger.info("forwarding request to correct cps.");
                                forwardInternalGetRequest(url);
                            }
                        }
                    } else {
                        logger.info("Host sco map is empty.");
                    }
                }
            }
        }

        private void sendRoomSettingSoParam(Context ctx, Id scoId, ActionRequest req) throws Exception {
            // An account id in the request wins over the one looked up from the sco. The whole
            // request map, including the decoded value, becomes the message payload.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : MeetingDAL.getAccount(ctx, req.getId(Sco.ID));
            String instanceName = RTMPManager.getMeetingInstance(accountId, req.getId(Sco.ID));
            RTMPHandler.sendMessage(instanceName, "updateMeetingSoParameter", req.getMap(), false, false, false);
        }

        private static String encodeParam(String value) throws IOException {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        }

        /**
         * The caller's session id goes into the URL so the forwarded call carries this request's
         * session.
         */
        private String getUpdateRoomSettingSoUrl(Id scoId, String paramName, String paramValue, Id sessionId) throws StatusException.Invalid {
            return "/api/xml?action=update-room-setting-parameter&sco-id="+scoId.getDatabaseId()+"&paramName="+paramName+"&paramValue="+paramValue+"&session="+sessionId.getDatabaseId();
        }

        /**
         * Reading the response code is what sends the request. Any status other than 200 surfaces
         * as an unchecked exception to the action's caller.
         */
        private void forwardInternalGetRequest(String url) throws IOException {
            URL finalURL = new URL(url);
            HttpURLConnection http = (HttpURLConnection) finalURL.openConnection();

            http.setRequestMethod("GET");
            http.setDoOutput(true);

            int responseCode = http.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Unable to connect to the right CPS server, response code is " + responseCode);
            }
        }
    }

    /**
     * Every link gets this sco's name. Description, max retries and tag are copied only when this
     * sco carries them, so absent fields leave the link's own values unchanged.
     */
    private static void updateLinks(Context ctx, Sco sco) throws Exception {
        Rows links = ScoDAL.getScoLinks(ctx, sco);
        Iterator<Row> iter = links.iterator();
        while (iter.hasNext()) {
            try {
                Row row = (Row) iter.next();
                Sco editLink = new Sco();
                editLink.set(Sco.ID, row.getId(Sco.ID));
                editLink.set(Sco.NAME, sco.getString(Sco.NAME));
                if (sco.contains(Sco.DESCRIPTION)) {
                    editLink.set(Sco.DESCRIPTION, sco.getString(Sco.DESCRIPTION));
                }
                if (sco.contains(Sco.MAX_RETRIES)) {
                    editLink.set(Sco.MAX_RETRIES, sco.getString(Sco.MAX_RETRIES));
                }
                if (sco.contains(FieldName.AF_SCO_TAG)) {
                    editLink.set(FieldName.AF_SCO_TAG, sco.getString(FieldName.AF_SCO_TAG));
                }

                ctx.update(editLink);
            }
            catch(StatusException.Invalid.Duplicate e) {
                // should not happen
                throw new StatusException.Invalid.Duplicate("sco-link", 0);
            }
        }
    }

    private static class SeminarSessionScoUpdate extends ActionHandler {
        public String getName() {
            return "seminar-session-sco-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            boolean newSco = false;
            long maxQuota = 0;
            req = new ActionRequest(req.getMap(), ctx);
            Sco sco = new Sco(req);
            Row aclSco = ctx.fetch(new Acl((Id) sco));
            Row parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));
            if (!sco.contains(Sco.LANG) && !req.contains(Sco.ID)) {
                sco.set(Sco.LANG, ctx.getLanguage());
            }
            ctx.checkPermissions(8L, new Sco(sco.getId(Sco.SOURCE_ID)));
            Date datebegin = null;
            Date dateend = null;
            datebegin = req.getDate(Sco.DATE_BEGIN);
            dateend = req.getDate(Sco.DATE_END);

            Pair<Boolean,Boolean> isLargeSeminarPair = isLargeSeminar(ctx, parentSco.getId(Sco.ID));
            String quotaParam = AclField.FIELD_ID + "=" + FieldName.AF_SEMINAR_EXPECTED_LOAD + "," + AclField.VALUE;
            if (req.contains(quotaParam) && isLargeSeminarPair.getFirst() && ConfigProperty.licenseQuotaBasedSessionType) {
                long now = System.currentTimeMillis();
                String quotaThreshold = Integer.toString(ConfigProperty.quotaValueSemLicenseViolationThreshold);
                String scheduleBuffer = Integer.toString(ConfigProperty.largeSeminarScheduleBuffer);
                // The buffer is in minutes. With a buffer of 30, the session must begin at least
                // 1,800,000 ms after now.
                if (datebegin.getTime() < now + (ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000)) {
                    throw new StatusException.Invalid.LargrSessionScheduleError(Sco.DATE_BEGIN, 0, quotaThreshold, scheduleBuffer);
                }
            }

            if (sco.contains(Sco.SOURCE_ID)&&(ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.SOURCE_ID)))) {
                Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                // check the license,
                Row quota = null;
                try {
                    quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                } catch (Exception e) {
                    logger.info("Unexpected error, no-quota, no-license for this seminar license id: " + parentSco.getId(Sco.ID).getDatabaseId() + " " + e.getMessage());
                    // An expired quota keeps its own status. Any other lookup failure is reported
                    // as an illegal parent on the name field.
                    if (e instanceof StatusException.NoAccess.QuotaExpired) {
                        throw new StatusException.NoAccess.QuotaExpired();
                    } else {
                        throw new StatusException.Invalid.IllegalParent(Sco.NAME, 0);
                    }
                }
                if ( quota.getString( AclQuota.QUOTA_ID ).equals( AclQuota.TYPE_NAMED_WEBINAR ) ) {
                    Id webinarLicense = ScoDAL.getMyWebinarLicenseId( ctx, ctx.getUser() );
                    // For a named webinar quota, the caller's own webinar license must be the one
                    // backing this quota.
                    if ( webinarLicense == null || webinarLicense.getDatabaseId() != quota.getLong( AclQuota.ID ) ) {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
                maxQuota = quota.getLong(AclQuota.LIMIT);

                long expSeminarLoad = getNewSeminarLoad(ctx, quota, req, false);
                // The load and conflict checks run before anything is written, so a rejected
                // session leaves no partial data.
                checkSessionConflictAndLoad(ctx, sco, expSeminarLoad, datebegin, dateend);

                // These values overwrite whatever the request sent. The session always lives in
                // its source folder and the parent's account.
                sco.set(Sco.TYPE, Sco.TYPE_SEMINAR_SESSION);
                sco.set(Sco.ICON, Sco.TYPE_MEETING);
                sco.set(Sco.FOLDER_ID, sco.getId(Sco.SOURCE_ID));
                sco.set(Sco.ACCOUNT_ID, parentSco.getId(Sco.ACCOUNT_ID));
                if (sco.contains(Sco.NAME)) {
                    sco.set(Sco.NAME, sco.getString(Sco.NAME).trim());
                }

                if (!req.contains(Sco.LANG)) {
                    sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
                }

                // A session that is no longer very large loses any mini-cluster reservation it
                // held. A capacity above -1 is taken to mean a reservation exists.
                if (ConfigProperty.enableVeryLargeSeminarResourceReservation) {
                    if ( isLargeSeminarPair.getSecond() ) {
                        WebinarRequestHandler.registerOrUpdate(ctx, sco, expSeminarLoad);
                    } else if ( WebinarRequestHandler.getReservedMiniClusterCapacity(ctx, sco.getId(Sco.ID)) > -1 ) {
                        WebinarRequestHandler.deleteWebinar(sco.getLong(Sco.ACCOUNT_ID), sco.getLong(Sco.ID), ConfigProperty.builderZone);
                    }
                }
                String type = null;
                String icon = null;
                // Whether the sco can be fetched decides update versus create. NoData sends it
                // down the creation branch.
                try {
                    Row scoInfo = ctx.fetch(sco);
                    type = scoInfo.getString(Sco.TYPE);
                    icon = scoInfo.getString(Sco.ICON);
                    // An existing session's type cannot be changed through this action.
                    if (req.contains(Sco.TYPE)) {
                        if (!req.getString(Sco.TYPE).equals(type)) {
                            throw new StatusException.Invalid.Format(Sco.TYPE, 0);
                        }
                    }
                    if ( req.contains( Preferences.TIME_ZONE_ID ) ) {
                        // Dates are written in the session's own time zone. The caller's zone is
                        // put back afterwards.
                        TimeZone originalTz = ctx.getTimezone();
                        ctx.setTimezone( AclManager.getTimeZone( ctx, sco.getId( Sco.ID ) ) );
                        ctx.update( sco );
                        ctx.setTimezone( originalTz );
                    } else {
                        ctx.update(sco);
                    }
                } catch (StatusException.NoData e) {

                    newSco = true;
                    sco.set(Sco.VERSION, 0L);
                    sco.setURL();

                    // A new session copies the logged-in user's preferences, or else the
                    // account's, under the new sco id. They are written before the zone lookup
                    // below, which is keyed by that id.
                    Row accountPreferences = ctx.fetch( new Preferences( ctx.isLoggedIn() ? ctx.getUser() : parentSco.getId( Sco.ACCOUNT_ID ) ) );
                    Preferences scoPreferences = new Preferences( accountPreferences );
                    scoPreferences.set( Preferences.ID, sco.getId( Sco.ID ) );
                    if ( req.contains( Preferences.TIME_ZONE_ID ) ) {
                    	scoPreferences.set( Preferences.TIME_ZONE_ID, req.getId( Preferences.TIME_ZONE_ID ) );
                    }
                    ctx.update( scoPreferences );

                    TimeZone originalTz = ctx.getTimezone();
                    ctx.setTimezone( AclManager.getTimeZone( ctx, sco.getId( Sco.ID ) ) );
                    ctx.update(sco);
                    ctx.setTimezone( originalTz );

                    String param1 = AclField.FIELD_ID + "=" + FieldName.AF_SEMINAR_EXPECTED_LOAD + "," + AclField.VALUE;
                    if (!req.contains(param1)) {
                        // The default expected load is the smaller of the license limit and the
                        // violation threshold. With a threshold of 500, a limit of 1000 gives 500
                        // and a limit of 200 gives 200.
                        long expSeminarLoad1 = maxQuota > ConfigProperty.quotaValueSemLicenseViolationThreshold ? ConfigProperty.quotaValueSemLicenseViolationThreshold : maxQuota;

                        AclField seminarExpectedLoadField = new AclField();
                        seminarExpectedLoadField.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                        seminarExpectedLoadField.set(AclField.ID, sco.getId(Sco.ID));
                        seminarExpectedLoadField.set(AclField.VALUE, "" + expSeminarLoad1);

                        ctx.update(seminarExpectedLoadField);
                    }

                }
                // Only a newly created session is returned in the response.
                if (newSco) {
                    Row newScoInfo = ctx.fetch(sco);
                    Sco s = new Sco(ctx, newScoInfo);
                    s.contains("");
                    resp.add("sco", s);
                }
                return;
            } else {
                // A source that is missing or is not a seminar is rejected.
                throw new StatusException.Invalid.NotAllowed( Sco.SOURCE_ID, 1 );
            }
        }
    }

    private static class ScoUpdates extends ActionHandler {
        public String getName() {
            return "sco-updates";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            List<Row> updatedScos = new ArrayList<Row>();
            boolean incDisplaySeq = req.getBoolean("increment-display-seq");
            long displaySeq = req.getLong(Sco.DISPLAY_SEQ);
            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                ActionResponse updateResp = new ActionResponse();
                ActionRequest updateReq = new ActionRequest((ActionRequest) i.next());
                if (incDisplaySeq) {
                    // Rows get consecutive values in request order. A start of 10 with three rows
                    // gives 10, 11, 12.
                    updateReq.set(Sco.DISPLAY_SEQ, displaySeq++);
                }
                ctx.dispatch("sco-update", updateReq, updateResp);
                // Each sco-update must return a sco map with a sco-id. Only those ids are
                // returned, in request order.
                Map sco = (HashMap) updateResp.getResultMap().get("sco");
                Sco updatedSco = new Sco();
                updatedSco.set(Sco.ID, (String) sco.get("sco-id"));
                updatedScos.add(updatedSco);
            }

            Rows scos = Rows.getRows(updatedScos);
            resp.add("scos", "sco", scos);
        }
    }

    private static class ScoCustomUpdate extends ActionHandler {
        public String getName() {
            return "sco-custom-update";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info( "sco-custom-update" );
            logger.info( "account-id=" + req.getId( "account-id" ) );
            logger.info( "customization-type=" + req.getString( "customization-type" ) );

            Id accountId = req.getId( Account.ID );

            try {
                ctx.checkPermissions( 8L, accountId );
            } catch ( Exception e ) {
                // Limited admins who fail the account check may still pass through this separate
                // permission on their own account.
                if ( ctx.isLimitedAdmin() ) {
                    ctx.checkPermissions( 17592186044416L, ctx.getAccount() );
                } else {
                    throw e;
                }
            }

            // Customization is allowed only when this feature row is absent. Finding the row means
            // access is denied.
            try {
                ctx.fetch( new AccountFeature( req.getId( "account-id" ), AccountFeature.FEATURE_CUSTOMIZATION ) );

                throw new StatusException.NoAccess.Denied();
            } catch ( StatusException.NoData e ) {

                if ( !req.contains( "customization-type" ) ) {
                    throw new StatusException.Invalid.Missing( "customization-type", 0 );
                }

                String customizationType = req.getString( "customization-type" );
                if ( !customizationType.equals( "webappBanner" ) &&
                        !customizationType.equals( "webappBannerNcui" ) &&
                        !customizationType.equals( "loginPage" ) &&
                        !customizationType.equals( "customMeeting" ) &&
                        !customizationType.equals( "customVBGImages" ) &&
                        !customizationType.equals( "customTheme" ) &&
                        !customizationType.equals( "defaultTheme" ) ) {
                    throw new StatusException.Invalid.Format( "customization-type", 0 );
                }

                ScoShortcut sc = new ScoShortcut();
                sc.set( ScoShortcut.ACL_ID, accountId );

                // find the account-custom shortcut folder
                Rows scRows = ScoDAL.getShortcuts( ctx, null );
                Row scRow = null;

                Iterator<Row> iter = scRows.iterator();
                // If several shortcuts have the account-custom type, the last one wins. Having
                // none is treated as no access.
                while ( iter.hasNext() ) {
                    Row curRow = (Row) iter.next();
                    if ( curRow.getString( ScoShortcut.TYPE ).equals( "account-custom" ) ) {
                        scRow = curRow;
                    }
                }
                if ( scRow == null ) {
                    throw new StatusException.NoAccess.Denied();
                }

                String sourceScoId = null;
                if ( req.contains( Sco.SOURCE_ID ) ) {
                    sourceScoId = req.getString( Sco.SOURCE_ID );
                }

                Row sco = null;
                // the sco is created through a separate context
                Context ctx1 = null;
                String url = customizationType;
                try {

                    ActionResponse updateResp = new ActionResponse();
                    ActionRequest updateReq = new ActionRequest( new HashMap(), ctx );
                    updateReq.set( Sco.FOLDER_ID, scRow.getId( Sco.ID ) );
                    updateReq.set( Sco.TYPE, Sco.TYPE_CONTENT );
                    updateReq.set( Sco.ICON, Sco.ICON_LOGOS );

                    String name = customizationType;

                    // appending sourceScoId to the url to differentiate system customization from others
                    if ( !TextUtil.isBlankOrNull( sourceScoId ) ) {
                        updateReq.set( Sco.SOURCE_ID, sourceScoId );
                        url = customizationType + sourceScoId;
                        name = customizationType + sourceScoId;
                    }

                    // Themes take their name from the request and get an empty URL, so the later
                    // lookup falls back to searching by name.
                    if ( customizationType.equals( "customTheme" ) || customizationType.equals( "defaultTheme" ) ) {
                        name = req.getString( Sco.NAME );
                        updateReq.set( Sco.TYPE, Sco.TYPE_CUSTOM_THEME );
                        url = "";
                    }

                    updateReq.set( Sco.URL, url );
                    updateReq.set( Sco.NAME, name );

                    // Without NCUI the fixed placeholder names replace the name built above,
                    // including any source id suffix. Themes keep their request name.
                    if ( !ScoManager.isNcuiEnabled(ctx) ) {
                        if ( customizationType.equals( "webappBanner" ) ) {
                            updateReq.set( Sco.NAME, "{custom-webapp-banner}" );
                        } else if ( customizationType.equals( "webappBannerNcui" ) ) {
                            updateReq.set( Sco.NAME, "{custom-ncui-webapp-banner}" );
                        } else if ( customizationType.equals( "loginPage" ) ) {
                            updateReq.set( Sco.NAME, "{custom-login-page}" );
                        } else if ( customizationType.equals( "customMeeting" ) ) {
                            updateReq.set( Sco.NAME, "{custom-meeting}" );
                        } else if ( customizationType.equals( "customVBGImages" ) ) {
                            updateReq.set( Sco.NAME, "{custom-vbg-images}" );
                        }
                    }

                    ctx1 = new Context( "test-ctx" );
                    ctx1.dispatch( "sco-update", updateReq, updateResp );
                } catch ( StatusException.Invalid.Duplicate e ) {
                    if ( customizationType.equals( "customTheme" ) ) {
                        throw e;
                    }
                } finally {
                    if ( ctx1 != null ) {
                        ctx1.close();
                    }
                }
                Id themeScoID = null;
                if ( req.contains( Sco.SOURCE_ID ) ) {
                    themeScoID = req.getId( Sco.SOURCE_ID );
                }
                // Stored custom URLs are wrapped in slashes, so the lookup key gets the same form.
                if ( !TextUtil.isBlankOrNull( url ) ) {
					/* Url field in SCO table stores the html customizations. So querying them gets the actual sco where the customizations are stored*/
                    sco = ScoDAL.getCustomSco( ctx, "/" + url + "/", accountId, themeScoID );
                }
                if ( sco == null ) {
					/* otherwise look the sco up by its name in the shortcut folder */
                    sco = ScoDAL.getScoByNameAndFolder( ctx, req.getString( Sco.NAME ), scRow.getId( Sco.ID ) );
                }
                // give public view access to the custom sco
                AclEntry aclEntry = new AclEntry();
                aclEntry.set( AclEntry.ID, sco.getId( Sco.ID ) );
                aclEntry.set( AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC );
                aclEntry.set( AclEntry.PERMISSION, AclEntry.VIEW );
                ctx.update( aclEntry );
                resp.add( "sco", sco );
            }
        }
    }
}
