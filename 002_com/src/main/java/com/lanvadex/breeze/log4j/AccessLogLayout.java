package com.lanvadex.breeze.log4j;

/**
 * Adds nothing to the shared header; gives the access log its own layout class name.
 */
public class AccessLogLayout extends AbstractHeaderLayout {
}
