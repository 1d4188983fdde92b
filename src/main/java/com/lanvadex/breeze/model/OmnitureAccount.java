/*
 * Declares the columns of the PPS_OMNITURE_ACCOUNT table by registering each field on one static
 * Fields object as the class initializes, which Init triggers at startup by constructing an
 * instance. Rows of this table are wrapped through the constructors. Validation of a record adds
 * no errors, so the account status has to be checked separately through validateStatus.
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

public class OmnitureAccount extends Info
{
	private static final Logger logger = LogManager.getLogger(OmnitureAccount.class);

	/**
	 * Every instance returns this single object from getFields, so all of them share the column
	 * list built by the static initializers below.
	 */
	static private final Fields fields = new Fields("PPS_OMNITURE_ACCOUNT");
	@Override protected Fields getFields(){return fields;}

	/**
	 * Single-column primary key; the Id constructor sets only this field.
	 */
	public static final String ID = fields.primaryKey("account-id");
	public static final String USER_NAME = fields.addString("user-name", 0, 256);
	/**
	 * Only this field and the IMS client secret use the sensitive string variant; every other text
	 * column is a plain string.
	 */
	public static final String SHARED_SECRET = fields.addSensitiveString("shared-secret", 0, 256);
	public static final String ADOBE_PROVIDED_REPORT_SUITE_ID = fields.addString("adobe-provided-report-suite-id", 0, 256);
	public static final String CUSTOM_REPORT_SUITE_ID = fields.addString("custom-report-suite-id", 0, 256);
	public static final String VISITOR_NAMESPACE = fields.addString("visitor-namespace", 0, 1024);
	public static final String TRACKING_SERVER = fields.addString("tracking-server", 0, 1024);
	public static final String ENDPOINT = fields.addString("endpoint", 0, 1024);
	/**
	 * Unlike the other columns, lang holds an Id rather than text or a number.
	 */
	public static final String LANG = fields.addId("lang");
	/**
	 * These two flags are stored as longs, while the opt-out flags further down use booleans.
	 */
	public static final String ADOBE_PROVIDED = fields.addLong("adobe-provided");
	public static final String IS_IN_USE = fields.addLong("is-in-use");
	public static final String COMPANY_NAME = fields.addString("company-name",0, 256);
	public static final String ACCOUNT_STATUS = fields.addString("account-status", 0, 256);
	public static final String INIT_VECTOR = fields.addString("init-vector", 0, 256);
	public static final String IMS_CLIENT_ID = fields.addString("ims-client-id", 0, 256);
	public static final String IMS_CLIENT_SECRET = fields.addSensitiveString("ims-client-secret", 0, 256);
	public static final String COMPANY_ID = fields.addString("company-id", 0, 256);
	public static final String IMS_ORG_ID = fields.addString("ims-org-id", 0, 256);
	public static final String IMS_BASE_URL = fields.addString("ims-base-url", 0, 1024);
	public static final String IMS_INIT_VECTOR = fields.addString("ims-init-vector", 0, 256);
	public static final String OPT_OUT_MEETING = fields.addBoolean("opt-out-meeting");
	public static final String OPT_OUT_LOGIN = fields.addBoolean("opt-out-login");

	//account status
	public static final String STATUS_PROCESSING ="processing";
	/**
	 * These four values are the only ones validateStatus accepts. A new status must be added both
	 * here and there.
	 */
	public static final String STATUS_ACTIVE ="active";
	public static final String STATUS_FAILED ="failed";
	public static final String STATUS_EXPIRED ="expired";


	/**
	 * Leaves every field unset, which is all Init needs to force the static registrations.
	 */
	public OmnitureAccount()
	{
	}

	public OmnitureAccount(Row row)
	{
		super(row);
	}

	/**
	 * The assignment can throw StatusException, which this constructor passes on to its caller.
	 */
	public OmnitureAccount(Id id) throws StatusException
	{
		set(ID, id);
	}

	/**
	 * Adds nothing to es, so a record with any status string passes this check.
	 */
	@Override
	protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
	}

	/**
	 * Matching is exact and case-sensitive, so "Active" is rejected. A null status throws
	 * NullPointerException rather than IllegalValue.
	 */
	public static void validateStatus(String status)throws StatusException.Invalid.IllegalValue{
		// For example, "expired" fails the first three comparisons and matches the fourth, so no
		// exception is thrown, while an empty string matches none of the four and throws.
		if(!(status.equals(STATUS_PROCESSING)||status.equals(STATUS_ACTIVE)||status.equals(STATUS_FAILED)||status.equals(STATUS_EXPIRED))){
			// The error names ACCOUNT_STATUS, whichever caller passed the value.
			throw new StatusException.Invalid.IllegalValue(ACCOUNT_STATUS, 0);
		}
	}
}
