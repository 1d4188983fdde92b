package com.lanvadex.breeze.reporting.dw.query;

import com.lanvadex.breeze.reporting.dw.sqlengine.Condition;
import com.lanvadex.breeze.reporting.dw.sqlengine.JoinCondition;
import com.lanvadex.breeze.reporting.dw.sqlengine.TableColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is an internal class. It is used to support the transformation of a
 * flat select list into a nested, temporary table structure. This class 
 * is used to create the inner select statement.  
 * a where clause condition is generated for each column to be returned 
 * in the final result set.
 */

public class ColumnConditions {
    private static final Logger logger = Logger.getLogger(ColumnConditions.class);


    // column selected the inner select statement.
    private TableColumn column;
    
    // where clause conditions to be added to the inner select statement
    private List<Condition> conditions;
    
    // normally columns are used in where clauses, but some columns
    // are selected as "group by only" columns to increase performance
    private boolean isGroupByOnly= false;

    // if there are dependent columns
    private List<ColumnConditions> dependentColumns = new ArrayList<>();

    // column not in inner select
    private TableColumn outerSelectColumn;
    
    // true if columns should be included in the non-aggregate
    // group by of the outer select statement
    private boolean columnInOuterSelect = true;
    
    // true to use distinct keyword in inner select statement
    private boolean innerSelectDistinct = true;

    //** PRIVATE INSTANCE VARIABLES ***********************************************************

    private String name;

    /**
     * The list is kept as given, not copied, so addCondition appends to the caller's list; a null
     * list makes addCondition throw NullPointerException.
     */
    public ColumnConditions(TableColumn column, List<Condition> conditions) {
        this.column = column;
        this.conditions = conditions;
    }
    
    /**
     * Starts a mutable one-element list, so more join conditions can be appended later.
     */
    public ColumnConditions(TableColumn column, JoinCondition condition) {
        this.column = column;
        conditions = new ArrayList<>();
        conditions.add(condition);
    }
    
    /**
     * Starts an empty list so addCondition works without a prior setConditions call.
     */
    public ColumnConditions(TableColumn column) {
        this.column = column;
        conditions = new ArrayList<>();
    }
    

    //GETTER-SETTERS

    public TableColumn getColumn() {
        return column;
    }

    public void setColumn(TableColumn column) {
        this.column = column;
    }
    
    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    /**
     * Only join conditions can be appended here, although the list holds any Condition.
     */
    public void addCondition(JoinCondition condition) {
        conditions.add(condition);
    }
    
    /**
     * Delegates to the wrapped column, so a null column throws NullPointerException.
     */
    public boolean isAggregateColumn() {
        return column.isAggregateColumn();
    }

    public void setAggregateColumn(boolean isAggregateColumn) {
        column.setAggregateColumn(isAggregateColumn);
    }

    /**
     * Returns the live list; callers that change it change this object.
     */
    public List<ColumnConditions> getDependentColumns() {
        return dependentColumns;
    }
    
    public void addDependentColumn(ColumnConditions column) {
        this.dependentColumns.add(column);
    }

    public boolean isGroupByOnly() {
        return isGroupByOnly;
    }

    public void setGroupByOnly(boolean isGroupByOnly) {
        this.isGroupByOnly = isGroupByOnly;
    }

    public TableColumn getOuterSelectColumn() {
        return outerSelectColumn;
    }

    public void setOuterSelectColumn(TableColumn outerSelectColumn) {
        this.outerSelectColumn = outerSelectColumn;
    }
    
    public boolean isColumnInOuterSelect() {
        return columnInOuterSelect;
    }

    public void setColumnInOuterSelect(boolean columnNotInOuterSelect) {
        this.columnInOuterSelect = columnNotInOuterSelect;
    }

    public boolean isInnerSelectDistinct() {
        return innerSelectDistinct;
    }

    public void setInnerSelectDistinct(boolean innerSelectDistinct) {
        this.innerSelectDistinct = innerSelectDistinct;
    }

     
    /**
     * The outer select alias takes precedence; the inner column alias is used only when no outer
     * select column is set. Both being null throws NullPointerException.
     */
    public String getName() {
        if (outerSelectColumn != null) {
            return outerSelectColumn.getAlias();
        } else {
            return getColumn().getAlias();
        }
    }
}
