/*
 * Describes a report over the users dimension table. The constructor resolves that table's name
 * once through the base class's environment mapping. getFactTable and getAllColumnConditions then
 * hand out that same Table, the second wrapping twenty of its columns as plain conditions.
 * checkReportAccess grants access in two stages: first by the account SKU's group list, then by a
 * permission check for limited admins. Anyone else is refused.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.reporting.dw.query.ColumnConditions;
import com.lanvadex.breeze.reporting.dw.sqlengine.Table;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.lanvadex.breeze.model.Principal.*;

/**
 * Report for User information
 */
public class UserReport extends Report {

    private static final Logger logger = LogManager.getLogger(UserReport.class);

    /**
     * Assigned only in the constructor and never replaced, so the fact table and every column
     * built below point at the same Table object with alias "users".
     */
    private Table userDimension;

    /**
     * Whichever physical name the setting selects, the alias stays "users", so column references
     * built on this Table do not change with the environment.
     */
    public UserReport() {
        // The table name is resolved once here, so a change to the materialized-tables setting
        // affects only instances created afterwards.
        userDimension = new Table(getTableNameForEnvironment("reporting_dim_users"), "users");
    }

    @Override
    public Table getFactTable() {
        // Returns the stored instance rather than building a new Table, so callers see the same
        // object the columns were created against.
        return userDimension;
    }

    /**
     * Unlike the base rules, limited admins are not in these sets and are admitted only through
     * the permission check below. For SKUs without an entry, that check is the only route in.
     */
    @Override
    public void checkReportAccess(Context ctx) throws Exception {
        // Rebuilt on every call; only these three SKUs have group lists, and any other SKU falls
        // straight through to the limited-admin check.
        Map<Sku, Set<String>> SKU_ALLOWED_GROUPS = Map.of(
                Sku.SKU_2025,
                Set.of(TYPE_ADMINS, TYPE_ROOM_HOSTS),
                Sku.SKU_2023,
                Set.of(
                        TYPE_ADMINS,
                        TYPE_TRAINING_PRO_PACK_USERS,
                        TYPE_COURSE_ADMINS,
                        TYPE_PREMIUM_TRAINING_HOST,
                        TYPE_ENTERPRISE_TRAINING_HOST
                ),
                Sku.SKU_PRE_2023,
                Set.of(
                        TYPE_ADMINS,
                        TYPE_NAMED_VC_ADMINS,
                        TYPE_COURSE_ADMINS
                )
        );

        // The SKU comes from the account, not the user, so two users of one account always get the
        // same group list.
        Sku sku = ctx.skuManager().getAccountSku();
        Set<String> allowed = SKU_ALLOWED_GROUPS.getOrDefault(sku, Set.of());

        // Any one matching group is enough; an empty set never matches.
        boolean inAllowedGroup = allowed.stream().anyMatch(ctx::isMemberOfGroup);
        // The method grants access by returning and denies it only by throwing. For example, a
        // SKU_2025 user in TYPE_ROOM_HOSTS returns here. A SKU_2023 user who belongs only to
        // TYPE_ADMINS_LIMITED misses the set and goes on to the permission check.
        if (inAllowedGroup) {
            return;
        }

        // Reached only when none of the SKU's listed groups matched.
        if (ctx.isMemberOfGroup(TYPE_ADMINS_LIMITED)) {
            // limited admins need the account-level permission bit to view this report
            ctx.checkPermissions(Context.Perm.VIEW_SYSTEM_USAGE_REPORTS, ctx.getAccount());
            // Access is granted once checkPermissions has returned; this branch adds no refusal of
            // its own.
            return;
        }

        // Any other user, including one in no group at all, ends here.
        throw new StatusException.NoAccess.Denied();
    }

    /**
     * Each entry is a plain condition on the table returned by getFactTable, with no joins, and
     * the list keeps the order in which the columns are added.
     */
    @Override
    public List<ColumnConditions> getAllColumnConditions() {
        // A fresh list is built on each call, so a caller that changes it does not affect later
        // calls.
        List<ColumnConditions> columnConditions = new ArrayList<>();

        TableColumn userId = new TableColumn(userDimension, "user_id");
        columnConditions.add(new ColumnConditions(userId));

        TableColumn login = new TableColumn(userDimension, "login");
        columnConditions.add(new ColumnConditions(login));

        TableColumn firstName = new TableColumn(userDimension, "first_name");
        columnConditions.add(new ColumnConditions(firstName));

        TableColumn lastName = new TableColumn(userDimension, "last_name");
        columnConditions.add(new ColumnConditions(lastName));

        TableColumn email = new TableColumn(userDimension, "email");
        columnConditions.add(new ColumnConditions(email));

        TableColumn userDescription = new TableColumn(userDimension, "user_description");
        columnConditions.add(new ColumnConditions(userDescription));

        TableColumn userType = new TableColumn(userDimension, "user_type");
        columnConditions.add(new ColumnConditions(userType));

        TableColumn managerName = new TableColumn(userDimension, "manager_name");
        columnConditions.add(new ColumnConditions(managerName));

        TableColumn disabled = new TableColumn(userDimension, "disabled");
        columnConditions.add(new ColumnConditions(disabled));

        // The ten custom fields follow in numeric order, from custom_field_1 to custom_field_10.
        TableColumn customField1 = new TableColumn(userDimension, "custom_field_1");
        columnConditions.add(new ColumnConditions(customField1));

        TableColumn customField2 = new TableColumn(userDimension, "custom_field_2");
        columnConditions.add(new ColumnConditions(customField2));

        TableColumn customField3 = new TableColumn(userDimension, "custom_field_3");
        columnConditions.add(new ColumnConditions(customField3));

        TableColumn customField4 = new TableColumn(userDimension, "custom_field_4");
        columnConditions.add(new ColumnConditions(customField4));

        TableColumn customField5 = new TableColumn(userDimension, "custom_field_5");
        columnConditions.add(new ColumnConditions(customField5));

        TableColumn customField6 = new TableColumn(userDimension, "custom_field_6");
        columnConditions.add(new ColumnConditions(customField6));

        TableColumn customField7 = new TableColumn(userDimension, "custom_field_7");
        columnConditions.add(new ColumnConditions(customField7));

        TableColumn customField8 = new TableColumn(userDimension, "custom_field_8");
        columnConditions.add(new ColumnConditions(customField8));

        TableColumn customField9 = new TableColumn(userDimension, "custom_field_9");
        columnConditions.add(new ColumnConditions(customField9));

        TableColumn customField10 = new TableColumn(userDimension, "custom_field_10");
        columnConditions.add(new ColumnConditions(customField10));

        TableColumn accountId = new TableColumn(userDimension, "account_id");
        columnConditions.add(new ColumnConditions(accountId));

        // Twenty columns in all: eight identity and profile fields, disabled, the ten custom
        // fields, and account_id last.
        return columnConditions;
    }
}
