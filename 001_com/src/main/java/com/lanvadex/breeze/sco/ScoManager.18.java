package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.CommServerDAL;
import com.adobe.connect.dal.ScoDAL;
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
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
	private static final Logger logger = LogManager.getLogger(ScoManager.class);
		
	private static class ScoMyWebinarLicenseInfo extends ActionHandler
	{                       
        public String getName ()
        {
          return "sco-my-webinar-license-info";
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
    		return "SCO";
    	}

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {        	        	        	
        	Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : ctx.getUser();
        	Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId(ctx, principalId);
    		if( myWebinarLicenceId != null) {
    			resp.add("user-webinar-license", Row.emptyRow().set(Sco.ID, myWebinarLicenceId));
    		}
        }       
	}
	
	
	private static class ScoUserWebinarLicenseInfo extends ActionHandler
	{                       
        public String getName ()
        {
          return "sco-user-webinar-license-info";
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
    		return "SCO";
    	}

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {        	        	        	
        	Id principalId = req.getId(Principal.ID);
        	Id accountId = req.getId(Account.ID);
        	ctx.checkPermissions(8L, accountId);
        	
        	resp.add("user-webinar-license",
        		 ScoDAL.getUserWebinarLicenseAllocation(ctx, accountId, principalId));		   
	    }
    }

	private static LinkedList<Row> getUserWebinars(Context ctx, ActionRequest req, Id scoId) throws Exception {

		req.set("sort0-is-folder", "desc");
		Rows webinarRows = ScoDAL.getContents(ctx, scoId, null,
				new Filter(req), false, false, false, true);
		Iterator<Row> iter = webinarRows.iterator();
		LinkedList<Row> webinarsList = new LinkedList<Row>();
		while (iter.hasNext()) {
			Row webinarRow = iter.next();
			Row webinarCopy = Row.copyRow(webinarRow);
			webinarsList.add(webinarCopy);
		}
		return webinarsList;
	}        
	 
           
    private static class WebinarUserList extends ActionHandler
    {                	    			
    	public String getName()
        {
          return "webinar-user-list";
        }
        
        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
          return 1L; // we check permission in execution flow
        }
        
    	public String getModuleId ()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	Id myWebinarLicenceId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

        	Sco sco = new Sco(req);

        	// if we are a user only able to obtain our own webinar license contents                            	
        	if( (myWebinarLicenceId != null) && isScoEqualOrChild(ctx, myWebinarLicenceId, sco) ) {
        		LinkedList<Row> webinarsList = getUserWebinars(ctx, req, sco);
        		resp.add("seminar-licenses", "sco", webinarsList);
        		return;
        	}

        	//Check if user is a limited admin.

        	if (ctx.isLimitedAdmin()) {
        		ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
        	} else {
        		ctx.checkPermissions(8L, ctx.getAccount());
        	}

        	Id scoId = sco.getId(Sco.ID);

        	Id sharedSeminarsId = ScoDAL.getTreeByType(ctx,
        			Tree.TYPE_SEMINAR, ctx.getAccount()).getId(Tree.ID);

        	if( (sharedSeminarsId.getDatabaseId() != scoId.getDatabaseId()) ) {
        		// looking at webinars in a US seminar license
        		LinkedList<Row> webinarsList = getUserWebinars(ctx, req, scoId);
        		resp.add("seminar-licenses", "sco", webinarsList);
        		return;
        	}

			// looking at user webinar folder (one level up)

			Rows rows = ScoDAL.getNamedWebinarUsers(ctx, req);

			LinkedList<Row> dest = new java.util.LinkedList<Row>();
			Iterator<Row> iter = rows.iterator();
			while (iter.hasNext()) 
			{
				Row destRow = iter.next();
				Row user = Row.copyRow(destRow);
				try 
				{
					Row quota = QuotaManager.getSeminarQuota(ctx,
							destRow.getId(Sco.ID),
							AclQuota.TYPE_NAMED_WEBINAR);
					user.set("quota", quota
							.getLong(AclQuota.LIMIT));
					user.set("quota-id", quota
							.getString(AclQuota.QUOTA_ID));
				} catch (Exception e) 
				{
					user.set("quota", "");
					user.set("quota-id", "");
				}
				dest.add(user);
			}
			resp.add("user-webinar-licenses", "sco", dest);
			resp.add("hide-tabs", Row.emptyRow().set("hide-level-2", true));
		}
                
    }

    private static boolean isScoEqualOrChild (Context ctx, Id parent, Id child) throws Exception
    {
    	// test if parent is parent of child, or if they are the same sco
        if (parent.getDatabaseId() == child.getDatabaseId()) {
            return true;
        }
                
        Rows rows = ScoDAL.getScoNav(ctx, child);
        Iterator<Row> iter = rows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            if (row.getId(Sco.ID).getDatabaseId() == parent.getDatabaseId()) {
                return true;
            }
        }
                          
        return false;
    } 
    
    public static int disableWebinarLicenseScos (Context ctx, Id accountId) throws Exception
    {
    	return ScoDAL.disableWebinarLicenseScos(ctx, accountId);    	    	
    }   
    
    /*
     * Seminar Move API
     */
    private static class ScoSeminarMove extends ActionHandler
    {
    	public String getName()
        {
          return "sco-seminar-move";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 1L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	Id sourceLicenseId = req.getId("source-license-id");
        	Id destLicenseId = req.getId("destination-license-id");
        	Sco sourceLicenseSco = new Sco(sourceLicenseId);
        	Sco destLicenseSco = new Sco(destLicenseId);
        	ctx.checkPermissions(8L, ctx.getAccount());
        	
        	if(ScoLicenseTypeManager.isSeminar(ctx, sourceLicenseSco) &&
        			ScoLicenseTypeManager.isSeminar(ctx, destLicenseSco)) {
        		if(sourceLicenseId.getDatabaseId() == destLicenseId.getDatabaseId()) {
        			throw new StatusException.Invalid.IllegalValue("destination-license-id", 0);
        		}
        		Row sourceRow = ctx.fetch(sourceLicenseSco);
        		if(!sourceRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) && 
        			!sourceRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)){
		        	throw new StatusException.Invalid.InvalidType(Sco.ID);
		        }
        		Row descRow = ctx.fetch(destLicenseSco);
        		if(!descRow.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER) && 
            			!descRow.getString(Sco.ICON).equals(Sco.ICON_FOLDER)){
    		        	throw new StatusException.Invalid.InvalidType(Sco.ID);
    		        }
        		if(sourceRow.getId(Sco.ACCOUNT_ID).getDatabaseId() != 
        			descRow.getId(Sco.ACCOUNT_ID).getDatabaseId()) {
        			throw new StatusException.Invalid.NotAllowed(Sco.ACCOUNT_ID, 0);
        		}
        		
    			ActionRequest nreq = new ActionRequest(req);
    			nreq.set("filter-rows", ConfigProperty.maxSeminarMoveLimit);
    			Rows seminars = ScoDAL.getContents(ctx, sourceLicenseSco, null, new Filter(nreq), false, false, false, true);
    			Iterator<Row> iter = seminars.iterator();
    			List<Row> successRows = new ArrayList<Row>();
    			List<Row> failedRows = new ArrayList<Row>();
	    		while (iter.hasNext()) {
	    				Row row1 = iter.next();
	    				
	    				if( ScoLicenseTypeManager.isSeminar(ctx, row1.getId(Sco.ID)) ) {
	    					Row newRow = Row.emptyRow();
	    	                newRow.set(Sco.ID, row1.getId(Sco.ID));
	    	                newRow.set(Sco.NAME, row1.getString(Sco.NAME));
	    	                
	    	                Context nctx = new Context("sco-seminar-move");
	    	                
	    	                try {	                			  
	    		                ActionRequest scoMoveReq = new ActionRequest(newRow, nctx);
	    		                scoMoveReq.set(Sco.FOLDER_ID, destLicenseId);
	    		                ActionResponse scoMoveResp = new ActionResponse ();
	    		                nctx.beginTrans();
	    		                nctx.dispatch("sco-move", scoMoveReq, scoMoveResp);
	    		                logger.debug("successfully moved seminar " + row1.getId(Sco.ID).getDatabaseId() +
	    		                		" to seminar license " + destLicenseId.getDatabaseId());
	    		                successRows.add(newRow);
	    		                nctx.commitTrans();
	    	                }
	    	                catch(Exception e) {
	    	                	logger.debug("failed to move seminar " + row1.getId(Sco.ID).getDatabaseId() + " "
	    	                			+ "to seminar license " + destLicenseId.getDatabaseId());
	    	                	failedRows.add(newRow);
	    	                	nctx.failTrans();
	    	                }
	    	                finally {
	    	                	if(nctx != null) {
	    	                		try { nctx.close(); } catch(Exception e) { logger.debug("Cannot release context:: " + e); }
	    	                	}
	    	                }        
	    				}
	    			}
	    		if(successRows.size() > 0) {
	    			resp.add("success-seminar-move-list", "seminar", successRows);        				        			
	    		}
	    		if(failedRows.size() > 0) {
	    			resp.add("failed-seminar-move-list", "seminar", failedRows);        				        			
	    		}
    		}
        	else {
        		throw new StatusException.Invalid.InvalidType(Sco.ID);
        	}
        }
    } 
    
    /*
     * Disable the present and future events of the given scos, then move the scos.
     */
    private static class ScoDeleteEventsMeetingMove extends ActionHandler
    {
    	public String getName()
        {
          return "sco-delete-events-meeting-move";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 5L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	ArrayList<Id> scoList = new ArrayList<Id>();
        	Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));                    
            }                                    
            
            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList, false);

            Iterator<Row> i1 = rows.iterator();
            
            while(i1.hasNext()){
            	Sco sco = new Sco(i1.next());
            	
            	sco.set(Sco.DISABLED, true);
            	ctx.update(sco);            	
            }
            ctx.dispatch("sco-move", req, resp);        	
        }
    } 
    /*
     * Pull the list of present and future events for a list of scos.
     */
    private static class ScoGetMeetingEvents extends ActionHandler
    {
    	public String getName()
        {
          return "sco-get-meeting-events";
        }
        
        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
          return 4L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	ArrayList<Id> scoList = new ArrayList<Id>();
        	Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                scoList.add(i.next().getId(Sco.ID));                    
            }                                    
            
            Rows rows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoList, false);                        
            resp.add("events-to-delete", "event", rows);                        
        }
    } 
    
    /*
     * Checks a move of meetings out of a named webinar user folder or into the shared
     * seminars folder before dispatching the move.
     */
    private static class ScoMeetingUserSeminarMove extends ActionHandler
    {
    	public String getName()
        {
          return "sco-meeting-user-seminar-move";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 5L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {        
        	Row seminarsTree = null;
        	Id userSeminarFolder = getSeminarParentLicense(ctx, req);
        	// Check if source folder is a named webinar user
        	if(ScoDAL.isNamedWebinarLicense(ctx, userSeminarFolder)) {
				// If all source items are meetings
				//     then show user SeminarMoveWarning
        	  	Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
	                Row row = i.next();
	                Id meetingSco = row.getId(Sco.ID);
	                Row meetingInfo = ctx.fetch(new Sco(meetingSco));
	                if( !meetingInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) ) {
	                	throw new StatusException.MeetingUsersSeminarMove.NotAllowed();
	                }
                }
                // All sources are meetings. Throw verify warning message to move meetings
                throw new StatusException.VerifyMeetingUsersSeminarMove();                        	
        	}
        	else {
        		try {
            		seminarsTree = ScoDAL.getTreeByType(ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
            		// Folder is the shared seminars folder. Show warning here as well
            		if(seminarsTree.getId(Tree.ID).getDatabaseId() == userSeminarFolder.getDatabaseId()){
            			throw new StatusException.MeetingUsersSeminarMove.DestUserFolder();
            		}
            	}
            	catch(StatusException.NoData exNoData) {
            		//Eat this StatusException. This just means that Seminars are not enabled in our license.
            		logger.info("Seminars are not included in license. Proceeding with moving SCO");
            	}
        	}
        	ctx.dispatch("sco-move", req, resp);        	
        }
    } 
    
    private static class ScoMovePreRequisiteCheck extends ActionHandler
    {
    	public String getName()
        {
          return "sco-move-pre-requisite-check";
        }
        
        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
          return 5L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	if (ctx.isLimitedAdmin()) {
	    		ctx.checkPermissions(549755813888L, ctx.getAccount());
	    	} else {
	    		ctx.checkPermissions(8L, ctx.getAccount());
	    	}
        	Iterator<Row> i = req.getRows().iterator();        		
    		//Milliseconds buffer from now before which a seminar cannot be moved to a different license.
    		long largeSeminarScheduleBuffer = ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000;
    		long seminarScheduleBuffer = (ConfigProperty.seminarScheduleBuffer - 60L) * 1000L;

        	while (i.hasNext()) {
	                Row row1 = i.next();
		    	Row sco = ctx.fetch(new Sco(row1)); 
		    		
		        if(!Sco.TYPE_MEETING.equalsIgnoreCase(sco.getString(Sco.TYPE)) ||
	        	!ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.ID))) {
	        		// Checks if user selected an item that isn't meeting OR item not from US license
	        		throw new StatusException.SeminarMove.InvalidItem();
	        	}
	        	else if(CommServerDAL.isScoActive(ctx, sco.getId(Sco.ID))) {        	
	        		//Seminar room is active
	        		throw new StatusException.SeminarMove.RoomActive();
		        }
	        	else {        		
		        	boolean expired = isLicenseExpired(ctx, sco.getId(Sco.ID)) ;		     	
		     	
		        	// If license is not expired and is a large license, we will do a session pre-check
		        	if( !expired && (Boolean)isLargeSeminar(ctx, sco.getId(Sco.ID)).getFirst() ) {
		        		ArrayList<Id> scoIdList = new ArrayList<Id>();
		        		scoIdList.add(sco.getId(Sco.ID));		
		        		Rows sessionRows = ScoDAL.getPresentAndFutureEventsByScos(ctx, scoIdList, true);
		        		Iterator<Row> iter = sessionRows.iterator();				
						while(iter.hasNext()){
							Row scoRow = iter.next();
							long begindatems = scoRow.getDate(Sco.DATE_BEGIN).getTime() - seminarScheduleBuffer;
							Date startdate = new Date(begindatems);
										
							/*
							 * If a session starts within the large seminar schedule buffer from now,
							 * do not let the seminar be moved to a different location 
							 */					
							if(ConfigProperty.licenseQuotaBasedSessionType) {
								long now = System.currentTimeMillis();
								if (startdate.getTime() < (now + largeSeminarScheduleBuffer)) {
									String bufferInMinutes = Long.toString(largeSeminarScheduleBuffer/(60*1000));
									throw new StatusException.Invalid.SeminarMoveLargeSessionConflict(bufferInMinutes);
				        		}						 
						    }
						}      						  
	        		}
	        	}        		        	
	    	}
        }
    }
    
    private static class ScoCheckConflictingSessions extends ActionHandler
    {                       
      public String getName ()
      {
        return "sco-check-conflicting-sessions";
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
  		    return "SCO";
  	  }


      public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
      {
    	  ctx.dispatch("sco-move-pre-requisite-check", req, resp);
          boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;
          
          Sco folder = new Sco (req.getId(Sco.FOLDER_ID));
          
          Row treeRow = ScoDAL.getTreeByType (ctx, Tree.TYPE_SEMINAR, ctx.getAccount());
          
          if (folder.getId(Sco.ID).getDatabaseId() == treeRow.getId(Tree.ID).getDatabaseId()) {
              throw new StatusException.SeminarMove.NotAllowed();
          }
          
          if (ctx.isLimitedAdmin()) {
      		ctx.checkPermissions(Permission.ENUM_GRANTED.getEnumValue(Permission.BIT_OVERRIDE_BIT), ctx.getUser());
      	  } else {
      		ctx.checkPermissions(8L, folder);
          }
          
          if(ScoManager.isLicenseExpired(ctx, folder)) {
        	  throw new StatusException.NoAccess.QuotaExpired();				  
          }
          Row rowFolder = ctx.fetch(folder);
          if(!rowFolder.getString(Sco.ICON).equalsIgnoreCase(Sco.ICON_FOLDER)){
        	  throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);
          }
          
          Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));
          if(!ScoLicenseTypeManager.isSeminar(ctx, destLicenseId)) {
        	  throw new StatusException.Invalid.IllegalOperation(Sco.FOLDER_ID, 4);
          }
          
          Iterator<Row> iter = req.getRows().iterator();
          ArrayList<Id> scoIdList = new ArrayList<Id>();
          while (iter.hasNext()) {
              Row row = iter.next();
              
              Id scoId = row.getId(Sco.ID);
              
              ctx.checkPermissions(128L, scoId);           
              
	          if (AclManager.isChildAcl (ctx, scoId, folder.getId(Sco.ID))) 
	          {
	              throw new StatusException.Invalid.IllegalParent(Sco.ID, 4);
	          }
	          
              checkNameConflicts(ctx, scoId, req.getId(Sco.FOLDER_ID));
              
              Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
              if(srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
            	  scoIdList.add(scoId);
              }
          }
          
          if(!req.contains("show-conflicts") || showConflicts) {
        	  LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);
        	  resp.add("conflicting-sessions", "session", conflictingSessions);
          }          
      }       
    } 
    
    /*
     * Move seminars from one license contents folder to another license contents folders.
     */
    private static class ScoMoveSeminars extends ActionHandler
    {
    	public String getName()
        {
          return "sco-move-seminars";
        }
        
        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
          return 1L;
        }
        
    	public String getModuleId()
    	{
    		return "SCO";
    	}
        
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	if(!req.contains("show-conflicts"))
        	  req.set("show-conflicts", false);
        	
        	ctx.dispatch("sco-check-conflicting-sessions", req, resp);
        	
        	boolean showConflicts = req.contains("show-conflicts") ? req.getBoolean("show-conflicts") : false;
        	
        	LinkedList<Id> scoIdList = new LinkedList<Id>();
        	LinkedList<Id> toMoveList = new LinkedList<Id>();
        	
        	Id destLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID)));        	      
        	
        	Iterator<Row> iter = req.getRows().iterator();
        	
        	while(iter.hasNext()) {
        		Row row = iter.next();
        		
        		Id scoId = row.getId(Sco.ID);
        		
        		Id srcLicenseId = getSeminarParentLicense(ctx, new Sco().set(Sco.FOLDER_ID, scoId));
                if(srcLicenseId.getDatabaseId() != destLicenseId.getDatabaseId()) {
                	scoIdList.add(scoId);
                }                                
                toMoveList.add(scoId);
        	}
        	
                if(!showConflicts) {
        		LinkedList<Row> conflictingSessions = checkForSessionConflicts(ctx, scoIdList, destLicenseId);
        		deleteSessions(ctx, conflictingSessions);
        		moveSeminars(ctx, toMoveList, destLicenseId, req.getId(Sco.FOLDER_ID));
        	}        	        	               	
        }
    }
}
