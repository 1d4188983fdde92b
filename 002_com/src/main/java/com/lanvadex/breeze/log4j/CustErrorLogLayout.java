package com.lanvadex.breeze.log4j;

/**
 * Adds nothing to the shared header; gives the error log its own layout class name.
 */
public class CustErrorLogLayout extends AbstractHeaderLayout {
}
