/*
 * Holds one survey's results for a report: survey-level metadata, counters and dates, respondent
 * rows, and an ordered map of questions. Each SurveyQuestion keeps its options and a count for
 * each response text. SessionReport passes a map of these to ReportUtils.createSurveyReport and
 * later to addSurveyToEngagementSummary. Apart from incrementResponseCount, the classes only store
 * values and do no calculation.
 */
package com.lanvadex.breeze.sco;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SurveyData {
	
	private long surveyId;
	private String surveyName;
	private boolean isAnonymous;
	/**
	 * Keeps questions in the order they were added. setQuestionMap replaces this with the caller's
	 * map, whose own ordering then applies.
	 */
	private Map<Long, SurveyQuestion> questionMap = new LinkedHashMap<>();
	private int numQuestions;
	private int totalResponses;
	/**
	 * One stats map per key passed to addAnonymousStats. Adding the same key again replaces its
	 * stats.
	 */
	private Map<String, Map<String, Object>> anonymousStats = new HashMap<>();
	private String startDate;
	private String endDate;
	private int noAttempt;
	private long submissions;
	/**
	 * Stays null until setRespondentList is called.
	 */
	private List<HashMap<String, String>> surveyRespondentList;
	private long timeTaken;
	private String avgTimeTaken;
	private String totalParticipants;
	private String participantsStarted;
	private String participantsNotStarted;
	

    // Getters and setters

	public String getAvgTimeTaken() {
		return avgTimeTaken;
	}
	public void setAvgTimeTaken(String avgTimeTaken) {
		this.avgTimeTaken = avgTimeTaken;
	}
	public SurveyData() {
		
		numQuestions = 0;
		totalResponses = 0;
	}
	
	public Map<Long, SurveyQuestion> getQuestionMap() {
		return questionMap;
	}
	
	public void setQuestionMap(Map<Long, SurveyQuestion> questionMap) {
		this.questionMap = questionMap;
	}
	
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public int getNoAttempt() {
		return noAttempt;
	}
	public void setNoAttempt(int noAttempt) {
		this.noAttempt = noAttempt;
	}
	public long getSubmissions() {
		return submissions;
	}
	public void setSubmissions(long submissions) {
		this.submissions = submissions;
	}
	
	public long getSurveyId() {
		return surveyId;
	}
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	public String getSurveyName() {
		return surveyName;
	}
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}
	public boolean isAnonymous() {
		return isAnonymous;
	}
	public void setAnonymous(boolean anonymous) {
		isAnonymous = anonymous;
	}
	public int getNumQuestions() {
		return numQuestions;
	}
	public void setNumQuestions(int numQuestions) {
		this.numQuestions = numQuestions;
	}
	public int getTotalResponses() {
		return totalResponses;
	}
	public void setTotalResponses(int totalResponses) {
		this.totalResponses = totalResponses;
	}
	/**
	 * Returns null for an id that has not been added.
	 */
	public SurveyQuestion getQuestion(long questionId){
		return this.questionMap.get(questionId);
	}
	/**
	 * Does not register the question; addQuestion must be called with its id.
	 */
	public SurveyQuestion createQuestion(){
		return new SurveyQuestion();
	}

	/**
	 * Adding an id that is already present replaces the earlier question in place and keeps its
	 * position.
	 */
	public void addQuestion(long questionId, SurveyQuestion question) {
		this.questionMap.put(questionId, question);
	}
   
    /**
     * Returns the same live map as getQuestionMap, so changes made by the caller change this
     * survey.
     */
    public Map<Long, SurveyQuestion> getAllQuestions() {
		return this.questionMap;
	}
	public Map<String, Map<String, Object>> getAnonymousStats() {
		return anonymousStats;
	}
	public void setAnonymousStats(Map<String, Map<String, Object>> anonymousStats) {
		this.anonymousStats = anonymousStats;
	}
	public void addAnonymousStats(String displaySequence, Map<String, Object> stats) {
		this.anonymousStats.put(displaySequence, stats);
	}
	
	public List<HashMap<String, String>> getRespondentList() {
		return surveyRespondentList;
	}
	public void setRespondentList(List<HashMap<String, String>> respondentMapList) {
		this.surveyRespondentList = respondentMapList; 
	}
	
	public long getTimeTaken() {
		return timeTaken;
	}
	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}
	public String getTotalParticipants() {
		return totalParticipants;
	}
	public void setTotalParticipants(String totalParticipants) {
		this.totalParticipants = totalParticipants;
	}
	public String getParticipantsStarted() {
		return participantsStarted;
	}
	public void setParticipantsStarted(String participantsStarted) {
		this.participantsStarted = participantsStarted;
	}
	public String getParticipantsNotStarted() {
		return participantsNotStarted;
	}
	public void setParticipantsNotStarted(String participantsNotStarted) {
		this.participantsNotStarted = participantsNotStarted;
	}

  
    public static class SurveyQuestion {

		private long questionId;
        private String description;
        private String type;
        private boolean isRequired;
		
        private Vector<String> options = new Vector<>();
        /**
         * Keyed by response text.
         */
        private Map<String, Integer> responseCounts;
        /**
         * Counts calls to incrementResponseCount, not distinct responses. addResponseCount and
         * setOptions leave it unchanged.
         */
        private int totalParticipants;
        
        public SurveyQuestion(){

			this.options = new Vector<>();
			this.responseCounts = new HashMap<String, Integer>();
			this.totalParticipants = 0;
        }
        public long getQuestionId() {
			return questionId;
		}
		public void setQuestionId(long questionId) {
			this.questionId = questionId;
		}
        public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public boolean isRequired() {
			return isRequired;
		}
		public void setRequired(boolean required) {
			isRequired = required;
		}
        
        public int getTotalParticipants() {
			return totalParticipants;
		}
		public void setTotalParticipants(int totalParticipants) {
			this.totalParticipants = totalParticipants;
		}
		public Vector<String> getOptions() {
			return options;
		}

		public void addOption(String option) {
			this.options.add(option);
		}

		/**
		 * Later addOption calls write into the vector passed in here.
		 */
		public void setOptions(Vector<String> options) {
			this.options = options;
		}

		public Map<String, Integer> getResponseCounts() {
			return responseCounts;
		}

		/**
		 * Overwrites any earlier count for the response and does not change totalParticipants.
		 */
		public void addResponseCount(String response, int count) {
			this.responseCounts.put(response, count);
		}
		/**
		 * Recording "Yes" twice gives a count of 2 for "Yes" and raises totalParticipants by 2.
		 */
		public void incrementResponseCount(String response) {
			int currentCount = this.responseCounts.getOrDefault(response, 0);
			this.responseCounts.put(response, currentCount + 1);
			totalParticipants++;
		}

	}

}
