/*
 * Handles the "process-cas-event" action: each request carries an eventId, and a switch in execute
 * picks a branch that updates database rows and ACL fields or dispatches a follow-on action. For
 * most event ids, execute first loads the channel-ticket row to learn the meeting sco id and asset
 * id. Meeting-bound branches then call routeToCorrectServer, which forwards the request to the
 * host that owns the meeting and marks it with "reRoutedFrom", so a request is forwarded at most
 * once. Follow-on actions run in fresh Context objects that are closed in finally blocks. A nested
 * handler answers "webrtc-info" by returning a WebRTC info row.
 */
package com.adobe.connect.webrtc;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.ConnectApplicationServerDAL;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetChannelTicket;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.RecCaption;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.HlsConversionManager;

import java.io.File;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CASActionHandler extends ActionHandler {

  /**
   * Shared by the outer handler and the nested WebRTCInfo handler, so both write to one log
   * category.
   */
  static final Logger logger = LogManager.getLogger(CASActionHandler.class);

  // instantiating the nested handler when this class is loaded makes sure it is added
  static {
    new WebRTCInfo();
  }

  /**
   * Construction is the only step here; any Throwable from the constructor or the static block is
   * logged and swallowed, so the caller never sees a failure.
   */
  public static void initialize() {
    try {
      new CASActionHandler();
    } catch (Throwable e) {
      logger.error("error on init", e);
    }
  }

  /**
   * The same name is passed to ClusterHandler.callAction in routeToServer, so a forwarded request
   * reaches this handler on the other host.
   */
  @Override
  public String getName() {
    return "process-cas-event";
  }

  @Override
  public int getUpdate() {
    return 2;
  }

  @Override
  public long getAccess() {
    return 0;
  }

  @Override
  public String getModuleId() {
    return "MEETING";
  }

  /**
   * Reads "primary-host-id" from the host ids of the meeting sco and delegates to routeToServer.
   * It returns null when the event belongs on this host, or the remote host name after forwarding;
   * resp is not touched.
   */
  private String routeToCorrectServer(Context ctx, Id scoId, ActionRequest req, ActionResponse resp)
      throws Exception {
    String activeHostId = CommServerDAL.getHostIds(ctx, scoId).getString("primary-host-id");

    return routeToServer(ctx, activeHostId, req);
  }

  /**
   * A null host id throws ActiveHostNotFoundStopRecording, which the cmsRecordingReady branch
   * catches to try a fallback host. For example, hostId "7" on the host whose database id is 7
   * returns null and the caller continues locally; on host 3 the request is sent to host 7 with
   * reRoutedFrom=3.
   */
  private String routeToServer(Context ctx, String hostId, ActionRequest req) throws Exception {
    if (hostId == null) {
      throw new StatusException.ActiveHostNotFoundStopRecording();
    }
    // Compares the decimal string of this host's database id with the stored id, so "7" matches 7,
    // but a padded form like "07" would not.
    if (hostId.equals(Long.toString(ConfigProperty.hostId.getDatabaseId()))) return null;

    // A request that already carries reRoutedFrom must not be forwarded again, so disagreement
    // between hosts about the owner ends in an exception rather than a loop.
    if (req.contains("reRoutedFrom"))
      throw new Exception(
          "this request has already been routed from " + req.getString("reRoutedFrom"));

    String hostTicket = Scheduler.getHostInfo(hostId, Host.TICKET);
    String hostName = Scheduler.getHostInfo(hostId, Host.NAME);

    // set up re-route key so we do not start a looping chain of routed requests
    req.set("reRoutedFrom", ConfigProperty.hostId.getDatabaseId());

    // route request
    ClusterHandler.callAction(ctx, hostName, hostTicket, getName(), req);

    return hostName;
  }

  /**
   * Passes only if one comma-separated entry of the ticket's recording sco ids exactly equals the
   * decimal id. For example, "101,,205" accepts 205, skips the empty entry, and rejects 20. A null
   * list always fails, and the message then shows "null".
   */
  private void validateRecordingScoId(Row channelTicket, Id scoId) throws Exception {
    String recordingScoIds = channelTicket.getString(AssetChannelTicket.RECORDING_SCO_IDS);
    if (recordingScoIds != null) {

      for (String s : recordingScoIds.split(",")) {
        if (!s.isEmpty() && s.equals(Long.toString(scoId.getDatabaseId()))) {
          return;
        }
      }
    }
    throw new Exception("recording sco id "
        + scoId.getDatabaseId()
        + " is invalid for channelTicket for asset id "
        + channelTicket.getString(AssetChannelTicket.ASSET_ID)
        + ", valid ids: "
        + recordingScoIds);
  }

  /**
   * Returns true only when the ACL field has a non-null true value. A null value or a NoData
   * lookup both yield false, and only true results are logged.
   */
  public static boolean isCASDeliveredSco(Context ctx, Id scoId) throws Exception {
    boolean result;
    try {
      Row row = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_CAS_DELIVERED_RECORDING);
      if (row.isNull(AclField.VALUE)) return false;
      result = row.getBoolean(AclField.VALUE);
    } catch (StatusException.NoData ex) {
      result = false;
    }
    if (result) {
      logger.info("sco-id={} is CAS delivered SCO", scoId.getDatabaseId());
    }
    return result;
  }

  /**
   * Falls back to the configured webRTCCreateCASDeliveredRecordings default both when the account
   * field value is null and when no row exists.
   */
  public static boolean canCreateCASDeliveredRecordings(Context ctx, Id accountId)
      throws Exception {
    boolean result;
    boolean defaultValue = ConfigProperty.webRTCCreateCASDeliveredRecordings;

    try {
      Row row =
          ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_CREATE_CAS_DELIVERED_RECORDINGS);
      if (row.isNull(AclField.VALUE)) return defaultValue;
      result = row.getBoolean(AclField.VALUE);
    } catch (StatusException.NoData ex) {
      result = defaultValue;
    }
    return result;
  }

  /**
   * Compares database ids of the given asset and the meeting's latest asset, and throws on
   * mismatch. Callers use this to reject events for an outdated meeting version.
   */
  private void verifyThatAssetIsForLatestMeetingVersion(Context ctx, Id scoId, Id assetId)
      throws Exception {
    Id currentAssetId = ConnectApplicationServerDAL.getLatestScoAssetId(ctx, scoId);
    if (currentAssetId.getDatabaseId() != assetId.getDatabaseId()) {
      throw new Exception(
          "wrong asset Id, expecting "
              + assetId.getDatabaseId()
              + ", but latest asset id is "
              + currentAssetId.getDatabaseId());
    }
  }

  /**
   * Every Throwable from the branches, including StatusExceptions such as NotAllowed, reaches the
   * catch at the end and is rethrown as InternalError. A branch that uses break instead of return
   * ends the method normally without an error.
   */
  @Override
  protected void execute(final Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception {
    try {
      String channelTicket = req.getString("channelTicket");
      // The placeholder text only feeds later log lines; the raw request is logged only when an id
      // was supplied.
      String xRequestId = req.getStringValue("xRequestId");
      if (xRequestId != null) {
        logger.info("{} CAS event: {}", xRequestId, req.toQueryString(true));
      } else xRequestId = "(xRequestId not provided)";

      Row row = null;
      Id assetId = null;
      Id scoId = null;

      String eventId = req.getString("eventId");
      // These five events carry their own ids in the request, so no channel-ticket lookup happens
      // and row, assetId and scoId stay null for them. This check ignores case but the switch
      // below matches exactly, so an id that differs only in case still does the lookup and then
      // hits default.
      if (!eventId.equalsIgnoreCase("cmsRecordingEditReady")
          && !eventId.equalsIgnoreCase("cmsRecordingUploadUrlReady")
          && !eventId.equalsIgnoreCase("cmsReplaceRecordingReady")
          && !eventId.equalsIgnoreCase("transcribeRecording")
          && !eventId.equalsIgnoreCase("cmsMediaConversionUpdate")) {
        row = ConnectApplicationServerDAL.getChannelTicket(ctx, channelTicket);
        assetId = row.getId(AssetChannelTicket.ASSET_ID);
        scoId = row.getId(AssetChannelTicket.SCO_ID);
      }
      String routedToServer = null;
      switch (eventId) {
        // Routing happens before the URLs are stored, so only the host that owns the meeting
        // writes them to the channel ticket and notifies the meeting core.
        case "meetingClusterSelected":
          {
            String casServerApiUrl = req.getString("casServerApiUrl");
            String casClientApiUrl = req.getString("casClientApiUrl");

            logger.info(
                "received CAS urls {}, server: {}, client: {}",
                xRequestId,
                casServerApiUrl,
                casClientApiUrl);

            routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
            if (routedToServer != null) {
              logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
              return;
            }
            ConnectApplicationServerDAL.setCasUrlForChannelTicket(
                ctx, channelTicket, casServerApiUrl, casClientApiUrl);

            // A separate Context carries the notification, and any Throwable from it is only
            // logged, so storing the URLs still counts as success.
            Context aCtx = new Context("cas-client-api-url-received");
            try {
              ActionRequest clientApiReceived = new ActionRequest(new HashMap<>(), aCtx);
              clientApiReceived.set(Sco.ID, scoId);
              clientApiReceived.set("casClientApiUrl", casClientApiUrl);
              ActionResponse response = new ActionResponse();
              aCtx.dispatch("cas-client-api-url-received", clientApiReceived, response);
            } catch (Throwable e) {
              logger.warn(
                  "{} ignoring race condition sending event to meeting core on startup; client polling will fix: {}",
                  xRequestId,
                  e.toString());
            } finally {
              aCtx.close();
            }
          }
          break;
        // The asset check runs before routing here. On mismatch, the recording is ended through
        // terminateRecording with status "A", and break returns normally, so the sender sees no
        // error.
        case "cmsRecordingStarted":
          {

            try {
              verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);
            } catch (Exception e) {
              logger.error("Exception in startRecording ", e);
              Id recordingScoId = req.getId("recordingScoId");
              terminateRecording("cmsRecordingStarted", channelTicket, recordingScoId);
              break;
            }

            routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
            if (routedToServer != null) {
              logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
              return;
            }

            // From here on, work happens only on the owning host: the start time is parsed, and
            // the recording sco id must appear in the ticket's recording list before any ACL field
            // is written.
            Date recordingStartTime =
                CASEventManager.parseCASDate(req.getString("cmsRecordingStartTime"));
            Id recordingScoId = req.getId("recordingScoId");
            validateRecordingScoId(row, recordingScoId);
            // equalsIgnoreCase against "true" makes a missing parameter (null) and any other text
            // mean false, so "TRUE" and "true" both select a delivered recording.
            boolean isCASDeliveredRecording =
                Boolean.TRUE.toString()
                    .equalsIgnoreCase(req.getStringValue("isCASDeliveredRecording"));

            processCASRecordingStartedResponse(
                ctx, scoId, recordingScoId, recordingStartTime, isCASDeliveredRecording);
            return;
          }
        // If the meeting has no primary host, the event is routed to the host recorded for this
        // asset with ready status instead. If that id is also null, routeToServer throws again and
        // the event fails.
        case "cmsRecordingReady":
          {
            try {
              routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
            } catch (StatusException.ActiveHostNotFoundStopRecording e) {
              logger.warn("Error in routeToCorrectServer for scoId: {}", scoId.getDatabaseId(), e);
              AssetHost assetHost = new AssetHost(assetId);
              assetHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
              Row assetHostRow = ctx.fetch(assetHost);
              String assetHostId = assetHostRow.getString(AssetHost.HOST_ID);

              routedToServer = routeToServer(ctx, assetHostId, req);
            }
            if (routedToServer != null) {
              logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
              return;
            }
            Id accountId = req.getId("accountId");
            Id recordingScoId = req.getId("recordingScoId");
            String duration = req.getString("duration");
            String byteCount = req.getString("byteCount");
            validateRecordingScoId(row, recordingScoId);
            // Unlike cmsRecordingStarted, which reads a request flag, this branch decides delivery
            // from the ACL field that processCASRecordingStartedResponse stored earlier.
            boolean isCASDeliveredRecording = isCASDeliveredSco(ctx, recordingScoId);
            if (isCASDeliveredRecording) {
              // A delivered recording must not name a download URL; the NotAllowed exception is
              // wrapped as InternalError by the outer catch.
              if (req.getStringValue("downloadUrl") != null) {
                logger.error(
                    "{} wrong parameters for cmsRecordingReady event: CAS delivered recording should not have downloadUrl",
                    xRequestId);
                throw new StatusException.Invalid.NotAllowed("downloadUrl", 0);
              }
              CASRecordingProcessor.processCASRecording(
                  recordingScoId, duration, byteCount, accountId);
              // A recording with no pending entry only logs a warning, because processing has
              // already completed by this point.
              try {
                ConnectApplicationServerDAL.clearWebRTCRecordingPendingStatus(ctx, recordingScoId);
              } catch (StatusException.NoData ex) {
                logger.warn(
                    "{} recording with recordingScoId={} had no pending actions during cmsRecordingReady event",
                    xRequestId,
                    recordingScoId.getDatabaseId());
              }
            } else {
              String downloadUrl = req.getString("downloadUrl");
              String sha256Digest = req.getString("base64Sha256Digest");
              String recordingJobId = req.getString("recordingJobId");
              String lastRecInstance = null;
              if (req.contains("lastRecInstance")) {
                lastRecInstance = req.getString("lastRecInstance");
              }

              CASRecordingProcessor.processCASRecording(
                  downloadUrl,
                  sha256Digest,
                  recordingScoId,
                  channelTicket,
                  recordingJobId,
                  duration,
                  byteCount,
                  lastRecInstance,
                  accountId);
            }
            String captionFileName = null;
            if (req.contains("captionFileName")) {
              captionFileName = req.getString("captionFileName");
            }
            if (captionFileName != null) {
              try {
                RecCaption captions = new RecCaption(recordingScoId);
                captions.set(RecCaption.NAME, captionFileName);
                captions.set(RecCaption.VERSION, 1L);
                captions.set(RecCaption.SOURCE, RecCaption.AUTO_CC_ENUM);
                captions.set(RecCaption.IS_ORIGINAL, 1L);

                ctx.update(captions);
                AclField af = new AclField(recordingScoId, FieldName.AF_RECORDING_CAPTIONS_EXISTS);
                af.set(AclField.VALUE, "true");
                ctx.update(af);
              } catch (Exception e) {
                logger.info(
                    "Failed to update recording captions details for recordingScoId "
                        + recordingScoId.getDatabaseId());
              }
            }
            return;
          }
        // The incoming request is reused: "sco-id" is added to it and it is dispatched as is, so
        // every CAS parameter reaches process-cas-sip-event.
        case "CASSipEvent":
          {

            routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
            if (routedToServer != null) {
              logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
              return;
            }

            Context aCtx = new Context("CASSipEvent");
            try {
              ActionResponse response = new ActionResponse();
              req.set("sco-id", scoId);
              aCtx.dispatch("process-cas-sip-event", req, response);
            } finally {
              aCtx.close();
            }
            return;
          }
        // This branch routes before the asset check, the reverse of cmsRecordingStarted. On
        // mismatch, "start" and "stop" events still go on to dispatch. Any other event name ends
        // the recording with status "A", because "cmsRecordingStarted" is passed as the event
        // name, and break returns normally.
        case "CASRecordingEvent":
          {

            routedToServer = routeToCorrectServer(ctx, scoId, req, resp);
            if (routedToServer != null) {
              logger.info("{} event re-routed to correct server: {}", xRequestId, routedToServer);
              return;
            }

            try {
              verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);
            } catch (Exception e) {
              logger.error("Exception in casRecording event ", e);

              String eventName = req.getString("eventName");
              if (!"start".equals(eventName) && !"stop".equals(eventName)) {
                Id recordingScoId = req.getId("recordingScoId");
                terminateRecording("cmsRecordingStarted", channelTicket, recordingScoId);
                break;
              }
            }

            Context bCtx = new Context("CASRecordingEvent");
            try {
              ActionResponse response = new ActionResponse();
              req.set("sco-id", scoId);
              bCtx.dispatch("process-cas-recording-event", req, response);
            } finally {
              bCtx.close();
            }
            return;
          }
        // The lock for the recording sco is released in finally on every path, including the
        // "Editing failed" path. A failed or mismatched edit is logged, not rethrown.
        case "cmsRecordingEditReady":
          {
            boolean status = req.getBoolean("isSuccessful");
            Id recordingScoId = req.getId("recordingScoId");
            String duration = req.getString("duration");
            // Edited recordings always report byte count "-1" to the processor.
            String byteCount = "-1";
            Long accountId = req.getLong("account-id");
            boolean isCASDeliveredRecording = isCASDeliveredSco(ctx, recordingScoId);
            Long processTs = 0L;
            try {
              if (!status) {
                throw new Exception("Editing failed");
              }
              Row recProcess =
                  ACLDAL.getAclFieldValueById(ctx, recordingScoId, FieldName.AF_RECORDING_PROCESS_TS);
              // A null stored timestamp counts as 0. A mismatch with requestTs is only warned
              // about and editing continues, unlike cmsReplaceRecordingReady, which stops.
              processTs = recProcess.isNull("value") ? 0L : recProcess.getLong("value");
              if (!processTs.equals(req.getLong("requestTs"))) {
                logger.warn("Request Timestamp does not match locked Request Id.");
              }
              // Duration arrives in milliseconds. For example, "125500" gives 125.5 s, which
              // rounds to 126, and 126/3600=0, (126/60)%60=2, 126%60=6 give "00:02:06". An empty
              // value gives "00:00:00", and hours do not wrap, so 90000 s gives "25:00:00".
              duration = duration.isEmpty() ? "0" : duration;
              float dur = Float.parseFloat(duration);
              int recordingDuration = Math.round(dur / 1000);
              String formattedDuration =
                  new Formatter()
                      .format(
                          "%02d:%02d:%02d",
                          recordingDuration / 3600, (recordingDuration / 60) % 60, recordingDuration % 60)
                      .toString();

              boolean isCaptioningPresent = req.getBoolean("isCaptioningPresent");
              // A missing downloadUrl becomes an empty string, while a missing digest yields null
              // rather than Optional.empty(), so the processor gets either a present Optional or
              // null.
              String downloadUrl = req.contains("downloadUrl") ? req.getString("downloadUrl") : "";
              Optional<String> sha256Digest =
                  req.contains("base64Sha256Digest")
                      ? Optional.of(req.getString("base64Sha256Digest"))
                      : null;

              String recordingJobId = req.getString("recordingJobId");
              String lastRecInstance = null;
              if (req.contains("lastRecInstance")) {
                lastRecInstance = req.getString("lastRecInstance");
              }

              // This request is built on the caller's ctx and handed to processCASEditRecording
              // together with its response, rather than dispatched here.
              ActionRequest sco_edit_req = new ActionRequest(new HashMap<>(), ctx);
              ActionResponse sco_edit_res = new ActionResponse();
              sco_edit_req.set("sco-id", recordingScoId);
              sco_edit_req.set("edit-info", true);
              sco_edit_req.set("version", req.getLong("version"));
              sco_edit_req.set("edited-duration", formattedDuration);
              sco_edit_req.set("cas-edit-recording", true);
              CASRecordingProcessor.processCASEditRecording(
                  ctx,
                  downloadUrl,
                  sha256Digest,
                  recordingScoId,
                  req.getLong("version"),
                  channelTicket,
                  recordingJobId,
                  formattedDuration,
                  byteCount,
                  sco_edit_req,
                  sco_edit_res,
                  isCASDeliveredRecording,
                  isCaptioningPresent,
                  lastRecInstance);

              // For delivered recordings, the previous version is then deleted; for example,
              // version 3 sends a delete event for version 2.
              if (isCASDeliveredRecording) {
                CASEventQueue.sendCASEditRecordingVersionDeleteEvent(
                    accountId, recordingScoId.getDatabaseId(), (req.getLong("version") - 1));
              }
            } catch (Throwable e) {
              // Catching Throwable keeps the edit failure from reaching the outer wrapper, so this
              // branch returns normally once the lock is released.
              logger.error("{} error in handling cmsRecordingEditDone event: {}", xRequestId, e);
            } finally {
              // Both values are read again from the request, because the ones inside the try are
              // out of scope in finally.
              recordingScoId = req.getId("recordingScoId");
              Long requestTs = req.getLong("requestTs");

              CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, requestTs);
            }
            return;
          }
        // A failed replace releases the lock and returns. A timestamp that does not match the
        // stored lock returns without releasing it, leaving that lock to the request that holds
        // it. Only a matching success runs the replace and then releases.
        case "cmsReplaceRecordingReady":
          {
            boolean status = req.getBoolean("isSuccessful");
            Long requestTs = req.getLong("requestTs");
            Id recordingScoId = req.getId("recordingScoId");
            String duration = req.getString("duration");
            Long newVersion = req.getLong("newVersion");

            if (!status) {
              logger.error(
                  "CMS-REPLACE-RECORDING-EVENT sco: {}, requestTs: {}, newVersion: {} - Recording replace by cas failed, releasing the lock",
                  recordingScoId.getDatabaseId(),
                  requestTs,
                  newVersion);
              CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, requestTs);
              return;
            }

            Row recProcessTs =
                ACLDAL.getAclFieldValueById(ctx, recordingScoId, FieldName.AF_RECORDING_PROCESS_TS);
            // A null stored value counts as 0, so a request with a real timestamp then stops at
            // the mismatch check below.
            Long processTs = recProcessTs.isNull("value") ? 0L : recProcessTs.getLong("value");

            if (!processTs.equals(requestTs)) {
              logger.warn(
                  "CMS-REPLACE-RECORDING-EVENT sco: {}, requestTs: {}, newVersion: {}, lock: {} - Request Timestamp does not match lock",
                  recordingScoId.getDatabaseId(),
                  requestTs,
                  newVersion,
                  processTs);
              return;
            }

            // Same millisecond-to-"HH:MM:SS" conversion as the edit branch: "3600000" becomes 3600
            // s, which formats as "01:00:00".
            duration = duration.isEmpty() ? "0" : duration;
            float dur = Float.parseFloat(duration);
            int recordingDuration = Math.round(dur / 1000);
            String formattedDuration =
                new Formatter()
                    .format(
                        "%02d:%02d:%02d",
                        recordingDuration / 3600, (recordingDuration / 60) % 60, recordingDuration % 60)
                    .toString();

            logger.info(
                "CMS-REPLACE-RECORDING-EVENT sco: {}, requestTs: {}, newVersion: {}, duration: {}",
                recordingScoId.getDatabaseId(),
                requestTs,
                newVersion,
                formattedDuration);
            ActionRequest sco_replace_req = new ActionRequest(new HashMap<>(), ctx);
            ActionResponse sco_replace_res = new ActionResponse();
            sco_replace_req.set("sco-id", recordingScoId);
            sco_replace_req.set("newVersion", newVersion.toString());
            sco_replace_req.set("replaced-duration", formattedDuration);
            sco_replace_req.set("cas-replace-recording", true);
            sco_replace_req.set("replace-info", true);
            // An exception here skips the lock release below and reaches the outer catch as
            // InternalError.
            CASRecordingProcessor.processCASReplaceRecording(
                ctx,
                req,
                recordingScoId,
                true,
                newVersion,
                formattedDuration,
                sco_replace_req,
                sco_replace_res);
            logger.info(
                "CMS-REPLACE-RECORDING-EVENT sco: {}, requestTs: {}, newVersion: {} - Freeing the lock after successful replace",
                recordingScoId.getDatabaseId(),
                requestTs,
                newVersion);
            CASRecordingProcessor.tryToReleaseRecordingScoLock(ctx, recordingScoId, requestTs);

            return;
          }
        // Here an asset mismatch is not caught, so it fails the event as InternalError before any
        // routing, instead of terminating a recording.
        case "cmsCaptioningStarted":
          {

            verifyThatAssetIsForLatestMeetingVersion(ctx, scoId, assetId);

            String routedCaptioningEventToServer = routeToCorrectServer(ctx, scoId, req, resp);
            if (routedCaptioningEventToServer != null) {
              logger.info(
                  "{} event re-routed to correct server: {}",
                  xRequestId,
                  routedCaptioningEventToServer);
              return;
            }

            String captionToken = req.getString("captionToken");
            String roomId = req.getString("roomId");

            processCASCaptioningStartedResponse(ctx, scoId, captionToken, roomId);
            return;
          }
        // Optional parameters stay null when absent, and handleTranscribeRecording logs and
        // swallows its own exceptions, so this branch returns normally.
        case "transcribeRecording":
          {
            /*
             * Common parameters for all the transcribe recording events 1. eventName - Name
             * of the event; Valid values are transcribeRecordingInitiated and
             * transcribeRecordingCompleted 2. recordingScoId - recordingScoId of the
             * recording for which transcription is being initiated 3. version - version in
             * which transcription is being generated 4. isSuccessful - TRUE if transcribing
             * in initiation or completion was successful else FALSE
             *
             * Optional parameters: captionFileName - name of the vtt file which is
             * generated as a part of transcription, downloadUrl - download url of the vtt
             * file, base64Sha256Digest - sha of the vtt file
             */
            String eventName = req.getString("eventName");
            Id recordingScoId = req.getId("recordingScoId");
            String version = req.getString("version");
            Boolean status = req.getBoolean("isSuccessful");
            String downloadUrl = null;
            String sha256Digest = null;
            String captionFileName = null;
            if (req.contains("captionFileName")) {
              captionFileName = req.getString("captionFileName");
            }
            if (req.contains("downloadUrl")) {
              downloadUrl = req.getString("downloadUrl");
            }
            if (req.contains("base64Sha256Digest")) {
              sha256Digest = req.getString("base64Sha256Digest");
            }

            handleTranscribeRecording(
                ctx, eventName, recordingScoId, version, status, downloadUrl, sha256Digest, captionFileName);
            return;
          }
        case "cmsMediaConversionUpdate":
        {
          // The sco id comes from the request, replacing the null left by the skipped
          // channel-ticket lookup.
          scoId = req.getId("scoId");
          long scoVersion = req.getLong("scoVersion");
          String ConversionStatus = req.getString("status");
          try {
            Row scoInfo = ctx.fetch(new Sco(scoId));
            // An update for a sco version other than the current one is ignored, so a late result
            // for an old version cannot overwrite newer state.
            if (scoInfo.getLong(Sco.VERSION) != scoVersion)
              return;
            JSONObject conversionResponse = new JSONObject();
            conversionResponse.put("jobId", req.getString("jobId"));
            conversionResponse.put("requestToken", req.getString("requestToken"));
            conversionResponse.put("status", ConversionStatus);

            AclField statusAcl = new AclField(scoId, FieldName.AF_HLS_ENABLED_CONTENT);
            // "COMPLETE" marks the HLS action complete and stores true; "ERROR" adds the failure
            // reason, marks it errored and stores false. Both comparisons ignore case.
            if ("COMPLETE".equalsIgnoreCase(ConversionStatus)) {
              HlsConversionManager.hlsConversionActionUpdate(ctx, scoId, Action.STATUS_COMPLETE, conversionResponse.toString());
              statusAcl.set(AclField.VALUE, "true");
            } else if ("ERROR".equalsIgnoreCase(ConversionStatus)) {
              conversionResponse.put("failureReason", req.getString("failureReason"));
              HlsConversionManager.hlsConversionActionUpdate(ctx, scoId, Action.STATUS_ERROR, conversionResponse.toString());
              statusAcl.set(AclField.VALUE, "false");
            }
            ctx.update(statusAcl);
          } catch(Exception e) {
            logger.error("Error while updating HLS conversion status for scoId: {}, version: {}", scoId.getDatabaseId(), scoVersion, e);
          }
          return;
        }
        default:
          // Unknown ids throw, and the catch below wraps the exception as InternalError.
          throw new Exception("" + xRequestId + " unhandled eventId: " + eventId);
      }
    } catch (Throwable e) {
      throw new StatusException.InternalError(e);
    }
  }

  /**
   * Sets the transcription status field to "F" on any failure and to "C" on success; a successful
   * initiation changes nothing. A null status throws NullPointerException on unboxing, which the
   * outer catch logs like any other exception.
   */
  private void handleTranscribeRecording(
      final Context ctx,
      String eventName,
      Id recordingScoId,
      String version,
      Boolean status,
      String downloadUrl,
      String sha256Digest,
      String captionFileName) {
    try {
      switch (eventName) {
        case "transcribeRecordingInitiated":
          {
            if (!status) {
              AclField af = new AclField(recordingScoId, FieldName.AF_TRANSCRIBE_RECORDING_STATUS);
              af.set(AclField.VALUE, "F");
              ctx.update(af);
            }
            break;
          }
        case "transcribeRecordingCompleted":
          {
            if (status) {
              // download the vtt into the recording folder unless CAS delivered, then update db
              // entries
              boolean isCasDeliveredRecording = isCASDeliveredSco(ctx, recordingScoId);
              // Only non-delivered recordings have the VTT downloaded into the versioned recording
              // folder. A failed download sets status "F" and skips the caption rows, so no
              // captions are recorded without a file.
              if (!isCasDeliveredRecording) {
                try {
                  File targetFolder =
                      CASRecordingProcessor.getTargetRecordingFolderWithVersion(
                          ctx, recordingScoId, version);
                  CASRecordingProcessor.downloadVTTFile(downloadUrl, sha256Digest, targetFolder);
                } catch (Exception e) {
                  AclField af =
                      new AclField(recordingScoId, FieldName.AF_TRANSCRIBE_RECORDING_STATUS);
                  af.set(AclField.VALUE, "F");
                  ctx.update(af);
                  logger.info("Failed to download teh vtt in the required folder ", e);
                  break;
                }
              }
              // If the original version cannot be read, it falls back to "1". The check is a
              // string comparison, so version "2" is original only when the stored value is
              // exactly "2".
              String originalVersion = "1";
              try {
                originalVersion =
                    ACLDAL.getAclFieldValueById(
                            ctx, recordingScoId, FieldName.AF_RECORDING_ORIGINAL_VERSION)
                        .getString(AclField.VALUE);
              } catch (Exception e) {
                logger.info("Failed to update the captions details ", e);
              }
              boolean isOriginal = originalVersion.equals(version);
              // update the captions table
              RecCaption transcript = new RecCaption(recordingScoId);
              transcript.set(RecCaption.NAME, captionFileName);
              transcript.set(RecCaption.VERSION, version);
              transcript.set(RecCaption.SOURCE, RecCaption.GENERATED_ENUM);
              transcript.set(RecCaption.IS_ORIGINAL, isOriginal);
              ctx.update(transcript);

              // update the acl field
              AclField af = new AclField(recordingScoId, FieldName.AF_RECORDING_CAPTIONS_EXISTS);
              af.set(AclField.VALUE, "true");
              ctx.update(af);

              // Status "C" is written last, after the caption row and captions-exist flag, so a
              // failure before it leaves the status unchanged.
              af = new AclField(recordingScoId, FieldName.AF_TRANSCRIBE_RECORDING_STATUS);
              af.set(AclField.VALUE, "C");
              ctx.update(af);

            } else {
              AclField af = new AclField(recordingScoId, FieldName.AF_TRANSCRIBE_RECORDING_STATUS);
              af.set(AclField.VALUE, "F");
              ctx.update(af);
            }
            break;
          }
        default:
          logger.info("Unknown event name: {}", eventName);
          break;
      }
    } catch (Exception e) {
      logger.info("Got exception while handling transcribeRecording event: {}", e);
    }
  }

  /**
   * The ACL writes go through the caller's ctx before the abort check, so they stay in place even
   * when the recording sco is gone. The dispatch runs in its own Context and sends the start time
   * as epoch milliseconds from Date.getTime.
   */
  public static void processCASRecordingStartedResponse(
      Context ctx,
      Id meetingScoId,
      Id recordingScoId,
      Date casRecordingStartTime,
      boolean isCASDeliveredRecording)
      throws Exception {

    AclField field = new AclField();
    field.set(AclField.ID, recordingScoId);
    field.set(AclField.FIELD_ID, FieldName.AF_USE_WEBRTC_AUDIO_VIDEO);
    field.set(AclField.VALUE, "true");
    ctx.update(field);
    if (isCASDeliveredRecording) {
      AclField field2 = new AclField();
      field2.set(AclField.ID, recordingScoId);
      field2.set(AclField.FIELD_ID, FieldName.AF_CAS_DELIVERED_RECORDING);
      field2.set(AclField.VALUE, "true");
      ctx.update(field2);
    }

    Context aCtx = new Context("cas-recording-started");
    try {
      boolean isScoAborted = false;
      try {
        // NoData here means the recording sco no longer exists, so the meeting core is not told
        // that recording started.
        aCtx.fetch(new Sco(recordingScoId));
      } catch (StatusException.NoData e) {
        isScoAborted = true;
      }
      if (isScoAborted) {
        logger.info("Ignoring cas-recording-started due to aborted sco...");
        return;
      }
      ActionRequest casRecordingStart = new ActionRequest(new HashMap<>(), aCtx);
      casRecordingStart.set(Sco.ID, meetingScoId);
      casRecordingStart.set("recordingScoId", recordingScoId);
      casRecordingStart.set("recordingStartTime", casRecordingStartTime.getTime());
      ActionResponse response = new ActionResponse();
      aCtx.dispatch("cas-recording-started", casRecordingStart, response);
    } finally {
      aCtx.close();
    }
  }

  /**
   * Builds and dispatches the captioning start request in a Context of its own that is closed even
   * if the dispatch throws.
   */
  public static void processCASCaptioningStartedResponse(
      Context ctx, Id meetingScoId, String captionToken, String roomId) throws Exception {
    Context aCtx = new Context("cas-captioning-started");
    try {
      ActionRequest casCaptioningStart = new ActionRequest(new HashMap<>(), aCtx);
      casCaptioningStart.set(Sco.ID, meetingScoId);
      casCaptioningStart.set("captionToken", captionToken);
      casCaptioningStart.set("roomId", roomId);
      ActionResponse response = new ActionResponse();
      aCtx.dispatch("cas-captioning-started", casCaptioningStart, response);
    } finally {
      aCtx.close();
    }
  }

  /**
   * The event name both names the new Context and selects the status: "cmsRecordingStarted" sends
   * "A" and any other name sends "D". Both calls in this file pass "cmsRecordingStarted".
   */
  public static void terminateRecording(String eventName, String channelTicket, Id scoId)
      throws Exception {
    Context aCtx = new Context(eventName);
    try {
      ActionResponse response = new ActionResponse();
      ActionRequest request = new ActionRequest(new HashMap<>(), aCtx);
      request.set(
          "status", "cmsRecordingStarted".equals(eventName) ? "A" : "D");
      request.set("channel-ticket", channelTicket);
      request.set("sco-id", scoId);
      aCtx.dispatch("meeting-register-recording", request, response);
    } finally {
      aCtx.close();
    }
  }

  /**
   * Handles "webrtc-info", which reads a row through ConnectApplicationServerDAL using the
   * request's parameters. It is created in the outer class's static block, so it exists once
   * CASActionHandler is loaded.
   */
  static class WebRTCInfo extends ActionHandler {
    @Override
    public String getName() {
      return "webrtc-info";
    }

    @Override
    public int getUpdate() {
      return 1;
    }

    @Override
    public long getAccess() {
      return 5L;
    }

    @Override
    public String getModuleId() {
      return "SCO";
    }

    @Override
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      // Adds the "webrtc-info" element only when a row was found; otherwise the response stays
      // empty and no error is raised.
      logger.info("webrtc-info: " + req);
      Row webRTCInfo = ConnectApplicationServerDAL.getWebRTCInfoRow(ctx, req);
      if (webRTCInfo != null) resp.add("webrtc-info", webRTCInfo);
    }
  }
}
