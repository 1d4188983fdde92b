package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** The node of every object (principal, sco, account) in the permission tree, one row of PPS_ACLS. */
public class Acl extends Info
{
    private static final Fields fields = new Fields("PPS_ACLS");

    public static final String
        ID = fields.primaryKey("acl-id"),
        PARENT_ID = fields.addId("parent-acl-id"),
        OWNER_PRINCIPAL_ID = fields.addId("owner-principal-id");

    @Override protected Fields getFields() { return fields; }

    public Acl() { }
    public Acl(Row row) { super(row); }
    public Acl(Context ctx, Row row) { super(ctx, row); }
    public Acl(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }

    /** Placing the node under a parent keeps pps_acl_rollup, the closure of the tree, up to date. */
    @Override protected void onAfterUpdate(Context ctx, boolean isDelete) throws Exception
    {
        if (!isDelete && contains(PARENT_ID) && !isNull(PARENT_ID))
            com.adobe.connect.dal.CoreDAL.setParent(ctx, getId(ID), getId(PARENT_ID));
    }
}
