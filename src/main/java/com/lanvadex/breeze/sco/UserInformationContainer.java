/*
 * Collects everything gathered about one user for reporting: free-form properties, attendance
 * window and duration, downloaded files and visited links with their times, Q&A questions, quiz
 * and survey responses, and breakout rooms. Callers fill it through the add and set methods and
 * read it back through the getters. Every collection is created in the constructor, so none starts
 * out null. Getters hand back the live collections rather than copies, so changing a returned map
 * or vector changes this container.
 */
package com.lanvadex.breeze.sco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class UserInformationContainer {

	private HashMap<String, String> m_userInformation;
	private HashMap<Long, String> m_userResponses;
	private Vector<String> m_filesDownloadList;
	private Vector<String> m_weblinks;
	private HashMap<String, String> m_weblinksTime;
	private String m_minStartTime;
	private String m_maxEndTime;
	/**
	 * Defaults to 0, so isAttended reports false until setAtendance or setDuration stores a
	 * positive value or -1.
	 */
	private long m_duration;
	private boolean m_isLead = false;
	private String m_registrationDate;
	private HashMap<Long, QandAQuestionContainer> m_qaQuestions;
	private List<HashMap<String, String>> m_userQuizResponses;
	/**
	 * A set, so adding the same room twice records it once; the field is final, so only its
	 * contents change.
	 */
	private final Set<String> m_breakoutRooms;
	private HashMap<Long, String> m_surveyResponses;
	private List<HashMap<String, String>> m_userSurveyResponses;
	private HashMap<String, String> m_fileTime;
	public UserInformationContainer()
	{
		m_userInformation = new HashMap<String, String>();
		m_userResponses = new HashMap<Long, String>();
		m_filesDownloadList = new Vector<String>();
		m_weblinks = new Vector<String>();
		m_weblinksTime = new HashMap<String, String>();
		m_duration = 0;
		m_qaQuestions = new HashMap<Long, QandAQuestionContainer>();
		m_userQuizResponses = new ArrayList<HashMap<String, String>>();
		m_breakoutRooms = new HashSet<String>();
		m_fileTime = new HashMap<String, String>();
		m_surveyResponses = new HashMap<Long, String>();
		m_userSurveyResponses = new ArrayList<HashMap<String, String>>();
	}

	public String getUserProperty(String property) {
		return m_userInformation.get(property);
	}
	
	public void setUserProperty(String property, String value) {
		m_userInformation.put(property, value);
	}
	
	/**
	 * Overwrites all three attendance values together; nothing is merged with earlier calls.
	 */
	public void setAtendance(String sTime, String eTime, long duartion)
	{
		m_duration = duartion;
		m_minStartTime = sTime;
		m_maxEndTime = eTime;
	}
	public void setDuration(long duration){
		m_duration = duration;
	}
	public void setRegistrationDate(String rDate)
	{
		m_registrationDate = rDate;
	}
	public String getRegistrationDate()
	{
		return m_registrationDate;
	}
	public void setLead(boolean isLead)
	{
		m_isLead = isLead;
	}
	
	public boolean isLead()
	{
		return m_isLead;
	}
	public void addFiledownloaded(String filename) 
	{
		m_filesDownloadList.add(filename);
	}
	
	public Vector<String> getFilesDownloaded() {
		return m_filesDownloadList;
	}
	
	public void addWeblink(String url)
	{
		m_weblinks.add(url);
	}
	
	public void addWeblinkTime(String url, String time)
	{
		m_weblinksTime.put(url, time);
	}
	
	public void addFileDownloadTime(String file, String time)
	{
		m_fileTime.put(file, time);
	}
	
	public Vector<String> getWeblinks()
	{
		return m_weblinks;
	}
	
	public HashMap<String, String> getFileDownloadTime()
	{
		return m_fileTime;
	}
	
	public HashMap<String, String> getWeblinksTime()
	{
		return m_weblinksTime;
	}
	
	/**
	 * Builds one Q&A entry per questionId across calls. The first call for an id creates the
	 * container from question, and later calls for that id ignore the question text. Answer,
	 * question time and answer time are each applied only when non-null, so a call can supply any
	 * subset of them. The answer time is stored under answerId.
	 */
	public void addQandAQuestion(long questionId, String question, String answer, long answerId, String questionTime, String answerTime)
	{
		if(!m_qaQuestions.containsKey(questionId))
		{
			QandAQuestionContainer qaContainer = new QandAQuestionContainer(question);
			m_qaQuestions.put(questionId, qaContainer);
		}
		if(answer != null)
			m_qaQuestions.get(questionId).addAnswer(answer);
		if(questionTime != null)
			m_qaQuestions.get(questionId).setQuestionTime(questionTime);
		if(answerTime != null)
			m_qaQuestions.get(questionId).setAnswerTime(answerId, answerTime);
	}
	public HashMap<Long, QandAQuestionContainer> getQandAQuestions()
	{
		return m_qaQuestions;
	}

	/**
	 * A second response for the same questionId replaces the first.
	 */
	public void addRsponse(Long questionId, String response) {
		m_userResponses.put(questionId, response);		
	}
	
	public String getResponse(Long questionId) {
		return m_userResponses.get(questionId);
	}
	public String getMinStartTime()
	{
		return m_minStartTime;
	}
	public String getMaxEndTime()
	{
		return m_maxEndTime;
	}
	public long getTotalDuration()
	{
		return m_duration;
	}

	public boolean isAttended()
	{
		// -1 counts as attended alongside any positive duration, while 0 and other negatives do
		// not: 1200 gives true, -1 gives true, 0 gives false.
		if(m_duration > 0 || m_duration == -1)
		{
			return true;
		}
		return false;
	}

	public void addUserQuizResponse(HashMap<String, String> m_quizUserResponses) {
		if(m_userQuizResponses == null) {
			m_userQuizResponses = new ArrayList<HashMap<String, String>>();
		}
		m_userQuizResponses.add(m_quizUserResponses);

	}

	public List<HashMap<String, String>> getUserQuizResponse(){
		return m_userQuizResponses;
	}

	public void addBreakoutRoom(String room) {
		// Null and empty names are dropped, so the joined list never contains empty segments such
		// as "a,,b".
		if (room == null || room.isEmpty()) {
			return;
		}
		m_breakoutRooms.add(room);
	}
	
	public void addUserSurveyResponse(HashMap<String, String> m_userSurveyResponse) {
		if(m_userSurveyResponses == null) {
			m_userSurveyResponses = new ArrayList<HashMap<String, String>>();
		}
		m_userSurveyResponses.add(m_userSurveyResponse);

	}

	public List<HashMap<String, String>> getUserSurveyResponses(){
		return m_userSurveyResponses;
	}

	public String getBreakoutRooms() {
		// Joined in HashSet order, which is not insertion order: rooms A and B may come back as
		// "A,B" or "B,A". No rooms gives an empty string.
		return String.join(",", m_breakoutRooms);
	}

	public void addSurveyResponse(Long responseId, String fileName) {
		m_surveyResponses.put(responseId, fileName);
	}

	public String getSurveyResponse(Long responseId) {
		return m_surveyResponses.get(responseId);
	}
}
