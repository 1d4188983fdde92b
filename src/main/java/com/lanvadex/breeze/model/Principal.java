/*
 * Defines the stored record for principals (users, groups and reserved aliases) in the
 * PPS_PRINCIPALS table. A static field registry declares the columns, and enumerations built on it
 * map numeric type codes, reserved ids and terms-of-service codes to names. The static initializer
 * fills, once, the lists that sort type codes into primary group types and user types, and the
 * seat-limit map for named webinar admin groups. validate checks login, type against has-children,
 * email, personal names and group name, collecting most problems in the supplied list.
 * onAfterUpdate passes the principal's own id, as both arguments, to
 * AclRollupManager.addGroupMembership.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.AclRollupManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unique users, groups and reserved aliases.  (Each have a unique PRINCIPAL-ID field.)
 */
public class Principal extends Info
{
    private static final Logger logger = LogManager.getLogger(Principal.class);
    /**
     * Column registry for the table; the enums and the static block below all read from it, so
     * they must come after the field constants that register TYPE, ID and TOS_STATUS.
     */
    private static final Fields fields = new Fields( "PPS_PRINCIPALS" );
   	/**
   	 * Extra fields (first name, last name, email) exposed through getExtraFields; validate reads
   	 * them as if they were principal fields.
   	 */
   	private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();     

    // Seat limits of the named webinar admin groups
    public static Map<String, Integer> namedWebinarGroupLimitMap = new HashMap<String, Integer>();
    
  // Fields
    public static final String
        ID                      = fields.primaryKey( "principal-id" ),        
        ACCOUNT_ID              = fields.addKey(     "account-id"           ),        		        
        NAME                    = fields.addString(  "name",           1,60  ),
        TYPE                    = fields.addLong(    "type"                  ),
        HAS_CHILDREN            = fields.addBoolean( "has-children"          ),
        IS_PRIMARY              = fields.addBoolean( "is-primary"            ),
        IS_HIDDEN               = fields.addBoolean( "is-hidden"             ),
        DESCRIPTION             = fields.addString(  "description",    0,750 ),
        LOGIN                   = fields.addString(  "login",          1,60  ),
        EXT_LOGIN               = fields.addString(  "ext-login",      0,254 ),
        TOS_STATUS              = fields.addChar(  "tos-status" ),
        DISABLED                = fields.addDisabled();



    
    /**
     * Maps the numeric code stored in TYPE to a name; the code passed to each add below is what is
     * stored and compared.
     */
    public static final Enum ENUM_TYPE = fields.addEnum( ID, TYPE );
    
    /**
     * validate compares TYPE against the literal codes 13 (guest) and 1 (group), so those two
     * codes must stay as declared here.
     */
    public static final String
        TYPE_USER               = ENUM_TYPE.add( 0, "user"            ),
        TYPE_GROUP              = ENUM_TYPE.add( 1, "group"           ),
        TYPE_ADMINS             = ENUM_TYPE.add( 2, "admins"          ),        		        
        TYPE_DT_AUTHORS         = ENUM_TYPE.add( 3, "dt-authors"      ),
        TYPE_DT_REVIEWERS       = ENUM_TYPE.add( 4, "dt-reviewers"    ),
        TYPE_AUTHORS            = ENUM_TYPE.add( 5, "authors"         ),
        TYPE_LIVE_ADMINS        = ENUM_TYPE.add( 6, "live-admins"     ),
        TYPE_HOSTED_ADMINS      = ENUM_TYPE.add( 7, "hosted-admins"   ),
        TYPE_COURSE_ADMINS      = ENUM_TYPE.add( 8, "course-admins"   ),
        TYPE_HOSTED_SALES       = ENUM_TYPE.add( 9, "hosted-sales"   ),
        TYPE_HOSTED_SUPPORT     = ENUM_TYPE.add( 10, "hosted-support"   ),
        TYPE_EXTERNAL_USER     = ENUM_TYPE.add( 11, "external-user" ),
        TYPE_EVENT_ADMINS     = ENUM_TYPE.add( 12, "event-admins" ),
        TYPE_GUEST  = ENUM_TYPE.add( 13, "guest" ),
        TYPE_SEMINAR_ADMINS      = ENUM_TYPE.add( 14, "seminar-admins" ),
        TYPE_EVERYONE     = ENUM_TYPE.add( 15, "everyone" ),
	TYPE_EVENT_GROUP = ENUM_TYPE.add(16, "event-group"), 
        TYPE_EXTERNAL_GROUP = ENUM_TYPE.add(17, "external-group"), 
        TYPE_LEARNERS       = ENUM_TYPE.add( 18, "learners"),        		        
        TYPE_ADMINS_LIMITED = ENUM_TYPE.add( 19, "admins-limited"),        		        
        TYPE_HOSTED_ACCOUNT_ADMINS = ENUM_TYPE.add( 20, "hosted-account-admins"),        		        
        TYPE_HOSTED_USER_ADMINS = ENUM_TYPE.add( 21, "hosted-user-admins"),        		        
        TYPE_HOSTED_TEMPLATE_ADMINS = ENUM_TYPE.add( 22, "hosted-template-admins"),        		        
        TYPE_EVENT_SUPER_ADMIN = ENUM_TYPE.add( 23, "event-super-admins"),        		        
       
        TYPE_PROXY_VIEWER = ENUM_TYPE.add( 24, "proxy-viewer"),
        TYPE_HOSTED_ACCOUNT_ANALYST = ENUM_TYPE.add( 25, "hosted-account-analyst"),
        TYPE_NAMED_VC_ADMINS = ENUM_TYPE.add( 26, "named-vc-admins"),
        TYPE_NAMED_WEBINAR_ADMINS_100 = ENUM_TYPE.add( 27, "named-webinar-admins-100"),
        TYPE_NAMED_WEBINAR_ADMINS_500 = ENUM_TYPE.add( 28, "named-webinar-admins-500"),
        TYPE_NAMED_WEBINAR_ADMINS_1000 = ENUM_TYPE.add( 29, "named-webinar-admins-1000"),
        TYPE_NAMED_WEBINAR_ADMINS_25 = ENUM_TYPE.add( 30, "named-webinar-admins-25"),
        TYPE_STANDARD_TRAINING_HOST = ENUM_TYPE.add( 31, "standard-training-hosts"),
        TYPE_STANDARD_WEBINAR_HOST = ENUM_TYPE.add( 32, "standard-webinar-hosts"),
        TYPE_PREMIUM_TRAINING_HOST = ENUM_TYPE.add( 33, "premium-training-hosts"),
        TYPE_PREMIUM_WEBINAR_HOST = ENUM_TYPE.add( 34, "premium-webinar-hosts"),
        TYPE_ENTERPRISE_TRAINING_HOST = ENUM_TYPE.add( 35, "enterprise-training-hosts"),
        TYPE_ENTERPRISE_WEBINAR_HOST = ENUM_TYPE.add( 36, "enterprise-webinar-hosts"),
        TYPE_CONCURRENT_HOSTS = ENUM_TYPE.add( 37, "concurrent-hosts"),
        TYPE_TRAINING_PRO_PACK_USERS = ENUM_TYPE.add( 38, "training-pro-pack-users"),
        TYPE_WEBINAR_PRO_PACK_USERS = ENUM_TYPE.add( 39, "webinar-pro-pack-users"),
        TYPE_NAMED_HOST_UPGRADE_500 = ENUM_TYPE.add( 40, "named-upgrade-500-hosts"),
        TYPE_NAMED_HOST_UPGRADE_1000 = ENUM_TYPE.add( 41, "named-upgrade-1000-hosts"),
        TYPE_NAMED_HOST_UPGRADE_1500 = ENUM_TYPE.add( 42, "named-upgrade-1500-hosts"),
        TYPE_ROOM_HOSTS = ENUM_TYPE.add( 43, "room-hosts");


    /**
     * Types counted as primary; this array is read only once, when it is copied into
     * primaryTypesList, which isPrimaryType then scans.
     */
    static String[] primaryTypes = {
    	TYPE_ADMINS, TYPE_AUTHORS,
    	TYPE_LIVE_ADMINS, TYPE_HOSTED_ADMINS, TYPE_COURSE_ADMINS, 
    	TYPE_HOSTED_SUPPORT, TYPE_EVENT_ADMINS, 
    	TYPE_SEMINAR_ADMINS, TYPE_EVERYONE, TYPE_LEARNERS, TYPE_ADMINS_LIMITED, 
    	TYPE_HOSTED_ACCOUNT_ADMINS, TYPE_HOSTED_USER_ADMINS, TYPE_HOSTED_TEMPLATE_ADMINS, 
    	TYPE_EVENT_SUPER_ADMIN, TYPE_HOSTED_ACCOUNT_ANALYST,        		        
        TYPE_NAMED_VC_ADMINS, TYPE_NAMED_WEBINAR_ADMINS_100, TYPE_NAMED_WEBINAR_ADMINS_500,
        TYPE_NAMED_WEBINAR_ADMINS_1000, TYPE_NAMED_WEBINAR_ADMINS_25,
        TYPE_STANDARD_TRAINING_HOST, TYPE_STANDARD_WEBINAR_HOST,
        TYPE_PREMIUM_TRAINING_HOST, TYPE_PREMIUM_WEBINAR_HOST,
        TYPE_ENTERPRISE_TRAINING_HOST, TYPE_ENTERPRISE_WEBINAR_HOST,
        TYPE_CONCURRENT_HOSTS, TYPE_TRAINING_PRO_PACK_USERS,
        TYPE_WEBINAR_PRO_PACK_USERS, TYPE_NAMED_HOST_UPGRADE_500,
        TYPE_NAMED_HOST_UPGRADE_1000, TYPE_NAMED_HOST_UPGRADE_1500,
        TYPE_ROOM_HOSTS
    };
    /**
     * Public and mutable, so any change to it alters the result of isPrimaryType for the rest of
     * the run.
     */
    public static ArrayList<String> primaryTypesList = new ArrayList<String>();
    public static ArrayList<String> userTypesList;

    static {
    	Collections.addAll(primaryTypesList, primaryTypes);

        // The four user-like types; isUserType scans this list, and strict validation uses that
        // answer to decide what has-children must be.
        userTypesList = new ArrayList<String>();
        userTypesList.add(TYPE_USER);
        userTypesList.add(TYPE_EXTERNAL_USER);
        userTypesList.add(TYPE_GUEST);
        userTypesList.add(TYPE_PROXY_VIEWER);

        // Keyed by the TYPE_NAMED_WEBINAR_ADMINS_* constants, not by their numeric codes, so a
        // lookup must pass the same constant.
        namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_100, 100);
        namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_500, 500);
        namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_1000, 1000);
        namedWebinarGroupLimitMap.put(TYPE_NAMED_WEBINAR_ADMINS_25, 25);

        fields.fields.get(TYPE).special = 2;

        // Registers the extra fields returned by getExtraFields.
        extra.add(FieldName.AF_FIRST_NAME);
        extra.add(FieldName.AF_LAST_NAME);
        extra.add(FieldName.AF_EMAIL);
    }

    @Override protected Fields getFields(){ return fields; }
    @Override protected Dictionary.FieldEnums getExtraFields(){ return extra; }

    public Principal(){ }
    
    public Principal( Context ctx, Row row ) { super( ctx, row ); }
    
    public Principal( Row row ){ super(row); }
    
    /**
     * Builds a principal holding only its primary key; set may throw StatusException.
     */
    public Principal( Id id ) throws StatusException { set( ID, id ); }
    
    /**
     * Returns null for any key not put into the map above, so callers must handle a missing limit.
     */
    public static Integer getNamedWebinarGroupLimit(String key) {
	return namedWebinarGroupLimitMap.get(key);
    }

    /**
     * Converts each listed type name to its code and compares it with the argument; for example
     * isPrimaryType(2) is true (admins), while isPrimaryType(0) (user) and isPrimaryType(1)
     * (group) are false because neither is listed.
     */
    public static boolean isPrimaryType(long type){
    	boolean isPrimary =	primaryTypesList.stream()
    	.anyMatch(primaryType -> ENUM_TYPE.getEnumValue(primaryType) == type);
    	return isPrimary;
    }

    /**
     * Same scan over the user types; for example isUserType(11) is true (external-user) and
     * isUserType(1) is false (group).
     */
    public static boolean isUserType(long type){
    	boolean isUserType =	userTypesList.stream()
    	.anyMatch(userType -> ENUM_TYPE.getEnumValue(userType) == type);
    	return isUserType;
    }

    /**
     * Accepts either a code or a name: "5" parses and is checked as code 5, while "authors" fails
     * to parse and is looked up as a name. A numeric string that is not a known code returns false
     * without trying the name lookup.
     */
    public static boolean isValidType(String type) {
        boolean result = false;
        try {
            result = ENUM_TYPE.containsValue(Long.parseLong(type));
        }
        catch (NumberFormatException e) {
            result = ENUM_TYPE.contains(type);
        }
	return result;
    }
    
    @Override protected void validate( Context ctx, List<StatusException> es )
        throws StatusException.Invalid
    {
        // A missing has-children field counts as true, so a login is required only when
        // has-children is explicitly false.
        boolean hasChildren =  contains( HAS_CHILDREN ) ? getBoolean( HAS_CHILDREN ) : true;
        
        if ( !hasChildren ){
            String login = contains( LOGIN ) ? getString( LOGIN ) : null;
            if(login == null || login.length() == 0){
                es.add(new StatusException.Invalid.Missing( realName (LOGIN), 0));
            }
        }

        // Under strict validation a user type must have has-children false and any other type must
        // have it true. For example type 0 with has-children true gives true == true and throws at
        // once instead of adding to es.
        if(ConfigProperty.strictPrincipalTypeValidation){
            if(contains(TYPE) && contains(HAS_CHILDREN) && isUserType(getLong(TYPE)) == getBoolean(HAS_CHILDREN)){
                throw new StatusException.Invalid.IllegalOperation(TYPE, 0);
            }
        }

        //Check when to validate email
        boolean emailSameAsLogin = true;
        // The account's login-same-as-email setting decides whether a blank email is checked. It
        // is read from ACCOUNT_ID if present, otherwise from the logged-in account; any failure is
        // swallowed and leaves the default true, and only the exact value "yes" counts as true.
        try{
            if(contains(ACCOUNT_ID)){
                Row r = ctx.fetch(new AclField(getId(ACCOUNT_ID), FieldName.AF_LOGIN_SAME_AS_EMAIL));
                emailSameAsLogin = "yes".equals(r.getString(AclField.VALUE));
            }
            else if(ctx.isLoggedIn()){
                Row r = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_LOGIN_SAME_AS_EMAIL));
                emailSameAsLogin = "yes".equals(r.getString(AclField.VALUE));
            }
        }
        catch (Exception e){}

        // The check runs when the setting is on, or when the email is present and non-empty; when
        // the email field is absent the inner test does nothing. A present email must pass both
        // Mail.validateEmail and the commons EmailValidator.
        if(emailSameAsLogin || !contains(FieldName.AF_EMAIL) || (!isNull(FieldName.AF_EMAIL) && getString(FieldName.AF_EMAIL).length()!=0)){
            if(contains(FieldName.AF_EMAIL) && (!Mail.validateEmail( getString(FieldName.AF_EMAIL) ) || !EmailValidator.getInstance().isValid(getString(FieldName.AF_EMAIL))) ) {
                es.add(new StatusException.Invalid.Format(realName (FieldName.AF_EMAIL), 0));
            }
        }

        //Allow first & last name to be blank for guests
        boolean isGuest = contains(TYPE) && getLong(TYPE) == 13;

        // Code 13 is guest: a guest fails only on an empty or null first name, while other types
        // also fail on whitespace only, so "  " passes for a guest but not for a user. Failures
        // are reported as a 1..254 range error.
        if ( contains( FieldName.AF_FIRST_NAME ) ) {
            if ( isNull(FieldName.AF_FIRST_NAME) || (isGuest?getString(FieldName.AF_FIRST_NAME).length()==0:getString(FieldName.AF_FIRST_NAME).trim().length() == 0)){
                es.add(new StatusException.Invalid.Range(FieldName.AF_FIRST_NAME, 0, 1, 254));
            }
        }
        // Same rule for the last name.
        if ( contains( FieldName.AF_LAST_NAME ) ) {
        	if ( isNull(FieldName.AF_LAST_NAME) || (isGuest?getString(FieldName.AF_LAST_NAME).length()==0:getString(FieldName.AF_LAST_NAME).trim().length() == 0)){
        		es.add(new StatusException.Invalid.Range(FieldName.AF_LAST_NAME, 0, 1, 254));
        	}
        }

        // Code 1 is group: a group whose name is only whitespace is reported as outside the 1..60
        // range.
        if(contains(TYPE) && getLong(TYPE) == 1 && contains(NAME) && getString(NAME).trim().length() == 0) {
        	es.add(new StatusException.Invalid.Range(NAME, 0, 1, 60));
        }
    }

    /**
     * Runs after each insert or update but is skipped on delete.
     */
    @Override protected void onAfterUpdate ( Context ctx, boolean isDelete ) throws Exception{
	    if(!isDelete){
	        AclRollupManager.addGroupMembership(ctx, getId(ID), getId(ID));
        }
    }

    /**
     * Reserved principal ids keyed on ID itself: -10 is public access and -12 is logged-in access.
     */
    public static final Enum ENUM_IDS = fields.addEnum( ID, ID );

    public static final String
        ID_PUBLIC = ENUM_IDS.add(-10, "public-access"),
        ID_LOGGED_IN = ENUM_IDS.add (-12, "logged-in-access");

    /**
     * Terms-of-service status is stored as a single character, 'A' or 'N'.
     */
    public static final Enum ENUM_TOS_STATUS = fields.addEnum( ID, TOS_STATUS );
    
    public static final String   
    TOS_STATUS_ACCEPTED = ENUM_TOS_STATUS.add( 'A', "tos-accepted"),
    TOS_STATUS_NOT_ACCEPTED = ENUM_TOS_STATUS.add( 'N', "tos-not-accepted");

    public static final String ID_ENTERPRISE_ADMIN = "8"; //principal id for enterprise admin
    public static final String SKU23_SHARED_ADMIN_DISPLAY_NAME = "shared-license-administrator";
}
