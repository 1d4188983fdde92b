/*
 * Adds a list of downloadable contents to the response for a meeting sco. It dispatches
 * sco-contents, follows each listed item's source chain to its original sco, and keeps one entry
 * per original, ordered by ascending content sco id. For each kept entry it picks a type from the
 * icon and the available assets, then builds view and download URLs. Recordings also get a
 * captions entry when captions.json exists. getContentRespRow gives every entry the same fields.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoLinkContents {
  private static final Logger logger = LogManager.getLogger(ScoLinkContents.class);


  /**
   * Does nothing for any sco type other than meeting. The request must carry sco-id, and it is
   * reused for the sco-contents dispatch.
   */
  public static void addLinks(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
    Id scoId = req.getId("sco-id");
    Row scoInfo = ctx.fetch(new Sco(scoId));
    if(!Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) return;
    ActionResponse scResp = new ActionResponse();
    ctx.dispatch("sco-contents", req, scResp);
    List<Row> scos = ((Rows)scResp.getResponse("scos")).toList();
    Map<Long,Long> srcScoMap = new HashMap<>();
    Map<Long,Row> sourceScoMap = new HashMap<>();
    // A TreeMap, so the second loop visits items by ascending id, and the lowest id wins among
    // items that share an original.
    Map<Long,Row> contentScoMap = new TreeMap<>();

    for (Row sco : scos) {
      // If any fetch along the chain throws, the item is logged and left out of every map.
      try {
        Long scoIdVal = sco.getLong(Sco.ID);
        Row original = sco;
        // follow the source chain to the original sco
        while (sco.contains(Sco.SOURCE_ID) && !sco.isNull(Sco.SOURCE_ID)) {
          Sco contentRef = new Sco();
          contentRef.set(Sco.ID, sco.getId(Sco.SOURCE_ID));
          sco = ctx.fetch(contentRef);
        }
        contentScoMap.put(scoIdVal, original);
        sourceScoMap.put(sco.getLong(Sco.ID), sco);
        srcScoMap.put(scoIdVal, sco.getLong(Sco.ID));
      } catch (Exception e) {
        logger.error("error processing content ", e);
      }
    }
    Set<Long> addedSourceIdsSet = new HashSet<>();
    List<Row> cntResRows = new ArrayList<>();
    for (long id : contentScoMap.keySet()) {
      Row sco = contentScoMap.get(id);
      String url = sco.getString(Sco.URL);
      String type = sco.getString(Sco.TYPE);
      String icon = sco.getString(Sco.ICON);
      String name = sco.getString(Sco.NAME), title = name;
      String duration = null;
      String editedDuration = null;
      // Type, icon and names come from the original sco, and a second item with the same original
      // is skipped.
      if (srcScoMap.containsKey(id)) {
        long sid = srcScoMap.get(id);
        if (addedSourceIdsSet.contains(sid)) {
          logger.info("skipping duplicate link {}", id + " with sid" + sid);
          continue;
        }
        addedSourceIdsSet.add(sid);
        Row srcSco = sourceScoMap.get(sid);
        type = srcSco.getString(Sco.TYPE);
        icon = srcSco.getString(Sco.ICON);
        name = srcSco.getString(Sco.NAME); title = name;

        if(srcSco.contains("duration") && !srcSco.isNull("duration")) {
          duration = srcSco.getString("duration");
        }

        if(srcSco.contains("recording-edited-duration") && !srcSco.isNull("recording-edited-duration")) {
          editedDuration = srcSco.getString("recording-edited-duration");
        }

        try {
          // The display name becomes the first content file name that does not start with a slash
          // and contains neither connect.pdf nor index.htm. Otherwise the original's name stays,
          // and the title keeps it either way.
          for (Row row : ScoDAL.getContentFileName(ctx, String.valueOf(sid)).toList()) {
            String contentFileName = row.getString(AssetEntry.FILENAME);
            if(contentFileName.startsWith("/") ||
                    contentFileName.contains("connect.pdf") ||
                    contentFileName.contains("index.htm"))
              continue;
            name = contentFileName;
            break;
          }
        } catch (Exception e) {
          logger.error("error getting content file name ", e);
        }
      }

      // Percent encoding, so "Q1 deck.pdf" becomes "Q1%20deck.pdf".
      String encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20");

      // Assets are looked up for the listed item's id and are keyed by asset type.
      Map assetMap = DataManager.getScoAssets(ctx, () -> id);
      boolean isSourcePresent = assetMap.containsKey(ScoAsset.TYPE_SOURCE);
      boolean isOutputPresent = assetMap.containsKey(ScoAsset.TYPE_OUTPUT);

      //process recording contents now
      if("archive".equals(icon) && isOutputPresent) {
        Row assetOutput = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
        File recOutputDir = new File(ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH));
        // A missing output folder triggers an asset-install dispatch. The captions check below
        // still uses this folder path.
        if(!recOutputDir.exists()) {
          logger.error("adding folder = " + recOutputDir);
          ActionRequest req1 = new ActionRequest(new HashMap(), ctx);
          req1.set("asset-id", assetOutput.getId(Asset.ID));
          ctx.dispatch("asset-install", req1, new ActionResponse(), true);
        }


        // Only one source step is taken here, unlike the full chain above.
        if(sco.contains(Sco.SOURCE_ID) && !sco.isNull(Sco.SOURCE_ID)) {
          sco = ctx.fetch(new Sco().set(Sco.ID, sco.getId(Sco.SOURCE_ID)));
        }
        String recName = sco.getString(Sco.NAME);
        cntResRows.add(getContentRespRow(sco, "recording", recName, "recording.mp4", duration, editedDuration,
                        sco.getString(Sco.URL), sco.getString(Sco.URL) + "?download=true"+ "&name=recording.mp4"));

        // The captions entry uses the same URL for viewing and downloading.
        File captionsFile = new File(recOutputDir.getPath() + "/captions.json");
        if(captionsFile.exists()) {
          cntResRows.add(getContentRespRow(sco, "caption", "captions.json", "captions.json", null, null,
                          sco.getString(Sco.URL) + "output/captions.json", sco.getString(Sco.URL) + "output/captions.json" ));
        }

        continue;
      }

      // These checks run in order and the first match wins. An item that matches none of them adds
      // no entry.
      if(("pdf2swf".equals(icon) || "pdf".equals(icon)) && isSourcePresent) {
        cntResRows.add(getContentRespRow(sco, "pdf", title, name, null, null,
                url + "source/" + encodedName, url + "source/" + encodedName + "?download=" + encodedName));
        continue;
      }

      if("producer-hybrid".equals(icon) && isSourcePresent) {
        cntResRows.add(getContentRespRow(sco, "ppt", title, name, null, null, url,
                url + "source/" + encodedName + "?download=" + encodedName));
        continue;
      }

      if("image".equals(icon) && isOutputPresent) {
        cntResRows.add(getContentRespRow(sco, "image", title, name, null, null, url,
                url + "output/" + encodedName + "?download=" + encodedName));
        continue;
      }

      if("mp4".equals(icon) && isOutputPresent) {
        cntResRows.add(getContentRespRow(sco, "mp4", title, name, duration, editedDuration, url,
                url + "output/" + encodedName + "?download=" + encodedName));
        continue;
      }

      // Any other icon with an output asset is listed with its icon name as the type.
      if(isOutputPresent) {
        cntResRows.add(getContentRespRow(sco, icon, title, name, duration, editedDuration, url,
                url + "output/" + encodedName + "?download=" + encodedName));
        continue;
      }
    }
    resp.add("contents", "content", Rows.getRows(cntResRows));
  }

  /**
   * Builds one response entry. Duration and edited duration may be null, as for pdf, ppt, image
   * and caption entries.
   */
  public static Row getContentRespRow(Row sco, String type, String title, String fileName, String duration, String editedDuration, String viewURL, String downloadURL)
          throws Exception {
    Row row = Row.emptyRow().set(Sco.DATE_MODIFIED, sco.getDate(Sco.DATE_MODIFIED))
            .set(Sco.DATE_CREATED, sco.getDate(Sco.DATE_CREATED)).set(Sco.ID, sco.getString(Sco.ID))
            .set("type", type).set("title", title).set("file-name", fileName).set("duration", duration)
            .set("recording-edited-duration", editedDuration).set("view-url", viewURL).set("download-url", downloadURL);
    return row;
  }
}
