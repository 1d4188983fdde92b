/*
 * Defines the stored record for recording captions in PPS_RECORDING_CAPTIONS, keyed by sco-id,
 * with a name, version, three flags and a source. The source is stored as a numeric code that
 * ENUM_SOURCE maps to a name. validate adds no checks of its own.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/**
 * RecCaption: Info-based datatype for recording captions
 */
public class RecCaption extends Info {

    private static final Fields fields = new Fields( "PPS_RECORDING_CAPTIONS" );

    //---------- fields
    public static final String
        SCO_ID = fields.primaryKey( "sco-id" ),
        NAME  = fields.addString ("recording-caption-name", 1, 255),
        VERSION = fields.addLong("version"),
        SOURCE = fields.addId("recording-caption-source"),
        IS_DIARISED = fields.addBoolean("is-diarised"),
        IS_CUMULATIVE = fields.addBoolean("is-cumulative"),
        IS_ORIGINAL = fields.addBoolean("is-original");

    /**
     * Maps the stored source code to a name: 1 auto-cc, 2 manual, 3 generated.
     */
    public static final Info.Enum ENUM_SOURCE = fields.addEnum( SOURCE );

    public static final String
        AUTO_CC_ENUM = ENUM_SOURCE.add ( 1, "auto-cc" ),
        MANUAL_ENUM = ENUM_SOURCE.add ( 2, "manual" ),
        GENERATED_ENUM = ENUM_SOURCE.add ( 3, "generated" );

    /**
     * Converts a source name to its code, for example "manual" gives 2; an unknown name gives -1,
     * which callers must test for before storing it.
     */
    public static long getSourceId(String sourceName) {
        return ENUM_SOURCE.contains(sourceName) ? ENUM_SOURCE.getEnumValue(sourceName) : -1;
    }

    @Override protected Fields getFields(){ return fields; }
    @Override protected void validate( Context ctx,
                                       List<StatusException> es )
            throws StatusException.Invalid{
    }
    public RecCaption(){
        super();
    }

    /**
     * Builds a caption holding only its sco-id key; set may throw StatusException.
     */
    public RecCaption(Id primaryId) throws StatusException {
        super();
        set(SCO_ID, primaryId);
    }
}
