/*
 * Describes a link between two sco entries within a curriculum, stored in PPS_LEARNING_PATH. The
 * curriculum id is the primary key, the current and target sco ids are further keys, and a path
 * type code completes the row. Path type values fall into three groups: prereq codes 0 to 3,
 * preass codes 4 to 7, and completion codes 8 and 9. The access names at the end are plain
 * strings, not enum values tied to a column.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class LearningPath extends Info
{
    private final static Logger logger = Logger.getLogger(LearningPath.class);
    private static final Fields fields = new Fields("PPS_LEARNING_PATH");

    protected Fields getFields()
    {
        return fields;
    }

    public LearningPath()
    {
    }

    public LearningPath(Row row)
    {
        super(row);
    }

    /**
     * Sets all three key columns, so the object names one path row; the path type is left unset.
     */
    public LearningPath(Id curriculumId, Id currentScoId, Id targetScoId)
        throws StatusException
    {
        set(CURRICULUM_ID, curriculumId);
        set(CURRENT_SCO_ID, currentScoId);
        set(TARGET_SCO_ID, targetScoId);
    }

    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid
    {
    }


    /**
     * These constants sit below the constructors but still run after fields is created at the top.
     * Static initializers follow textual order, while constructors run only later.
     */
    public static final String CURRICULUM_ID = fields.primaryKey("curriculum-id");
    public static final String CURRENT_SCO_ID = fields.addKey("current-sco-id");
    public static final String TARGET_SCO_ID = fields.addKey("target-sco-id");
    public static final String PATH_TYPE = fields.addLong("path-type");
    // plain name, not registered as a table field
    public static final String ACCESS = "access";

    public static final Enum ENUM_PATH_TYPE = fields.addEnum(CURRICULUM_ID, PATH_TYPE);
    public static final String PREREQ_NONE = ENUM_PATH_TYPE.add(0, "prereq-none");
    public static final String PREREQ_REQUIRED = ENUM_PATH_TYPE.add(1, "prereq-required");
    public static final String PREREQ_SUGGESTED = ENUM_PATH_TYPE.add(2, "prereq-suggested");
    public static final String PREREQ_HIDDEN = ENUM_PATH_TYPE.add(3, "prereq-hidden");
    public static final String PREASS_NONE = ENUM_PATH_TYPE.add(4, "preass-none");
    public static final String PREASS_OPTIONAL = ENUM_PATH_TYPE.add(5, "preass-optional");
    public static final String PREASS_BLOCKED = ENUM_PATH_TYPE.add(6, "preass-blocked");
    public static final String PREASS_HIDDEN = ENUM_PATH_TYPE.add(7, "preass-hidden");
    public static final String COMPLETION_NONE = ENUM_PATH_TYPE.add(8, "completion-none");
    public static final String COMPLETION_REQUIRED = ENUM_PATH_TYPE.add(9, "completion-required");


    /**
     * Unlike the path type values, these are not registered through an enum, so nothing in this
     * class maps them to stored codes.
     */
    public static final String ACCESS_OPEN = "access-open";
    public static final String ACCESS_PASS = "access-pass";
    public static final String ACCESS_OPTIONAL = "access-optional";
    public static final String ACCESS_BLOCKED = "access-blocked";
    public static final String ACCESS_HIDDEN = "access-hidden";
}
