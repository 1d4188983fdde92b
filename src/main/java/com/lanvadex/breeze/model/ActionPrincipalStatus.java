/*
 * Declares a record, backed by Info, that holds one status character for each pair of action id
 * and principal id, both declared with addKey. The three-argument constructor fills the key pair
 * and status for insertion, and validate accepts every record without checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class ActionPrincipalStatus
    extends Info {
  private static final Logger logger = Logger.getLogger(ActionPrincipalStatus.class);
  private static final Info.Fields fields = new Info.Fields("PPS_ACTION_PRINCIPAL_STATUS");

  @Override
  protected Info.Fields getFields() { return fields; }

  public static final String ID = fields.addKey("action-id");

  public static final String PRINCIPAL_ID = fields.addKey("principal-id");

  public static final String STATUS = fields.addChar("status");

  //Object constructor for inserting values into the DB
  public ActionPrincipalStatus() {
  }

  /**
   * Declared to throw Exception, so callers must handle any failure from the three set calls.
   */
  public ActionPrincipalStatus(Id id, Id principalId, String status) throws Exception{
    set(ID, id);
    set(PRINCIPAL_ID, principalId);
    set(STATUS, status);
  }

  @Override
  protected void validate(Context ctx, List<StatusException> es)
      throws StatusException.Invalid {
  }

}
