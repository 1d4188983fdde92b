package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.SearchDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;

/** Tells which license kind a sco counts under: meeting, virtual classroom, seminar or training. */
public class ScoLicenseTypeManager
{
    /** A seminar: a sco in a seminar tree. */
    public static boolean isSeminar(Context ctx, Id sco) throws Exception
    {
        return SearchDAL.isSeminar(ctx, sco);
    }

    public static boolean isSeminar(Context ctx, Id account, Id sco) throws Exception
    {
        return isSeminar(ctx, sco);
    }

    /** A meeting with the virtual-classroom icon; icon null means the row's own icon. */
    public static boolean isVirtualClassroom(Row sco, String icon) throws Exception
    {
        return isVirtualClassroom(null, null, sco.getString(Sco.TYPE), icon != null ? icon : sco.getString(Sco.ICON));
    }

    public static boolean isVirtualClassroom(Id account, Id sco, String type, String icon)
    {
        return Sco.TYPE_MEETING.equals(type) && Sco.ICON_VIRTUAL_CLASSROOM.equals(icon);
    }

    public static boolean isVirtualClassroom(Context ctx, Id sco) throws Exception
    {
        return isVirtualClassroom(ctx.fetch(new Sco(sco)), null);
    }

    /** A sco of the given type (meeting) shown as a meeting or a virtual classroom. */
    public static boolean isMeetingOrVirtualClassroom(Row sco, String meeting) throws Exception
    {
        String icon = sco.getString(Sco.ICON);
        return Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)) && (meeting.equals(icon) || Sco.ICON_VIRTUAL_CLASSROOM.equals(icon));
    }

    /** A room icon: meeting, virtual classroom or seminar. */
    public static boolean isIconMeetingType(String icon)
    {
        return Sco.ICON_MEETING.equals(icon) || Sco.ICON_VIRTUAL_CLASSROOM.equals(icon) || isIconSeminarType(icon);
    }

    public static boolean isIconSeminarType(String icon)
    {
        return Sco.ICON_SEMINAR.equals(icon);
    }

    /** Training: courses, curriculums and virtual classrooms. */
    public static boolean isTraining(Context ctx, Row sco) throws Exception
    {
        return Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE)) || Sco.ICON_COURSE.equals(sco.getString(Sco.ICON))
                || isVirtualClassroom(sco, null);
    }

    /** "userroom" for a room in a user-meetings tree, "sharedroom" for any other room. */
    public static String getRoomSpace(Context ctx, Id sco, Id account) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "SELECT COUNT(*) AS cnt FROM pps_trees WHERE type = ? AND tree_id IN " +
                "(SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id = ?)");
        ps.setLong(1, Tree.ENUM_TYPE.getEnumValue(Tree.TYPE_USER_MEETING));
        ps.setId(2, sco);
        return ps.getRow().getLong("cnt") > 0 ? "userroom" : "sharedroom";
    }
}
