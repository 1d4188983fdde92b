/*
 * Renders one "WHEN condition THEN statement" line of a SQL CASE expression, prefixed by its
 * indentation, which starts at depth 0 and can be replaced.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Formatable;
import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import org.apache.log4j.Logger;

public class WhenClause implements Formatable{
	private static final Logger logger = Logger.getLogger(WhenClause.class);
	private String condition;
	private String statement;
	private Indentation indent;

	public WhenClause(String condition, String statement){
		this.condition = condition;
		this.statement = statement;
        // Depth 0 is the default until a caller sets a nesting level.
        this.indent = new Indentation(0);
	}
	/**
	 * Get the indentation for this object
	 * 
	 * @return the indentation for this object
	 */	
	public Indentation getIndent(){
		return this.indent;
	}
	
	/**
	 * Sets the indentation for this object
     * 
     * @param indent 
	 */	
	public void setIndent(Indentation indent){
		this.indent = indent;   
	}	

	public String toString(){
		StringBuffer buffer = new StringBuffer();

		// A null indent, set through setIndent, drops the prefix entirely.
		if (this.getIndent() != null)
			buffer.append(this.getIndent().toString());
		
		buffer.append("WHEN ");
		buffer.append(condition);
		buffer.append(" THEN ");
		buffer.append(statement);
		
        return buffer.toString();
	}

}
