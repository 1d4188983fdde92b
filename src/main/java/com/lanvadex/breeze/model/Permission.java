/*
 * Models the PPS_PERMISSIONS table and the named bit flags stored in its permission-bit-enum
 * column. Each flag is registered on ENUM_GRANTED with a distinct power of two, so any combination
 * fits in one long and can be split back into names. Init constructs this class with the enumTable
 * flag set. The getAllEnumRows override supplies the query that loads every row in id order.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Permission extends Info  {
    private static final Logger logger = LogManager.getLogger(Permission.class);

    private static final Fields fields = new Fields ("PPS_PERMISSIONS");

    public static final String ID = fields.primaryKey ("permission-id");
    /**
     * Stored as a long so that flags up to bit 59 fit in a single value.
     */
    public static final String GRANTED = fields.addLong ("permission-bit-enum");

    public static final Enum ENUM_GRANTED = fields.addEnum (GRANTED);

    /**
     * Flags start at 2, and no name is registered for 1; later gaps leave 1 << 13, 1 << 28 and 1
     * << 29 unnamed. Because each value is a single bit, a mask of 4 + 8 = 12 reads back as
     * bit-view plus bit-modify.
     */
    public static final String BIT_SEE_IN_LIST = ENUM_GRANTED.add (2L, "bit-see-in-list");
    public static final String BIT_VIEW = ENUM_GRANTED.add(4, "bit-view");
    public static final String BIT_MODIFY = ENUM_GRANTED.add(8, "bit-modify");
    public static final String BIT_RENAME = ENUM_GRANTED.add(16, "bit-rename");
    public static final String BIT_VIEW_PERMISSIONS = ENUM_GRANTED.add(32, "bit-view-permissions");
    public static final String BIT_SET_PERMISSIONS = ENUM_GRANTED.add(64, "bit-set-permissions");
    public static final String BIT_DELETE = ENUM_GRANTED.add(128, "bit-delete");
    public static final String BIT_CREATE = ENUM_GRANTED.add(256, "bit-create");
    public static final String BIT_TRACKING_EMAIL = ENUM_GRANTED.add(512, "bit-tracking-email");
    public static final String BIT_VIEW_REPORT = ENUM_GRANTED.add(1024, "bit-view-report");
    public static final String BIT_APPEND = ENUM_GRANTED.add (2048, "bit-append");
    public static final String BIT_DOWNLOAD = ENUM_GRANTED.add (4096, "bit-download");
    public static final String BIT_ADMINISTRATE_ACCOUNT = ENUM_GRANTED.add (16384, "bit-administrate-account");
    public static final String BIT_CREATE_USER = ENUM_GRANTED.add (32768, "bit-create-user");
    public static final String BIT_RESET_PASSWORD = ENUM_GRANTED.add (65536, "bit-reset-password");
    public static final String BIT_CHANGE_ROLE = ENUM_GRANTED.add (131072, "bit-change-role");
    public static final String BIT_ENROLL_SELF = ENUM_GRANTED.add (262144, "bit-enroll-self");
    public static final String BIT_AUTHOR = ENUM_GRANTED.add (524288, "bit-author");
    public static final String BIT_STEALTH = ENUM_GRANTED.add (1048576, "bit-stealth");
    public static final String BIT_OVERRIDE_BIT = ENUM_GRANTED.add (2097152, "bit-override-bit");
    public static final String BIT_HOST = ENUM_GRANTED.add(4194304, "bit-host");
    public static final String BIT_VIEW_ACCOUNT = ENUM_GRANTED.add(8388608L, "bit-view-account");
    public static final String BIT_REGISTER = ENUM_GRANTED.add(16777216L,"bit-register");
    /**
     * From here on, values are written as shifts. For example, 1L << 25 equals 33554432, the next
     * power of two after bit-register's 16777216.
     */
    public static final String BIT_PRESENT = ENUM_GRANTED.add (1L << 25, "bit-present");
    public static final String BIT_LEARNER = ENUM_GRANTED.add (1L << 26, "bit-learner");
    public static final String BIT_VIEW_PRINCIPAL = ENUM_GRANTED.add (1L << 27, "bit-view-principal");
    public static final String BIT_SYSTEM = ENUM_GRANTED.add (1L << 30, "bit-system");

    /**
     * The long literal 1L is needed from this point on. As an int, 1 << 31 would be -2147483648,
     * and 1 << 32 would wrap back to 1.
     */
    public static final String BIT_READ_ANNOTATIONS = ENUM_GRANTED.add (1L << 31, "bit-read-annotations");
    public static final String BIT_WRITE_ANNOTATIONS = ENUM_GRANTED.add (1L << 32, "bit-write-annotations");
    public static final String BIT_MANAGE_ANNOTATIONS = ENUM_GRANTED.add (1L << 33, "bit-manage-annotations");

    public static final String BIT_PROMOTE_TO_ADMIN = ENUM_GRANTED.add (1L << 34, "bit-promote-to-admin");
    public static final String BIT_NO_KNOCKING_REQUIRED = ENUM_GRANTED.add (1L << 35, "bit-no-knocking-required");
    public static final String BIT_VIEW_USER_DATA = ENUM_GRANTED.add (1L << 36, "bit-view-user-data");

    public static final String BIT_ADD_USERS_GROUPS_WEBUI = ENUM_GRANTED.add (1L << 37, "bit-add-users-groups-webui");
    public static final String BIT_ADD_USERS_GROUPS_CSV = ENUM_GRANTED.add (1L << 38, "bit-add-users-groups-csv");
    public static final String BIT_SET_CONTENT_MEETING_PERMISSIONS = ENUM_GRANTED.add (1L << 39, "bit-set-content-meeting-permissions");
    public static final String BIT_USER_PROFILE_FIELDS = ENUM_GRANTED.add (1L << 40, "bit-user-profile-fields");
    public static final String BIT_CHANGE_LOGIN_PW_POLICY = ENUM_GRANTED.add (1L << 41, "bit-change-login-pw-policy");
    public static final String BIT_DELETE_USERS_GROUPS = ENUM_GRANTED.add (1L << 42, "bit-delete-users-groups");
    public static final String BIT_MODIFY_CURRENT_USERS_GROUPS = ENUM_GRANTED.add (1L << 43, "bit-modify-current-users-groups");
    public static final String BIT_CUSTOMIZATION = ENUM_GRANTED.add (1L << 44, "bit-customization");
    public static final String BIT_COMPLIANCE = ENUM_GRANTED.add (1L << 45, "bit-compliance");
    public static final String BIT_CHARGEBACKS = ENUM_GRANTED.add (1L << 46, "bit-chargebacks");
    public static final String BIT_VIEW_SYSTEM_USAGE_REPORTS = ENUM_GRANTED.add (1L << 47, "bit-view-system-usage-reports");
    public static final String BIT_QUOTA_THRESHOLD_NOTIICATIONS = ENUM_GRANTED.add (1L << 48, "bit-quota-threshold-notifications");

    public static final String BIT_PENDING = ENUM_GRANTED.add (1L << 49, "bit-pending");

    public static final String BIT_VIEW_HOSTED_PRINCIPALS = ENUM_GRANTED.add(1L << 50, "bit-view-hosted-principals");
    public static final String BIT_MODIFY_HOSTED_PRINCIPALS = ENUM_GRANTED.add(1L << 51, "bit-modify-hosted-principal");
    public static final String BIT_VIEW_ACCOUNT_TEMPLATE = ENUM_GRANTED.add(1L << 52, "bit-view-account-template");
    public static final String BIT_MODIFY_ACCOUNT_TEMPLATE = ENUM_GRANTED.add(1L << 53, "bit-modify-account-template");
    public static final String BIT_HOSTED_SUPER_ADMIN = ENUM_GRANTED.add(1L << 54, "bit-hosted-super-admin");

    public static final String BIT_FMS_ACCOUNTS = ENUM_GRANTED.add(1L << 55, "bit-fms-account");
    public static final String BIT_EVENT_SUPER_ADMIN = ENUM_GRANTED.add(1L << 56, "bit-event-super-admin");

    public static final String BIT_MANAGE_CQ_TEMPLATES = ENUM_GRANTED.add (1L << 57, "bit-manage-cq-templates");
    public static final String BIT_TAG_ACL = ENUM_GRANTED.add (1L << 58, "bit-tag-acl");
    /**
     * The highest flag, bit 59, sits below the sign bit of a long, so any combination of these
     * flags is a non-negative value.
     */
    public static final String BIT_VIEW_ANALYTIC_REPORT = ENUM_GRANTED.add(1L << 59, "bit-view-analytic-report");

    @Override
    protected Fields getFields() {
        return fields;
    }

    /**
     * Plain constructor. The boolean constructor below passes its flag on to Info, and Init calls
     * it with true.
     */
    public Permission() {
    }

    public Permission(boolean enumTable) {
        super(enumTable);
    }

    /**
     * No checks: validation never adds anything to es.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es)
            throws StatusException.Invalid {
    }

    @Override
    public String getSelectAllEnumRows() throws Exception{
        // Ascending PERMISSION_ID order returns the rows sorted by id.
        String selectEnumRows = "SELECT * FROM PPS_PERMISSIONS ORDER BY PERMISSION_ID ASC";
        return selectEnumRows;
    }

    @Override
    public Rows getAllEnumRows(Context ctx) throws Exception{
        Rows rows = null;
        String selectEnumRows = getSelectAllEnumRows();
        Statement ps = ctx.prepareStatement(selectEnumRows,false);
        rows = ps.getRows();

        return rows;
    }
}
