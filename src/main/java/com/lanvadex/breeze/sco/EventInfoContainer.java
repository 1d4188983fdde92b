/*
 * Collects data about a single event: identifying strings, date and duration strings, a host list,
 * file and link activity, and question-and-answer and poll records keyed by id. Most members are
 * plain accessors. The question and poll maps are built up by addQnA and addPoll, which create
 * them on first use as insertion-ordered maps, so readers see entries in the order they were first
 * added. Inner QnAInfo keeps each question's answers both as a list and as a map by answer id, and
 * getQnaAnswer uses the map for lookup.
 */
package com.lanvadex.breeze.sco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventInfoContainer {

    private String scoId;
    private String eventName;
    /**
     * Dates and durations are kept as strings exactly as set; nothing here parses or compares
     * them.
     */
    private String startDate;
    private String endDate;

    private String userRegisteredDate;
    private String eventDuration;
    private String userEventDuration;

    private String onDemandDuration;
    private String onDemandViewDate;

	public String getOnDemandViewDate() {
		return onDemandViewDate;
	}

	public void setOnDemandViewDate(String onDemandViewDate) {
		this.onDemandViewDate = onDemandViewDate;
	}

	public String getOnDemandDuration() {
		return onDemandDuration;
	}

	public void setOnDemandDuration(String onDemandDuration) {
		this.onDemandDuration = onDemandDuration;
	}

	private List<UserInformationContainer> hostList;

    /**
     * Both maps stay null until the first addQnA or addPoll call and are then LinkedHashMaps, so
     * iteration follows first insertion.
     */
    private Map<Long, QnAInfo> qnaList;
    private Map<Long, PollInfo> pollList;

    /**
     * These counts are set independently and are not derived from the sizes of downloadedFiles or
     * clickedLinks.
     */
    private long totalFiles;
    private long totalWeblinks;
    
    private List<String> downloadedFiles;
    private List<String> clickedLinks;
    

    public EventInfoContainer() {
    }

    /**
     * @return the scoId
     */
    public String getScoId() {
        return scoId;
    }

    /**
     * @param scoId the scoId to set
     */
    public void setScoId(String scoId) {
        this.scoId = scoId;
    }

    /**
     * @return the eventName
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * @param eventName the eventName to set
     */
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /**
     * @return the startDate
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * @return the endDate
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the userRegisteredDate
     */
    public String getUserRegisteredDate() {
        return userRegisteredDate;
    }

    /**
     * @param userRegisteredDate the userRegisteredDate to set
     */
    public void setUserRegisteredDate(String userRegisteredDate) {
        this.userRegisteredDate = userRegisteredDate;
    }

    /**
     * @return the eventDuration
     */
    public String getEventDuration() {
        return eventDuration;
    }

    /**
     * @param eventDuration the eventDuration to set
     */
    public void setEventDuration(String eventDuration) {
        this.eventDuration = eventDuration;
    }

    /**
     * @return the userEventDuration
     */
    public String getUserEventDuration() {
        return userEventDuration;
    }

    /**
     * @param userEventDuration the userEventDuration to set
     */
    public void setUserEventDuration(String userEventDuration) {
        this.userEventDuration = userEventDuration;
    }

    /**
     * The host list is stored and returned as the same reference, with no copy made here.
     */
    public List<UserInformationContainer> getHostList() {
        return hostList;
    }

    public void setHostList(List<UserInformationContainer> hostList) {
        this.hostList = hostList;
    }

    /**
     * A repeated question id reuses the stored QnAInfo, so its original text is kept and the new
     * quesText is ignored. An empty answerText records the question with no answer. Example:
     * addQnA(7, "Q", 0, "") then addQnA(7, "R", 3, "A") leaves one entry with text "Q" and a
     * single answer with id 3.
     */
    public void addQnA(long quesID, String quesText, long answerID, String answerText) {
        if (qnaList == null) {
            qnaList = new LinkedHashMap<>();
        }
        QnAInfo qnaInfo = qnaList.get(quesID);
        if (qnaInfo == null) {
            qnaInfo = new QnAInfo();
            qnaInfo.setQuesID(quesID);
            qnaInfo.setQuesText(quesText);
        }
        if (answerText.length() > 0) {
            qnaInfo.addAnswers(answerID, answerText);
        }
        // Re-putting an existing key in a LinkedHashMap keeps its original position, so only new
        // questions change the order.
        qnaList.put(quesID, qnaInfo);
    }

    /**
     * Looks up directly in the question map, which exists only after the first addQnA.
     */
    public QnAInfo getQnA(long quesID) {
        return qnaList.get(quesID);
    }

    public Map<Long, QnAInfo> getQnAList() {
        return qnaList;
    }

    /**
     * Returns null when no question has been added, when the question id is unknown, or when that
     * question has no answer with ansId.
     */
    public QnaAnswer getQnaAnswer(long quesId, long ansId) {
        QnAInfo quesInfo = qnaList != null ? qnaList.get(quesId) : null;
        if (quesInfo != null) {
            return quesInfo.getQnaAnswer(ansId);
        }
        return null;
    }
    
    public PollInfo getPoll(long pollId) {
        return pollList != null ? pollList.get(pollId) : null;
    }

    /**
     * Unlike addQnA, a repeated poll id overwrites every field of the stored PollInfo, including
     * its text; the options map is stored by reference as passed.
     */
    public void addPoll(long pollId, String pollText, String pollType,  Map<Long,String> pollOptions, String pollResponse) {
        if (pollList == null) {
            pollList = new LinkedHashMap<>();
        }

        PollInfo pollInfo = pollList.get(pollId);
        if (pollInfo == null) {
            pollInfo = new PollInfo();
        }

        pollInfo.setId(pollId);
        pollInfo.setPollText(pollText);
        pollInfo.setType(pollType);
        pollInfo.setOptions(pollOptions);
        pollInfo.setUserResponse(pollResponse);
        
        pollList.put(pollId, pollInfo);
    }



    /**
     * Returns the internal map itself, so changes made by callers affect this container; null
     * before any addPoll.
     */
    public Map<Long, PollInfo> getPollList() {
        return pollList;
    }

    public long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(long totalFiles) {
        this.totalFiles = totalFiles;
    }

    public long getTotalWeblinks() {
        return totalWeblinks;
    }

    public void setTotalWeblinks(long totalWeblinks) {
        this.totalWeblinks = totalWeblinks;
    }

	public List<String> getDownloadedFiles() {
		return downloadedFiles;
	}

	public void setDownloadedFiles(List<String> downloadedFiles) {
		this.downloadedFiles = downloadedFiles;
	}

	public List<String> getClickedLinks() {
		return clickedLinks;
	}

	public void setClickedLinks(List<String> clickedLinks) {
		this.clickedLinks = clickedLinks;
	}

    /**
     * Keeps one question with its answers in two views over the same QnaAnswer objects: the list
     * preserves the order of adding, the map serves lookup by answer id.
     */
    class QnAInfo {

        long quesID;
        String quesText;
        List<QnaAnswer> answers;

        Map<Long, QnaAnswer> qnaAnswerMap;

        public long getQuesID() {
            return quesID;
        }

        public void setQuesID(long quesID) {
            this.quesID = quesID;
        }

        public String getQuesText() {
            return quesText;
        }

        public void setQuesText(String quesText) {
            this.quesText = quesText;
        }

        public List<QnaAnswer> getAnswers() {
            return answers;
        }

        /**
         * A duplicate answerId replaces the map entry but leaves both objects in the list, so the
         * two views then differ in size.
         */
        public void addAnswers(long answerId, String answerText) {
            if (answers == null) {
                answers = new ArrayList<>();
            }

            if (qnaAnswerMap == null) {
                qnaAnswerMap = new HashMap<>();
            }

            // Only id and text are set here; quesId stays 0 and byUser stays null on answers made
            // by this method.
            QnaAnswer answer = new QnaAnswer();
            answer.setId(answerId);
            answer.setText(answerText);

            qnaAnswerMap.put(answerId, answer);
            answers.add(answer);
        }

        public QnaAnswer getQnaAnswer(long ansId) {
            if (qnaAnswerMap != null) {
                return (qnaAnswerMap.get(ansId));
            }
            return null;
        }
    }

    class QnaAnswer {

        long id;
        long quesId;
        String text;
        String byUser;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getQuesId() {
            return quesId;
        }

        public void setQuesId(long quesId) {
            this.quesId = quesId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getByUser() {
            return byUser;
        }

        public void setByUser(String byUser) {
            this.byUser = byUser;
        }
    }

    /**
     * Holds one poll's text, type, id-to-text options and the user's response as a single string;
     * addPoll sets all of them together.
     */
    class PollInfo {

        long id;
        String pollText;
        Map<Long, String> options;
        String userResponse;
        String type;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getPollText() {
            return pollText;
        }

        public void setPollText(String pollText) {
            this.pollText = pollText;
        }

        public Map<Long, String> getOptions() {
            return options;
        }

        public void setOptions(Map<Long, String> options) {
            this.options = options;
        }


        public String getUserResponse() {
            return userResponse;
        }

        public void setUserResponse(String userResponse) {
            this.userResponse = userResponse;
        }

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
    }
}
