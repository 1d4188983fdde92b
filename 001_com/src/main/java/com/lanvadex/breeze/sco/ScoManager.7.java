package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
	private final static Logger logger = LogManager.getLogger(ScoManager.class);
	private static class ScoNav extends ActionHandler
	{
        @Override
        public String getName()
		{
			return "sco-nav";
		}
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
        @Override
        public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// A nested dispatch (sco-contents-by-filter sends "sco-nav" before "sco-contents") may
			// already have filled this section. Returning here keeps the response from getting a
			// second navigation list.
			if (resp.contains("sco-nav")) {
				return;
			}
			if (req.contains(Sco.ID))
			{
				try
				{
					// Only checks that the id parses as a long. An unparsable value such as "abc"
					// is reset to 0 so that building the Sco below does not fail.
					req.getLong(Sco.ID);
				}
				catch (Exception e)
				{
					logger.error("Exception thrown", e);
					req.set(Sco.ID, 0L);
				}
			}

			boolean userFolder = false;
			if (req.contains("user-webinar-selected")) {
				userFolder = req.getBoolean ("user-webinar-selected");
			}

			
			Sco sco = new Sco (req);
			// Every failure in the type lookup is swallowed. Navigation is then built with the
			// request's user-webinar-selected value and no override row.
			try {				
				Row scoRow = ScoDAL.getScoInfo(ctx, sco);
				String type = scoRow.getString(Sco.TYPE);
				boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
				
				if (type.equals(Sco.TYPE_FOLDER)) {
					// The hide-buttons row is added only when the quota lookup does not throw.
					// Folders outside any seminar tree skip the lookup and always get it.
					try {
						if (isNamedWebinarChild) {
							QuotaManager.getSeminarQuota (ctx, sco, AclQuota.TYPE_NAMED_WEBINAR);
						} else if(ScoDAL.isSeminarInTree (ctx, sco)) {
							QuotaManager.getSeminarQuota (ctx, sco, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						}
						resp.add("hide-buttons", Row.emptyRow().set ("hide-new-seminar-room-button", false));
					}
					catch (Exception e) {}
				}

				if (!userFolder) {
					// For sessions, meetings and folders, or for any type when sizes-search is
					// present, the response carries an override of the user-webinar flag. The flag
					// is true only under a named webinar, which also switches to the named-webinar
					// navigation below.
					if (type.equals(Sco.TYPE_SEMINAR_SESSION) || type.equals(Sco.TYPE_MEETING) ||
						type.equals(Sco.TYPE_FOLDER) || 
						(type.equals(Sco.TYPE_FOLDER) && req.contains("event-select-content") && req.getBoolean("event-select-content")) ||
						req.contains("sizes-search"))
					{
						if (isNamedWebinarChild) {
							userFolder = true;
							resp.add ("override", Row.emptyRow().set ("user-webinar-selected", true));
						}
						else {
							resp.add ("override", Row.emptyRow().set ("user-webinar-selected", false)); 
						}
					}
				}		
			}			
			catch (Exception e) {}
			
			// Outside the user folder the second-level tabs are always shown. Inside it they are
			// shown only when the request explicitly passes hide-tabs=false and no earlier handler
			// added the row.
			if (!userFolder) {
				resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", false));
			}
			else if (req.contains("hide-tabs") && req.getString("hide-tabs").equals("false") && !resp.contains("hide-tabs")) {
				resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", false));
			}

			// A training manager who asks for training navigation skips the permission check on
			// the sco.
			if (!(req.contains("training") && req.getBoolean("training") && ctx.isTrainingManager()))
			{
				ctx.checkPermissions(2L, sco);
			}
			if (req.contains("no-root-link") && "true".equals(req.getStringValue("no-root-link"))) {
				resp.add("sco-nav-links", Row.emptyRow().set("no-root-link", true));
			}
			
			Rows navs;
			// Named-webinar navigation is rooted at the folder of the account's tree of type "11"
			// rather than at the account root.
			if (userFolder){
				Row tree = ScoDAL.getTreeByType(ctx, "11", ctx.getAccount());
				Id sharedFolder = tree.getId(Tree.ID);
				navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
			}
			else {
				navs = ScoDAL.getScoNav(ctx, sco);
			}    
			
			// Replacing &quot; with double quotes
			for (Row nav: navs.toList()) {
				// Only event names are unescaped; names of other types are passed through as
				// stored.
				if (nav.contains(Sco.TYPE) && nav.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
					nav.set(Sco.NAME, XSLTExtensions.unEscapeHtml(nav.getString(Sco.NAME)));
				}
			}
			resp.add("sco-nav", "sco", navs);
			
			if (req.contains("source") && req.getBoolean("source"))
			{
				navs.rowCount();
				Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
				// In user-folder mode the source navigation repeats the named-webinar path of the
				// requested sco. Otherwise it follows the requested sco's source id.
				if (userFolder){
					Row tree = ScoDAL.getTreeByType(ctx, "11", ctx.getAccount());
					Id sharedFolder = tree.getId(Tree.ID);				
					navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
				}
				else {
					navs = ScoDAL.getScoNav(ctx, scoInfo.getId(Sco.SOURCE_ID));
				}
				navs.rowCount();
				resp.add("source-sco-nav", "sco", navs);
			}
			
		}
	}

	private static class SourceScoNav extends ActionHandler
	{
        @Override
        public String getName()
		{
			return "source-sco-nav";
		}
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 4L;
		}
		
        @Override
        public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{			
			Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));			
			Id sco = scoInfo.getId(Sco.SOURCE_ID);	
			boolean isNamedWebinarChild = ScoDAL.isNamedWebinarChild(ctx, sco);
			Rows navs = null;
			// The navigation is built for the source sco. It is rooted at the type "11" tree when
			// that source sits under a named webinar.
			if (isNamedWebinarChild) {
				Row tree = ScoDAL.getTreeByType(ctx, "11", ctx.getAccount());
				Id sharedFolder = tree.getId(Tree.ID);				
				navs = ScoDAL.getEvilScoNav(ctx, sco, sharedFolder);
			}
			else {
				navs = ScoDAL.getScoNav(ctx, sco);
			}
			navs.rowCount();				
			resp.add("source-sco-nav", "sco", navs);
		}	
	}

	private static class ScoShortcuts extends ActionHandler
	{
	    public static final String LOG_HEADER = "ScoShortcuts";
		@Override
		public String getName()
		{
			return "sco-shortcuts";
		}
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
        @Override
        public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			ctx.getUser();
			ScoManager.validateScoIdEventType(req, LOG_HEADER);
			resp.add("shortcuts", "sco", ScoDAL.getShortcuts(ctx, null));
		}
	}

	
	private static class ScoShortcutsBySco extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-shortcuts-by-sco";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Id scoId = req.getId(Sco.ID);
			// Permission 4 on the sco is required before its shortcuts are listed.
			ctx.checkPermissions(4L, scoId);
			resp.add("shortcuts-by-sco", "sco", ScoDAL.getShortcuts(ctx, scoId));
		}
	}

	private static class ScoAccountsByUrl extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-accounts-by-url";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 4L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			// "url" takes precedence over "path". The query string is dropped and a trailing slash
			// is added, so "/abc?x=1" becomes "/abc/", "/abc/" stays as is, and an empty value
			// becomes "/".
			String url = "";
			if (req.contains("url")) {
				url = req.getString("url");
			} else {
				url = req.getString("path");
			}
			if (url.indexOf("?") != -1) {
				url = url.substring(0, url.indexOf("?"));
			}
			url = url + (url.endsWith("/")? "" : "/");
			resp.add("accounts", "account", ScoDAL.getAccountByScoUrl(ctx, url));
		}
	}
	
	private static class ScoContentsByFilters extends ActionHandler
	{
		@Override
		public String getName()
		{
			return "sco-contents-by-filter";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			String eventCategory = null;
			String sourceScoType = null;
			
			try
			{
				// A missing or invalid category leaves eventCategory null, so neither category
				// rule below applies.
				eventCategory = req.getString(EventDetail.EVENT_CATEGORY);
			}
			catch (StatusException.Invalid e)
			{
			
			}
			
			Row sourceSco = null;
			try
			{
				// If the content sco is missing or not found, sourceSco stays null and its icon
				// type stays null.
				Id sourceScoId = req.getId("content-sco-id");
				sourceSco = ctx.fetch(new Sco(sourceScoId));
				sourceScoType = sourceSco.getString(Sco.ICON);
			}
			catch (StatusException.Invalid|StatusException.NoData e)
			{
				
			}
			
			// On-demand events built from a curriculum or course exclude meetings. "meeting" is
			// appended to any existing exclusions, so ["x"] becomes ["x", "meeting"].
			if (EventDetail.EVENT_TYPE_ONDEMAND.equals(eventCategory)
				&& (Sco.ICON_CURRICULUM.equals(sourceScoType) || Sco.ICON_COURSE.equals(sourceScoType))
				)
			{
				
				String[] filterOutType = (String[])(req.getMap().get("filter-out-type"));
				
				String[] filterOutTypeNew = null;
				
				if (filterOutType != null)
				{
					filterOutTypeNew = new String[filterOutType.length + 1];
					System.arraycopy(filterOutType, 0, filterOutTypeNew, 0, filterOutType.length);
					
					filterOutTypeNew[filterOutType.length] = "meeting";
				}
				else
				{
					filterOutTypeNew = new String[] {"meeting"};
				}
				
				req.getMap().put("filter-out-type", filterOutTypeNew);
			}
			
			Id accountId;
			if (sourceSco != null&& sourceSco.contains(Sco.ACCOUNT_ID))
			{
				accountId = sourceSco.getId(Sco.ACCOUNT_ID);
			}
			else
			{
				accountId = ctx.getReqAccount();
			}
			
			// Live virtual-classroom events are limited to meetings and folders. Both are appended
			// to any existing type filter.
			if (EventDetail.EVENT_TYPE_LIVE.equals(eventCategory) && ScoLicenseTypeManager.isVirtualClassroom(sourceSco, null))
			{
				
				String[] filterType = (String[])(req.getMap().get("filter-type"));
				
				String[] filterTypeNew = null;
				
				if (filterType != null)
				{
					filterTypeNew = new String[filterType.length + 2];
					System.arraycopy(filterType, 0, filterTypeNew, 0, filterType.length);
					
					filterTypeNew[filterType.length] = "meeting";
					filterTypeNew[filterType.length+1] = "folder";
				}
				else
				{
					filterTypeNew = new String[] {"meeting", "folder"};
				}
				
				req.getMap().put("filter-type", filterTypeNew);
			}

			// check if seminar session or seminar license, if it is, then only show seminar contents
	
			try {
				// Any failure in this block, including a missing or unparsable content-sco-id,
				// falls to the catch. There the seminar event type is still set when the listed
				// folder is the shared seminar folder.
				Id scoId = req.getId("content-sco-id");
				if (EventDetail.EVENT_TYPE_LIVE.equals(eventCategory) && ScoLicenseTypeManager.isIconSeminarType(sourceScoType))
				{	
					if (ScoLicenseTypeManager.isSeminar(ctx, scoId)) {   
						req.set("event-type", "seminar");	
						
						//Disabled click on Named webinar shared library
						Id licenseId = req.getId("sco-id");	
						if (ScoDAL.isNamedWebinarLicense(ctx, licenseId) &&  ScoDAL.getScoInfo(ctx, licenseId).getString(Sco.DISABLED) != null) {						
							req.set("sco-id", ScoDAL.getTreeByType (ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID));
							// Shows the navigation of the shared seminar folder instead of the
							// disabled license. The early return in sco-nav keeps a later nav
							// request from adding a second list.
							ctx.dispatch("sco-nav", req, resp);
						}
					}							
				}				
			}
			catch (Exception e) {
				if (req.contains("list-sco-id")) 
				{
					Id listSco = req.getId("list-sco-id");
					//Getting the id of Shared Licenses folder
					Id sharedScoId = ScoDAL.getTreeByType (ctx, Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);
					// Only the database ids are compared, so two Id objects for the same folder
					// match.
					if (listSco.getDatabaseId() == sharedScoId.getDatabaseId())
					{
						req.set("event-type", "seminar"); 				
					}
				}
			}
															
			// Gets the same request object, so the filter and event-type changes made above reach
			// sco-contents.
			ctx.dispatch("sco-contents", req, resp);
		}
	}

	public static String getFolderFilter(Context ctx, Id meetingScoId) throws Exception {
		// Returns null when the meeting has no events, so no folder filter is applied. Otherwise
		// the events' sco ids are joined and the meeting's own database id is appended after a
		// comma.
		Rows events = EventDAL.getEventsBySourceScoId(ctx, meetingScoId);
		if (events.rowCount() == 0) {
			return null;
		}
		events.iterator();
		String folderFilter = DBUtilityQueries.columnToCsvString(events.toList(), Sco.ID);
		folderFilter += "," + meetingScoId.getDatabaseId();
		return folderFilter;			
	}

	/**
	 * Selects which seminars getContents returns for seminar listings.
	 */
	public static enum SeminarFilter {
		SHARED_SEMINARS,
		NAMED_WEBINARS,
		NO_FILTER
	}
	
	private static class ScoContents extends ActionHandler
	{
		public String TRAINING_CATALOG = "trainingCatalog";

		@Override
		public String getName()
		{
			return "sco-contents";
		}
		
		@Override
		public int getUpdate()
		{
			return 1;
		}
		
		@Override
		public long getAccess()
		{
			return 1L;
		}
		
		@Override
		public String getModuleId()
		{
			return "SCO";
		}
		
		@Override
		public void execute(Context ctx, ActionRequest request, ActionResponse resp) throws Exception
		{
			// Works on a copy, so the sort and filter changes below do not alter the caller's
			// request.
			ActionRequest req = new ActionRequest (request);
			if (req.contains("sort-room-name")) {
				req.remove("sort-room-name");
			}
			if (req.contains("sort-duration")) {
				req.remove("sort-duration");
			}
			
			Sco sco = new Sco(req);
			// The filter is used only by the default listing branch; the seminar, framework and
			// catalog branches ignore it.
			String folderFilter = ScoManager.getFolderFilter (ctx, sco);

			if (!(req.contains("top-level") && req.getBoolean("top-level") && ctx.isTrainingManager()))
			{
				ctx.checkPermissions(2L, sco);
			}
			
			// Creating the my-training-templates shortcut in case it does not exist yet
			if (req.contains("training") && req.getBoolean("training") && req.contains("my-training-update") && req.getBoolean("my-training-update"))
			{
				boolean myTrainingTemplates = false;
				// Shortcuts already in the response are checked first, to avoid a lookup when the
				// templates shortcut was listed earlier in the same response.
				if (resp.contains("shortcuts")) {
					Object[] shortcuts = (Object[])resp.getResultMap().get("shortcuts");
					for (Object m : shortcuts) {
						String treeType = (String)((Map)m).get(Tree.TYPE);
						if (treeType.equals(Tree.TYPE_MY_TRAINING_TEMPLATES)) {
							myTrainingTemplates = true;
						}
					}
				}
				
				if (!myTrainingTemplates) {
					try {
						// Without a my-courses shortcut nothing is created. Otherwise the
						// templates shortcut is created under that folder only if none exists, and
						// only with permission 8 on that folder.
						Row myTrainingInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_COURSES);
						try {
							ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_TRAINING_TEMPLATES);
						}   
						catch (StatusException.NoData e) {
							ctx.checkPermissions(8L, myTrainingInfo.getId(Sco.ID));
							PrincipalManager.createShortcut(ctx, myTrainingInfo.getId(Sco.ID), ctx.getUser(), "{tree-type-my-training-templates}", Tree.TYPE_MY_TRAINING_TEMPLATES);
						}
					}
					catch (StatusException.NoData e) {
					}
				}
			} 

			// Ignoring user sort if present
			if (req.contains("ignore-sort") &&  req.getBoolean("ignore-sort")) {
				// Removes every parameter whose name starts with "sort", so only the fixed sorts
				// added below remain.
				Iterator<String> paramIter = req.getResultMap().keySet().iterator();
				while (paramIter.hasNext()) {
					String paramName = paramIter.next();
					if (paramName.startsWith("sort")) {
						req.remove(paramName);
					}
				}
			}
			
			//	the first sort must be 0 to force all folders on top
			req.set("sort0-is-folder", "desc");
			// Name ascending is the fallback order when the caller did not sort by name. Index 9
			// keeps it after the folder-first sort.
			if (!req.contains("sort-name")) {
				req.set("sort9-name", "asc");
			}
			boolean counters = false;
			if (req.contains("counters")) {
				counters = req.getBoolean("counters");
			}
			
			boolean sourceName = false;
			if (req.contains("source-name")) {
			    sourceName = req.getBoolean("source-name");
			    
			}
			
			boolean edited = false;
			if (req.contains("edit-info")) {
				edited = req.getBoolean("edit-info");
			}

			// get begin date of seminar session for recordings list 
			// for meeting move, we don't want any filters
			boolean isFullContentListing = false;
			if (req.contains ("caller")) {
				String caller = req.getString ("caller");
				if (caller.equals ("move")) {
					isFullContentListing = true;
				}
			}

			// Limits recordings to those that begin no earlier and end no later than the seminar
			// session. A move listing skips these filters.
			if (!isFullContentListing && req.contains("seminar-session-recording")) {
				Id semSessionScoId = req.getId ("seminar-session-id");
				
				Sco semSessionSco = new Sco (semSessionScoId);
				Row row = ctx.fetch (semSessionSco);
				Date beginDate = row.getDate (Sco.DATE_BEGIN);
				req.set("filter-gte-date-begin", beginDate);

				Date endDate = row.getDate (Sco.DATE_END);
				req.set("filter-lte-date-end", endDate);
			}

			boolean webrtcInfo = false;
			if (req.contains("webrtc-info")) {
				webrtcInfo = req.getBoolean("webrtc-info");
			}

			if (req.contains("ignoreFramework") && (req.getBoolean("ignoreFramework"))) 
			{   
				resp.add("scos", "sco", ScoDAL.getFolderContents(ctx, sco, null, new Filter(req), counters, sourceName, edited, webrtcInfo));						
			}
			else  if (req.contains(TRAINING_CATALOG) && req.getBoolean(TRAINING_CATALOG))
			{
				resp.add("scos", "sco", TrainingDAL.getTrainingCatalogContents (ctx, sco, new Filter(req)));
			}
			else 
			{
				Rows rows;

				if (req.contains("event-type") && req.getString("event-type").equals("seminar") || 
					(req.contains("meeting-seminar-move") && req.getBoolean("meeting-seminar-move"))) 
				{
					// fetching currently logged in user's my webinar license
					// if the folder or seminar session being requested is part
					// of that tree, it is listed unfiltered
					Id myWebinarId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
					// When the sco lies inside the user's own webinar license it is listed
					// unfiltered. A user without such a license always gets the filtered listing.
					if((myWebinarId == null) || !isScoEqualOrChild(ctx, myWebinarId, sco)) 
					{		
						// Named or shared seminars, depending on the user's selection
						boolean userSeminar = false; 
						if (req.contains("user-webinar-selected")) {
							userSeminar = req.getBoolean ("user-webinar-selected");						
						}
						rows = ScoDAL.getContents(ctx, sco, null, new Filter(req), counters, sourceName, edited, true, (req.contains("isTemplateManager") ? req.getBoolean("isTemplateManager") : false), false,false, false, true, (userSeminar ? SeminarFilter.NAMED_WEBINARS : SeminarFilter.SHARED_SEMINARS)) ;	
						
						//Check here for shared webinar availability
						LinkedList<Row> dest = new LinkedList<Row>();
						Iterator<Row> iter = rows.iterator();
						Row destRow;					
						
						//Check perms			
						if (userSeminar) {
							//Checking named webinar permissions
							if (ctx.isLimitedAdmin()) {
								ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
							}
							else {
								ctx.checkPermissions(8L, ctx.getAccount());
							}
						}
						
						Id accountId;
						// An account id in the request wins; otherwise the context account is used
						// for the SKU and license checks.
						if (req.contains(Account.ID) && (req.getId (Account.ID) != null))
						{
							accountId = req.getId (Account.ID);
						}
						else
						{
							accountId = ctx.getAccount();
						}
						try		{
							// Named webinars are always listed; shared ones only on the pre-2023 SKU or while a shared license is available
							while(iter.hasNext() && (userSeminar || Sku.SKU_PRE_2023.equals(ctx.skuManager().getAccountSku(accountId)) || AccountUtils.isSharedLicenseAvailable(ctx, accountId)))
							{
								destRow = (Row)iter.next();
								dest.add(destRow);
							}
						} catch (Exception e) {
						}
						rows = Rows.getRows (dest);  						
					}
					else {
						rows = ScoDAL.getContents(ctx, sco, null, new Filter(req), counters, sourceName, edited, true, (req.contains("isTemplateManager") ? req.getBoolean("isTemplateManager") : false), false, false,false,true, SeminarFilter.NO_FILTER);	
					}					
				}
				else 
				{									
					// Blog generation needs both the request flag and the account setting.
					boolean isBlogGenerationEnabled = req.contains ("blogGen") && req.getBoolean("blogGen") && GenAIManager.isBlogGenerationEnabled(ctx, ctx.getAccount());
					boolean isRecordingDisabled = false;
					if (req.contains ("disabled")) {
						isRecordingDisabled = req.getBoolean("disabled");
					}
					// Marketplace custom pods are included unless the request turns them off.
					boolean includeMarketplaceCustomPods = req.contains ("include-marketplace-custom-pods") ? req.getBoolean("include-marketplace-custom-pods") : true;

					boolean removeInvalidContentTypes = false;
					if (req.contains("show-valid-content-types") && req.getBoolean("show-valid-content-types")) {
						removeInvalidContentTypes = true;
					}
					rows = ScoDAL.getContents(ctx, sco, folderFilter, new Filter(req), counters, sourceName, edited, true, (req.contains("isTemplateManager") ? req.getBoolean("isTemplateManager") : false) , isBlogGenerationEnabled, isRecordingDisabled, removeInvalidContentTypes, includeMarketplaceCustomPods, SeminarFilter.NO_FILTER);

					if (req.contains("top-level") && req.getBoolean("top-level")) {
						// Only the first training catalog tree is used, and only the first
						// matching row is retyped as a plain folder.
						Rows trees = AccountDAL.listAccountTrees(ctx, sco.getId(Sco.ID), Tree.TYPE_TRAINING_CATALOG);
						String defaultTrainingFolderId = trees.getRow().getString(Tree.ID);
						Iterator<Row> rowIter = rows.iterator();
						while (rowIter.hasNext())
						{
							Row row = rowIter.next();
							if(row.getString(Sco.ID).equals(defaultTrainingFolderId)) {
								row.set(Sco.TYPE, Sco.TYPE_FOLDER);
								break;
							}
						}
					}
				}

			// Replacing &quot; with double quotes	
			for (Row scoRow: rows.toList()) {
				// Only event names are unescaped; this covers both the seminar and the default
				// listings.
				if (scoRow.contains(Sco.TYPE) && scoRow.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
					scoRow.set(Sco.NAME, XSLTExtensions.unEscapeHtml(scoRow.getString(Sco.NAME)));	
				}					 		        	
			}
			resp.add("scos", "sco", rows);
			}
		}
	}

}
