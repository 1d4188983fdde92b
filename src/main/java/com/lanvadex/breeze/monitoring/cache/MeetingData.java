package com.lanvadex.breeze.monitoring.cache;

import java.io.Serializable;

/**
 * One meeting as cached per host in MeetingsData: participant count, names and the servers it
 * runs on. The id is the meeting's SCO id as a string; lastEntry is set when the entry is made.
 */
public class MeetingData implements Serializable
{
	private final String id;
	private final long count;
	private final long lastEntry = System.currentTimeMillis();
	private boolean recording;
	private String name;
	private String accountId;
	private String url;
	private String version;
	private String primary;
	private String backup;

	public MeetingData(String id, long count)
	{
		this.id = id;
		this.count = count;
	}

	public String getId() { return id; }
	public long getCount() { return count; }
	public long getLastEntry() { return lastEntry; }
	public boolean isRecording() { return recording; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getPrimary() { return primary; }
	public void setPrimary(String primary) { this.primary = primary; }
	public String getBackup() { return backup; }
	public void setBackup(String backup) { this.backup = backup; }
}
