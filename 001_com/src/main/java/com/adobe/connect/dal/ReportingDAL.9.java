package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

// Data-access methods that build and run the training status, curriculum status, user training and
// transcript reports, using SQL text and parameter binding against the given context.
public class ReportingDAL 
{

	public static Row getReportTrainingStatus(Context ctx, Sco sco, ActionRequest req) throws Exception
	{
		// Passes through {where_sql}
		Filter rFilter = new Filter(req);
		// Failed transcripts count only when the principal has no 'P', 'C' or 'I' transcript on
		// this SCO. Enrolled principals without a transcript still produce a row with a NULL
		// status, so they add 0 to every SUM. The enrollee count takes principal types 0 and 11,
		// while the per-principal rows also take type 13.
		Statement ps = ctx.prepareStatement(
		    "SELECT " +
			"  ISNULL(SUM(CASE status WHEN 'C' THEN 1 WHEN 'P' THEN 1 WHEN 'F' THEN 1 ELSE 0 END), 0) as total_course_completions, " +
			"  0 as total_unique_course_completions, " +							
			"  ISNULL(SUM(CASE status WHEN 'C' THEN 1 " +
			"             WHEN 'P' THEN 1 " +
			"             WHEN 'F' THEN 1 " +
			"             ELSE 0 END), 0) as num_completed, " +
			"  ISNULL(SUM(CASE status WHEN 'P' THEN 1 ELSE 0 END), 0) as num_passed, " +
			"  ISNULL(SUM(CASE status WHEN 'F' THEN 1 ELSE 0 END), 0) as num_failed, " +
			"  (SELECT " +
			"       COUNT (DISTINCT p.principal_id) " +
			"  FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup g, pps_principals p " +
			"       WHERE a.acl_id = ? AND " +
			"       a.principal_id = g.group_id AND " +
			"       g.principal_id = p.principal_id AND " +
			"       p.type in (0,11) AND " +
			"       p.disabled IS NULL AND " +
			"       a.permission_id in (2, 14)) AS num_enrollees, " +
			"  MAX(date_created) as date_last_taken " +
			"FROM " +
			"  (   " +
			"   SELECT " +
			"     ISNULL(sco_transcripts.sco_id, ?) AS sco_id, " +
			"     p1.PRINCIPAL_ID, " +
			"     sco_transcripts.status as status, " +
			"     sco_transcripts.date_created " +
			"   FROM " +
			"   ( " +
			"    SELECT distinct P.principal_id FROM " +
			"      PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
			"      PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
			"    WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND " +
			"      G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) " +
			"      AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14) " +
			"   ) P1 " +
			"   LEFT OUTER JOIN " +
			"   ( " +
			"    SELECT " +
			"      s.sco_id as sco_id, " +
			"      t.principal_id as principal_id, " +
			"      t.status as status, " +
			"      t.date_created as date_created " +
			"    FROM (SELECT sco_id FROM pps_scos WHERE sco_id = ?) S " +
			"    LEFT OUTER JOIN " +
			"    (SELECT distinct t.principal_id, t.sco_id, t.status,  " +
			"       MAX(t.date_created) as date_created  " +
			"     FROM pps_transcripts t " +
			"     WHERE status in ('P', 'C', 'I') " +
			"         OR (t.STATUS = 'F' AND NOT EXISTS(SELECT principal_id FROM pps_transcripts pt  " +
			"                                              WHERE pt.status in ('P', 'C', 'I')" +
			"                                                 AND pt.sco_id = ? AND pt.principal_id = t.principal_id)) " +
			"     GROUP BY principal_id, sco_id, status ) t " +
			"    ON (S.SCO_ID = T.SCO_ID) " +
			"    WHERE 1 = 1  {where_sql} " +
			"   ) sco_transcripts " +
			"   ON sco_transcripts.PRINCIPAL_ID=P1.PRINCIPAL_ID " +
			"  ) as x", rFilter);
			
		// The five placeholders in the first query all take the SCO id, so the ACL id used for
		// enrollment is the SCO's own id. Each added '?' needs a matching bind here.
		int pIdx = 0;
		
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));		
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));

		Row psRow = ps.getRow();

		Statement ps2 = ctx.prepareStatement(
		    "   SELECT COUNT(distinct principal_id) as total_unique_course_completions FROM " +
			"     ( " +
			"      SELECT " +
			"        ISNULL(sco_transcripts.sco_id, ?) AS sco_id, " +
			"        p1.PRINCIPAL_ID, " +
			"        sco_transcripts.status as status, " +
			"        sco_transcripts.date_created " +
			"      FROM " +
			"      ( " +
			"       SELECT distinct P.principal_id FROM " +
			"         PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
			"         PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
			"       WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND " +
			"         G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) " +
			"         AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14) " +
			"      ) P1 " +
			"      LEFT OUTER JOIN " +
			"      ( " +
			"       SELECT " +
			"         s.sco_id as sco_id, " +
			"         t.principal_id as principal_id, " +
			"         t.status as status, " +
			"         t.date_created as date_created " +
			"       FROM (SELECT sco_id FROM pps_scos WHERE sco_id = ?) S " +
			"       LEFT OUTER JOIN " +
			"         (SELECT distinct t.principal_id, t.sco_id, t.status,  " +
			"            MAX(t.date_created) as date_created  " +
			"          FROM pps_transcripts t " +
			"          WHERE status in ('P', 'C', 'I') " +
			"         OR (t.STATUS = 'F' AND NOT EXISTS(SELECT principal_id FROM pps_transcripts pt  " +
			"                                              WHERE pt.status in ('P', 'C', 'I')" +
			"                                                 AND pt.sco_id = ? AND pt.principal_id = t.principal_id)) " +
			"          GROUP BY principal_id, sco_id, status ) t " +
			"       ON (S.SCO_ID = T.SCO_ID) " +
			"       WHERE 1 = 1  {where_sql} " +
			"      ) sco_transcripts " +
			"      ON sco_transcripts.PRINCIPAL_ID=P1.PRINCIPAL_ID " +
			"     ) as y " +
			"   WHERE status in ('C', 'P', 'F') ", rFilter);	
			
		int p2Idx = 0;
		
		// The second query has four placeholders, one fewer than the first, because it has no
		// enrollee subquery.
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));

		Row ps2Row = ps2.getRow();
		
		// The first query returns a constant 0 for the unique-completion column; this copies in
		// the distinct count from the second query. The two counts differ when a principal has
		// transcripts with more than one status. For example, one 'C' row and one 'P' row add 2 to
		// total completions but only 1 here.
		psRow.set("total-unique-course-completions", ps2Row.getLong("total-unique-course-completions"));
		
		return psRow;
	}

	
	public static Row getReportCurriculumStatus(Context ctx, Sco sco) throws Exception
	{
		Row result = null;
		// The stored procedure runs only when it is enabled globally and this method also passes
		// the per-method check. Otherwise the inline query runs.
		if (ConfigProperty.dbUseStoredProcedures &&
			TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportCurriculumStatus"))
		{
			result = getReportCurriculumStatusSP(ctx, sco);
		}
		else
		{
			result = getReportCurriculumStatusJQ(ctx, sco);
		}

		return result;
	}
	
    /**
     * Each principal gets their latest 'C' or 'P' transcript, or else their latest 'F' or 'I' one.
     * The second UNION branch leaves out anyone with a 'C' or 'P' row, so a principal yields at
     * most one row. With no enrollees the SUM columns come back NULL, because there is no ISNULL
     * here.
     */
    public static Row getReportCurriculumStatusJQ(Context ctx, Sco sco) throws Exception
    {
        // Assumes that the SCO's subtree is an ACL root
        Statement ps = ctx.prepareStatement(
            "SELECT " +
			"  SUM(CASE STATUS WHEN 'C' THEN 1 " +
			"    ELSE 0 END) AS NUM_COMPLETED, " +
			"  SUM(CASE STATUS WHEN 'I' THEN 1 ELSE 0 END) AS NUM_INCOMPLETE, " +
			"  COUNT(P1.PRINCIPAL_ID) AS NUM_ENROLLEES, " +
			"  MAX(DATE_CREATED) AS DATE_LAST_TAKEN " +
			"FROM ( " +
			"  (select max(tall.transcript_id) as transcript_id, " +
			"     tall.principal_id as principal_id, " +
			"     max(tall.status) as status, " +
			"     max(tall.date_created) as date_created, " +
			"     max(tall.sco_id) as sco_id " +
			"   from PPS_TRANSCRIPTS tall, " +
			"     ( " +
			"      select " +
			"        MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID " +
			"      from PPS_TRANSCRIPTS " +
			"      where " +
			"        STATUS in ('C', 'P') " +
			"        and SCO_ID = ? " +
			"        and PRINCIPAL_ID is not null " +
			"      group by PRINCIPAL_ID " +
			"     ) tdate " +
			"   where tdate.date_created = tall.date_created " +
			"     and tdate.principal_id = tall.principal_id " +
			"     and tall.SCO_ID = ? " +
			"     and tall.status in ('C', 'P') " +
			"   group by tall.PRINCIPAL_ID " +
			"   union all " +
			"   select max(tall.transcript_id) as transcript_id, " +
			"     tall.principal_id as principal_id, " +
			"     max(tall.status) as status, " +
			"     max(tall.date_created) as date_created, " +
			"     max(tall.sco_id) as sco_id " +
			"   from PPS_TRANSCRIPTS tall, " +
			"     ( " +
			"      select " +
			"        MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID " +
			"      from PPS_TRANSCRIPTS " +
			"      where " +
			"        STATUS in ('F', 'I') " +
			"        and SCO_ID = ? " +
			"        and PRINCIPAL_ID is not null " +
			"        and PRINCIPAL_ID not in " +
			"          ( " +
			"           select distinct principal_id " +
			"           from PPS_TRANSCRIPTS " +
			"           where " +
			"             STATUS in ('C', 'P') " +
			"             and SCO_ID = ? " +
			"             and PRINCIPAL_ID is not null " +
			"          ) " +
			"      group by PRINCIPAL_ID " +
			"     ) tdate " +
			"   where tdate.date_created = tall.date_created " +
			"     and tdate.principal_id = tall.principal_id " +
			"     and tall.SCO_ID = ? " +
			"     and tall.status in ('F', 'I') " +
			"   group by tall.PRINCIPAL_ID " +
			"  ) SCO_TRANSCRIPTS " +
			"  RIGHT OUTER JOIN " +
			"  ( " +
			"  SELECT distinct P.* FROM " +
			"     PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
			"     PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
			"   WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND " +
			"     G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) " +
			"     AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14) " +
			"     AND P.ACCOUNT_ID=? " +
			"  ) P1 " +
			"  ON SCO_TRANSCRIPTS.PRINCIPAL_ID=P1.PRINCIPAL_ID " +
			"    AND P1.DISABLED IS NULL) ");

        // Placeholders one to six take the SCO id, and the seventh takes the account. Changing the
        // number of '?' in the SQL shifts the account bind.
        ps.setId(1, sco.getId(Sco.ID));
		ps.setId(2, sco.getId(Sco.ID));
		ps.setId(3, sco.getId(Sco.ID));
		ps.setId(4, sco.getId(Sco.ID));		
		ps.setId(5, sco.getId(Sco.ID));
		ps.setId(6, sco.getId(Sco.ID));
		ps.setId(7, ctx.getAccount());

		return ps.getRow();
    }


    public static Row getReportCurriculumStatusSP(Context ctx, Sco sco) throws Exception
    {
		String sqlName = "ReportingDAL_getReportCurriculumStatus(?,?)";
		String sqlText = ctx.getSqlForCommand(sqlName);
        Statement ps = ctx.prepareStatement(sqlText, false);

        // The bind order must follow the two parameters in the procedure name: SCO id first, then
        // account.
        ps.setId(1, sco.getId(Sco.ID));
        ps.setId(2, ctx.getAccount());

		return ps.getRow();
    }

    public static Rows getReportUserTrainingsTaken(Context ctx, Principal principal, ActionRequest req) throws Exception
    {
    	// The account filter here comes from the principal's own row, not from ctx.getAccount() as
    	// in the curriculum queries.
    	Row accountInfo = ctx.fetch(principal);
		
        // Only the latest transcript per SCO is returned. Its attempts value counts all of that
        // principal's 'C', 'P', 'F' and 'I' transcripts on the SCO. The certificate is the
        // transcript id only for 'P' or 'C'. from_curriculum is true when a copy of this SCO has a
        // transcript whose ticket is 'l-' followed by this ticket. The outer "WHERE 1 = 1" lets
        // the filter append its conditions.
        Statement ps = ctx.prepareStatement("SELECT * FROM " +
			"(SELECT DISTINCT " +
			"  tr.transcript_id, " +
			"  s.name," +
			"  s.description," +
			"  s.max_retries," +
			"  s.sco_id," +
			"  s.type," +
			"  s.icon," +
			"  s.url_path," +
			"  (SELECT value FROM pps_acl_fields WHERE  " +
			"  acl_id = s.sco_id AND field_id = 4) as sco_tag, " +
			"  tr.status," +
			"  (CASE tr.status " +
			"     WHEN 'P' THEN tr.transcript_id " +
			"     WHEN 'C' THEN tr.transcript_id " +
			"     END) AS certificate," +
			"  tr.score," +
			"  tr.max_score," +
			"  tr.date_created as date_taken," +
			"  tr.permission_id," +
			"  CASE WHEN s.type=0 THEN tr.attempts ELSE '' END AS attempts, " +
			"  CASE WHEN ((select count(*) from pps_transcripts tr1, pps_scos scos1 " +
			"             where s.sco_id = scos1.source_sco_id " +
			"             and tr1.sco_id = scos1.sco_id " +
			"             and scos1.type != 16 " +
			"             and tr1.ticket = ('l-' || tr.ticket))>0) " + 
			"	  then 'true' else 'false' end AS from_curriculum " +
			"FROM " +
			"pps_scos s with (index (pk_pps_scos)), " +
			"(SELECT t.transcript_id, t.ticket, t.sco_id, t.principal_id, t.date_created, t.status, t.score, t.max_score, t.permission_id, x.attempts " +
			" FROM pps_transcripts t, " +
			" (SELECT MAX(date_created) as date_created, COUNT(date_created) as attempts, sco_id, principal_id " +
			"  FROM pps_transcripts WHERE principal_id =? " +
			"    AND status IN ('C' , 'P' , 'F' , 'I') GROUP BY sco_id, principal_id) x " +
			" WHERE t.date_created = x.date_created " +
			"   AND t.principal_id = x.principal_id " +
			"   AND t.sco_id = x.sco_id " +
			"   AND t.status IN ('C' , 'P' , 'F' , 'I')) tr, " +
			"pps_trees t, " +
			"pps_acl_rollup r " +
			"WHERE s.sco_id = tr.sco_id " +
			"AND tr.principal_id = ? " +
			"AND s.type IN (0,3,14) " +
			"AND s.sco_id = r.acl_id " +
			"AND r.parent_acl_id = t.tree_id " +
			"AND t.type IN (1, 8) " +
			"AND s.account_id = ? " +
			"AND s.disabled IS NULL) x " +
			"WHERE 1 = 1 ",
			new Filter(req));

        // The first two binds are both the principal: one for the attempts subquery, one for the
        // outer join. The third is the account.
        ps.setId(1, principal);
        ps.setId(2, principal);
        ps.setId(3, accountInfo.getId(Account.ID));

        return ps.getRows();
    }

    public static Rows getReportMyTraining(Context ctx, Principal principal, ActionRequest req) throws Exception
    {
		// Set SQL "memos" for things like today in filter. This needs to
		// be done before toSql is called.
		Filter filter = new Filter(req);
		filter.buildUtilityQueries(ctx.getUtilityQueries());

		String filterSql = filter.toSql(ctx);
		String sqlName = "ReportingDAL_getReportMyTraining(?,?,?)";
		String sqlText = ctx.getSqlForCommand(sqlName);
		Statement ps = ctx.prepareStatement(sqlText, false);

        // The bind order must follow the procedure's parameters: account, principal, filter text.
        ps.setId(1, ctx.getAccount());
        ps.setId(2, principal);
        // The filter is built into SQL text here and passed as a string argument, so the procedure
        // receives the conditions as text.
        ps.setString(3, filterSql);

        return ps.getRows();
    }
		
    public static Rows getReportUserTrainingTranscripts(Context ctx, Principal principal, ActionRequest req) throws Exception
    {
        // The first branch gives one row per SCO and per 'C' or 'P' status. That row is the latest
        // of those transcripts, with the highest transcript id at that date used as the
        // certificate. The second branch lists every other transcript separately with no
        // certificate. Its NOT IN also drops rows whose status is NULL.
        Statement ps = ctx.prepareStatement("SELECT * FROM " +
		"(" +
		"    SELECT " +
		"        MAX(all_trans.transcript_id) AS transcript_id, " +
		"        MAX(prin_sco_trans_max_date_etc.name) AS name, " +
		"        prin_sco_trans_max_date_etc.sco_id, " +
		"        MAX(prin_sco_trans_max_date_etc.url_path) AS url_path, " +
		"        prin_sco_trans_max_date_etc.principal_id, " +
		"        prin_sco_trans_max_date_etc.status, " +
		"        MAX(prin_sco_trans_max_date_etc.login) AS login, " +
		"        MAX(prin_sco_trans_max_date_etc.score) AS score, " +
		"        MAX(prin_sco_trans_max_date_etc.max_score) AS max_score, " +
		"        MAX(prin_sco_trans_max_date_etc.date_taken) AS date_taken, " +
		"        MAX(all_trans.transcript_id) AS certificate, " +
		"        MAX(prin_sco_trans_max_date_etc.principal_name) AS principal_name, " +
		"        (SELECT value FROM pps_acl_fields WHERE " +
		"            acl_id = prin_sco_trans_max_date_etc.sco_id AND field_id = 4) as sco_tag, " +
		"        MAX(prin_sco_trans_max_date_etc.sco_id_type) AS sco_id_type, " +
		"        MAX(prin_sco_trans_max_date_etc.icon) AS icon " +
		"    FROM " +
		"        pps_transcripts all_trans, " +
		"        ( " +
		"         SELECT " +
		"            p.principal_id, " +
		"            scos.sco_id, " +
		"            t.status, " +
		"            MAX(scos.name) AS name, " +
		"            MAX(scos.url_path) AS url_path, " +
		"            MAX(p.login) AS login, " +
		"            MAX(t.score) AS score, " +
		"            MAX(t.max_score) AS max_score, " +
		"            MAX(t.date_created) AS date_taken, " +
		"            MAX(p.name) AS principal_name, " +
		"            (SELECT value FROM pps_acl_fields WHERE " +
		"                acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
		"            MAX(scos.type) AS sco_id_type, " +
		"            MAX(scos.icon) AS icon " +
		"         FROM pps_transcripts t, pps_principals p, " +
		"            pps_scos scos " +
		"         WHERE t.principal_id = p.principal_id " +
		"            AND t.sco_id = scos.sco_id " +
		"            AND t.status IN ('C', 'P') " +
		"            AND t.principal_id = ? " +
		"         GROUP BY " +
		"            scos.sco_id, p.principal_id, t.status " +
		"        ) prin_sco_trans_max_date_etc " +
		"    WHERE " +
		"        prin_sco_trans_max_date_etc.sco_id = all_trans.sco_id " +
		"        AND prin_sco_trans_max_date_etc.principal_id = all_trans.principal_id " +
		"        AND prin_sco_trans_max_date_etc.status = all_trans.status " +
		"        AND prin_sco_trans_max_date_etc.date_taken = all_trans.date_created " +

		"    GROUP BY " +
		"        prin_sco_trans_max_date_etc.sco_id, " +
		"        prin_sco_trans_max_date_etc.principal_id, " +
		"        prin_sco_trans_max_date_etc.status " +

		"    UNION ALL " +

		"    SELECT " +
		"        t.transcript_id, " +
		"        scos.name AS name, " +
		"        scos.sco_id, " +
		"        scos.url_path, " +
		"        p.principal_id, " +
		"        t.status AS status, " +
		"        p.login, " +
		"        t.score, " +
		"        t.max_score, " +
		"        t.date_created AS date_taken, " +
		"        NULL AS certificate, " +
		"        p.name AS principal_name, " +
		"        (SELECT value FROM pps_acl_fields WHERE " +
		"            acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
		"        scos.type as sco_id_type, " +
		"        scos.icon " +
		"    FROM pps_transcripts t, pps_principals p, " +
		"        pps_scos scos " +
		"    WHERE t.principal_id = p.principal_id " +
		"        AND t.sco_id = scos.sco_id " +
					" AND t.status NOT IN ('D', 'C', 'P') " +
					" AND t.principal_id = ?) t WHERE 1=1", 
			new Filter(req), false);

        // The first bind is for the completed/passed branch and the second for the per-attempt
        // branch.
        ps.setId(1, principal);
        ps.setId(2, principal);

        return ps.getRows();
    }


}
