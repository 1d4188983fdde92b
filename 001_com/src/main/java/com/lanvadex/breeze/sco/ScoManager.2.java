package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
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
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.meeting.RoomLicenseEnforcementManagerFactory;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.EnumTimeZone;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.telephony.TelephonyManager;
import com.lanvadex.breeze.timezone.TimezoneManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for SCO actions; each nested ActionHandler supplies its action name, update and
 * access levels, and module id.
 */
public class ScoManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /**
     * Handler for "sco-info": returns the sco plus extra rows whose presence depends on the sco
     * type, its icon, its fields and request flags.
     */
    private static class ScoInfo extends ActionHandler {
        public String getName() {
            return "sco-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco scoId = new Sco(req.getId(Sco.ID));
            // The permission check runs before any fetch, so nothing about the sco is read or
            // returned when access is refused.
            ctx.checkPermissions(4L, scoId);
            boolean setTimeZone = false;
            // The timezone is applied only when "use-timezone" is present and true; otherwise the
            // context keeps its current timezone and no preference rows are added.
            if (req.contains("use-timezone")) {
                setTimeZone = req.getBoolean("use-timezone");
                if (setTimeZone) {
                    ctx.setTimezone(AclManager.getTimeZone(ctx, scoId.getId(Sco.ID)));
                    Preferences preferences = new Preferences(req.getId(Sco.ID));
                    Row preferencesInfo = ctx.fetch(preferences);
                    EnumTimeZone timeZoneRow = new EnumTimeZone();
                    timeZoneRow.set(EnumTimeZone.TIME_ZONE_ID, preferencesInfo.getString(EnumTimeZone.TIME_ZONE_ID));
                    timeZoneRow.set(EnumTimeZone.LANG_ID, Preferences.getLangId(preferencesInfo.getString(Preferences.LANG)));
                    Row timezoneInfo = ctx.fetch(timeZoneRow);
                    String timezoneName = timezoneInfo.getString(EnumTimeZone.NAME);
                    String javaId = timezoneInfo.getString(EnumTimeZone.JAVA_ID);
                    String offset = TimezoneManager.getOffset(javaId);
                    // The displayed name is the offset, one space, then the stored zone name.
                    timezoneName = offset + " " + timezoneName;
                    resp.add("preferences", preferencesInfo);
                    Row timezoneNameInfo = Row.emptyRow();
                    timezoneNameInfo.set("time-zone-name", timezoneName);
                    resp.add("time-zone-name-info", timezoneNameInfo);
                }
            }

            Row sco;
            // A failed fetch is rethrown unless the sco is a named webinar license, in which case
            // the row comes from ScoDAL.getScoInfo instead.
            try {
                sco = ctx.fetch(scoId);
            } catch (Exception e) {
                if (!ScoDAL.isNamedWebinarLicense(ctx, scoId)) {
                    throw e;
                }
                sco = ScoDAL.getScoInfo(ctx, scoId);
            }

            // Only event names are HTML-unescaped; other types return the stored name unchanged.
            if (sco.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                sco.set(Sco.NAME, XSLTExtensions.unEscapeHtml(sco.getString(Sco.NAME)));
            }
            // Both flags default to false. Download access is read only when the WebRTC field
            // exists, so a recording without it always reports false for both.
            if (sco.contains(Sco.ICON) && sco.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
                boolean isWebRTCRecording = false;
                boolean isDownloadAccess = false;
                Sco recordingSco = new Sco(ctx, sco);
                if (recordingSco.contains(FieldName.AF_USE_WEBRTC_AUDIO_VIDEO)) {
                    isWebRTCRecording = recordingSco.getString(FieldName.AF_USE_WEBRTC_AUDIO_VIDEO).equalsIgnoreCase("true");
                    if (recordingSco.contains(FieldName.AF_DOWNLOAD_RECORDING_ACCESS)) {
                        isDownloadAccess = recordingSco.getString(FieldName.AF_DOWNLOAD_RECORDING_ACCESS).equalsIgnoreCase("true");
                    }
                }

                Row downLoadRecordinginfo = Row.emptyRow();
                downLoadRecordinginfo.set("isWebRTCRecording", isWebRTCRecording);
                downLoadRecordinginfo.set("download-recording-access", isDownloadAccess);
                resp.add("download-access", downLoadRecordinginfo);
            }
            Row transcriptInfo = Row.emptyRow();
            // Defaults to true, so any failure reading the account field, including its absence,
            // leaves caption transcripts enabled.
            boolean captionTranscriptEnable = true;
            try {
                captionTranscriptEnable = (ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(),
                    FieldName.AF_FULL_CAPTION_TRANSCRIPT).getBoolean("value"));
                
            } catch (Exception e) {
                logger.info("Caption transcript acl field is not set");
            }
            // The outer catch makes a failed backfill only a log line; the rest of the response is
            // still built.
            try{
                if ( captionTranscriptEnable &&sco.contains(Sco.ICON) && Sco.ICON_ARCHIVE.equals(sco.getString(Sco.ICON))) {
                    // Any exception from this read counts as "flag not set" and triggers the write
                    // below.
                    try {
                        ACLDAL.getAclFieldValueById(ctx, sco.getId(Sco.ID), FieldName.AF_IS_TRANSCRIPTION_ENABLED);
                    } catch (Exception ignore) {
                        // Backfill for recordings that have no transcription flag yet. The
                        // guards (captionTranscriptEnable, ICON=archive) ensure we never write
                        // for non-recordings or when the account has transcription disabled.
                        AclField backfillTranscriptEnabled =
                            new AclField(sco.getId(Sco.ID), FieldName.AF_IS_TRANSCRIPTION_ENABLED);
                        backfillTranscriptEnabled.set(AclField.VALUE, true);
                        ctx.update(backfillTranscriptEnabled);
                    }
                }
            } catch (Exception e) {
                logger.info("Unable to backfill AF_IS_TRANSCRIPTION_ENABLED for recording {}: {}",
                    sco.getString(Sco.ID), e.getMessage());
            }
            // This reports the account-level value, whether or not the sco is a recording.
            transcriptInfo.set("captionTranscriptEnable", captionTranscriptEnable);
            resp.add("enable-full-caption-transcript", transcriptInfo);
            String type = sco.getString(Sco.TYPE);
            Row sessioninfo = Row.emptyRow();
            // Always added: "true" only for a seminar session whose begin date is already past,
            // "false" for every other type.
            sessioninfo.set("seminar-session-expired", "false");
            if (type.equals(Sco.TYPE_SEMINAR_SESSION)) {
                if (ctx.getDate().after(sco.getDate(Sco.DATE_BEGIN))) {
                    sessioninfo.set("seminar-session-expired", "true");
                }
            }

            resp.add("seminar-session-expiry-info", sessioninfo);
            if (type.equals(Sco.TYPE_CONTENT)) {
                Rows rets = ScoDAL.getScoLinks(ctx, sco.getId(Sco.ID), false);
                ArrayList<Row> seminarInfoList = new ArrayList<>();
                // Each link adds a row only when its folder is a seminar. An empty or null result
                // still adds the "content-link" element with an empty list.
                if (rets != null && rets.rowCount() > 0) {
                    Iterator<Row> iter = rets.iterator();
                    // Both maps are keyed by the folder's database id and filled together, so each
                    // folder is queried once and the get below never returns null.
                    HashMap<Long, Boolean> scoSeminarMap = new HashMap<>();
                    HashMap<Long, Boolean> scoWebinarMap = new HashMap<>();
                    while (iter.hasNext()) {
                        Row seminarInfo = Row.emptyRow();
                        seminarInfo.set("is-seminar", "false");
                        Row row3 = iter.next();
                        Long folderDbID = row3.getId(Sco.FOLDER_ID).getDatabaseId();
                        if (!scoSeminarMap.containsKey(folderDbID)) {
                            Id folderID = row3.getId(Sco.FOLDER_ID);
                            Sco scoFolder = new Sco(folderID);
                            scoSeminarMap.put(folderDbID, scoFolder.getIsSeminar(ctx));
                            scoWebinarMap.put(folderDbID, scoFolder.getIsNamedWebinarLicense(ctx, folderID));
                        }
                        Boolean isSeminar = scoSeminarMap.get(folderDbID);
                        if (isSeminar) {
                            seminarInfo.set("is-seminar", "true");
                            seminarInfo.set("seminar-id", row3.getId(Sco.FOLDER_ID));
                            boolean isWebinar = scoWebinarMap.get(folderDbID);
                            // A named webinar license folder is reported as not shared; any other
                            // seminar folder is reported as shared.
                            if (isWebinar) {
                                seminarInfo.set("shared-seminar", "false");
                            } else {
                                seminarInfo.set("shared-seminar", "true");
                            }
                            seminarInfoList.add(seminarInfo);
                        }
                    }
                }

                resp.add("content-link", "seminar-info-row", seminarInfoList);
            }
            // Theme info is added only for meetings and seminar sessions that have a selected
            // theme; "is-default-theme" compares it with the account's custom default theme.
            if (type.equals(Sco.TYPE_MEETING) || type.equals(Sco.TYPE_SEMINAR_SESSION)) {
                String themeScoId = ScoManager.getRoomSelectedThemeSco(ctx, req);
                Row themeInfo = Row.emptyRow();
                if (themeScoId != null) {
                    Sco themeSco = new Sco();
                    themeSco.set(Sco.ID, themeScoId);
                    Row row3 = ctx.fetch(themeSco);
                    themeInfo.set("sco-id", themeSco);
                    themeInfo.set("name", row3.getString(Sco.NAME));
                    boolean isDefaultTheme = false;
                    Row defaultThemeRow = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME));
                    if (defaultThemeRow != null) {
                        String defaultThemeSco = defaultThemeRow.getString(AclField.VALUE);
                        isDefaultTheme = defaultThemeSco != null && defaultThemeSco.equals(themeScoId);
                    }
                    themeInfo.set("is-default-theme", isDefaultTheme);
                    resp.add("theme-info", themeInfo);
                }
            }
            Sco s = new Sco(ctx, sco);
            // result unused; the call is kept for its side effects on the sco
            s.contains("");
            // This must run before the sco is added to the response so that the extra pivot field
            // is part of the returned row.
            enableHTMLClientByDefault(ctx, s, scoId.getIsSeminar(ctx));
            resp.add("sco", s);
            if (Sco.TYPE_FOLDER.equals(s.getString(Sco.TYPE))) {
                Sku sku;
                // The sku is read from the database when ctx.isBama() is true; otherwise
                // getAccountSku is used.
                if (ctx.isBama()) {
                    sku = ctx.skuManager().getAccountSkuFromDb(s.getId(Sco.ACCOUNT_ID));
                } else {
                    sku = ctx.skuManager().getAccountSku(s.getId(Sco.ACCOUNT_ID));
                }
                // License usage applies only to folders whose sku is not SKU_PRE_2023 and that
                // hold a shared-events or large-webinar-sessions license.
                if (!Sku.SKU_PRE_2023.equals(sku)) {
                    boolean isSharedEventsLicense = RoomLicenseEnforcementManagerFactory.getManager(ctx, sku)
                            .isSharedEventsLicense(ctx, s.getId(Sco.ID));
                    boolean isLargeWebinarSessionsLicense = RoomLicenseEnforcementManagerFactory
                            .getManager(ctx, sku).isLargeWebinarSessionsLicense(ctx, s.getId(Sco.ID));
                    if (isSharedEventsLicense || isLargeWebinarSessionsLicense) {
                        Row quota;
                        try {
                            quota = QuotaManager.getSeminarQuota(ctx, s.getId(Sco.ID),
                                    AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
                        } catch (StatusException.NoData | StatusException.NoAccess.QuotaExpired ignored) {
                            // A missing or expired events quota means no usage row is added at
                            // all.
                            quota = null;
                        }
                        if (quota != null) {
                            Row row2 = Row.emptyRow();
                            if (isSharedEventsLicense) {
                                int plannedUsage = RoomLicenseEnforcementManagerFactory.getManager(ctx, sku)
                                        .getSharedEventsPlannedUsage(ctx, s.getId(Sco.ACCOUNT_ID),
                                                quota.getId(AclQuota.ID), null);
                                row2.set("planned-usage", plannedUsage);
                            }
                            row2.set("used", quota.getLong(AclQuota.USED));
                            row2.set("limit", quota.getLong(AclQuota.LIMIT));
                            if (isLargeWebinarSessionsLicense) {
                                Rows futureEventsAndSessions = ScoDAL
                                        .findAllSeminarSessionsInLicenseWithinTimeframe(ctx,
                                                s.getId(Sco.ACCOUNT_ID), quota.getId(AclQuota.ID), ctx.getDate(),
                                                AclQuota.QUOTA_END_DATE, true, true);
                                // The count covers sessions from the current date up to the quota
                                // end date.
                                row2.set("future-sessions-count", futureEventsAndSessions.rowCount());
                                Row concurrentSessionsQuota;
                                try {
                                    concurrentSessionsQuota = QuotaManager.getSeminarQuota(ctx, scoId,
                                            AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
                                } catch (StatusException.NoData | StatusException.NoAccess.QuotaExpired ignored) {
                                    concurrentSessionsQuota = null;
                                }
                                // A missing or expired concurrent-sessions quota only omits the
                                // limit; the rest of the usage row is still returned.
                                if (concurrentSessionsQuota != null) {
                                    row2.set("concurrent-sessions-limit",
                                            concurrentSessionsQuota.getLong(AclQuota.SOFT_LIMIT));
                                }
                            }
                            resp.add("sco-event-license-usage", row2);
                        }
                    }
                }
            }
            // A stored duration field takes precedence. Otherwise the duration comes from end
            // minus begin, and a zero difference leaves the row without "duration".
            String durationField;
            try {
                durationField = s.getString(FieldName.AF_DURATION);
            } catch (StatusException.Invalid.Missing missing) {
                durationField = null;
            }
            Row durationRow = Row.emptyRow();
            if (durationField != null) {
                durationRow.set("duration", durationField);
            } else {
                String dateBegin = sco.getString(Sco.DATE_BEGIN);
                String dateEnd = sco.getString(Sco.DATE_END);
                long duration = XSLTExtensions.diffDate(dateEnd, dateBegin);
                if (duration != 0L) {
                    durationRow.set("duration", duration);
                }
            }
            resp.add("sco-calculated-values", durationRow);
            if (!sco.isNull(Sco.SOURCE_ID)) {
                try {
                    List<Row> list = new ArrayList<>();
                    // A source sco that no longer exists is ignored; the response then lacks
                    // "source-sco".
                    Row sourceScoInfo = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
                    Sco sourceScoWithFields = new Sco(ctx, sourceScoInfo);
                    // For seminar sessions, the source's folder is replaced with the seminar's
                    // parent license before it is returned.
                    if (type.equals(Sco.TYPE_SEMINAR_SESSION)) {
                        Id folderId = getSeminarParentLicense(ctx, sourceScoWithFields);
                        sourceScoWithFields.set(Sco.FOLDER_ID, folderId);
                    }
                    // result unused; the call is kept for its side effects on the sco
                    sourceScoWithFields.contains("");

                    if (sco.getString(Sco.TYPE).equals(Sco.TYPE_SHORTCUT)) {
                        Rows ancestors = ScoDAL.getScoNav(ctx, sourceScoWithFields);
                        resp.add("source-sco-nav", "sco", ancestors);
                    }
                    list.add(sourceScoWithFields);
                    Rows rows = Rows.getRows(list);
                    resp.add("source-sco", "source-sco", rows);
                } catch (StatusException.NoData ignored) {} // no source sco

            }
            // Profile details are added only when the sco has a telephony profile and the request
            // sets "list-profile-details" to true.
            if (s.contains("telephony-profile") && req.contains("list-profile-details") && req.getBoolean("list-profile-details")) {
                Id profileId = s.getId("telephony-profile");
                Id accountId = s.getId(Sco.ACCOUNT_ID);
                if (profileId != null) {
                    ActionRequest profileInfoReq = new ActionRequest(new HashMap<>(), ctx);
                    profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
                    profileInfoReq.set("list-provider-details", true);
                    TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);
                }
            }
            if (s.contains("event-template")) {
                Id templateId = s.getId("event-template");
                Id accountId = s.getId(Sco.ACCOUNT_ID);
                if (templateId != null) {
                    ActionRequest cqTemplateInfoReq = new ActionRequest(new HashMap<>(), ctx);
                    cqTemplateInfoReq.set(CQTemplate.TEMPLATE_ID, templateId);
                    CQManager.addTemplateDetails(ctx, accountId, templateId, cqTemplateInfoReq, resp);
                }
            }
            long scoUserStorageKb = ACLDAL.getScoUserStorageKb(ctx, s.getId(Sco.ID));
            // Storage is reported only when it is above zero.
            if (scoUserStorageKb > 0L) {
                Row scoStorageInfo = Row.emptyRow();
                scoStorageInfo.set("sco-user-storage-kb", scoUserStorageKb);
                resp.add("sco-storage", scoStorageInfo);
            }
        }

    }

    // This method is to add a validation field which specifies if the sco
    // type can allow HTML as the default client which is allowed for Meeting,
    // webinar and virtual classroom types.
    private static void enableHTMLClientByDefault(Context ctx, Sco s, boolean isSeminar) throws Exception {
        // A sco without an icon gets no HTML launch field.
        if (!s.contains(Sco.ICON))
            return;
        String icon = s.getString(Sco.ICON);
        // A field already present on the sco is kept as is; the default "true" is added only when
        // it is absent. Meeting icons are split by the seminar flag, so only one of the three
        // fields is ever added.
        if (icon.equals(Sco.ICON_MEETING) && !isSeminar
                && !s.contains(FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED))
            addHTMLEnableRow(s, FieldName.AF_MEETING_HTML_LAUNCH_NOTALLOWED);
        else if (icon.equals(Sco.ICON_MEETING) && isSeminar
                && !s.contains(FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED))
            addHTMLEnableRow(s, FieldName.AF_WEBINAR_HTML_LAUNCH_NOTALLOWED);
        else if (ScoLicenseTypeManager.isVirtualClassroom(s, null)
                && !s.contains(FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED))
            addHTMLEnableRow(s, FieldName.AF_TRAINING_HTML_LAUNCH_NOTALLOWED);

    }

    /**
     * The pivot is rebuilt from a copy with one extra name/value row and set back on the sco, so
     * the field reads like any stored field.
     */
    private static void addHTMLEnableRow(Sco s, String fieldName) throws Exception {
        Rows pivotRows = s.getPivot();
        List<Row> rowlist = pivotRows.toList();
        Row htmlRow = Row.emptyRow();
        htmlRow.set("value", "true");
        htmlRow.set("name", fieldName);
        rowlist.add(htmlRow);
        pivotRows = Rows.getRows(rowlist);
        s.setPivot(pivotRows, "name", "value");

    }

    /**
     * If the folder's navigation has more than one row, the id of its second row is returned; with
     * one row or none, the folder id itself is returned.
     */
    public static Id getSeminarParentLicense(Context ctx, Row sco) throws Exception {
        Rows navRows = ScoDAL.getScoNav(ctx, sco.getId(Sco.FOLDER_ID));
        if (navRows.rowCount() > 1) {
            return navRows.toList().get(1).getId(Sco.ID);
        }
        return sco.getId(Sco.FOLDER_ID);
    }
}
