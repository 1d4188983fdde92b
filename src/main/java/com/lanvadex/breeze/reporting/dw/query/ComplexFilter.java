/*
 * Holds two ReportFilter operands joined by an operator string, for parenthesized where-clause
 * conditions; both operands start as empty filters until the setters replace them.
 */
package com.lanvadex.breeze.reporting.dw.query;

import org.apache.log4j.Logger;

/**
 * This is an internal class. It is used to support parenthesized conditions
 * in a user-specified where clause.
 */
public class ComplexFilter {
    private static final Logger logger = Logger.getLogger(ComplexFilter.class);

    
   /**
    * The constructor always overwrites this default with its argument, so the "AND" value is never
    * seen through a constructed object.
    */
   String operator = "AND";
   ReportFilter leftFilter = new ReportFilter();
   ReportFilter rightFilter = new ReportFilter();
   
   
   public ComplexFilter(String operator) {
       this.operator = operator;
   }
   
   public String getOperator() {
       return operator;
   }

   public void setOperator(String operator) {
       this.operator = operator;
   }
   
   public ReportFilter getLeftFilter() {
       return leftFilter;
   }

   public void setLeftFilter(ReportFilter leftFilter) {
       this.leftFilter = leftFilter;
   }

   public ReportFilter getRightFilter() {
       return rightFilter;
   }

   public void setRightFilter(ReportFilter rightFilter) {
       this.rightFilter = rightFilter;
   }
}
