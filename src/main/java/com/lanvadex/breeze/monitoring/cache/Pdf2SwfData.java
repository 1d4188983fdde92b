/*
 * Accumulates running totals for conversion requests: counts of requests, successes,
 * cancellations, rejections and unsupported requests, plus pages, timed-out pages, file size and
 * conversion time. Each total starts at zero and is read through its getter. A total changes only
 * through its add method, which adds the given amount. There is no reset, so new totals need a
 * fresh instance.
 */
package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class Pdf2SwfData implements Serializable {

	/** The logger. */
	private static final Logger logger = Logger.getLogger(Pdf2SwfData.class);

	private long totalNumberOfConversionRequests = 0;
 	private long totalNumberOfCancellations = 0;
 	private long totalNumberOfRejections = 0;
 	private long totalNumberOfUnsupportedRequests = 0;
 	private long totalNumberOfSuccessfulConversions = 0;
  	/**
  	 * Only a sum is kept here, so any per-item average has to be worked out by the caller from
  	 * this and a matching count.
  	 */
  	private long totalConversionTime = 0;
  	private long totalNumberOfTimedOutPages = 0;
 	private long totalNumberOfPages = 0;
  	private long totalFileSize = 0;


	public long getTotalNumberOfConversionRequests()
	{
			return totalNumberOfConversionRequests;
	}

	public long getTotalNumberOfSuccessfulConversions()
	{
		return totalNumberOfSuccessfulConversions;
	}

 	public long getTotalNumberOfCancellations()
 	{
		return totalNumberOfCancellations;
	}

	public long getTotalNumberOfUnsupportedRequests()
	{
		return totalNumberOfUnsupportedRequests;
	}

	public long getTotalNumberOfRejections()
	{
		return totalNumberOfRejections;
	}

	public long getTotalFileSize()
	{
		return totalFileSize;
	}

	public long getTotalNumberOfPages()
	{
		return totalNumberOfPages;
	}

	public long getTotalNumberOfTimedOutPages()
	{
		return totalNumberOfTimedOutPages;
	}

	public long getTotalConversionTime()
	{
		return totalConversionTime;
	}


	/**
	 * The amount is added as given, so a negative value lowers the total; for example, adding 3
	 * and then 2 leaves 5.
	 */
	public void addConversionRequests(long value)
	{
		totalNumberOfConversionRequests += value;
	}

	public void addSuccessfulConversions(long value)
	{
		totalNumberOfSuccessfulConversions += value;
	}

	public void addCancellations(long value)
	{
		totalNumberOfCancellations += value;
	}

	public void addUnsupportedRequests(long value)
	{
		totalNumberOfUnsupportedRequests += value;
	}

	public void addRejections(long value)
	{
		totalNumberOfRejections += value;
	}

	public void addFileSize(long value)
	{
		totalFileSize += value;
	}

	public void addPages(long value)
	{
		totalNumberOfPages += value;
	}

	public void addTimedOutPages(long value)
	{
		totalNumberOfTimedOutPages += value;
	}

	public void addConversionTime(long value)
	{
		totalConversionTime += value;
	}

}
