/*
 * Holds string identifiers for training, webinar and registered-user plans, grouped by tier; the
 * registered-user values use the shorter "ru-" prefix.
 */
package com.lanvadex.breeze.model;

public class LicenseModelConstants {

    public static final String STANDARD_TRAINING_PLAN = "standard-training-plan";

    public static final String PREMIUM_TRAINING_PLAN = "premium-training-plan";

    public static final String ENTERPRISE_TRAINING_PLAN = "enterprise-training-plan";

    public static final String STANDARD_WEBINAR_PLAN = "standard-webinar-plan";
    public static final String PREMIUM_WEBINAR_PLAN = "premium-webinar-plan";
    public static final String ENTERPRISE_WEBINAR_PLAN = "enterprise-webinar-plan";


    /**
     * Registered users have only standard and premium tiers, with no enterprise constant.
     */
    public static final String REGISTERED_USERS_STANDARD_PLAN = "ru-standard-plan";
    public static final String REGISTERED_USERS_PREMIUM_PLAN = "ru-premium-plan";
}
