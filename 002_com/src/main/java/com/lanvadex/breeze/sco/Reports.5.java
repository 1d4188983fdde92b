package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Report actions over events, polls and asset interactions. Every handler checks permission 1024
 * on the target before it runs its query, and binds parameters in the same order as the "?" marks
 * in its SQL.
 */
public class Reports extends ActionDispatcher {

private static class ReportEventInvitations extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-event-invitations";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);
			ctx.checkPermissions (1024L,sco);

			// support 'sum' request
			String SQL = "SELECT " + (req.contains( "sum") ? "COUNT(*) as invite_count" : "*") +
					" FROM ( SELECT p.name AS principal_name, p.login, p.principal_id " +
					"FROM pps_actions a, pps_action_principal_status s, pps_principals p " +
					"WHERE a.target_acl_id = ? " +
					"AND a.action_id = s.action_id " +
					"AND a.template_id = ? " +
					"AND s.status='C' " +
					"AND p.account_id = ? " +
					"AND p.disabled IS NULL " +
					"AND p.principal_id = s.principal_id) x WHERE 1 = 1 ";
			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			int paramIndex = 0;
			
			// Bind order is ACL id, invite template, then account. It must follow the placeholder
			// order in SQL.
			ps.setId (++paramIndex, sco.getId(Sco.ID));
			ps.setLong (++paramIndex, Action.EVENT_INVITE);
			ps.setId (++paramIndex, ctx.getAccount());
			resp.add("report-event-invitations", "row", ps.getRows ());
		}
	}


	/**
	 * Reduces a principal's ACL rows to one consistent set of roles. Rows are keyed as id + "-" +
	 * permission, and a LinkedHashMap keeps first-insertion order. A row with depth "0" (added
	 * individually) overrides conflicting roles. A row with any other depth (inherited through a
	 * group) gives way to individual roles and to existing denied or host roles. Example: for
	 * "bob", a view row at depth 1 followed by a host row at depth 0 leaves only "bob-host". Each
	 * row needs non-null permission and depth values.
	 */
	private static List<Row> removeConflictingRedundantPermissions(Rows rows, String id, boolean removeDeniedFromResults, boolean deniedOnly)
	throws Exception
	{
		LinkedHashMap<String, Row> principals =  new LinkedHashMap<String, Row>();
		List<String> pDenied = new ArrayList<String>();
		Iterator<Row> pItr = rows.iterator();
		while(pItr.hasNext())
		{
			Row prow = pItr.next();
			String key = prow.getString(id);
			String pperm = prow.getString(AclEntry.PERMISSION);
			String depth = prow.getString("depth");
			// Permissions outside host, mini-host, view and denied take part in no conflict
			// resolution. They are stored directly, and a later row with the same key replaces the
			// earlier one.
			if (!pperm.equals (AclEntry.HOST) && !pperm.equals(AclEntry.MINI_HOST) && !pperm.equals(AclEntry.VIEW) &&
					!pperm.equals(AclEntry.DENIED))
			{
				principals.put(key + "-" + pperm, prow);
				continue;
			}

			// pperm equals one of the above
			if (principals.containsKey(key + "-" + pperm))
			{
				if (!depth.equals("0"))
					continue;
				else
					principals.remove(key + "-" + pperm);
			}
			if (pperm.equals(AclEntry.VIEW))
			{
				if (depth.equals("0"))
				// users added individually - redundant roles are handled if user is
				// added in the group (takes precedence)
				{
					// remove any existing host, mini-host or denied role as depth = 0
					if (principals.containsKey(key + "-" + AclEntry.HOST))
					{
						principals.remove(key + "-" + AclEntry.HOST);
					}

					if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
					{
						principals.remove(key + "-" + AclEntry.MINI_HOST);
					}

					if (principals.containsKey(key + "-" + AclEntry.DENIED))
					{
						principals.remove(key + "-" + AclEntry.DENIED);
					}
					// now add this prow as a view role, no more redundancy or conflict
					principals.put(key + "-" + pperm, prow);
				}
				else // users added as a part of group and there is no invidivual addition
				{
					// A group view is added only when no denied, host or mini-host role exists
					// yet, at any depth.
					if (!principals.containsKey(key + "-" + AclEntry.DENIED) &&
							!principals.containsKey(key + "-" + AclEntry.HOST) &&
							!principals.containsKey(key + "-" + AclEntry.MINI_HOST))
					{
						principals.put(key + "-" + pperm, prow);
					}
				}
			}
			else if (pperm.equals (AclEntry.DENIED))
				{
					// remove any existing host, view, mini-host role as depth = 0
					if (depth.equals("0"))
					{
						if (principals.containsKey(key + "-" + AclEntry.VIEW))
						{
							principals.remove(key + "-" + AclEntry.VIEW);
						}

						if (principals.containsKey(key + "-" + AclEntry.HOST))
						{

							principals.remove(key + "-" + AclEntry.HOST);
						}
						if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
						{

							principals.remove(key + "-" + AclEntry.MINI_HOST);
						}
					// now add this prow as a denied role, no more redundancy or conflict
						principals.put(key + "-" + pperm, prow);
						// Denied keys are recorded so they can be stripped or returned alone
						// later. A later individual view, host or mini-host row can still remove
						// the map entry.
						if (removeDeniedFromResults || deniedOnly)
							pDenied.add(key + "-" + pperm);
					}

					// user added as a part of group and there is no invidivual addition
					else
					{
						// Each of the three checks either skips the whole denied row (an
						// individual role exists) or removes the group role and goes on to the
						// next check.
						if (principals.containsKey(key + "-" + AclEntry.VIEW))
						{
							// if user added individually previously, it takes
							// precedence, conflicting role addition is ignored
							if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0"))
								continue;
							else
								// is group
								principals.remove(key + "-" + AclEntry.VIEW);
						}

						if (principals.containsKey(key + "-" + AclEntry.HOST))
						{
							if (principals.get(key + "-" + AclEntry.HOST).getString("depth").equals("0"))
								continue;
							else
								// is group
								principals.remove(key + "-" + AclEntry.HOST);

						}

						if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
						{
							if (principals.get(key + "-" + AclEntry.MINI_HOST).getString("depth").equals("0"))
								continue;
							else
								// is group
								principals.remove(key + "-" + AclEntry.MINI_HOST);

						}
						principals.put(key + "-" + pperm, prow);
						if (removeDeniedFromResults || deniedOnly)
							pDenied.add(key + "-" + pperm);
					}

				}
				else if (pperm.equals (AclEntry.HOST))
					{
						if (depth.equals("0"))
						// user added individually, hence individual takes precedence
						// over group
						{
							// remove any existing view role as depth = 0
							if (principals.containsKey(key + "-" + AclEntry.VIEW))
							{
								principals.remove(key + "-" + AclEntry.VIEW);
							}

							// if denied was added earlier, remove it
							if (principals.containsKey(key + "-" + AclEntry.DENIED))
							{
								principals.remove(key + "-" + AclEntry.DENIED);
							}


							if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
							{
								principals.remove(key + "-" + AclEntry.MINI_HOST);
							}
						// now add this prow as a host role, no more redundancy or conflict
							principals.put(key + "-" + pperm, prow);
						}
						else
							// user added as a part of group and there is no invidivual addition
						{
							// A group host loses to an individual view or mini-host. It also loses
							// to any earlier denied role, whatever its depth.
							if (principals.containsKey(key + "-" + AclEntry.VIEW))
							{
								// if user added individually previously, it takes
								// precedence, conflicting role addition is ignored
								if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0"))
									continue;
								else
									// depth not equals 0, so it is from group
									principals.remove(key + "-" + AclEntry.VIEW);
							}
							if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
							{
								if (principals.get(key + "-" + AclEntry.MINI_HOST).getString("depth").equals("0"))
									continue;
								else
									// depth not equals 0, so it is from group
									principals.remove(key + "-" + AclEntry.MINI_HOST);
							}

							// if denied was added earlier, the host role is ignored
							if (principals.containsKey(key + "-" + AclEntry.DENIED))
							{
								continue;
							}

							// now add this prow as a host role
							principals.put(key + "-" + pperm, prow);
						}

					} // host role ends
					else if (pperm.equals (AclEntry.MINI_HOST))
						{
							if (depth.equals("0"))
								// user added individually, hence individual takes precedence
								// over group
							{
								// remove any existing viewer role as depth = 0
								if (principals.containsKey(key + "-" + AclEntry.VIEW))
								{
									principals.remove(key + "-" + AclEntry.VIEW);
								}

								// remove denied role if it was added
								if (principals.containsKey(key + "-" + AclEntry.DENIED))
								{
									principals.remove(key + "-" + AclEntry.DENIED);
								}

								// remove host role if it was added
								if (principals.containsKey(key + "-" + AclEntry.HOST))
								{
									principals.remove(key + "-" + AclEntry.HOST);
								}

								// now add this prow as mini-host role, no more redundancy
								// or conflict
								principals.put(key + "-" + pperm, prow);
							}
							else
								// user added as part of group
							{
								// if find view role from a group, remove it
								if (principals.containsKey(key + "-" + AclEntry.VIEW))
								{
									// if user added individually previously, it takes
									// precedence, conflicting role addition is ignored
									if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0"))
										continue;
									else
										// is group
										principals.remove(key + "-" + AclEntry.VIEW);
								}

								// if you find host or denied role at either user or group
								// level , ignore the mini-host role
								if (principals.containsKey(key + "-" + AclEntry.HOST) ||
										principals.containsKey(key + "-" + AclEntry.DENIED))
									continue;
								else
									principals.put(key + "-" + pperm, prow);
							}

						}

		}
					 
		// Removes every recorded denied key. Removing a key that is already gone has no effect.
		if(removeDeniedFromResults)
		{
			if (!pDenied.isEmpty())
			{
				Iterator<String> dItr = pDenied.iterator();
				while(dItr.hasNext())
				{
					principals.remove(dItr.next());
				}
			}
		}
		
		if (deniedOnly)
		{
			// When deniedOnly is true, only denied rows still in the map are returned, in the
			// order they were recorded. The null check drops those that a later individual role
			// removed. If removeDeniedFromResults were also true, this list would always be empty,
			// and no caller passes both.
			if(pDenied.isEmpty())	
				return new ArrayList<Row>();
			else
			{
				List<Row> denied = new ArrayList<Row>(pDenied.size());
				Iterator<String> dItr = pDenied.iterator();
				while(dItr.hasNext())
				{
					Row dRow = principals.get(dItr.next());
					if (null != dRow)
						denied.add(dRow);
				}
				return denied;
			}
		}
		
		return new ArrayList<Row>(principals.values());
	}

	private static class ReportEventSummary extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-event-summary";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);
			ctx.checkPermissions (1024L,sco);

			
			// Grouping by depth lets one principal appear once per membership depth and
			// permission. removeConflictingRedundantPermissions then reduces those rows, keyed by
			// Principal.ID.
			String SQL = "SELECT * FROM(" +
			" SELECT COUNT (DISTINCT p.login) as num_users, " +
			"acl.permission_id, p.principal_id, gru.depth " +
			"from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES))," +
			" pps_group_member_rollup gru, pps_principals p " +
			"WHERE acl.principal_id = gru.group_id " +
			"AND gru.principal_id = p.principal_id " +
			"AND acl.acl_id = ? " +
			"AND p.has_children = 0 " +
			"AND p.account_id = ? " +
			"GROUP BY acl.permission_id, p.principal_id, gru.depth) x " +
			"WHERE 1 = 1 " ;

			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			int paramIndex = 0;
			
			ps.setId (++paramIndex, sco.getId(Sco.ID));
			ps.setId (++paramIndex, ctx.getAccount());
			resp.add("report-event-summary", "row", removeConflictingRedundantPermissions(ps.getRows(), Principal.ID, false, false));
			
		}
	}


	private static class ReportEventSummaryUsers extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-event-summary-users";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);
			ctx.checkPermissions (1024L,sco);


			
			// Here rows are keyed by Principal.LOGIN, because the query returns the login rather
			// than the principal id.
			String SQL = "SELECT DISTINCT p.login, p.name as principal_name," +
			" acl.permission_id, gru.depth from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES))," +
			" pps_group_member_rollup gru, pps_principals p WHERE acl.principal_id = gru.group_id " +
			"AND gru.principal_id = p.principal_id "  +
			"AND acl.acl_id = ? " +
			"AND p.has_children = 0 " +
			"AND p.account_id = ?  {where_sql} " +
			" GROUP BY p.login, p.name, acl.permission_id, gru.depth ";

			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			int paramIndex = 0;
			
			ps.setId (++paramIndex, sco.getId(Sco.ID));
			ps.setId (++paramIndex, ctx.getAccount());

			// A missing parameter arrives as StatusException.Invalid and means false. Any value
			// other than "true", ignoring case, is also false.
			boolean removeDeniedFromResults = false;
			try{
				removeDeniedFromResults = req.getString("remove-denied-from-results").equalsIgnoreCase("true");
			}catch (StatusException.Invalid e){removeDeniedFromResults=false;}

			String forParticipants = "";
			// A missing "for-participants" means the normal summary. Only the exact value "denied"
			// selects the denied list.
			try {
				forParticipants = req.getString( "for-participants");
			}
			catch( StatusException.Invalid e ) {
				forParticipants = "";
			}

			// The denied list ignores remove-denied-from-results and is returned under its own
			// element name.
			if(forParticipants.equals("denied"))
				resp.add("report-event-denied-users", "row", removeConflictingRedundantPermissions(ps.getRows(), Principal.LOGIN, false, true));
			else
				resp.add("report-event-summary-users", "row", removeConflictingRedundantPermissions(ps.getRows(), Principal.LOGIN,removeDeniedFromResults, false));
			
		}
	}


	private static class ReportAccountEvents extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-account-events";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			ctx.checkPermissions(1024L,ctx.getAccount());
			
			// The count covers distinct principals whose status is 'C' on actions with any of the
			// three permission templates. Only enabled principals count. Events are listed only if
			// not disabled and their end date is still in the future.
			String SQL = "SELECT s.sco_id, s.source_sco_id, s.name AS name, s.icon, s.description, s.date_begin, s.date_end," +
			" (SELECT COUNT (DISTINCT p.PRINCIPAL_ID) " +
			" FROM" +
			" pps_actions actions, pps_action_principal_status status, pps_principals p " +
			" WHERE" +
			" actions.target_acl_id = s.sco_id  " +
			" AND actions.action_id = status.action_id  " +
			" AND actions.template_id IN (?, ?, ?)  " +
			" AND status.status='C' " +
			" AND p.account_id = ?  " +
			" AND p.principal_id = status.principal_id" +
			" AND  p.disabled IS NULL ) as num_registered," +
			" (SELECT type" +
			" FROM pps_scos" +
			" WHERE sco_id = s.source_sco_id) AS type" +
			" FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES))" +
			" WHERE a.acl_id = s.sco_id" +
			" AND ac.account_id = s.account_id" +
			" AND s.account_id = ? AND s.type = ?  AND s.date_end > CURRENT_TIMESTAMP" +
			" AND s.disabled IS NULL  {where_sql} " +
			" GROUP BY s.sco_id, s.source_sco_id, s.name, s.icon, s.description, s.date_begin, s.date_end "
			+ " {order_by_sql} ";
			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			int paramIndex = 0;
			// The account id is bound twice: first for the registration count subquery, then for
			// the outer scope filter. Inserting a placeholder before either one shifts every later
			// index.
			ps.setLong (++paramIndex, Action.PERMISSION_APPROVED);
			ps.setLong (++paramIndex, Action.PERMISSION_DENIED);
			ps.setLong (++paramIndex, Action.PERMISSION_PENDING);
			ps.setId (++paramIndex, ctx.getAccount());
			ps.setId (++paramIndex, ctx.getAccount());
			ps.setLong (++paramIndex, Sco.TYPE_EVENT);
			resp.add("report-account-events", "event", ps.getRows ());
		}
	}

	private static class ReportEventPollsInfo extends ActionHandler
	{
		
		//~ Methods ------------------------------------------------------------
		
		public String getName ()
		{
			return "report-event-polls-info";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 1L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		// retrieves the polls of the given sco
		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions (1024L,
								  req.getId (Sco.ID));
			
			String SQL =
				"SELECT ai.interaction_id, ai.description, ai.interaction_type "
				+ "FROM PPS_ASSET_INTERACTIONS ai JOIN "
				+ "(SELECT * from PPS_SCO_INTERACTIONS where sco_id = ? ) as si "
				+ "ON ai.INTERACTION_ID = si.INTERACTION_ID ";
			// No request Filter is passed, so this query always returns every poll of the sco.
			Statement ps = ctx.prepareStatement (SQL, null);
			ps.setId (1, req.getId (Sco.ID));
			resp.add("report-event-polls-info", "poll", ps.getRows());
		}
		
	}

	private static class ReportEventPollResponsesInfo extends ActionHandler
	{
		
		//~ Methods ------------------------------------------------------------
		
		public String getName ()
		{
			return "report-event-poll-responses-info";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 1L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		// retrieves the poll responses of the given sco
		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions (1024L, 
								  req.getId (Sco.ID));
			
			String SQL =
				"SELECT ar.DISPLAY_SEQ, ar.INTERACTION_ID, ar.RESPONSE, ar.DESCRIPTION FROM " +
					"PPS_ASSET_RESPONSES ar JOIN " +
					"(SELECT * from PPS_SCO_INTERACTIONS where sco_id = ?) as si " +
					"ON ar.INTERACTION_ID = si.INTERACTION_ID ";
			Statement ps = ctx.prepareStatement (SQL, null);
			ps.setId (1, req.getId (Sco.ID));
			resp.add("report-event-poll-responses-info", "response", ps.getRows());
		}
		
	}

	private static class ReportAssetInteractionInfo extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-asset-interaction-info";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 1L;
		}

		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		// gets the list of questions answered by the user for asset specified by sco-id
		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions (1024L, 
								  req.getId (Sco.ID));
		
			// Fetched only to learn the sco type and, for links, the source id.
			Row scoInfo = ctx.fetch(new Sco (req));
			boolean isLink = scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_LINK);

			// Only the highest version per sco and asset is joined. DISTINCT keeps one row per
			// interaction, even when many transcripts contain it.
			String SQL =
					"SELECT * " +
						"FROM ( " +
							"SELECT DISTINCT SA.Version , AI.INTERACTION_ID, T.ASSET_ID, AI.NAME, AI.INTERACTION_TYPE, " +
								"AI.DISPLAY_SEQ, AI.DESCRIPTION " +
								"FROM" +
									" (SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID" +
									" FROM PPS_SCO_ASSETS" +
									" GROUP BY SCO_ID, ASSET_ID) AS SA " +
								"JOIN PPS_TRANSCRIPTS T ON T.SCO_ID = SA.SCO_ID AND T.ASSET_ID = SA.ASSET_ID " +
									"JOIN PPS_TRANSCRIPT_DETAILS A ON T.TRANSCRIPT_ID = A.TRANSCRIPT_ID " +
									"JOIN PPS_ASSET_INTERACTIONS as ai ON AI.INTERACTION_ID = A.INTERACTION_ID " +
									" WHERE AI.INTERACTION_TYPE NOT IN(?,?,?) " +
									" AND T.SCO_ID = ? " +
						" ) A1 WHERE 1=1";

			Statement ps = ctx.prepareStatement (SQL, new Filter(req));

			int paramIndex = 0;
			// Slide views, lesson locations and core entries are bookkeeping interactions. They
			// are kept out of the question list.
			ps.setLong (++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
			ps.setLong (++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
			ps.setLong (++paramIndex, AssetInteraction.TYPE_CORE);
			// a link reports on its source sco
			if ( isLink )
				ps.setId( ++paramIndex, scoInfo.getId(Sco.SOURCE_ID) );
			else
				ps.setId( ++paramIndex, req.getId( Sco.ID ) );

			// "localize" must be present and true. When it is, each row's interaction-type is
			// replaced with its localized string before the rows are sent.
			boolean localize = req.contains("localize") && req.getBoolean("localize");
			if ( localize )
			{
				Rows resultRows = ps.getRows();
				List<Row> customizedRows = new ArrayList<Row>();

				Row dataRow=null;
				Iterator<Row> iter = resultRows.iterator();
				while ( iter.hasNext() )
				{
					dataRow = iter.next();

					String interactionType = dataRow.getString( "interaction-type" );
					dataRow.set( "interaction-type", AssetInteraction.getLocalizedTypeString(ctx,interactionType) );
					customizedRows.add( dataRow );
				}

				// The element name here differs from the action name, as in the non-localized
				// branch.
				resp.add("report-asset-interactions", "interaction", customizedRows);
			}
			else
				resp.add("report-asset-interactions", "interaction", ps.getRows ());
		}
	}

	// gets the list of responses to the question specified by sco-id and interaction-id
	private static class ReportAssetResponseInfo extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-asset-response-info";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions (1024L, 
								  req.getId (ScoAsset.SCO_ID));
			String SQL =
				"SELECT * FROM " +
					"(SELECT DISTINCT R.DISPLAY_SEQ, R.INTERACTION_ID, R.RESPONSE, R.DESCRIPTION " +
						"FROM PPS_TRANSCRIPTS T, PPS_TRANSCRIPT_DETAILS TD, PPS_ASSET_RESPONSES R " +
						"WHERE T.SCO_ID = ? AND T.TRANSCRIPT_ID = TD.TRANSCRIPT_ID AND TD.INTERACTION_ID = R.INTERACTION_ID " +
						"AND TD.INTERACTION_ID = ?) A1 " +
				"WHERE 1=1";
			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			// The first placeholder takes the sco id and the second takes the interaction id.
			ps.setId (1, req.getId (Sco.ID));
			ps.setId (2, req.getId (AssetInteraction.ID));
			resp.add ("report-asset-responses", "response", ps.getRows ());
		}

	}
    
}
