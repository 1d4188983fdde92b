/*
 * Static helpers that each run one statement against the pps_keys table through a caller-supplied
 * Context, which they use but never close.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

public class KeysDAL {
    //set all key rows' enabled=1 (where version_id == version), enabled=0 (elsewhere)
    public static void setEnabledKey(Context ctx, Id version) throws Exception {
        // There is no WHERE clause, so every row is rewritten: rows with the given version get 1
        // and all others get 0. If no row matches, every key ends up disabled.
        String sql = "UPDATE pps_keys SET enabled =\n"
                + "	CASE\n"
                + "		WHEN version_id = ? THEN 1\n"
                + "		ELSE 0\n"
                + "	END\n";

        Statement ps = ctx.prepareStatement(sql,false);
        ps.setId(1, version);
        ps.executeUpdates();
    }


    //get maximum version_id row (+1)
    public static long getNextVersion(Context ctx) throws Exception {
        String sql = "SELECT MAX(version_id) AS max_version FROM pps_keys";
        Statement ps = ctx.prepareStatement(sql,false);
        Row resultRow = ps.getRow();

        // MAX over an empty table yields one NULL row, so an empty table gives 2; otherwise, e.g.,
        // a maximum of 7 gives 8.
        long nextVersion = 2;
        if(!resultRow.isNull("max-version")) {
            nextVersion = resultRow.getLong("max-version") + 1;
        }

        return nextVersion;
    }

    //get boolean flag for empty pps_keys table
    public static boolean isKeysTableEmpty(Context ctx) throws Exception {
        // Always returns exactly one row: 1 when the table has no rows, else 0, which is read as a
        // boolean.
        String sql = "SELECT CASE\n"
                + "	WHEN NOT EXISTS (SELECT 1 FROM pps_keys)\n"
                + "		THEN 1\n"
                + "		ELSE 0\n"
                + "	END AS is_empty\n";

        Statement ps = ctx.prepareStatement(sql,false);
        Row resultRow = ps.getRow();
        boolean isEmpty = resultRow.getBoolean("is-empty");

        return isEmpty;
    }


    //get all rows from pps_keys table ordered by version_id
    public static Rows getAllKeys(Context ctx) throws Exception {
        // Rows are returned in ascending version order.
        String sql = "SELECT version_id, name, key_value, algorithm, key_mode, enabled FROM pps_keys ORDER BY version_id ASC";
        Statement ps = ctx.prepareStatement(sql,false);
        Rows keyRows = ps.getRows();

        return keyRows;
    }
}
