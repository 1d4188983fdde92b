/*
 * Maps stored responses to PPS_RESUME_DATA. A row is identified by a transcript id registered as
 * the primary key, together with an interaction id registered through addSubkey. Each row holds a
 * response of up to 64000 characters and a creation date. validate adds no errors of its own.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

/**
     PPS_RESUME_DATA

    The translation of fields above to Atlas column names is:     
    
    'TRANSCRIPT_ID'  	'TRANSCRIPT_ID'    
    'INTERACTION_ID'	'INTERACTION_ID'	
    'RESPONSE'	      	'RESPONSE'  

*/
public class ResumeData extends Info {
	static private final Logger logger = Logger.getLogger (ResumeData.class);
	static private final Fields fields = new Fields ("PPS_RESUME_DATA");

	
	static public final String ID			 = fields.primaryKey 	("transcript-id");
	/**
	 * Registered with addSubkey, alongside the ID primary key, rather than with addKey.
	 */
	static public final String INTERACTION_ID  = fields.addSubkey 	("interaction-id");
	/**
	 * The minimum length of 0 allows an empty response.
	 */
	static public final String RESPONSE	 	 = fields.addString   ("response", 0, 64000);
	static public final String DATE_CREATED    = fields.addCreated  ();
	
	@Override
	protected Fields getFields()
	{
		return fields;
	}
	
	
    public ResumeData ()
    {
        super ();
    }

    public ResumeData (Row r)
    {
    	super (r);
    }    	

    /**
     * Sets only ID, so INTERACTION_ID and RESPONSE must be set separately.
     */
    public ResumeData (Id id) throws StatusException
    {
        super ();
        set (ID, id);
    }

	@Override
	protected void validate (Context ctx, List<StatusException> es)
			throws StatusException.Invalid
	{
		
	}
	
}
