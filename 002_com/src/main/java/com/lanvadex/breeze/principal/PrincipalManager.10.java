package com.lanvadex.breeze.principal;

import com.jclark.xsl.sax.Indenter;
import com.jclark.xsl.sax.XMLOutputHandler;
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
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.ldap.auth.LDAPConfigReader;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;

import java.io.ByteArrayOutputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PrincipalManager extends ActionDispatcher
{
    private static final Logger logger = Logger.getLogger(PrincipalManager.class);

    /**
     * Import training groups from a csv file.
     * Each line should contain two entries: a user login and the training group
     * to which this user is to be assigned.
     * 
     * @param ctx
     * @param resp
     */
    private static void importTrainingGroups(Context ctx, ActionResponse resp,
            LineNumberReader reader, List<Row> badData, int maxErrorsReported, List<String> fieldNames, boolean create) throws Exception
    {
        String line = null;
        boolean foundError = false;
        boolean addedGroup = false;
        boolean userNotFound = false;
        // Value arrays hold decimal strings: [0] added, [1] total lines, [2] errors.
        Map<String,String[]> newGroups = new HashMap(); // <group name, {added, total, error}>
        Map<String,String[]> existGroups = new HashMap(); // <group name, {added, total, error}>
        List<Row> notFound = new ArrayList();
        List<Row> notFoundUsers = new ArrayList();
        Map<String,List<Row>> conflictGroups = new HashMap();

        while((line = reader.readLine()) != null) {
            foundError = false;
            List<String> tokens = null;
            
            try {
                // Blank or whitespace-only lines are skipped silently and count toward no group.
                if (line != null && line.trim().length() == 0) {
                    continue;
                }
                    
                tokens = TextUtil.csvParse(line);
                                        
            } catch (Exception e) {
                logger.info("Exception thrown", e);

                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                // Once maxErrorsReported bad rows exist, reading stops. Later lines are neither
                // assigned nor counted, but the summary is still built from what was processed.
                if(badData.size() >= maxErrorsReported) {
                    break;
                }
                continue;
            }
            
            // A line must have exactly as many fields as fieldNames. Only the first two are used,
            // as login and group, and other counts make the line bad data.
            if(tokens.size() == fieldNames.size()) {
                String login = null;
                String group = null;
                userNotFound = false;
                addedGroup = false;
                                
                // first step is to check if the login string is the login for a user
                login = tokens.get(0);                       
                group = tokens.get(1);

                // find userId by login
                String principalId = null;
                String groupId = null;
                                
                try {
                    // Any failure of the lookup counts as an unknown user. The group is still
                    // checked so the line is counted for its group. Each login is listed once,
                    // with the group and line of its first occurrence.
                    principalId = DAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), login);
                } catch(Exception e) {
                    logger.info("Exception thrown", e);
                    boolean exists = false;
                    
                    userNotFound = true;
                    foundError = true;
                    
                    Iterator userIter = notFoundUsers.iterator();
                    while(userIter.hasNext()) {
                        Row usr = (Row)userIter.next();
                        if(login.equals(usr.getString("login"))) {
                            exists = true;
                            break;
                        }    
                    }
                    
                    if(!exists) {
                        Row ur = Row.emptyRow();
                        ur.set("login", login);
                        ur.set("group", group);
                        ur.set("line", reader.getLineNumber());
                        notFoundUsers.add(ur);
                    }
                }

                // second step is to check whether the group string is a correct group name
                boolean existingGroup = false;                
                try {
                    groupId = DAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), group);
                    existingGroup = true;
                } catch (Exception e) {
                    logger.info("Exception thrown", e);
                                        
                    // Only a missing principal falls through to name matching. Any other lookup
                    // failure makes the whole line bad data, and it is not counted for any group.
                    if(!(e instanceof StatusException.NoData)) {
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if(badData.size() >= maxErrorsReported) {
                            break;
                        }
                        continue;
                    }
                    
                    // group name might have been translated, check the user's primary groups
                    Set<String> primaryGroups = DAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
                    
                    for(String id : primaryGroups) {
                        Row pInfo = ctx.fetch(new Principal(Row.emptyRow().set(Principal.ID, id)));
                        Principal p = new Principal(ctx, pInfo);    
                        
                        String ln = p.getString(Principal.NAME);                        
                        if(group.equals(ln)) {
                            existingGroup = true;
                            break;
                        }
                        
                        if(ln != null && ln.contains("{") && ln.contains("}")) {    
                            try {
                                // Drops the first and last character of the stored name, so
                                // "{abc}" is looked up as the key "abc".
                                String xlateName = (String)XSLTExtensions.getMessage(ctx.getLanguage(), ln.substring(1, ln.length() - 1), true);                        
                                
                                if(group.equals(xlateName)) {
                                    existingGroup = true;
                                }    
                            } catch(Exception xe) {
                                // A failed translation leaves the group unmatched and the loop
                                // goes on with the next primary group.
                                logger.info("Training group import: Couldn't translate group name "+group);
                            }
                        }
                    }                                    
                }
                
                if (existingGroup) {
                    // existing group, check whether it's a training group
                    if(!isTrainingGroup(ctx, groupId)) {
                        boolean exists = false;
                        List<Row> logins = null;
                        
                        if(conflictGroups.containsKey(group)) {
                            logins = (List)conflictGroups.get(group);
                        } else {
                            logins = new ArrayList();
                        }
                        
                        Row cr = Row.emptyRow();
                        cr.set("login", login);
                        cr.set("name", group);
                        cr.set("line", reader.getLineNumber());
                        logins.add(cr);
                        conflictGroups.put(group, logins);
                        
                        foundError = true;
                    }
                } else {
                    // Without create, each missing group name is reported once, with the login and
                    // line where it first appeared.
                    if(!create) { // don't create missing groups
                        boolean exists = false;
                        
                        for(Row gr : notFound) {
                            if(group.equals(gr.getString("name"))) {
                                exists = true;
                                break;
                            }
                        }
                        
                        if(!exists) {
                            Row er = Row.emptyRow();
                            er.set("name", group);
                            er.set("login", login);
                            er.set("line", reader.getLineNumber());
                            notFound.add(er);
                        }
                        
                        foundError = true;
                                                
                    } else {
                        // Creates the group as a training group with children allowed. Its id is
                        // read back from the "principal" row of the temporary response.
                        try {
                            // create training group
                            ActionResponse tmpResp = new ActionResponse();
                            Map<String,String[]> params = new HashMap<String,String[]>();
                            params.put(Principal.NAME, new String[]{group});
                            params.put(Principal.TYPE, new String[]{Principal.TYPE_GROUP});
                            params.put(Principal.HAS_CHILDREN, new String[]{"true"});
                            params.put("training", new String[]{"true"});
                            ActionRequest req = new ActionRequest(params, ctx);
                            updatePrincipal(ctx, req, tmpResp, ctx.getAccount());
                            groupId = ((Row)(tmpResp.getResponse("principal"))).getString("principal-id");
                        } catch (Exception e) {
                            logger.info("Exception thrown", e);
                            
                            Row r = Row.emptyRow();
                            r.set("data", line);
                            r.set("line", reader.getLineNumber());
                            badData.add(r);
                            if(badData.size() >= maxErrorsReported) {
                                break;
                            }
                            continue;
                        }    
                    }                    
                }
                                               
                if(!foundError) {
                    // assign user to training group
                    try {
                        addToGroup(ctx, principalId, groupId);
                        addedGroup = true;
                    } catch(Exception e) {
                        logger.info("Exception thrown", e);
                        
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        // No continue here: a failed assignment is both bad data and an error in
                        // its group's counts.
                        if(badData.size() >= maxErrorsReported) {
                            break;
                        }
                    }
                }
                
                // A group created earlier in this import is found by the lookup on its later
                // lines. This keeps those lines counted under newGroups instead of starting a
                // second entry in existGroups.
                if(existingGroup && newGroups.containsKey(group)) {
                    existingGroup = false;
                }
                
                // Counts are stored as decimal strings in {added, total, error} and parsed back on
                // each line. Every counted line raises total and exactly one of added or error:
                // two assigned lines and one unknown user for G give {"2","3","1"}.
                if(existingGroup) {
                    long count = (existGroups.get(group) != null) ? (existGroups.get(group)[0] == null ? 0 : Long.parseLong(existGroups.get(group)[0])) : 0;
                    long error = (existGroups.get(group) != null) ? (existGroups.get(group)[2] == null ? 0 : Long.parseLong(existGroups.get(group)[2])) : 0;
                    
                    if(addedGroup) { count++; } else { error++; }
                
                    long total = (existGroups.get(group) != null) ? (existGroups.get(group)[1] == null ? 0 : Long.parseLong(existGroups.get(group)[1])) : 0;
                    total++;
                    
                    existGroups.put(group, new String[]{String.valueOf(count), String.valueOf(total), String.valueOf(error)});
                } else {
                    long count = (newGroups.get(group) != null) ? (newGroups.get(group)[0] == null ? 0 : Long.parseLong(newGroups.get(group)[0])) : 0;
                    long error = (newGroups.get(group) != null) ? (newGroups.get(group)[2] == null ? 0 : Long.parseLong(newGroups.get(group)[2])) : 0;
                    if(addedGroup) { count++; } else { error++; }
                
                    long total = (newGroups.get(group) != null) ? (newGroups.get(group)[1] == null ? 0 : Long.parseLong(newGroups.get(group)[1])) : 0;
                    total++;                    
                    newGroups.put(group, new String[]{String.valueOf(count), String.valueOf(total), String.valueOf(error)});
                }
            } else {
                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                if(badData.size() >= maxErrorsReported) {
                    break;
                }
            }
        }
                
        // generate response 
        boolean hasErrors = false;
        
        List<Row> arr = new ArrayList();
        // HashMap key order, so the order of groups in the response is not fixed.
        for(String g : newGroups.keySet()) {
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", newGroups.get(g)[0]);
            r.set("total", newGroups.get(g)[1]);
            r.set("error", newGroups.get(g)[2]);
            
            // A group with errors points to the detail lists and sets hasErrors. If the message
            // cannot be translated the detail is empty and hasErrors is left as it was.
            if(Long.parseLong(newGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String)XSLTExtensions.getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch(Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", (String)"");
                }
            } else {
                r.set("error-details", (String)"");
            }
            
            arr.add(r);
        }
        resp.add("groups-new", "group", Rows.getRows(arr));
        
        arr = new ArrayList();
        for(String g : existGroups.keySet()) {
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", existGroups.get(g)[0]);
            r.set("total", existGroups.get(g)[1]);
            r.set("error", existGroups.get(g)[2]);
                        
            if(Long.parseLong(existGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String)XSLTExtensions.getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch(Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", (String)"");
                }
            } else {
                r.set("error-details", (String)"");
            }
            
            arr.add(r);
        }
        
        long countGroupsExist = 0;
        long countGroupsNotFound = 0;
        long countGroupsNotAllowed = 0;
        long countUsersNotFound = 0;
        
        resp.add("groups-exist", "group", Rows.getRows(arr));
        countGroupsExist = arr.size();
        
        resp.add("groups-not-found", "group", Rows.getRows(notFound));
        countGroupsNotFound = notFound.size();
        
        arr = new ArrayList();
        // All conflict rows are flattened, so countGroupsNotAllowed counts lines, not distinct
        // groups.
        for(String g: conflictGroups.keySet()) {
            for(Row r : conflictGroups.get(g)) {
                arr.add(r);
            }    
        }
        resp.add("groups-not-allowed", "group", Rows.getRows(arr));
        countGroupsNotAllowed = arr.size();
        
        resp.add("users-not-found", "user", Rows.getRows(notFoundUsers));
        countUsersNotFound = notFoundUsers.size();
        
        // generate a global error if applicable
        if(badData.size() == 0 && (hasErrors || countGroupsNotFound > 0 || countGroupsNotAllowed > 0 || countUsersNotFound > 0)) {
            Row r = Row.emptyRow();
            r.set("data", line);
            r.set("line", reader.getLineNumber());
            badData.add(r);
        }
    }

    /**
     * Adds principalId to groupId through the "group-membership-update" action. A StatusException
     * is logged and gives false, and any other exception propagates to the caller.
     */
    public static boolean addToGroup(Context ctx, String principalId, String groupId) throws Exception
    {
        // assign principalId to group groupId
        
        Map<String,String[]> memberParams = new HashMap<String, String[]>();
        memberParams.put(GroupMember.GROUP_ID, new String[]{ groupId});
        memberParams.put(Principal.ID, new String[]{ principalId});
        memberParams.put("is-member", new String[]{"true"});

        // training managers update training groups
        if (ctx.isTrainingManager()) {
            // The training flag is only sent when the current user is a training manager.
            memberParams.put("training", new String[]{"true"});            
        }            
        ActionResponse groupMemUpdateResp = new ActionResponse();

        try {
            ctx.dispatch("group-membership-update", new ActionRequest(memberParams, ctx), groupMemUpdateResp);

            return true;
        }
        catch (StatusException e2) {
            logger.info("CSV IMPORT Cannot add principal " + principalId + " to group " + groupId);
            logger.info(e2);
            return false;
        }
    }
    
    /**
     * True only when the id is among the groups listed by getPrincipalListCreatedBy for the
     * principal that getGroupByType returns for "8". Any exception is logged and gives false.
     */
    private static boolean isTrainingGroup(Context ctx, String group)
    {
        try
        {
            Map<String,String[]> filter = new HashMap();
            filter.put("filter-out-has-children", new String[]{"false"});
            filter.put("filter-type", new String[]{"group"});
            Rows groups = DAL.getPrincipalListCreatedBy(ctx,                
                    DAL.getGroupByType(ctx, "8", ctx.getAccount()).getId("principal-id"),
                    new Filter(new ActionRequest(filter, ctx))
                    );
        
            Iterator iter = groups.iterator();
            while(iter.hasNext()) {
                String grp = ((Row)iter.next()).getString("principal-id");
            
                if(grp.equals(group)) {
                    return true;
                }
            }        
        }
        catch(Exception e) {
            logger.info("Exception thrown", e);
        }
        
        return false;            
    }

    /**
     * Returns the telephony field values of one principal, for a single adaptor named in the
     * request or for every adaptor registered on the principal.
     */
    private static class PrincipalTelephonyInfo extends ActionHandler 
    {
        public String getName()
        {
            return "principal-telephony-info";
        }

        public int getUpdate()
        {
           return 1;
        }

        public long getAccess()
        {
           return 1L;
        }
        
        public String getModuleId()
        {
           return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
           throws Exception
        {                   
            Principal principal = new Principal(req);
            ctx.checkPermissions(4L,principal);
            
            Row aclField = null;
            // A principal with no registered adaptors has no such ACL field, so aclField stays
            // null.
            try {
                aclField = ctx.fetch(new AclField(req.getId(Principal.ID), FieldName.AF_TELEPHONY_ADAPTOR));                        
            }
            catch (StatusException.NoData e2) {                   
        
            }
            
            if( req.contains(FieldName.AF_TELEPHONY_ADAPTOR)) {
                // get telephony fields and values for a particular adaptor
                String telephonyAdaptor = req.getString(FieldName.AF_TELEPHONY_ADAPTOR);
                String registeredAdaptors = aclField.getString(AclField.VALUE);
                
                // The requested adaptor is checked by substring search in the stored value, not by
                // splitting it.
                if( registeredAdaptors.indexOf(telephonyAdaptor) == -1){
                    throw new StatusException.Invalid.NoSuchItem(FieldName.AF_TELEPHONY_ADAPTOR, 0);
                }    

                Element telephonyFields      = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id",req.getString(Principal.ID));               

                getTelephonyFieldValues(ctx,  
                                        req.getId(Principal.ID), 
                                        telephonyAdaptor, 
                                        telephonyFields);                

                resp.add(telephonyFields);                          
            } else if (aclField != null) {

                Element telephonyFields      = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id",req.getString(Principal.ID));               
                String registeredAdaptors = aclField.getString(AclField.VALUE);
                String[] adaptors = null;

                if(registeredAdaptors != null){
                    // Registered adaptors are stored as one ";"-separated string: "a;b" yields two
                    // telephony-adaptor elements.
                    adaptors = registeredAdaptors.split(";");
                    for(int i=0;i < adaptors.length;i++){
                        String telephonyAdaptor = adaptors[i];
                        // get telephony fields and values for all adaptors
                        Id pId = req.getId(Principal.ID);
                        getTelephonyFieldValues(ctx,  
                                                pId, 
                                                telephonyAdaptor, 
                                                telephonyFields);
                    }
                }
                
                resp.add(telephonyFields);                            
            }
        }                
    }

    /**
     * Appends one telephony-adaptor element, with class-name and adaptor-id, to telephonyFields.
     * It holds a copy of every custom field for the principal object types, with the principal's
     * stored value as text where one exists.
     */
    private static void getTelephonyFieldValues(Context    ctx,
                                                Id         principalId,
                                                String     telephonyAdaptor,
                                                Element    telephonyFields) throws Exception                                                                    
    {
        // create request for list of telephony custom fields for the principal object-types
        Row params = Row.emptyRow();
        params.set(FieldName.AF_TELEPHONY_ADAPTOR, telephonyAdaptor);
        params.set("object-type", "object-type-principal,object-type-read-only,object-type-hidden");
        ActionRequest actionReq = new ActionRequest(params, ctx);
        
        ActionResponse principalUpdateResp = new ActionResponse();
        ctx.dispatch("telephony-custom-fields", actionReq, principalUpdateResp);

        if (ActionResponse.OK != principalUpdateResp.getStatus()) {
        }

        // get response as a JDOM tree
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        // The response is only available as SAX events, so it is written out as XML and re-read
        // into JDOM to walk its elements.
        Indenter dh = new Indenter(new XMLOutputHandler(byteArrayStream), null);
        principalUpdateResp.parse(dh, true, true);
        
        Document doc = new SAXBuilder(false).build(new StringReader(new String(byteArrayStream.toByteArray())));        
        Element element = doc.getRootElement();
        // The response must contain telephony-fields/telephony-adaptor, or the chained getChild
        // calls fail.
        Element adaptor = element.getChild("telephony-fields").getChild("telephony-adaptor");
        List types = adaptor.getChildren("object-type");
        String adaptorId  = adaptor.getAttributeValue("adaptor-id");               
        Element fieldValues      = new Element("telephony-adaptor");
        fieldValues.setAttribute("class-name",telephonyAdaptor);               
        fieldValues.setAttribute("adaptor-id",adaptorId);                
        
        // for each element
        for(int j=0; j<types.size(); j++) {
            element = (Element) types.get(j);
            List children = element.getChildren();
            
            // for each child (which will be of arbitrary element type as well)
            for(int i=0; i<children.size(); i++) {
                Element child = (Element) children.get(i);
              
                // reading already-set telephony-custom-fields values for this principal.

                String field = child.getAttributeValue(AclField.FIELD_ID);	            

                Row aclField2 = null;
                try {
                    // A field the principal has never set has no ACL row and keeps the definition
                    // without a value.
                    aclField2 = ctx.fetch(new AclField(principalId, field));                        
                } catch (StatusException.NoData e) {}

                // The clone keeps the definition in the response untouched and lets it be attached
                // under a new parent.
                Element fieldValue = (Element)child.clone();
                if( aclField2 != null ){
                    fieldValue.addContent(aclField2.getString(AclField.VALUE));
                }
                fieldValues.addContent(fieldValue);  
            }
        }
        telephonyFields.addContent(fieldValues);          
    }
    
    private static class LdapAuthenticationEnabled extends ActionHandler
    {
        public String getName()
        {
            return "ldap-authentication-enabled";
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
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
           throws Exception
        {
            LDAPConfigReader configReader = LDAPConfigReader.getConfigSettings(ctx);
            boolean isEnabled = configReader.isLDAPAuthEnabled();

            // The configured setting is echoed on the request before the user check can change the
            // local flag.
            req.set("ldap-auth", isEnabled);

            // If the user cannot be read, the catch leaves isEnabled at the configured value.
            try {
                User user = new User(req);
                Principal principal = new Principal(user.getId(User.ID));
                Row principalInfo = ctx.fetch(principal);
                if(!Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE))) {
                    isEnabled = false;
                }
            } catch(Exception e){}

            // Refuses the action only when LDAP authentication is enabled and the principal is an
            // external user.
            if(isEnabled) {
                throw new StatusException.NoAccess.NotAvailable();
            }
        }
    }
}
