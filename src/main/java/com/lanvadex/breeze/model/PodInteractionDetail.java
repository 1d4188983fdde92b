/*
 * Maps rows of PPS_POD_INTERACTION_DETAIL, each linking a sco-id and asset-id to one text payload
 * in pod-interaction-detail-data, along with created and modified dates. Beyond the column fields,
 * it declares plain string constants for property names and pod types. These are not registered
 * with fields and add no columns. An instance can be built empty, from a loaded Row, or from a sco
 * id.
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

/**
 * Interaction details recorded for a pod.
 */
@SuppressWarnings("compatibility:8804647172546624800")
public class PodInteractionDetail extends Info {

    private static final Logger logger = LogManager.getLogger(PodInteractionDetail.class);

    private static final Fields fields = new Fields("PPS_POD_INTERACTION_DETAIL");

    public static final String SCO_ID = fields.addId("sco-id");
    public static final String ID = fields.primaryKey("pod-interaction-detail-id");

    public static final String DATA = fields.addString("pod-interaction-detail-data", 1, 4000);
    public static final String ASSET_ID =  fields.primaryKey ("asset-id");
    public static final String DATE_CREATED = fields.addCreated();
    public static final String DATE_MODIFIED = fields.addModified();

    /**
     * Plain strings that are never passed to fields, so they never become columns. They must be
     * used exactly as spelled.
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
    public static final String ISPPOD_INPOA ="isPodInPOA";

    /**
     * Pod type names, kept apart from the property names above; like those, they add no columns.
     */
    public static final String TYPE_POLL = "poll";
    public static final String TYPE_QnA = "qna";
    public static final String TYPE_WEBLINKS = "weblinks";
    public static final String TYPE_FILESHARE = "fileShare";
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_ATTENDEE = "attendee";
    public static final String TYPE_SURVEY = "survey";

    @Override
    protected Fields getFields() {
        return fields;
    }

    public PodInteractionDetail() {
    }

    public PodInteractionDetail(Row row) {
        super(row);
    }

    /**
     * Only SCO_ID is set here, and every other column, including the primary key, is left unset.
     * Any StatusException.Invalid raised by set is passed on to the caller.
     */
    public PodInteractionDetail(Id scoId) throws StatusException.Invalid {
        set(SCO_ID, scoId);
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

    }

}
