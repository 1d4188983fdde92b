/*
 * Renders one column reference as SQL select-list text: either the table's column prefix joined to
 * the column name, or the output of a wrapped Column. It can nest that text inside a chain of
 * functions and end it with an " AS alias" suffix. Rendering passes indentation down: a wrapped
 * column is set one level deeper than this column, and the outermost function is set to this
 * column's own depth. Each toString call rewrites the column text of the stored functions and the
 * indent of the wrapped column.
 */
package com.lanvadex.breeze.reporting.dw.sqlengine;

import com.lanvadex.breeze.reporting.dw.sqlengine.formatting.Indentation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TableColumn extends Column {
	private static final Logger logger = Logger.getLogger(TableColumn.class);
	private Table table;
	private String alias;
	
	/**
	 * Set only by the (Table, Column) constructor; when present, its rendered text replaces the
	 * prefixed column name in toString.
	 */
	private Column column;
	
	private boolean isAggregateColumn = false;
	
	/**
	 * Applied in list order: the first function wraps the column text and each later function
	 * wraps the text of the one before it.
	 */
	private List<Function> functionList; 
		
	/**
	 * Creates a new instance of TableColumn
	 */
	public TableColumn(Table table, String name){
		// A null alias means toString writes no " AS " suffix.
		this(table, name, null);
	}
	
	public TableColumn(Table table, String name, String alias){
		this.table = table;
		this.setName(name);
		this.alias = alias;
		this.functionList = new ArrayList<Function>();
	}
	
	public TableColumn(Table table, Column column)
	{
		this.table = table;
		this.column = column;
		this.setName(column.getName());
		this.functionList = new ArrayList<Function>();
	}
	
	/**
	 * Gets the table which this column belongs to
	 */
	public Table getTable() { return table; }

	/**
	 * Falls back to the column name when no alias is set, so callers always get a label; toString
	 * itself checks the raw field instead.
	 */
	public String getAlias(){
		if (this.alias == null)
			return this.getName();
		else					
			return this.alias;
	}
	
	public void setAlias(String alias){
		this.alias = alias;
	}
	
	public void addFunction(Function function){
		this.functionList.add(function);					
	}

	
	public String toString(){
		return this.toString(true);
	}
	
	public boolean isAggregateColumn(){
		return isAggregateColumn;
	}
	
	public void setAggregateColumn(boolean isAggregateColumn){
		this.isAggregateColumn = isAggregateColumn;
	}
	
	public String toString(boolean addAlias){
		
		StringBuilder buffer = new StringBuilder();	
		if (column != null && this.getIndent() != null)
		{
			// Nested column text is rendered one indentation level deeper than this column.
			column.setIndent(new Indentation(this.getIndent().getDepth() + 1));
		}
		
		StringBuilder fullName = new StringBuilder();

		if (table != null){
			// With prefix "t" and name "id" this gives "t.id"; without a table only the bare name
			// is used.
			fullName.append(this.getTable().getColumnPrefix());
			fullName.append(".");
		}
		fullName.append(this.getName());
		
		// Example with functions [f, g] and name "t.id": f takes "t.id", g takes f's text, and the
		// output is g's text, giving g(f(t.id)).
		if (this.functionList.size()>0){
			Function thisFunction = this.functionList.get(0); 
			if (column != null)
				thisFunction.setColumnName(column.toString());
			else
				thisFunction.setColumnName(fullName.toString());
				
			for (int i=1 ; i<this.functionList.size() ; i++){
				Function nextFunction = functionList.get(i);
				nextFunction.setColumnName(thisFunction.toString());
				thisFunction = nextFunction;
			}
			
			if (this.getIndent() != null){
				// Only the outermost function receives this column's indent; inner functions
				// appear inline inside its text.
				thisFunction.setIndent(new Indentation(this.getIndent().getDepth()));
			}
			
			buffer.append(thisFunction.toString());
		}
		else{
			
			if (this.getIndent() != null){
				buffer.append(this.getIndent().toString());
			}
			
			if (column != null)
				buffer.append(column.toString());
			else
				buffer.append(fullName.toString());
		}
		
		
		// The alias is written only when it was set explicitly and the caller asks for it.
		if (this.alias != null && addAlias == true) {
			buffer.append(" AS ");
			buffer.append(this.alias);
		}
		
		return buffer.toString();		
	}
	
}
