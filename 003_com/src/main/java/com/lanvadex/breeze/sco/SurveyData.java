package com.lanvadex.breeze.sco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds one survey's report: questions keyed by id, per-question response counts, respondent rows
 * and summary figures. The participant totals here are strings, while each SurveyQuestion keeps
 * its own int total.
 */
public class SurveyData {

	private long surveyId;
	private String surveyName;
	private boolean isAnonymous;
	/**
	 * LinkedHashMap keeps questions in the order they were added. setQuestionMap can swap in a map
	 * with any ordering.
	 */
	private Map<Long, SurveyQuestion> questionMap = new LinkedHashMap<>();
	private int numQuestions;
	private int totalResponses;
	private Map<String, Map<String, Object>> anonymousStats = new HashMap<>();
	private String startDate;
	private String endDate;
	private int noAttempt;
	private long submissions;
	private List<HashMap<String, String>> surveyRespondentList = new ArrayList<>();
    private long timeTaken;

	private String avgTimeTaken;

	private String totalParticipants;
	private String participantsStarted;
	private String participantsNotStarted;

	public String getAvgTimeTaken() {
		return avgTimeTaken;
	}

	public void setAvgTimeTaken(String avgTimeTaken) {
		this.avgTimeTaken = avgTimeTaken;
	}

	/**
	 * The counters already default to zero. Every collection starts empty, and the question and
	 * respondent setters never store null.
	 */
	public SurveyData() {
		this.numQuestions = 0;
		this.totalResponses = 0;
	}

	/**
	 * Gets the questionMap, ensuring it's initialized
	 *
	 * @return the map of questions
	 */
	public Map<Long, SurveyQuestion> getQuestionMap() {
		if (questionMap == null) {
			questionMap = new LinkedHashMap<>();
		}
		return questionMap;
	}

	/**
	 * Sets the questionMap; a null map is replaced by an empty one
	 *
	 * @param questionMap the map of questions to use
	 */
	public void setQuestionMap(Map<Long, SurveyQuestion> questionMap) {
		// The caller's map itself is stored, not copied, so later changes to it show up here.
		if (questionMap == null) {
			this.questionMap = new LinkedHashMap<>();
		} else {
			this.questionMap = questionMap;
		}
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
	 * Returns null for an id that was never added.
	 */
	public SurveyQuestion getQuestion(long questionId) {
		return questionMap.get(questionId);
	}

	// Create a new question, not yet added to the map
	public SurveyQuestion createQuestion() {
		return new SurveyQuestion();
	}

	// Add a question to the map
	public void addQuestion(long questionId, SurveyQuestion question) {
		questionMap.put(questionId, question);
	}

	public Map<Long, SurveyQuestion> getAllQuestions() {
		return getQuestionMap();
	}

	/**
	 * Gets the anonymousStats map
	 *
	 * @return the map of anonymous statistics
	 */
	public Map<String, Map<String, Object>> getAnonymousStats() {
		return anonymousStats;
	}

	/**
	 * Sets the anonymousStats map
	 *
	 * @param anonymousStats the map of statistics to use
	 */
	public void setAnonymousStats(Map<String, Map<String, Object>> anonymousStats) {
		this.anonymousStats = anonymousStats;
	}

	/**
	 * Adds anonymous statistics for a display sequence
	 *
	 * @param displaySequence The display sequence number
	 * @param stats The statistics for this display sequence
	 */
	public void addAnonymousStats(String displaySequence, Map<String, Object> stats) {
		// A repeated display sequence replaces the stats stored earlier for it.
		this.anonymousStats.put(displaySequence, stats);
	}
	
	public List<HashMap<String, String>> getRespondentList() {
		if(surveyRespondentList == null) {
			surveyRespondentList = new ArrayList<HashMap<String, String>>();
		}
		return surveyRespondentList;
	}

	public void setRespondentList(List<HashMap<String, String>> respondentMapList) {
		// Null becomes an empty list, so getRespondentList never returns null.
		if (respondentMapList == null) {
			surveyRespondentList = new ArrayList<HashMap<String, String>>();
		} else {
			surveyRespondentList = respondentMapList;
		}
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

	/**
	 * The response count keys are free strings; nothing ties them to the entries in options.
	 */
	public static class SurveyQuestion {
		private long questionId;
		private String description;
		private String type;
		private boolean isRequired;
		private Vector<String> options = new Vector<>();
		private Map<String, Integer> responseCounts = new HashMap<>();
		private int totalParticipants = 0;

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

		/**
		 * Gets the options vector, ensuring it's initialized
		 *
		 * @return the vector of options
		 */
		public Vector<String> getOptions() {
			if (options == null) {
				options = new Vector<>();
			}
			return options;
		}

		/**
		 * Adds an option to the question
		 *
		 * @param option The option to add
		 */
		public void addOption(String option) {
			(options).add(option);
		}

		/**
		 * Sets the options; a null vector is replaced by an empty one
		 *
		 * @param options The vector of options to set
		 */
		public void setOptions(Vector<String> options) {
			if (options == null) {
				this.options = new Vector<>();
			} else {
				this.options = options;
			}
		}

		/**
		 * Gets the responseCounts map
		 *
		 * @return the map of response counts
		 */
		public Map<String, Integer> getResponseCounts() {
			return responseCounts;
		}

		/**
		 * Adds a response count for an option
		 *
		 * @param response The response option
		 * @param count The count of responses
		 */
		public void addResponseCount(String response, int count) {
			// Sets the count outright and leaves totalParticipants unchanged, unlike
			// incrementResponseCount.
			this.responseCounts.put(response, count);
		}

		/**
		 * Increments the response count for an option
		 *
		 * @param response The response option
		 */
		public void incrementResponseCount(String response) {
			// Each call also raises totalParticipants by one. After responses "Yes", "No", "Yes"
			// the counts are Yes=2 and No=1, and the total is 3.
			int currentCount = this.responseCounts.getOrDefault(response, 0);
			this.responseCounts.put(response, currentCount + 1);
			this.totalParticipants++;
		}
	}
}
