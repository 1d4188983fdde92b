/*
 * Declares tree records keyed by tree-id, with an account-id key, a numeric type, a name (bounds 1
 * to 60) and a physical path (bounds 1 to 250). The type column holds long codes registered in
 * ENUM_TYPE, which has a non-negative set and a separate negative set. A static block adjusts the
 * type field after it is registered. A static helper checks domain-name characters without
 * touching any record state.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class Tree extends Info {
    private static final Logger logger = Logger.getLogger(Tree.class);

    private static final Fields fields = new Fields("PPS_TREES");

    public static final String ID = fields.primaryKey("tree-id");
    public static final String ACCOUNT_ID = fields.addKey("account-id");
    public static final String TYPE = fields.addLong("type");
    public static final String NAME = fields.addString( "name", 1, 60);
    public static final String PHYSICAL_PATH = fields.addString( "physical-path", 1, 250);

    public static final Enum ENUM_TYPE = fields.addEnum(ID, TYPE);
    public static final String TYPE_CONTENT = ENUM_TYPE.add(0L, "content");
    public static final String TYPE_COURSE = ENUM_TYPE.add(1L, "courses");
    public static final String TYPE_CANONICAL = ENUM_TYPE.add(2L, "canonical");
    public static final String TYPE_USER_CONTENT = ENUM_TYPE.add(3L, "user-content");
    public static final String TYPE_MEETING = ENUM_TYPE.add(4L, "meetings");
    public static final String TYPE_USER_MEETING = ENUM_TYPE.add(6L, "user-meetings");
    public static final String TYPE_ACCOUNT_CUSTOM = ENUM_TYPE.add(7L, "account-custom");
    public static final String TYPE_USER_COURSE = ENUM_TYPE.add(8L, "user-courses");
    public static final String TYPE_EVENT = ENUM_TYPE.add(9L, "events");
    public static final String TYPE_USER_EVENT = ENUM_TYPE.add(10L, "user-events");
    public static final String TYPE_SEMINAR = ENUM_TYPE.add(11L, "seminars");
    public static final String TYPE_TRAINING_CATALOG = ENUM_TYPE.add(12L, "training-catalog");
    public static final String TYPE_FORCED_ARCHIVES = ENUM_TYPE.add(13L, "forced-archives");
    public static final String TYPE_CHAT_TRANSCRIPTS = ENUM_TYPE.add(14L, "chat-transcripts");

    /**
     * The negative codes are registered in the same enum as the non-negative ones, so a stored -2
     * maps to my-meetings just as 4 maps to meetings.
     */
    public static final String
            TYPE_MY_CONTENT = ENUM_TYPE.add(-1L, "my-content"),
            TYPE_MY_MEETING = ENUM_TYPE.add(-2L, "my-meetings"),
            TYPE_MY_MEETING_TEMPLATES = ENUM_TYPE.add(-3L, "my-meeting-templates"),
            TYPE_SHARED_TEMPLATES = ENUM_TYPE.add(-4L, "shared-meeting-templates"),
            TYPE_MY_EVENTS = ENUM_TYPE.add(-5L, "my-events"),
            TYPE_MY_COURSES = ENUM_TYPE.add(-8L, "my-courses"),
            TYPE_MY_SCO = ENUM_TYPE.add(-9L, "my-sco"),
            TYPE_MY_TRAINING_TEMPLATES = ENUM_TYPE.add(-11L, "my-training-templates"),
            TYPE_SHARED_TRAINING_TEMPLATES = ENUM_TYPE.add(-12L, "shared-training-templates");

    static {
        // This must stay below the TYPE declaration, because static initialization runs top to
        // bottom and TYPE has to be registered before it can be looked up here.
        fields.fields.get(TYPE).special = 2;
    }

    protected Fields getFields() { return fields; }

    public Tree() {}
    public Tree(Row row) { super(row); }
    public Tree(Id id) throws StatusException { set(ID, id); }

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }

    /**
     * Returns true when every character is a letter, a digit, '.' or '-'. A null or empty input
     * also gives true, because the loop runs zero times. For example, "mail-01.example" passes,
     * while "a_b" fails at the underscore. Character.isLetterOrDigit also accepts non-ASCII
     * letters such as 'é'.
     */
    public static boolean isValidDomainNameCharacters(String domain){
        int len = domain == null ? 0 : domain.length();
        for(int i=0;i <len;i++ ) {
            if(!Character.isLetterOrDigit(domain.charAt(i) )  && domain.charAt(i)!='.' && domain.charAt(i)!='-') return false;
        }
        return true;
    }
}
