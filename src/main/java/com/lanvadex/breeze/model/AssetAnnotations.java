/*
 * Declares a record, backed by Info and keyed by asset id, that holds a filename, an annotation
 * type of 0 for folder or 1 for file, a byte count, a principal id and a creation date. Its
 * validate accepts every record unchanged.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class AssetAnnotations
    extends Info {
  private static final Logger logger = Logger.getLogger(AssetAnnotations.class);
  private static final Info.Fields fields = new Info.Fields("PPS_ASSET_ANNOTATIONS");

  /**
   * Public here, which is wider than the protected override in Action and Asset.
   */
  @Override
  public Info.Fields getFields() { return fields; }

  public static final String ID = fields.primaryKey("asset-id");
  public static final String FILENAME = fields.addString("filename", 1, 254);
  public static final String TYPE = fields.addLong("annotation-type");
  public static final String BYTE_COUNT = fields.addLong("BYTE_COUNT");
  public static final String PRINCIPAL_ID = fields.addId("principal-id");
  public static final String DATE_CREATED = fields.addCreated();

  public static final Info.Enum ENUM_TYPE = fields.addEnum(TYPE, TYPE);
  public static final String TYPE_FOLDER = ENUM_TYPE.add(0, "folder");
  public static final String TYPE_FILE = ENUM_TYPE.add(1, "file");

  static {
    // Runs after FILENAME is declared, since static initializers execute in textual order, so the
    // lookup finds its entry.
    fields.fields.get(FILENAME).special = 2;
  }

  //Object constructor for inserting values into the DB
  public AssetAnnotations() {}

  //Object constructor for getting values from the DB
  public AssetAnnotations(Row row) {
    super(row);
  }

  //Object constructor for getting a specific Id
  public AssetAnnotations(Id id) throws StatusException {
    set(ID, id);
  }

  @Override
  protected void validate(Context ctx, List<StatusException> es)
      throws StatusException.Invalid {
  }
}
