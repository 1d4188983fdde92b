/*
 * Holds, in public final fields set once by the constructor, one seminar room's account and sco
 * ids, limit and used counts, begin and end dates, licence id, and session name and id.
 */
package com.lanvadex.breeze.monitoring.cache;

import com.lanvadex.airspeed.Id;

import java.util.Date;

/**
 * Snapshot of one seminar room's licence use, as listed by QuotaManager.getSeminarDetails.
 */
public class SeminarData
{
	public final Id accountId;
	public final Id scoId;
	public final long limit;
	public final long used;
	public final Date beginDate;
	public final Date endDate;
	public final long seminarLicenseId;
	public final String sessionName;
	public final Id sessionId;

	/**
	 * Stores each argument as given with no checks; the Date objects are kept as passed, not
	 * copied.
	 */
	public SeminarData(Id accountId, Id scoId, long limit, long used, Date beginDate, Date endDate,
			long seminarLicenseId, String sessionName, Id sessionId)
	{
		this.accountId = accountId;
		this.scoId = scoId;
		this.limit = limit;
		this.used = used;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.seminarLicenseId = seminarLicenseId;
		this.sessionName = sessionName;
		this.sessionId = sessionId;
	}
}
