package com.lanvadex.breeze.reporting.dw.reports;

/**
 * Report parent for the system usage reports of an account.
 */
public abstract class SystemReport extends Report {
}
