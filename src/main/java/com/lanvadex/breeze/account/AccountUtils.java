/*
 * Static helpers that classify account status strings and decide whether account features are
 * enabled. The feature checks read either the database through AccountDAL or the FeatureManager,
 * depending on the context flags. Each returns the negation of a disabled check, so a feature
 * counts as available unless it is recorded as disabled.
 */
package com.lanvadex.breeze.account;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountUtils {
	private static final Logger logger = LogManager.getLogger(AccountUtils.class);

	/**
	 * Comparing from the constant side means a null status yields FALSE instead of throwing.
	 */
	public static Boolean isTrialAccount(String status) {
		if (Account.STATUS_TRIAL.equals(status))
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	// Checks if an account is an active non-trial account
	public static Boolean isActiveAccount(String status) {
		// Seven statuses count as active. Trial, null or any other status gives FALSE.
		if (Account.STATUS_ACTIVE.equals(status)
				|| Account.STATUS_FREE.equals(status)
				|| Account.STATUS_PARTNER.equals(status)
				|| Account.STATUS_MARKETING.equals(status)
				|| Account.STATUS_TEST_QE.equals(status)
				|| Account.STATUS_INTERNAL.equals(status)
				|| Account.STATUS_TEMP_EXTENSION.equals(status))
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}

	public static boolean isBasePlanAvailable(Context ctx,Id accountId) throws Exception
	{
		boolean namedBasePlansAvailable = false;
		// When the context ignores the disabled-features map, the named-base-plans feature is
		// checked in the database by its enum value. Otherwise FeatureManager decides.
		if (ctx.getIgnoreDisabledFeaturesMap())
		{
			namedBasePlansAvailable =  !AccountDAL.verifyFeatureIsDisabled(ctx, accountId, AccountFeature.ENUM_FEATURE.getEnumValue(AccountFeature.FEATURE_NAMED_BASE_PLANS));

		}
		else
		{
			namedBasePlansAvailable = !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_NAMED_BASE_PLANS);
		}
		return namedBasePlansAvailable;
	}

	public static boolean isConcurrentLearner(Context ctx,Id accountId) throws Exception {
		boolean concurrentLearner = false;
		// Read the feature value from the DB when the disabled-features map is ignored
		if (ctx.getIgnoreDisabledFeaturesMap())
		{
			concurrentLearner = !AccountDAL.verifyFeatureIsDisabled(ctx, accountId, AccountFeature.ENUM_FEATURE.getEnumValue(AccountFeature.FEATURE_CONCURRENT_LEARNERS));
		}
		else
		{
			concurrentLearner = !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_CONCURRENT_LEARNERS);
		}
		return concurrentLearner;
	}

	public static boolean isSharedLicenseAvailable(Context ctx, Id accountId) throws Exception {
		boolean sharedLicense = false;
		// Unlike the other checks, a BAMA context also forces the database lookup, even when the
		// disabled-features map is in use.
		if (ctx.isBama() || ctx.getIgnoreDisabledFeaturesMap()) {
			sharedLicense = !AccountDAL.verifyFeatureIsDisabled(ctx, accountId,
					AccountFeature.ENUM_FEATURE.getEnumValue(AccountFeature.FEATURE_SEMINARS));
		} else {
			sharedLicense = !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_SEMINARS);
		}
		return sharedLicense;
	}

	public static boolean hasActiveSharedLicenses(Context ctx, Id accountId) throws Exception {
		// Any positive count of active seminar licenses gives true, and zero gives false.
		long licenseCount = AccountDAL.getActiveSeminarLicenseCount(ctx, accountId);
		boolean activeSharedLicense = licenseCount > 0;
		return activeSharedLicense;
	}
}
