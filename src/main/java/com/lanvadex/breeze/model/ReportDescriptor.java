/*
 * Maps a saved report definition to PPS_REPORT_DESCRIPTORS. Static initializers register the key,
 * owner, name, description, report body and creation date in one shared Fields table, and
 * getFields returns that table. validate adds no errors of its own, so only the length bounds
 * given at registration constrain the fields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 
PPS_REPORT_DESCRIPTORS

    The translation of fields above to Atlas column names is:

    ROW
    
    'ID'	                'REPORT_ID'
    'OWNER_ID'              'OWNER_ID'      Long
    'NAME'	                'NAME'	        String      64
    'DESCRIPTION'	        'DESCRIPTION'	String      256
    'REPORT'                'REPORT'        String      3500
    'DATE_CREATED'          'DATE_CREATED'  Date

*/

public class ReportDescriptor extends Info {
	
	static private final Logger logger = Logger.getLogger (ReportDescriptor.class);
	static private final Fields fields = new Fields ("PPS_REPORT_DESCRIPTORS");

	static public final String ID		   = fields.primaryKey ("report-id");
    /**
     * The owner is registered with addLong rather than addKey.
     */
    static public final String OWNER_ID	   = fields.addLong ("owner-id");    
    static public final String NAME		   = fields.addString ("name", 1, 64);
    static public final String DESCRIPTION = fields.addString ("description", 1, 256);   
    /**
     * The report body is limited to 1–3500 characters, so an empty report is outside its range.
     */
    static public final String REPORT 	   = fields.addString ("report", 1, 3500);
    /**
     * addCreated takes no name and supplies the date-created column.
     */
    static public final String DATE_CREATED = fields.addCreated ();
    

	@Override
	protected Fields getFields() {
		return fields;
	}

	public ReportDescriptor() {
		super();
	}

	public ReportDescriptor(Row r) {
		super(r);
	}

	/**
	 * Adds nothing to es.
	 */
	@Override
	protected void validate (Context ctx, List<StatusException> es) throws StatusException.Invalid
	{
		
	}
}
