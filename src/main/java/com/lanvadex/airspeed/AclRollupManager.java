package com.lanvadex.airspeed;

/**
 * Keeps pps_group_member_rollup, the transitive closure of pps_group_members: a row (group,
 * principal, depth) for every group a principal belongs to directly (depth 1) or through nested
 * groups (the fewest steps), and a row (p, p, 0) for every principal. Call after the
 * pps_group_members row is written or deleted.
 */
public class AclRollupManager {
    public static void addGroupMembership(Context ctx, Id group, Id principal) throws Exception {
        if (group.getDatabaseId() == principal.getDatabaseId()) {
            Statement ps = ctx.prepareStatement("INSERT INTO pps_group_member_rollup (group_id, principal_id, depth) SELECT ?, ?, 0 "
                    + "WHERE NOT EXISTS (SELECT 1 FROM pps_group_member_rollup WHERE group_id = ? AND principal_id = ?)");
            for (int i = 1; i <= 4; i++)
                ps.setId(i, group);
            ps.executeUpdates();
        }
        deriveClosure(ctx);
    }

    /** Drops the rows the removed membership may have given, then derives the closure again. */
    public static void deleteGroupMembership(Context ctx, Id group, Id principal) throws Exception {
        Statement ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE group_id <> principal_id "
                + "AND group_id IN (SELECT group_id FROM pps_group_member_rollup WHERE principal_id = ?) "
                + "AND principal_id IN (SELECT principal_id FROM pps_group_member_rollup WHERE group_id = ?)");
        ps.setId(1, group);
        ps.setId(2, principal);
        ps.executeUpdates();
        deriveClosure(ctx);
    }

    /** Adds (g, q) one step deeper than the rollup rows (g, p) of the memberships (p, q) until nothing is missing. */
    private static void deriveClosure(Context ctx) throws Exception {
        String sql = "INSERT INTO pps_group_member_rollup (group_id, principal_id, depth) "
                + "SELECT r.group_id, m.principal_id, MIN(r.depth) + 1 FROM pps_group_member_rollup r "
                + "JOIN pps_group_members m ON m.group_id = r.principal_id WHERE NOT EXISTS "
                + "(SELECT 1 FROM pps_group_member_rollup x WHERE x.group_id = r.group_id AND x.principal_id = m.principal_id) "
                + "GROUP BY r.group_id, m.principal_id";
        while (ctx.prepareStatement(sql).executeUpdates() > 0)
            ;
    }
}
