/*
 * Defines the permission record schema: a primary key plus one long field whose named values are
 * single bits, registered on ENUM_GRANTED in ascending order. Each BIT_ constant takes the String
 * returned by ENUM_GRANTED.add for its bit. Callers name a permission by that constant, while the
 * stored long can carry several bits at once. validate adds no errors, so this class accepts any
 * long.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class Permission extends Info {
    /** ********************logging*************************************/
    @SuppressWarnings("unused")
    private static final Logger logger = Logger.getLogger(Permission.class);
    /** ********************schema*************************************/

    private static final Fields fields = new Fields ("PPS_PERMISSIONS");

    public static final String ID  = fields.primaryKey ("permission-id");
    /**
     * The field is a long, giving 64 bit positions. The highest one assigned below is 1 << 58.
     */
    public static final String GRANTED = fields.addLong ("permission-bit-enum");

    /**
     * Ties the named values below to GRANTED. Each later add call registers a value and name on
     * this enum.
     */
    public static final Enum ENUM_GRANTED = fields.addEnum (GRANTED);

    /**
     * Each value is a distinct power of two, so each occupies its own bit in GRANTED. Some
     * positions are not assigned: 1, 8192 (1 << 13), 1 << 28 and 1 << 29. A new permission must
     * take a power of two that no other entry uses.
     */
    public static final String BIT_SEE_IN_LIST = ENUM_GRANTED.add (2, "bit-see-in-list");
    public static final String BIT_VIEW = ENUM_GRANTED.add (4, "bit-view");
    public static final String BIT_MODIFY = ENUM_GRANTED.add (8, "bit-modify");
    public static final String BIT_RENAME = ENUM_GRANTED.add (16, "bit-rename");
    public static final String BIT_VIEW_PERMISSIONS = ENUM_GRANTED.add (32, "bit-view-permissions");
    public static final String BIT_SET_PERMISSIONS = ENUM_GRANTED.add (64, "bit-set-permissions");
    public static final String BIT_DELETE = ENUM_GRANTED.add (128, "bit-delete");
    public static final String BIT_CREATE = ENUM_GRANTED.add (256, "bit-create");
    public static final String BIT_TRACKING_EMAIL = ENUM_GRANTED.add (512, "bit-tracking-email");
    public static final String BIT_VIEW_REPORT = ENUM_GRANTED.add (1024, "bit-view-report");
    public static final String BIT_APPEND = ENUM_GRANTED.add (2048, "bit-append");
    public static final String BIT_DOWNLOAD = ENUM_GRANTED.add (4096, "bit-download");
    /**
     * 16384 is 1 << 14. The list jumps from 4096 (1 << 12) to here.
     */
    public static final String BIT_ADMINISTRATE_ACCOUNT  =  ENUM_GRANTED.add (16384, "bit-administrate-account");
    public static final String BIT_CREATE_USER  =  ENUM_GRANTED.add (32768, "bit-create-user");
    public static final String BIT_RESET_PASSWORD  =  ENUM_GRANTED.add (65536, "bit-reset-password");
    public static final String BIT_CHANGE_ROLE  =  ENUM_GRANTED.add (131072, "bit-change-role");
    public static final String BIT_ENROLL_SELF  =  ENUM_GRANTED.add (262144, "bit-enroll-self");
    /**
     * From here values are written as shifts. 1 << 19 = 524288 follows 262144, which is 1 << 18.
     */
    public static final String BIT_AUTHOR  =  ENUM_GRANTED.add (1 << 19, "bit-author");
    public static final String BIT_STEALTH  =  ENUM_GRANTED.add (1 << 20, "bit-stealth");
    public static final String BIT_OVERRIDE_BIT  =  ENUM_GRANTED.add (1 << 21, "bit-override-bit");
    public static final String BIT_HOST  =  ENUM_GRANTED.add (1 << 22, "bit-host");
    public static final String BIT_VIEW_ACCOUNT  =  ENUM_GRANTED.add (1 << 23, "bit-view-account");
    public static final String BIT_REGISTER  =  ENUM_GRANTED.add (1 << 24, "bit-register");
    public static final String BIT_PRESENT  =  ENUM_GRANTED.add (1 << 25, "bit-present");
    public static final String BIT_LEARNER  =  ENUM_GRANTED.add (1 << 26, "bit-learner");
    public static final String BIT_VIEW_PRINCIPAL  =  ENUM_GRANTED.add (1 << 27, "bit-view-principal");
    /**
     * 1 << 30 = 1073741824 is the largest power of two a positive int holds, so a plain int shift
     * still gives the right value.
     */
    public static final String BIT_SYSTEM  =  ENUM_GRANTED.add (1 << 30, "bit-system");
    /**
     * The cast is needed from here on. As an int, 1 << 31 is negative (-2147483648), and 1 << 32
     * wraps to 1 because int shifts use only the low five bits of the count. Widening before the
     * shift keeps every value a positive long.
     */
    public static final String BIT_READ_ANNOTATIONS = ENUM_GRANTED.add((long)1 << 31, "bit-read-annotations");
    public static final String BIT_WRITE_ANNOTATIONS = ENUM_GRANTED.add((long)1 << 32, "bit-write-annotations");
    public static final String BIT_MANAGE_ANNOTATIONS = ENUM_GRANTED.add((long)1 << 33, "bit-manage-annotations");
    public static final String BIT_PROMOTE_TO_ADMIN = ENUM_GRANTED.add((long)1 << 34, "bit-promote-to-admin");
    public static final String BIT_NO_KNOCKING_REQUIRED = ENUM_GRANTED.add((long)1 << 35, "bit-no-knocking-required");
    public static final String BIT_VIEW_USER_DATA = ENUM_GRANTED.add((long)1 << 36, "bit-view-user-data");
    public static final String BIT_ADD_USERS_GROUPS_WEBUI = ENUM_GRANTED.add((long)1 << 37, "bit-add-users-groups-webui");
    public static final String BIT_ADD_USERS_GROUPS_CSV = ENUM_GRANTED.add((long)1 << 38, "bit-add-users-groups-csv");
    public static final String BIT_SET_CONTENT_MEETING_PERMISSIONS = ENUM_GRANTED.add((long)1 << 39, "bit-set-content-meeting-permissions");
    public static final String BIT_USER_PROFILE_FIELDS = ENUM_GRANTED.add((long)1 << 40, "bit-user-profile-fields");
    public static final String BIT_CHANGE_LOGIN_PW_POLICY = ENUM_GRANTED.add((long)1 << 41, "bit-change-login-pw-policy");
    public static final String BIT_DELETE_USERS_GROUPS = ENUM_GRANTED.add((long)1 << 42, "bit-delete-users-groups");
    public static final String BIT_MODIFY_CURRENT_USERS_GROUPS = ENUM_GRANTED.add((long)1 << 43, "bit-modify-current-users-groups");
    public static final String BIT_CUSTOMIZATION = ENUM_GRANTED.add((long)1 << 44, "bit-customization");
    public static final String BIT_COMPLIANCE = ENUM_GRANTED.add((long)1 << 45, "bit-compliance");
    public static final String BIT_CHARGEBACKS = ENUM_GRANTED.add((long)1 << 46, "bit-chargebacks");
    public static final String BIT_VIEW_SYSTEM_USAGE_REPORTS = ENUM_GRANTED.add((long)1 << 47, "bit-view-system-usage-reports");
    public static final String BIT_QUOTA_THRESHOLD_NOTIICATIONS = ENUM_GRANTED.add((long)1 << 48, "bit-quota-threshold-notifications");
    public static final String BIT_PENDING = ENUM_GRANTED.add((long)1 << 49, "bit-pending");
    public static final String BIT_VIEW_HOSTED_PRINCIPALS = ENUM_GRANTED.add((long)1 << 50, "bit-view-hosted-principals");
    public static final String BIT_MODIFY_HOSTED_PRINCIPALS = ENUM_GRANTED.add((long)1 << 51, "bit-modify-hosted-principal");
    public static final String BIT_VIEW_ACCOUNT_TEMPLATE = ENUM_GRANTED.add((long)1 << 52, "bit-view-account-template");
    public static final String BIT_MODIFY_ACCOUNT_TEMPLATE = ENUM_GRANTED.add((long)1 << 53, "bit-modify-account-template");
    public static final String BIT_HOSTED_SUPER_ADMIN = ENUM_GRANTED.add((long)1 << 54, "bit-hosted-super-admin");
    public static final String BIT_FMS_ACCOUNTS = ENUM_GRANTED.add((long)1 << 55, "bit-fms-account");
    public static final String BIT_EVENT_SUPER_ADMIN = ENUM_GRANTED.add((long)1 << 56, "bit-event-super-admin");
    public static final String BIT_MANAGE_CQ_TEMPLATES = ENUM_GRANTED.add((long)1 << 57, "bit-manage-cq-templates");
    /**
     * This is the highest bit in use. Positions up to 1 << 62 stay positive; (long)1 << 63 would
     * be Long.MIN_VALUE.
     */
    public static final String BIT_TAG_ACL = ENUM_GRANTED.add((long)1 << 58, "bit-tag-acl");

    /**
     * Returns the single static schema, so every instance shares the same GRANTED enum.
     */
    @Override
    protected Fields getFields() { return fields; }

    /**
     * The empty body adds nothing to es, so any GRANTED value passes, including bits that have no
     * name here.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }
}
