/*
 * Declares the management interface for meeting counts, participants, client stats, server info,
 * assignments and seminar loads. Under the JMX standard MBean rules the three argument-less
 * getters are read-only attributes, and the rest, which take ids, time bounds or lists as strings,
 * are operations.
 */
package com.lanvadex.breeze.monitoring.mbean;

public interface MeetingMonitorMBean {

 	public long getNumberOfMeetings();
 	public String getMeetingParticipantsDetail(String meetingId);
 	
 	public String getMeetingClientStats(String meetingId)  throws Exception;
	public String getMeetingInfo(String startTime, String endTime);
	public String getMeetingServersInfo();
	
	public String getMeetingAssignments();
	public void updateMeetingAssignments(String list)  throws Exception;
	public void deleteMeetingAssignments(String list)  throws Exception;
    public String getSeminarLoads(String dbIds, String seminarIds, String hostname, String limit);
    
    public String getAllSeminarWithinTime(String start, String end);
    public String getMeetingInfoAll(String start, String end);

}
