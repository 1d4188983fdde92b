/*
 * Declares a record, backed by Info and keyed by asset id, that stores a filename, width, height,
 * a mime type, optional HTML5 and SWF alternative filenames and a parameter string. It also
 * publishes shared mime type strings, and its validate accepts every record unchanged.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class AssetEntry
    extends Info {
  private static final Logger logger = Logger.getLogger(AssetEntry.class);
  private static final Info.Fields fields = new Info.Fields("PPS_ASSET_ENTRIES");

  @Override
  public Info.Fields getFields() { return fields; }

  public static final String ID = fields.primaryKey("asset-id");
  public static final String FILENAME = fields.addString("filename", 1, 254);
  public static final String WIDTH = fields.addLong("width");
  public static final String HEIGHT = fields.addLong("height");
  public static final String MIMETYPE = fields.addString("mime-type", 1, 64);
  /**
   * Both alternative filenames allow length 0, unlike FILENAME, which needs at least 1 character.
   */
  public static final String FILENAME_HTML5 = fields.addString("filename-html5", 0, 254);
  public static final String FILENAME_SWF = fields.addString("filename-swf", 0, 254);
  public static final String PARAMETERS = fields.addString("parameters", 0, 2048);
  /** Not columns: the mime types worked out from FILENAME_HTML5 and FILENAME_SWF. */
  public static final String MIMETYPE_HTML5 = "mime-type-html5", MIMETYPE_SWF = "mime-type-swf";

  public static final String MIME_DEFAULT = "default.entry";
  /**
   * MIME_TL_IMAGE and MIME_TL_TEXT hold only the top-level part with its slash, so they suit
   * prefix tests such as "image/jpeg".startsWith(MIME_TL_IMAGE), not equality checks.
   */
  public static final String MIME_TL_IMAGE = "image/";
  public static final String MIME_TL_TEXT = "text/";
  public static final String MIME_SWF = "application/x-shockwave-flash";
  public static final String MIME_PDF = "application/pdf";
  public static final String MIME_JPEG = "image/jpeg";
  public static final String MIME_HTML = "text/html";
  public static final String MIME_XML = "text/xml";
  public static final String MIME_FLV = "video/x-flv";
  public static final String MIME_MP4 = "video/mp4";
  public static final String MIME_A_MPEG = "audio/mpeg";
  public static final String MIME_ASC = "text/x-flashcom-source";

  static {
    // Static initializers run in textual order, so FILENAME and MIMETYPE are already registered
    // when this block looks them up.
    fields.fields.get(FILENAME).special = 2;
    fields.fields.get(MIMETYPE).special = 6;
  }

  //Object constructor for inserting values into the DB
  public AssetEntry() {}

  //Object constructor for getting values from the DB
  public AssetEntry(Row row) {
    super(row);
  }

  //Object constructor for getting a specific Id
  public AssetEntry(Id id) throws StatusException {
    set(ID, id);
  }

  @Override
  protected void validate(Context ctx, List<StatusException> es)
      throws StatusException.Invalid {
  }
}
