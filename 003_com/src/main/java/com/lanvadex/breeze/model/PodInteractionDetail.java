/*
 * Maps rows of the PPS_POD_INTERACTION_DETAIL table through a static Fields registry that is built
 * when the class initializes, and exposes each column name as a public constant for use with the
 * inherited set and get calls. The remaining string constants name pod types and entry keys; they
 * are never registered with the registry, so they add no columns.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PodInteractionDetail extends Info
{

    private static final Logger logger = LogManager.getLogger(PodInteractionDetail.class);

    static private final Fields fields = new Fields("PPS_POD_INTERACTION_DETAIL");
    @Override
    protected Fields getFields() { return fields; }

    public static final String SCO_ID = fields.addId("sco-id");
    /**
     * Declared through primaryKey, as ASSET_ID below also is.
     */
    public static final String ID = fields.primaryKey("pod-interaction-detail-id");
    /**
     * The payload column accepts any string of at least one character, with Integer.MAX_VALUE as
     * its upper length bound.
     */
    public static final String DATA = fields.addString("pod-interaction-detail-data", 1, Integer.MAX_VALUE);
    public static final String ASSET_ID = fields.primaryKey("asset-id");
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_MODIFIED = fields.addModified();

    /**
     * The constants from here down to the type names are plain literals, not registered through
     * fields, so they name no table columns.
     */
    public static final String POD_TYPE = "podType";
    public static final String FEATURE_NAME = "featureName";
    public static final String FEATURE_VALUE = "featureValue";
    public static final String QUESTION_TIME = "questionTime";
    public static final String IS_RESPONSE = "isReponse";
    public static final String RESPONSES = "responses";
    public static final String RESPONSE_ID = "responseId";
    public static final String RESPONSE_TIME = "responseTime";
    public static final String USER_ID = "userId";
    public static final String ANSWER = "answer";
    public static final String IS_PRIVATE = "isPrivate";
    public static final String SESSION_ID = "sessionId";
    public static final String GUEST_WEBLINKS = "guestWeblinks";
    public static final String TIMESTAMP = "timeStamp";
    public static final String POD_ID = "podID";
    public static final String CHAT_PODS = "chatPods";
    public static final String ISPPOD_INPOA = "isPodInPOA";

    public static final String TYPE_POLL = "poll";
    public static final String TYPE_QnA = "qna";
    public static final String TYPE_WEBLINKS = "weblinks";
    public static final String TYPE_FILESHARE = "fileShare";
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_ATTENDEE = "attendee";
    public static final String TYPE_SURVEY = "survey";

    public PodInteractionDetail()
    {

    }

    public PodInteractionDetail( Row row )
    {
        super( row );
    }

    /**
     * Only the sco id is set here, and the other columns stay unset until the caller fills them;
     * set may raise StatusException.Invalid.
     */
    public PodInteractionDetail( Id scoId ) throws StatusException.Invalid
    {
        set(SCO_ID, scoId);

    }

    /**
     * Adds nothing to es, so this class imposes no field checks of its own.
     */
    @Override
    protected void validate( Context ctx, List<StatusException> es ) throws StatusException.Invalid
    {

    }

}
