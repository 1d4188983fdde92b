/*
 * Data access for custom pod tracking. One method soft-disables tracking rows by stamping DISABLED
 * with the current time. The other lists tracked custom pods in a folder by resolving each content
 * SCO back through its source chain and joining it to the tracking table. Both bind parameters
 * positionally with a running index.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomPodDal {
    private static final Logger logger = LogManager.getLogger(CustomPodDal.class);

    public static void disableCustomPod(Context ctx, Id acccountId, String customPodId) throws Exception {

        // Only rows whose DISABLED is still NULL are updated, so calling this again keeps the
        // first timestamp.
        String query = "update PPS_CUSTOM_PODS_TRACKING_DETAILS set DISABLED=CURRENT_TIMESTAMP"
                + " where"
                + " PARENT_ID=" + "?"
                + " and CONTENT_ID=" + "?"
                + " and CUSTOM_POD_ID=" + "?"
                + " and DISABLED IS NULL";

        Statement ps = ctx.prepareStatement(query);
        int index = 1;
        // The same id is bound to both the PARENT_ID and CONTENT_ID placeholders, and customPodId
        // goes to the third.
        ps.setId(index++, acccountId);
        ps.setId(index++, acccountId);
        ps.setString(index++, customPodId);

        ps.executeUpdates();
    }

    public static Rows usedCustomPodsList(Context ctx, Id meetingScoId, Filter filter) throws Exception {
        // Follows up to two SOURCE_SCO_ID hops (s1 to s2 to s3) and drops rows where s3 still has
        // a source. When s3 exists, the resolved id is s3's id, and upload time and disabled state
        // come from s3. When s2 has no source, s3 is null and s1.SOURCE_SCO_ID is used, with s2's
        // date and disabled state.
        String query = "WITH ResolvedScos AS (" +
                "     SELECT " +
                "         s1.name," +
                "         s1.url_path," +
                "         s1.SCO_ID," +
                "         s1.SOURCE_SCO_ID," +
                "         s1.DATE_CREATED," +
                "         s2.SOURCE_SCO_ID AS S2_SOURCE_SCO_ID," +
                "         COALESCE(s2.SOURCE_SCO_ID, s1.SOURCE_SCO_ID) AS RESOLVED_SOURCE_SCO_ID, " +
                "         COALESCE(s3.DATE_CREATED, s2.DATE_CREATED) AS UPLOAD_TIME, " +
                "         COALESCE(s3.DISABLED, s2.DISABLED) AS DISABLED " +
                "     FROM " +
                "         pps_scos s1" +
                "     LEFT OUTER JOIN " +
                "         pps_scos s2 ON s1.SOURCE_SCO_ID = s2.SCO_ID" +
                "     LEFT OUTER JOIN " +
                "         pps_scos s3 ON s2.SOURCE_SCO_ID = s3.SCO_ID" +
                "     WHERE " +
                "         s1.icon = 1039 " +
                "         AND s1.FOLDER_ID = " + "? " +
                "         AND s1.SOURCE_SCO_ID IS NOT NULL " +
                "         AND s3.SOURCE_SCO_ID IS NULL " +
                ") " +
                "SELECT " +
                "     rs.name,rs.url_path,rs.SCO_ID,rs.RESOLVED_SOURCE_SCO_ID,rs.DATE_CREATED,rs.UPLOAD_TIME,rs.DISABLED," +
                "     pt.CUSTOM_POD_ID,pt.CUSTOM_POD_VERSION_ID,pt.CUSTOM_POD_VERSION_STRING " +
                "FROM " +
                "     ResolvedScos rs " +
                "LEFT OUTER JOIN " +
                "    PPS_CUSTOM_PODS_TRACKING_DETAILS pt ON " +
                "     rs.RESOLVED_SOURCE_SCO_ID = pt.CONTENT_ID " +
                "where pt.CUSTOM_POD_ID IS NOT NULL and rs.DISABLED IS NULL";

        // The outer WHERE keeps only rows that found a tracking record and whose resolved source
        // is not disabled. The filter is passed along with the query to prepareStatement.
        Statement ps = ctx.prepareStatement(query, filter, false);
        int index = 1;
        // The only placeholder is s1.FOLDER_ID, so meetingScoId is matched against each SCO's
        // folder.
        ps.setId(index++, meetingScoId);
        return ps.getRows();
    }
}
