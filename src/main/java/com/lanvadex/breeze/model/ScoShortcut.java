/*
 * Maps rows of PPS_SCO_SHORTCUTS, where both acl-id and sco-id are declared with primaryKey and
 * type is a plain long. There is no key constructor, so keys come from a Row or are set after the
 * no-arg constructor; all instances share the static schema through getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class ScoShortcut extends Info {
    private static final Logger logger = Logger.getLogger(ScoShortcut.class);

    private static final Fields fields = new Fields("PPS_SCO_SHORTCUTS");
    public static final String ACL_ID = fields.primaryKey("acl-id");
    public static final String SCO_ID = fields.primaryKey("sco-id");
    public static final String TYPE = fields.addLong("type");

    protected Fields getFields() {
        return fields;
    }

    public ScoShortcut() {}
    public ScoShortcut(Row row) { super(row); }

    /**
     * Empty, so this record adds nothing to es.
     */
    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {
    }

}
