/*
 * Represents one membership of a principal in a group, stored in PPS_GROUP_MEMBERS with group id
 * and principal id together as the key. After each write it keeps the ACL rollup in step.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.AclRollupManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class GroupMember extends Info {
    private final static Logger logger = Logger.getLogger(GroupMember.class);
    private static final Fields fields = new Fields("PPS_GROUP_MEMBERS");

    protected Fields getFields()
    {
        return fields;
    }


    public static final String GROUP_ID = fields.primaryKey("group-id");
    public static final String PRINCIPAL_ID = fields.primaryKey("principal-id");

    public GroupMember()
    {
    }

    public GroupMember(Row row)
    {
        super(row);
    }

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
    {
    }

	/**
	 * Any call with isDelete false goes to addGroupMembership, so a write that is not a delete
	 * sends the same group and principal pair to the rollup again.
	 */
	protected void onAfterUpdate(Context ctx, boolean isDelete) throws Exception {
		if (isDelete)
			AclRollupManager.deleteGroupMembership(ctx, getId(GROUP_ID), getId(PRINCIPAL_ID));
		else
			AclRollupManager.addGroupMembership(ctx, getId(GROUP_ID), getId(PRINCIPAL_ID));
	}

}
