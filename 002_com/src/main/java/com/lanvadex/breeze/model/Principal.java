/*
 * Maps a principal (a user or group) to the PPS_PRINCIPALS table. Static initializers register its
 * columns, the numeric principal types, two named negative ids and the terms-of-service codes in
 * one shared Fields table, plus three extra fields. Instances are built empty, from a Row, or from
 * a bare id. validate does not throw on bad data: it adds an error to the given list for each
 * failed check, so a caller can get several errors at once. After any update that is not a delete,
 * onAfterUpdate records a group membership that uses the principal's own id on both sides.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.AclRollupManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.util.Mail;

import java.util.List;

import org.apache.log4j.Logger;

/**
    A principal is a user or a group within an account.

    PPS_PRINCIPALS

    The translation of fields above to Atlas column names is:

    ROW
    
    'ID'	                'PRINCIPAL_ID'
    'ACCOUNT_ID'	        'ACCOUNT_ID'
    'NAME'	                'NAME'	    String
    'TYPE'                  'TYPE'      Long
    'HAS_CHILDREN'          'HAS_CHILDREN'  boolean
    'IS_PRIMARY'            'IS_PRIMARY'    boolean
    'IS_HIDDEN'             'IS_HIDDEN'     boolean
    'DESCRIPTION'           'DESCRIPTION'   String
    'LOGIN'                 'LOGIN'         String
    'EXT_LOGIN'             'EXT_LOGIN'     String
    'TOS_STATUS'	        'TOS_STATUS'    Char(1)    Accepted = 'A', not accepted = 'N'

    @see com.lanvadex.airspeed.Manager
*/
public class Principal extends Info {

    
    static private final Logger logger = Logger.getLogger (Principal.class);

    
    /**
     * One Fields table is shared by every Principal and returned by getFields. Static initializers
     * run in text order, so the columns are registered in the order they are declared below.
     */
    static private final Fields fields = new Fields ("PPS_PRINCIPALS");
    /**
     * Holds the first-name, last-name and email field names added in the static block.
     * getExtraFields returns it, and validate reads these fields through contains.
     */
    static private final Dictionary.FieldEnums extra = new Dictionary.FieldEnums ();

    static public final String ID             = fields.primaryKey ("principal-id");
    static public final String ACCOUNT_ID  	  = fields.addKey ("account-id");
    static public final String NAME        	  = fields.addString ("name", 1, 60);
    static public final String TYPE           = fields.addLong ("type");
    static public final String HAS_CHILDREN	  = fields.addBoolean ("has-children");
    static public final String IS_PRIMARY     = fields.addBoolean ("is-primary");
    static public final String IS_HIDDEN      = fields.addBoolean ("is-hidden");
    static public final String DESCRIPTION    = fields.addString ("description", 0, 750);
    static public final String LOGIN 		  = fields.addString ("login", 1, 60);
    static public final String EXT_LOGIN      = fields.addString ("ext-login", 0, 254);  
    static public final String TOS_STATUS	  = fields.addChar ("tos-status");
    static public final String DISABLED       = fields.addDisabled ();

    /**
     * Ties names to the numeric TYPE values. validate compares the raw numbers 13 (guest) and 1
     * (group) rather than these constants, so renumbering an entry here must be matched there.
     */
    static public final Enum ENUM_TYPE            = fields.addEnum (ID, TYPE);
    
    static public final String TYPE_USER			= ENUM_TYPE.add (0, "user");
    static public final String TYPE_GROUP			= ENUM_TYPE.add (1, "group");
    static public final String TYPE_ADMINS			= ENUM_TYPE.add (2, "admins");
    static public final String TYPE_DT_AUTHORS		= ENUM_TYPE.add (3, "dt-authors");
    static public final String TYPE_DT_REVIEWERS	= ENUM_TYPE.add (4, "dt-reviewers");
    static public final String TYPE_AUTHORS   		= ENUM_TYPE.add (5, "authors");
    static public final String TYPE_LIVE_ADMINS		= ENUM_TYPE.add (6, "live-admins");    
    static public final String TYPE_HOSTED_ADMINS	= ENUM_TYPE.add (7, "hosted-admins");
    static public final String TYPE_COURSE_ADMINS	= ENUM_TYPE.add (8, "course-admins");    
    static public final String TYPE_HOSTED_SALES	= ENUM_TYPE.add (9, "hosted-sales");
    static public final String TYPE_HOSTED_SUPPORT	= ENUM_TYPE.add (10, "hosted-support");
    static public final String TYPE_EXTERNAL_USER	= ENUM_TYPE.add (11, "external-user");
    static public final String TYPE_EVENT_ADMINS	= ENUM_TYPE.add (12, "event-admins");
    static public final String TYPE_GUEST       	= ENUM_TYPE.add (13, "guest");
    static public final String TYPE_SEMINAR_ADMINS	= ENUM_TYPE.add (14, "seminar-admins");
	static public final String TYPE_EVERYONE		= ENUM_TYPE.add (15, "everyone");
	static public final String TYPE_EVENT_GROUP 	= ENUM_TYPE.add (16, "event-group");
	static public final String TYPE_EXTERNAL_GROUP  = ENUM_TYPE.add (17, "external-group");
	static public final String TYPE_LEARNERS		= ENUM_TYPE.add (18, "learners");
	static public final String TYPE_ADMINS_LIMITED  = ENUM_TYPE.add (19, "admins-limited");
	static public final String TYPE_HOSTED_ACCOUNT_ADMINS = ENUM_TYPE.add (20, "hosted-account-admins");
	static public final String TYPE_HOSTED_USER_ADMINS    = ENUM_TYPE.add (21, "hosted-user-admins");
	static public final String TYPE_HOSTED_TEMPLATE_ADMINS = ENUM_TYPE.add (22, "hosted-template-admins");
	static public final String TYPE_EVENT_SUPER_ADMIN	   = ENUM_TYPE.add (23, "event-super-admins");

    static {
    	// This block comes after the TYPE_* entries, so it runs once ENUM_TYPE is filled in. It
    	// sets special to 2 on the TYPE field's descriptor and adds the three extra fields.
    	fields.fields.get (TYPE).special = 2;
    	
    	extra.add (FieldName.AF_FIRST_NAME);
    	extra.add (FieldName.AF_LAST_NAME);
    	extra.add (FieldName.AF_EMAIL);
	}

    /**
     * A second enum keyed on the ID column itself: the negative ids -10 and -12 name public access
     * and logged-in access.
     */
    static public final Enum ENUM_IDS        = fields.addEnum (ID, ID);
    static public final String ID_PUBLIC     = ENUM_IDS.add (-10, "public-access");
    static public final String ID_LOGGED_IN  = ENUM_IDS.add (-12, "logged-in-access");

    /**
     * TOS_STATUS holds one char: 'A' for accepted, 'N' for not accepted.
     */
    static public final Enum ENUM_TOS_STATUS      = fields.addEnum (ID, TOS_STATUS);    
    static public final String TOS_STATUS_ACCEPTED     = ENUM_TOS_STATUS.add ('A', "tos-accepted");
    static public final String TOS_STATUS_NOT_ACCEPTED = ENUM_TOS_STATUS.add ('N', "tos-not-accepted");    

    /**
     * A plain string constant that is not registered in any enum.
     */
    public static final String ID_ENTERPRISE_ADMIN  = "8";
    
    @Override
	protected Fields getFields () { return fields; }

	@Override
	protected Dictionary.FieldEnums getExtraFields () { return extra; }    

	public Principal ()
	{
		super ();
	}

    public Principal (Context ctx, Row r)
    {
    	super (ctx, r);
    }

    public Principal (Row r)
    {
    	super (r);
    }

    /**
     * Sets only ID and leaves every other field absent. It declares StatusException because set
     * can throw it.
     */
    public Principal (Id principalId) throws StatusException
    {
        super ();
        set (ID, principalId);
    }

	/**
	 * Each check below runs on its own and appends to es. The login rule applies only when
	 * HAS_CHILDREN is present and false: a null or empty login gives Missing. The login is not
	 * trimmed, so a login made only of spaces passes.
	 */
	@Override
	protected void validate (Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
		// a principal without children needs a login
		if (contains (HAS_CHILDREN) && getBoolean (HAS_CHILDREN) == false)
		{	
			String value = null;

			if (contains (LOGIN))
				value = getString (LOGIN);
			
			if (value == null || value.length () == 0)
				es.add (new StatusException.Invalid.Missing (realName (LOGIN), 0));
		}		
		
		// read the account's login-same-as-email setting
		boolean flag = true;

		// The flag starts as true. A logged-in context reads the setting from the session's
		// account; otherwise the record's ACCOUNT_ID is used when present. A fetched value other
		// than exactly "yes" sets the flag to false. Any exception leaves the flag at true.
		try
		{
			if (ctx.isLoggedIn ())
			{
				Row row = ctx.fetch (new AclField (ctx.getAccount (), FieldName.AF_LOGIN_SAME_AS_EMAIL));
				flag = "yes".equals (row.getString (AclField.VALUE));
			}
			else if (contains (ACCOUNT_ID))
			{
				Row row = ctx.fetch (new AclField (getId (ACCOUNT_ID), FieldName.AF_LOGIN_SAME_AS_EMAIL));
				flag = "yes".equals (row.getString (AclField.VALUE));				
			}
		}
		catch (Exception x)
		{
			// setting not available, keep the default
		}

		// validate email address
		if (flag || !contains (FieldName.AF_EMAIL) || !isNull (FieldName.AF_EMAIL) && getString (FieldName.AF_EMAIL).length () != 0)
		{
			// In the condition above, && binds tighter than ||. The email is skipped only when the
			// flag is false and the email is null or empty. Example: flag false and email "" means
			// no check; flag true and email "" means validateEmail("") is called.
			if (contains (FieldName.AF_EMAIL))
			{
				if (!Mail.validateEmail (getString (FieldName.AF_EMAIL)))
					es.add (new StatusException.Invalid.Format (realName (FieldName.AF_EMAIL), 0));
			}
		}

		// Type 13 is TYPE_GUEST.
		boolean guest=false;

		if(contains (TYPE) && getLong (TYPE) == 13L)
		{
			guest=true;
		}

		if (contains (FieldName.AF_FIRST_NAME))
		{
			// isNull is tested first, so getString is never called on a null value. For a guest
			// only "" fails. For any other type a trimmed-empty value fails too, so "  " is
			// rejected for a user but accepted for a guest.
			if (isNull (FieldName.AF_FIRST_NAME) || (guest?(getString (FieldName.AF_FIRST_NAME).length () == 0):(getString (FieldName.AF_FIRST_NAME).trim ().length () == 0)))
			{
				es.add (new StatusException.Invalid.Range (FieldName.AF_FIRST_NAME, 0, 1, 254));
			}
		}
		if (contains (FieldName.AF_LAST_NAME))
		{
			if (isNull (FieldName.AF_LAST_NAME) || (guest?(getString (FieldName.AF_LAST_NAME).length () == 0):(getString (FieldName.AF_LAST_NAME).trim ().length () == 0)))
			{
				es.add (new StatusException.Invalid.Range (FieldName.AF_LAST_NAME, 0, 1, 254));
			}
		}

		// Type 1 is TYPE_GROUP. A group name that is blank after trimming, such as "   ", is
		// reported as out of the 1–60 range.
		if (contains (TYPE) && getLong (TYPE) == 1L && contains (NAME) && getString (NAME).trim ().length () == 0)
		{
			es.add (new StatusException.Invalid.Range (NAME, 0, 1, 60));
		}
	}
	
	/**
	 * A delete skips the call. Otherwise the principal's own id is passed as both arguments to
	 * addGroupMembership.
	 */
	@Override
	protected void onAfterUpdate(Context ctx, boolean afterDelete) throws Exception {
		
		if (!afterDelete) {
			
			AclRollupManager.addGroupMembership(ctx, getId(ID), getId(ID));
		}        
	}	
}
