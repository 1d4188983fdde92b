/*
 * Builds and runs SQL that picks out the principals of an event sco who qualify as leads, using
 * criteria stored as XML for the request. Each public report method first calls setCriteriaVars,
 * which resets the fields and refills them from the criteria document and the event's registration
 * questions. It then calls prepareConstraintQuery, which refetches the sco into m_scoInfo and
 * builds the lead query from parts: a question subquery and a duration subquery joined by
 * INTERSECT, or all users in the event when no criteria apply. The query builders read m_scoInfo,
 * so they only work after prepareConstraintQuery has set it. Count and per-campaign reports wrap
 * the lead query in an outer SELECT.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.EventDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SAXParserFactory;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoLeadCriteria;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Vector;

import org.jdom2.Document;
import org.jdom2.Element;
import org.xml.sax.InputSource;

public class LeadsReport {

	/**
	 * Element and attribute names read from the criteria XML. The root may hold AttendanceCriteria
	 * (minDuration, durationCheck), and PollCriteria or RegistrationCriteria (operation) with Rule
	 * children carrying questionId, response, check and questionType.
	 */
	private static final String         CONSTRAINT_TYPE_OPERATION  = "operation";
    private static final String         NODE_NAME_RULE             = "Rule";
    private static final String         CONSTRAINT_TYPE_ATTRIBUTE  = "type";
    private static final String         ATTENDANCE_CONSTARINT      = "Attendance";
    private static final String         POLL_CONSTRAINT            = "PollQuestion";
    private static final String         REGISTRATION_CONSTRAINT    = "RegistrationQuestion";
    private static final String         CONSTRAINT_TYPE_DURATION   = "minDuration";
    private static final String         CONSTRAINT_TYPE_DURATION_CHECK = "durationCheck";
    private static final String         REGISTRATION_CRITERIA     = "RegistrationCriteria";
    private static final String         ATTENDANCE_CRITERIA        = "AttendanceCriteria";
    private static final String         POLL_CRITERIA             = "PollCriteria";
    private static final String         REGISTRATION_QUESTION_TYPE = "questionType";
    private static final String         CHECK_TYPE_ATTRIBUTE       = "check";
    private static final String         CHECK_TYPE_EXACT           = "match";
    private static final String         CHECK_TYPE_ANSWERED        = "answered";
    private static final String         QUSTION_ATTRIBUTE          = "questionId";
    private static final String         ANSWER_ATTRIBUTE           = "response";
    private static final String         AND_OPERATOR               = "and";
    private static final String         OR_OPERATOR                = "or";
    
    /**
     * The request supplies the sco id that every fetch and query here is built around.
     */
    private Context m_ctx;
    private ActionRequest m_req;
    
    /**
     * Joiners between the rules of each group; they are validated only when a group has two or
     * more rules, so a lone rule works with a missing operation attribute.
     */
    private String                      m_operatorReg;
    private String                      m_operatorPoll;
    /**
     * Multiplied by 60 before comparison, so 5 yields "duration > 300".
     */
    private int                         m_minDuration;
    /**
     * Defaults to true, so when there is no attendance criteria the duration subquery is still
     * added with a threshold of 0.
     */
    private Boolean                     m_durationCheck;
    private Vector<QuestionConstraint>  m_pollQuestionConstraints;
    private Vector<QuestionConstraint>  m_regQuestionConstraints;
    
    /**
     * Set by prepareConstraintQuery and read by getCampaignQuery, GetDurationQuery,
     * GetUsersInEvent and GetQuestionEndPartQuery.
     */
    private Row m_scoInfo; 
    
    /**
     * Filled from the "event-registration-details" response and used only to validate registration
     * rules. While they are null, iterating them throws inside
     * AddQuestionConstraintAfterValidation's catch-all, so every registration rule is dropped.
     */
    private Rows registrationQuestionsList;  
	private Rows registrationQuestionsResponsesList;  
      
    /**
     * Starts with the same defaults that setCriteriaVars restores.
     */
    public LeadsReport( Context ctx, ActionRequest req )
    {
        m_ctx                        = ctx;
        m_req                        = req;
        m_minDuration               = 0;
        m_durationCheck             = true;
        m_pollQuestionConstraints    = new Vector<QuestionConstraint>();
        m_regQuestionConstraints     = new Vector<QuestionConstraint>();
    }
    /* Sets all the parameters for the report by pulling the data out of the criteria xml */
    private void setCriteriaVars() throws Exception
    {   
    	// Reset first so that calling a report method twice on one instance does not add rules
    	// from the earlier parse a second time.
    	m_minDuration               = 0;
    	m_durationCheck             = true;
    	m_pollQuestionConstraints    = new Vector<QuestionConstraint>();
    	m_regQuestionConstraints     = new Vector<QuestionConstraint>();
    	try {
    		ActionResponse eventQuestionResp = new ActionResponse();
			Id scoId = m_req.getId(Sco.ID);
			// The sco is fetched only to get its account id for the dispatched request.
			Row scoInfo =  new Sco(m_ctx, m_ctx.fetch(new Sco(scoId)));
			Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);		
			
			Row requestrow = Row.emptyRow(); 
			requestrow.set(Sco.ACCOUNT_ID, accountId);
			requestrow.set(Sco.ID, scoId); 
	        requestrow.set("preview", true);
	        ActionRequest eventQuestionListRequest = new ActionRequest(requestrow, m_ctx);
	        // The dispatch fills eventQuestionResp, which is read just below.
	        m_ctx.dispatch("event-registration-details", eventQuestionListRequest, eventQuestionResp);


			// If the response lacks these entries, the fields keep whatever they held before this
			// call.
			try{
				registrationQuestionsList = (Rows) eventQuestionResp.getResponse("event-fields");
				registrationQuestionsResponsesList = (Rows) eventQuestionResp.getResponse("asset-responses");
			}catch (RuntimeException e){
				// registration questions are not available
			}

        	// A NoData from this fetch, or from the sco fetch above, reaches the catch below,
        	// leaving no question rules and the duration check on.
        	Row criteria = m_ctx.fetch(new ScoLeadCriteria(m_req));
            String criteriaXml = criteria.getString(ScoLeadCriteria.CRITERIA_RULE); 

            InputSource source = new InputSource(new StringReader(criteriaXml));
            Document doc = SAXParserFactory.getSAXBuilder().build(source);

 
            // Parsing sets the attendance values, the operators and both constraint vectors.
            parseSingleXMLAction(doc.getRootElement());
        } catch (StatusException.NoData nd) {
        	// No data found from database; set defaults
            m_minDuration               = 0;
            m_durationCheck             = true;
            m_pollQuestionConstraints    = new Vector<QuestionConstraint>();
            m_regQuestionConstraints     = new Vector<QuestionConstraint>();
        }

    }
    /* This is to return the records taking in the block of xml and number parsing out. */
    public Rows FindLeads()throws Exception
    {
    	
    	// Must run before prepareConstraintQuery, which reads the constraint fields it sets.
    	setCriteriaVars();
    	
    	StringBuilder leadQuery = prepareConstraintQuery();
    	
        Statement ps = m_ctx.prepareStatement(leadQuery.toString(), null);
        return ps.getRows();
    }
    
    /* This is to return the count taking in the block of xml and number parsing out. */
    public Row GetLeadsCount()throws Exception
    {
    	setCriteriaVars();
    	
    	StringBuilder leadQuery = prepareConstraintQuery();
    	
    	StringBuilder leadCountQuery = new StringBuilder();    	
    	// Wraps the lead query as a derived table, so each lead row counts once in leadcount.
    	leadCountQuery.append("select count(*) as leadcount from ( "+leadQuery+" ) as qualifiedLeadsList");
        Statement ps = m_ctx.prepareStatement(leadCountQuery.toString(), null);
        return ps.getRow();
    }
	
	    
    /* This is to return the records taking in the block of xml and number parsing out. */
    public Rows GetLeadsByCampaignReport() throws Exception
    {
    	setCriteriaVars();
    	
		StringBuilder leadQuery = prepareConstraintQuery();
		
    	StringBuilder leadCampaignQuery = new StringBuilder();    	
    	// The left join keeps leads that have no campaign response; their campaign_id is null, so
    	// GROUP BY counts them together in a null group.
    	leadCampaignQuery.append(new StringBuilder().append("select campaign_id, count(*) as leadcount from ( ")
    													.append(leadQuery).append(" ) as leadReport")
    													.append(" left join ( ").append(getCampaignQuery()).append(" ) ")
    														.append(" as campaignReport on leadReport.principal_id = campaignReport.principal_id ")
    													.append("group by campaign_id").toString());
        Statement ps = m_ctx.prepareStatement(leadCampaignQuery.toString(), null);
        return ps.getRows();
    }
    
    /**
     * Returns each principal's newest response in this sco for the selected interaction.
     * ROW_NUMBER, ordered by DATE_CREATED descending within each principal, numbers that row 1,
     * and the outer WHERE keeps only that row.
     */
    private StringBuilder getCampaignQuery() throws Exception {
		StringBuilder query = new StringBuilder();
		
		query.append(new StringBuilder().append("select principal_id, response as campaign_id from ( ")
					.append("SELECT td.response, t.principal_id, ")
					.append("ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID  order by td.DATE_CREATED desc) ")
					.append("as responseVersion ")
					.append("FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai,")
					.append("pps_transcript_details td, pps_transcripts t ")
					.append("WHERE ")
					.append("sco.sco_id = sa.sco_id AND ")
					.append("sco.version = sa.version AND ")
					.append("sa.asset_id = ai.asset_id AND ")
					.append("sa.asset_type = 0 AND ") 
					.append("ai.interaction_type=14 AND ")
					.append("ai.interaction_id =  td.interaction_id AND ")					
					.append("td.transcript_id = t.transcript_id AND ")
					.append("sco.sco_id = ").append(m_scoInfo.getString(Sco.ID)).append(" ")
				.append(") as ALL_RESPONSES ")
				.append(" WHERE ")
					.append("(ALL_RESPONSES.responseVersion =1  or ALL_RESPONSES.responseVersion  is null)").toString());
				
        return query;
    }
    
    private StringBuilder prepareConstraintQuery() throws Exception {
    	
    	// Refetched on every report call, so m_scoInfo always matches the sco of the current
    	// request.
    	m_scoInfo =  new Sco(m_ctx, m_ctx.fetch(new Sco(m_req.getId(Sco.ID))));
    	
		StringBuilder leadQuery = new StringBuilder();
    	boolean questionConstraintAdded = false;
    	 
    	// A principal is a lead without any filter only when there are no poll rules, no
    	// registration rules and the duration check is off.
    	if( (!(m_pollQuestionConstraints != null && m_pollQuestionConstraints.size() > 0))
                 && (!(m_regQuestionConstraints!= null && m_regQuestionConstraints.size() > 0)) 
                 && m_durationCheck == false ) 
        {
    		// no criteria: every user in the event is a lead
    		leadQuery.append( GetUsersInEvent() );
    		return leadQuery;
        }
    	    	
    	
		/********************************************************************************************************************************************/
		//  if questions are specified.
		/********************************************************************************************************************************************/
    	if(	(m_pollQuestionConstraints != null && m_pollQuestionConstraints.size() > 0) || 
    		(m_regQuestionConstraints!= null && m_regQuestionConstraints.size() > 0) ){
    		// Recorded so the duration part knows whether it must be joined with INTERSECT.
    		leadQuery.append( GetQuestionQuery() );
    		questionConstraintAdded = true;
    	}
    	
    	
		/********************************************************************************************************************************************/
		//  if duration is specified.
		/********************************************************************************************************************************************/
        if( m_durationCheck )          
        {        	
            if( questionConstraintAdded ){
            	leadQuery.append(" intersect ");
            }
            
            leadQuery.append( GetDurationQuery() );                        
            
        } 
        
        return leadQuery;
    }
    
    /* Only "and" / "or" may be placed between the question conditions */
    private String validOperator( String operator ) throws StatusException.NotSupported
    {
    	// The match ignores case, and the operator is returned as written, so "AND" goes into the
    	// SQL unchanged.
    	if( AND_OPERATOR.equalsIgnoreCase(operator) || OR_OPERATOR.equalsIgnoreCase(operator) ) {
    		return operator;
    	}
    	// Propagates out of the report method, so one bad operator fails the whole report rather
    	// than dropping rules.
    	throw new StatusException.NotSupported();
    }
    
    /* Get the query needed to match questions and questions responses */
    private StringBuilder GetQuestionQuery() throws Exception
    {
    	StringBuilder leadQuery = new StringBuilder();

    	// Opens "SELECT PRINCIPAL_ID FROM (SELECT ..., CASE WHEN (". The conditions below are
    	// appended inside it, and GetQuestionEndPartQuery closes it. Each condition is an
    	// aggregate over one principal's responses.
    	leadQuery.append( GetQuestionStartQuery() ); 
    	
		if( m_pollQuestionConstraints.size() > 0 ) {
			
			leadQuery.append( "( ");
			
			for( int ctr = 0 ; ctr < m_pollQuestionConstraints.size() ; ctr++ )
            {
            	if( ctr != 0 ) {
            		// Poll rules are joined as "<rule> or <rule>", with spaces on both sides of
            		// the operator.
            		leadQuery.append( " " + validOperator(m_operatorPoll) + " " );
            	}
            	
                leadQuery.append( GetQuestionConstraint( m_pollQuestionConstraints.get( ctr ), POLL_CONSTRAINT) );
            }
			
            leadQuery.append( ") " );
		}
		
		if( m_regQuestionConstraints.size() > 0 ){
			// Poll and registration groups are always joined by "and", so a principal must satisfy
			// both groups.
			if(m_pollQuestionConstraints.size() > 0){ //means we have question condition from Poll section
				leadQuery.append("and ");
			}
			
			leadQuery.append( "( ");
			
			for( int ctr = 0 ; ctr < m_regQuestionConstraints.size() ; ctr++ )
            {
            	if( ctr != 0 ) {
            		// Only a trailing space is added, because each rule's text already ends with
            		// "> 0 ".
            		leadQuery.append( validOperator(m_operatorReg) + " " );
            	}
            	
                leadQuery.append( GetQuestionConstraint( m_regQuestionConstraints.get( ctr ), REGISTRATION_CONSTRAINT ) );
            }
			
            leadQuery.append( " ) ");

		}
    	    	    	
    	
        leadQuery.append( GetQuestionEndPartQuery() );

        return leadQuery;
    }    
                       
    
    /* Get the query that will collect/filter the ids needed for Duration */
    private StringBuilder GetDurationQuery() throws Exception
    {
    	StringBuilder leadQuery = new StringBuilder();
 
	    // Keeps principals whose duration from the event duration query exceeds m_minDuration
	    // times 60.
	    leadQuery.append(new StringBuilder().append("SELECT PRINCIPAL_ID ")
	    		.append("FROM ( ").append(EventDAL.getDurationQuery(m_scoInfo.getString(Sco.ID) ))
	    		.append(") as PRINCIPAL_DURATION ")
	    		.append( "WHERE PRINCIPAL_DURATION.duration > " ).append(m_minDuration * 60 ).append(" ").toString() );
	
        return leadQuery;
    }
    
    /* Get the query that will collect the ids of all users in the event */
    private StringBuilder GetUsersInEvent() throws Exception
    {
    	StringBuilder leadQuery = new StringBuilder();
 
	    // Used only when no criteria apply; every principal the event user query returns counts as
	    // a lead.
	    leadQuery.append( "SELECT PRINCIPAL_ID " + "FROM ( "+EventDAL.getListOfUsersQuery(m_scoInfo.getString(Sco.ID), true, true)+") as PRINCIPAL_INFO " );

        return leadQuery;
    }
    
    /* Get the opening part of the query needed for Question Constraint */
    private StringBuilder GetQuestionStartQuery() throws Exception
    {
    	StringBuilder leadQuery = new StringBuilder();
 
	    leadQuery.append( "SELECT PRINCIPAL_ID FROM ( " +
                    "SELECT  ALL_RESPONSES.PRINCIPAL_ID, CASE WHEN ( ");

        return leadQuery;
    }
    
    /* Get the query that will collect/filter the ids needed for Question Constraint */
    private StringBuilder GetQuestionConstraint(QuestionConstraint questionConstarint, String questionType )
    {
    	StringBuilder leadQuery = new StringBuilder(); 
    	
    	String response = questionConstarint.getResponse();    	
    	// Doubles single quotes so the response fits inside a SQL string literal, for example
    	// O'Neil becomes O''Neil.
    	response = response.replaceAll("'", "''");
    	
    	// Three forms: poll exact match, other exact match, and answered-only. Each is a SUM of 1
    	// per matching response row for the principal, and "> 0" means at least one row matched.
    	if( questionConstarint.isExactMatchRequire() )
    	{
    		if( questionType.compareToIgnoreCase(POLL_CONSTRAINT) == 0 ) {
	    		// For INTERACTION_TYPE '3', RESPONSE is a braced comma list, so the answer may sit
	    		// alone or in the first, middle or last position. For example, B matches "{B}",
	    		// "{B,...", "...,B,..." and "...,B}". Other poll types compare the whole RESPONSE.
	    		leadQuery.append(new StringBuilder().append("SUM ( all case when (INTERACTION_ID =  '")
					    		.append( questionConstarint.getQuestionId()).append("'  and ")
					    		.append("(INTERACTION_TYPE = '3' AND  ( RESPONSE = '{")
					    		.append(response).append("}' or RESPONSE like '{").append(response).append(",%' ")
					    		.append("or RESPONSE like '%,").append(response).append(",%' or RESPONSE like '%,").append(response).append("}' ) ")
					    		.append("OR INTERACTION_TYPE != '3' AND (RESPONSE = '").append(response).append("'))")
				    		.append(") then 1 else 0 end ")
			    		.append(") >  0 ").toString() );
    		}
    		else { 

	    		leadQuery.append(new StringBuilder().append("SUM ( all case when (INTERACTION_ID =  '")
					    		.append( questionConstarint.getQuestionId()).append("'  and ")
					    		.append("RESPONSE = '").append(response).append("') then 1 else 0 end ")
			    		.append(") >  0 ").toString() );

    		}
    	}else{
    		// Answered-only: any response to the question counts, whatever its text.
    		leadQuery.append(new StringBuilder().append("SUM ( all case when (INTERACTION_ID =  '")
					    		.append( questionConstarint.getQuestionId()).append("' ) then 1 else 0 end ")
			    		.append(") >  0 ").toString() );
    	}
    	
    	return leadQuery;
    }
    
    /* Get the query that will collect/filter the ids needed for Question Constraint */
    private StringBuilder GetQuestionEndPartQuery() throws Exception
    {
    	StringBuilder leadQuery = new StringBuilder();

        // Reads transcripts for this sco or its source sco and matches each detail to an
        // interaction through source_INTERACTION_ID, or through the direct id when there is no
        // source. ROW_NUMBER keeps each principal's newest response per interaction. Rows are then
        // grouped per principal and only IS_LEAD = 1 is kept.
        leadQuery.append(new StringBuilder().append(") THEN 1 ELSE 0 END as IS_LEAD ")
	    		.append("FROM ( SELECT t.PRINCIPAL_ID, ai.INTERACTION_ID, ai.INTERACTION_TYPE, td.RESPONSE , ")
					.append("ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID, td.INTERACTION_ID order by td.DATE_CREATED desc) as responseVersion ")
	    		.append("FROM  PPS_TRANSCRIPTS AS t , PPS_SCOS as s, PPS_TRANSCRIPT_DETAILS as td , PPS_ASSET_INTERACTIONS ai, PPS_SCO_ASSETS as sa  ")
	    		.append("WHERE s.SCO_ID = ").append(m_scoInfo.getString(Sco.ID)).append(" " )
	                .append( "AND t.SCO_ID  in (s.SOURCE_SCO_ID, s.SCO_ID) " )
	                .append("AND t.TRANSCRIPT_ID = td.TRANSCRIPT_ID  " )
	                .append("AND sa.sco_id in (s.SOURCE_SCO_ID, s.SCO_ID) ")
					.append("AND ai.asset_id = sa.asset_id ")
					.append("AND ( ai.source_INTERACTION_ID = td.INTERACTION_ID OR ( td.INTERACTION_ID = ai.INTERACTION_ID AND ai.source_INTERACTION_ID IS NULL)) "  )
	    		.append(")  as ALL_RESPONSES ")
			.append(" WHERE (ALL_RESPONSES.responseVersion =1  or ALL_RESPONSES.responseVersion  is null) ")
	    		.append("GROUP BY ALL_RESPONSES.PRINCIPAL_ID ")
	    		.append(") questions_lead_table ")
	    		.append( "where questions_lead_table.is_lead =1 ").toString() );
    		

        return leadQuery;
    }
    
    private void parseSingleXMLAction( Element root ) throws StatusException.NotSupported
    {
    	if( root.getChild(ATTENDANCE_CRITERIA) != null ) {
    		 try {
	    		 // A missing or non-numeric minDuration throws NumberFormatException, which
	    		 // becomes NotSupported; a missing durationCheck parses as false.
	    		 m_minDuration = Integer.parseInt( root.getChild(ATTENDANCE_CRITERIA).getAttributeValue(CONSTRAINT_TYPE_DURATION) );
	    		 m_durationCheck = Boolean.parseBoolean( root.getChild(ATTENDANCE_CRITERIA).getAttributeValue(CONSTRAINT_TYPE_DURATION_CHECK)  );
    		 } catch (NumberFormatException e) {
    			  throw new StatusException.NotSupported();
    		 }
         }
    	 
    	 if( root.getChild(POLL_CRITERIA) != null ) {
    		 Element pollRoot = root.getChild(POLL_CRITERIA);
    		 // Stored even when absent; a null operator fails only if validOperator is reached.
    		 m_operatorPoll = pollRoot.getAttributeValue( CONSTRAINT_TYPE_OPERATION );
    		 Iterator iter = pollRoot.getChildren( NODE_NAME_RULE ).iterator();
    		 Element child;
    		 while( iter.hasNext() ) {
    			 child = (Element) iter.next();
    			 // Rules are validated one by one; a rejected rule is skipped without affecting
    			 // the others.
    			 AddQuestionConstraintAfterValidation( child, POLL_CONSTRAINT );
    		 }
    	 }
    	 
    	 if( root.getChild(REGISTRATION_CRITERIA) != null ) {
    		 Element regRoot = root.getChild(REGISTRATION_CRITERIA);
    		 m_operatorReg = regRoot.getAttributeValue( CONSTRAINT_TYPE_OPERATION );
    		 Iterator iter = regRoot.getChildren( NODE_NAME_RULE ).iterator();
    		 Element child;
    		 while( iter.hasNext() ) {
    			 child = (Element) iter.next();
    			 AddQuestionConstraintAfterValidation( child, REGISTRATION_CONSTRAINT );
    		 }
    	 }

    	
	}
    
    /**
     * Adds one rule to the poll or registration vector. Any exception, such as a non-numeric
     * questionId, is swallowed and the rule is discarded. Poll rules are added without lookup. A
     * registration rule is added only if its questionId appears in registrationQuestionsList. For
     * an exact match on a choice-type question, its response text must also equal the description
     * of a listed response for that question. The early returns add a rule at most once.
     */
    private void AddQuestionConstraintAfterValidation( Element node, String constarintType ) {     

       try { 
            if( constarintType.compareToIgnoreCase(POLL_CONSTRAINT) == 0 || constarintType.compareToIgnoreCase(REGISTRATION_CONSTRAINT) == 0 )
            {
                int quesId = Integer.parseInt( node.getAttributeValue( QUSTION_ATTRIBUTE ) );
                String response = node.getAttributeValue( ANSWER_ATTRIBUTE );
                
                // An empty response keeps the replaceAll in GetQuestionConstraint from failing on
                // null.
                if( response == null )
                    response = "";
                
                boolean exactMatch = false;
                String match = node.getAttributeValue( CHECK_TYPE_ATTRIBUTE );
                
                // Any check value other than "match", ignoring case, means the rule only requires
                // the question to be answered.
                if( match != null && match.compareToIgnoreCase(CHECK_TYPE_EXACT) == 0 )
                	exactMatch = true;
                
                QuestionConstraint constraint = new QuestionConstraint(quesId, response, exactMatch);

                if( constarintType.compareToIgnoreCase(POLL_CONSTRAINT) == 0 )
                {
                	m_pollQuestionConstraints.add( constraint );
                }else
                {
                	//Lets check if this is a valid registration question
                	Row questionRow;
                	Iterator<Row> questionIterator = registrationQuestionsList.iterator() ;
                	String questionId;
                	while (questionIterator.hasNext()){
                		questionRow = questionIterator.next();
                		questionId = questionRow.getString(AssetInteraction.ID);
                		// A missing questionType on an exact-match rule throws here, and the catch
                		// drops the rule.
                		if (exactMatch && node.getAttributeValue( REGISTRATION_QUESTION_TYPE ).equals(AssetInteraction.TYPE_CHOICE))
            			{
            				Row responseRow;
            				String responseQuestionId, responseString;
                			Iterator<Row> responseIterator = registrationQuestionsResponsesList.iterator() ;
            				while (responseIterator.hasNext()){
            					responseRow = responseIterator.next();
            					responseQuestionId = responseRow.getString(AssetInteraction.ID);
            					responseString = responseRow.getString(AssetInteraction.DESCRIPTION);
            					
        						// The response search runs again for each question row, but adds
        						// the rule only on the row whose id equals quesId.
        						if (Integer.parseInt(responseQuestionId) == quesId &&  responseString.equals(response) ){
        							if (Integer.parseInt(questionId) == quesId){
        	            				m_regQuestionConstraints.add( constraint );
                        				return;
        	            			}
        						}
        					}
            			}
                		else if (Integer.parseInt(questionId) == quesId){
            				m_regQuestionConstraints.add( constraint );
            				return;
            			}
                	}
                }
            }
        } catch ( Exception e ) { 
        	// Invalid constraint detected so discard it
        }
    }
    
    /**
     * Holds one parsed rule; its fields are set once in the constructor and only read afterwards.
     */
    private class QuestionConstraint {
	    	private int     m_questionId;
	    	private String  m_response;
	    	private boolean m_toMatch;
	    	
	    	QuestionConstraint( int questionId, String response, boolean exactMatch )
	    	{
	    		m_questionId    = questionId;
	    		m_response = response;
	    		m_toMatch     = exactMatch;
	    	}
	    	
	    	public int getQuestionId() {
	    		return m_questionId;
	    	}
	    	
	    	public String getResponse() {
	    		 return m_response;
	    	}
	    	
	    	public boolean isExactMatchRequire() {
	    		return m_toMatch;
	    	}
    	}
    
}
