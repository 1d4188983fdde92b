package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.airspeed.Context;
import com.lanvadex.breeze.reporting.dw.reports.Report;
import com.lanvadex.breeze.reporting.dw.sqlengine.ANDCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.CompareCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Group;
import com.lanvadex.breeze.reporting.dw.sqlengine.INCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.ORCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.Select;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.text.FieldPosition;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

///
// This class can be used to generate an SQL statement
// based on a report system definition file.
// **This implementation returns an SQL statement in the form 
// of a String.
@Deprecated
public class ReportQueryStringFactory extends ReportQueryFactory
{	
	ReportQueryStringFactory() {}
	
	private static final Logger logger = LogManager.getLogger(ReportQueryStringFactory.class);
	
	///
	// Given a ReportQuery, set the SQL command text
	@Override
	public void buildReportQueryStatement(Context ctx, ReportQuery query) throws QueryException
	{
		// flag determining whether or not we join to an outer select
		boolean outerSelectRequired = false;

		// inner select distinct
		boolean innerSelectDistinct = true;
		
		// outer select
		Select outerSelect = new Select();
		
		// basic select
		Report report = ReportQueryFactory.getReport(ctx, query.getReportName());
		Select select = new Select(report.getFactTable());

		// all of the allowed columns from the report
		List<ColumnConditions> allAllowedColumns = report.getAllColumnConditions();

		// list of all unique conditions (join and filter) for query
		List<Condition> conditions = new ArrayList<Condition>();

		// list of columns to base the query's groupby's on
		List<ColumnConditions> groupByColumns = new ArrayList<ColumnConditions>();

		// determine if any aggregate functions are present in select elements
		// (without aggregate functions, group by clause is not necessary)
		boolean needsGroupBy = false;

		// whether or not the query has any valid select fields
		boolean hasValidSelectFields = false;
		
		for (Iterator<String> selectIter = query.getSelectElements().iterator(); selectIter.hasNext() && !needsGroupBy; )
		{
			String nextSelect = selectIter.next();
			
			for (Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext(); )
			{
				ColumnConditions nextColumnCondition = allColumnsIter.next();
				
				if (nextColumnCondition.getName().equals(nextSelect)) 
				{
					hasValidSelectFields = true;
					
					if (nextColumnCondition.isAggregateColumn())
					{
						needsGroupBy = true;
						break;
					}
				}
			}
		}
		
		if (!hasValidSelectFields)
		{
			throw new QueryException("Query has no valid select fields.");
		}

		// determine if an outer select should be used
		for (Iterator<String> selectIter = query.getSelectElements().iterator(); selectIter.hasNext() && !outerSelectRequired; )
		{
			String nextSelect = selectIter.next();
				
			for (Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext(); )
			{
				ColumnConditions nextColumnCondition = allColumnsIter.next();
								
				if (nextColumnCondition.getName().equals(nextSelect) && 
					(nextColumnCondition.getOuterSelectColumn() != null))
				{
					outerSelectRequired = true;

					// if at least one inner select does not require distinct select,
					// the inner select will not be distinct
					if (!nextColumnCondition.isInnerSelectDistinct())
					{
						innerSelectDistinct = false;
					}
				}
			}
		}
		
		for (Iterator<String> selectIter = query.getSelectElements().iterator(); selectIter.hasNext(); )
		{
			String nextSelect = selectIter.next();
				
			for (Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext(); )
			{
				ColumnConditions nextColumnCondition = allColumnsIter.next();
								
				if (nextColumnCondition.getName().equals(nextSelect))
				{
					if (nextColumnCondition.getOuterSelectColumn() != null)
					{
						// if the column in question requires both an outer and an
						// inner select, then it must be explicitly be placed in
						// the outer select, otherwise it gets included already
						// as a part of an aggregate function
						outerSelect.addColumn(
							new TableColumn(null, nextColumnCondition.getOuterSelectColumn()));
							
						if (!nextColumnCondition.getOuterSelectColumn().isAggregateColumn())
						{
							// it is possible that an outer select uses non-
							// aggregate functions (i.e. coalesce())
							outerSelect.addGroup(
								new Group(nextColumnCondition.getOuterSelectColumn()));
						}
					}
					
					select.addColumn(nextColumnCondition.getColumn());

					if (nextColumnCondition.isColumnInOuterSelect())
					{
						// can simply reference the column from the inner select
						TableColumn outerColumn =
							new TableColumn(null, nextColumnCondition.getColumn().getAlias());
						outerSelect.addColumn(outerColumn);
						outerSelect.addGroup(new Group(outerColumn));
					}

					if (!nextColumnCondition.isAggregateColumn()) {
						groupByColumns.add(nextColumnCondition);
					}

					addColumnConditions(select, conditions, nextColumnCondition);
					
					// Adding join conditions for any dependent columns in the 
					// columnConditions
					List<ColumnConditions> dependents = nextColumnCondition.getDependentColumns();
					
					for (Iterator<ColumnConditions> dependentIter = dependents.iterator(); dependentIter.hasNext(); )
					{
						ColumnConditions nextDependent = dependentIter.next();

						// add the column to the select (but not if it's for grouping by only)
						if (!nextDependent.isGroupByOnly()) {
							select.addColumn(nextDependent.getColumn());
						}

						// add the dependent column to the group by list
						if (!nextDependent.isAggregateColumn()) {
							groupByColumns.add(nextDependent);
						}

						for (Iterator<Condition> conditionsIter = nextDependent.getConditions().iterator(); conditionsIter.hasNext(); )
						{
							JoinCondition nextCondition = (JoinCondition) conditionsIter.next();
							
							select.addTable(nextCondition.getSource().getTable());
							select.addTable(nextCondition.getDest().getTable());
							
							if (!conditions.contains(nextCondition)) {
								conditions.add(nextCondition);
							}
						}
					}
					
					break;
				}
			}
		}
		
		for (Iterator<ReportFilter> filterIter = query.getFilters().iterator(); filterIter.hasNext(); )
		{
			ReportFilter nextFilter = filterIter.next();
			
			String fieldName = nextFilter.getFilterField();
			
			boolean isDate = fieldName.indexOf("date") != -1;
			
			if(isDate)
			{
				try
				{
					long v = getDateValue(ctx, nextFilter.getFilterValue());
					Date date = new Date(v);
					StringBuffer formattedDate = DATE_FORMAT.get().format(date, new StringBuffer(), new FieldPosition(0));
					String stringDateForm = formattedDate.substring(0,19);
					String newFilterValue = normalizeParameterValue(stringDateForm);
					nextFilter.setFilterValue(newFilterValue);
				}
				catch(ParseException pe)
				{					 
					logger.error("ReportQueryStringFactory.buildReportQueryStatement() failed to parse date value:" + nextFilter.getFilterValue());
				}
			}
			
			for (Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext(); )
			{
				ColumnConditions nextColumnCondition = allColumnsIter.next();
								
				if (nextColumnCondition.getName().equals(fieldName))
				{
					addColumnConditions(select, conditions, nextColumnCondition);

					// this is used to test if filter value needs quotes - it stays false
					// if value is a number or already quoted
					boolean needsQuotes = false;

					String filterType = nextFilter.getFilterType();
					String filterValue = nextFilter.getFilterValue();
					
					// an IN condition with values comes in form
					// (e.g. "1, 2, 3, 4, 5" or "'a', 'b', 'c'")
					if (filterType.toUpperCase().equals("IN")) {
						String[] values = filterValue.split(",");
						// trim string values now
						for (int i = 0; values != null && i < values.length; ++i) {
							values[i] = values[i].trim();
						}

						try {
							// see if first value is number (assume all values for IN are no quotes or quotes)
							// @todo this assumes first value is filled in
							if (values[0] != null)
								Long.parseLong(values[0]);
						} catch(NumberFormatException nfe) {
							// possibly value is already quoted (i.e. custom outer select condition)
							if (!(values[0].startsWith("'") && values[0].endsWith("'"))) {
								needsQuotes = true;
							}
						}

						select.addCondition(new INCondition(nextColumnCondition.getColumn(), values, needsQuotes));
					} else {
						// Determine if the filter is expressly comparing to NULL - if so, the value is
						// not checked for being a number and the needsQuotes flag stays unset
						boolean isExplicitNullFilter = ( filterType.toUpperCase().equals("IS") || filterType.toUpperCase().equals("IS NOT") ) &&
													filterValue.toUpperCase().equals("NULL");

						try
						{
							// just try to parse a non-trimmed number -
							// if this fails, we need quotes
							if (!isExplicitNullFilter)
								Long.parseLong(filterValue);
						} 
						catch(NumberFormatException nfe) 
						{
							// possibly value already contains quotes? will assume
							// that only a trailing or leading quote would mean that
							// quotes are not needed
							if (!filterValue.startsWith("'")) {
								needsQuotes = true;
							}
						}

						Condition condition = new CompareCondition(nextColumnCondition.getColumn(), filterType, filterValue, needsQuotes);
						
						// see if this is a date filter - if so, add the OR clause
						// to make date conditions fudged to 'IS NULL'
						if (isDate && !isExplicitNullFilter)
							condition = new ORCondition(condition, new CompareCondition(nextColumnCondition.getColumn(), "IS", "NULL", false));

						select.addCondition(condition);
					}
					
					break;
				}
			}
		}

		for (Iterator<ComplexFilter> filterIter = query.getComplexFilters().iterator(); filterIter.hasNext(); )
		{
			ComplexFilter complexFilter = filterIter.next();
			
			ReportFilter leftFilter = complexFilter.getLeftFilter();
			ReportFilter rightFilter = complexFilter.getRightFilter();
			
			String leftFieldName = leftFilter.getFilterField();
			String rightFieldName = rightFilter.getFilterField();
			
			Condition leftCondition = null;
			Condition rightCondition = null;
			
			for (Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext(); )
			{
				ColumnConditions nextColumnCondition = allColumnsIter.next();
								
				if (nextColumnCondition.getName().equals(leftFieldName))
				{
					for (Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext(); )
					{
						JoinCondition nextCondition = (JoinCondition) conditionsIter.next();						
						select.addTable(nextCondition.getSource().getTable());
						select.addTable(nextCondition.getDest().getTable());
						
						if (!conditions.contains(nextCondition))
							conditions.add(nextCondition);
					}				

					leftCondition = new CompareCondition(nextColumnCondition.getColumn(), leftFilter.getFilterType(), leftFilter.getFilterValue(), false);
					
					boolean leftIsExplicitNullFilter = ( leftFilter.getFilterType().toUpperCase().equals("IS") || leftFilter.getFilterType().toUpperCase().equals("IS NOT") ) &&
											leftFilter.getFilterValue().toUpperCase().equals("NULL");

					// see if this is a date filter - if so, add the OR clause
					// to make date conditions fudged to 'IS NULL'
					if (leftFieldName.indexOf("date") != -1 && !leftIsExplicitNullFilter)
						leftCondition = new ORCondition(leftCondition, new CompareCondition(nextColumnCondition.getColumn(), "IS", "NULL", false));					
				}
				if (nextColumnCondition.getName().equals(rightFieldName))
				{
					for (Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext(); )
					{
						JoinCondition nextCondition = (JoinCondition) conditionsIter.next();						
						select.addTable(nextCondition.getSource().getTable());
						select.addTable(nextCondition.getDest().getTable());
						
						if (!conditions.contains(nextCondition))
							conditions.add(nextCondition);
					}				

					rightCondition = new CompareCondition(nextColumnCondition.getColumn(), rightFilter.getFilterType(), rightFilter.getFilterValue(), false);
					
					boolean rightIsExplicitNullFilter = ( rightFilter.getFilterType().toUpperCase().equals("IS") || rightFilter.getFilterType().toUpperCase().equals("IS NOT")) &&
											rightFilter.getFilterValue().toUpperCase().equals("NULL");

					// see if this is a date filter - if so, add the OR clause
					// to make date conditions fudged to 'IS NULL'
					if (rightFieldName.indexOf("date") != -1 && !rightIsExplicitNullFilter)
						rightCondition = new ORCondition(rightCondition, new CompareCondition(nextColumnCondition.getColumn(), "IS", "NULL", false));
				}
			}
			
			if (leftCondition != null && rightCondition != null)
			{
				if (complexFilter.getOperator().toUpperCase().equals("OR"))
					select.addCondition(new ORCondition(leftCondition, rightCondition));

				if (complexFilter.getOperator().toUpperCase().equals("AND"))
					select.addCondition(new ANDCondition(leftCondition, rightCondition));
			}
		}
		
		// the orientation of the report ordering
		boolean orderOrientation = query.isOrderAscending();
		
		// add order elements to the select and set whether it is ascending
		for (Iterator<String> orderIter = query.getOrderByElements().iterator(); orderIter.hasNext() && !outerSelectRequired; )
		{
			String nextOrder = orderIter.next();
								
			for (Iterator<ColumnConditions> allColumnsIter = allAllowedColumns.iterator(); allColumnsIter.hasNext(); )
			{
				ColumnConditions nextColumnCondition = allColumnsIter.next();
								
				if (nextColumnCondition.getName().equals(nextOrder))
				{
					select.addColumn(nextColumnCondition.getColumn());

					if (!nextColumnCondition.isAggregateColumn() && !groupByColumns.contains(nextColumnCondition)) {
						groupByColumns.add(nextColumnCondition);
					}
					
					for (Iterator<Condition> conditionsIter = nextColumnCondition.getConditions().iterator(); conditionsIter.hasNext(); )
					{
						JoinCondition nextCondition = (JoinCondition) conditionsIter.next();						

						select.addTable(nextCondition.getSource().getTable());
						select.addTable(nextCondition.getDest().getTable());
						
						if (!conditions.contains(nextCondition))
							conditions.add(nextCondition);
					}
					
					select.addOrder(nextColumnCondition.getColumn().getTable(), nextColumnCondition.getColumn().getName(), orderOrientation);
					
					break;
				}
			}
		}

		// now will actually add all of the group bys necessary
		for (Iterator<ColumnConditions> groupIter = groupByColumns.iterator(); groupIter.hasNext(); )
		{
			ColumnConditions groupColumnCondition = groupIter.next();
			
			// Condition columns which are constants in outer select do not have tables
			if(groupColumnCondition.getColumn().getTable() != null)
				select.addGroup(groupColumnCondition.getColumn().getTable(), groupColumnCondition.getColumn().getName());
		}

		// add all join and compare conditions whose tables are in the select statement
		for (Iterator<Condition> joinIter = conditions.iterator(); joinIter.hasNext(); )
		{
			Condition nextCondition = joinIter.next();
			
			if (nextCondition instanceof JoinCondition)
			{
				if ( select.hasTable(((JoinCondition)nextCondition).getSource().getTable()) 
						&& select.hasTable(((JoinCondition)nextCondition).getDest().getTable()) )
					select.addCondition(nextCondition);
			}
			else if (nextCondition instanceof CompareCondition
					&& ((CompareCondition)nextCondition).getColumn() instanceof TableColumn
					&& select.hasTable(((TableColumn)((CompareCondition)nextCondition).getColumn()).getTable()))
				select.addCondition(nextCondition);
		}
		
		// the SQL answer
		String commandText = null;
		
		if (outerSelectRequired)
		{
			select.setInnerSelect(true);
			select.setTreatAsTable(true);
			if (innerSelectDistinct)
				select.setDistinct(true);
			
			select.setName("inner_select");
			
			outerSelect.addTable(select);
			commandText = outerSelect.toString();
		}
		else
		{
			commandText = select.toString();
		}
		
		query.setCommandText(commandText);
		
		logger.info(String.format("Report SQL statement generated: %s", commandText));	
	}
	
	/**
	 * Adds the tables that a column's conditions name to the select, and each condition once to
	 * the list.
	 */
	private static void addColumnConditions(Select select, List<Condition> conditions, ColumnConditions column)
	{
		for (Condition nextCondition : column.getConditions())
		{
			if (nextCondition instanceof JoinCondition) {
				select.addTable(((JoinCondition)nextCondition).getSource().getTable());
				select.addTable(((JoinCondition)nextCondition).getDest().getTable());
			}
			else if (nextCondition instanceof CompareCondition
					&& ((CompareCondition)nextCondition).getColumn() instanceof TableColumn)
				select.addTable(((TableColumn)((CompareCondition)nextCondition).getColumn()).getTable());

			if (!conditions.contains(nextCondition))
				conditions.add(nextCondition);
		}
	}

	protected String normalizeParameterValue(String aString) 
	{
		String sqlString = aString.replaceAll("'", "''");
		String result = String.format("'%s'", sqlString);
		return result;
	}
}
