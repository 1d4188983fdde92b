/*
 * Declares a record, backed by Info, that pairs an asset id with a host id, declared as a subkey,
 * and a single-character status. The status enum names five states, each stored as its character
 * widened to long, and validate accepts every record unchanged.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class AssetHost
    extends Info {
  private static final Logger logger = Logger.getLogger(AssetHost.class);
  private static final Info.Fields fields = new Info.Fields("PPS_ASSET_HOSTS");

  @Override
  protected Info.Fields getFields() { return fields; }

  public static final String ID = fields.primaryKey("asset-id");
  public static final String HOST_ID = fields.addSubkey("host-id");
  public static final String STATUS = fields.addChar("status");

  /**
   * Codes are characters widened to long, so 'R' is registered as 82 and 'X' as 88; each name
   * carries the asset-host- prefix, unlike the bare names in the status enum of Action.
   */
  public static final Info.Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
  public static final String STATUS_READY = ENUM_STATUS.add((long)'R', "asset-host-ready");
  public static final String STATUS_PENDING = ENUM_STATUS.add((long)'P', "asset-host-pending");
  public static final String STATUS_DELETED = ENUM_STATUS.add((long)'X', "asset-host-deleted");
  public static final String STATUS_INVALIDATE = ENUM_STATUS.add((long)'I', "asset-host-invalidated");
  public static final String STATUS_WORKING = ENUM_STATUS.add((long)'W', "asset-host-working");

  //Object constructor for inserting values into the DB
  public AssetHost() {}

  //Object constructor for getting values from the DB
  public AssetHost(Row row) {
    super(row);
  }

  //Object constructor for getting a specific Id
  public AssetHost(Id id) throws StatusException {
    set(ID, id);
  }

  @Override
  protected void validate(Context ctx, List<StatusException> es)
      throws StatusException.Invalid {
  }
}
