/*
 * Holds the report data for one quiz: settings and totals that a caller sets, questions with their
 * options, and a leaderboard of per-taker dashboards. Question, Option, LeaderBoard and DashBoard
 * are inner, non-static classes, so each is created through an enclosing instance with
 * createQuestion, createOption or the leaderboard's createDashBoard. Setters only store values and
 * compute nothing. The two averages and the leaderboard ranking are worked out from the stored
 * totals each time they are read, so callers must set the totals before reading them.
 */
package com.lanvadex.breeze.sco;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One quiz of an event or session report: its questions with their options and answer counts,
 * the leaderboard of its takers, and totals for the quiz summary. Times are in milliseconds.
 */
public class QuizData {
    private long quizId;
    private String quizName;
    private boolean timed;
    private String startDate;
    private String endDate;
    private long timedQuizDuration;
    private int numQuestions;
    /**
     * A LinkedHashMap keeps questions in insertion order. Adding a question under an existing id
     * replaces it but leaves it in its first position.
     */
    private final Map<Long, Question> questionMap = new LinkedHashMap<>();
    /**
     * Starts as an empty leaderboard, so dashboards can be added without calling setLeaderBoard
     * first.
     */
    private LeaderBoard leaderBoard = new LeaderBoard();
    private int submissions;
    private int participants;
    private int noAttempts;
    /**
     * The three totals are the inputs to getAverageClassAccuracy and
     * getAverageTimeSpentPerQuestion, and totalAnswer is the divisor in both.
     */
    private long totalTimeSpent;
    private int totalCorrectAnswer;
    private int totalAnswer;

    public long getQuizId() { return quizId; }
    public void setQuizId(long quizId) { this.quizId = quizId; }
    public String getQuizName() { return quizName; }
    public void setQuizName(String quizName) { this.quizName = quizName; }
    public boolean isTimed() { return timed; }
    public void setTimed(boolean timed) { this.timed = timed; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public long getTimedQuizDuration() { return timedQuizDuration; }
    public void setTimedQuizDuration(long timedQuizDuration) { this.timedQuizDuration = timedQuizDuration; }
    public int getNumQuestions() { return numQuestions; }
    public void setNumQuestions(int numQuestions) { this.numQuestions = numQuestions; }
    public LeaderBoard getLeaderBoard() { return leaderBoard; }
    public void setLeaderBoard(LeaderBoard leaderBoard) { this.leaderBoard = leaderBoard; }
    public int getSubmissions() { return submissions; }
    public void setSubmissions(int submissions) { this.submissions = submissions; }
    public int getParticipants() { return participants; }
    public void setParticipants(int participants) { this.participants = participants; }
    public int getNoAttempts() { return noAttempts; }
    public void setNoAttempts(int noAttempts) { this.noAttempts = noAttempts; }
    public long getTotalTimeSpent() { return totalTimeSpent; }
    public void setTotalTimeSpent(long totalTimeSpent) { this.totalTimeSpent = totalTimeSpent; }
    public int getTotalCorrectAnswer() { return totalCorrectAnswer; }
    public void setTotalCorrectAnswer(int totalCorrectAnswer) { this.totalCorrectAnswer = totalCorrectAnswer; }
    public int getTotalAnswer() { return totalAnswer; }
    public void setTotalAnswer(int totalAnswer) { this.totalAnswer = totalAnswer; }

    /** Questions in the order they were first added. */
    public Map<Long, Question> getQuestionMap() { return questionMap; }
    public Question getQuestion(long questionId) { return questionMap.get(questionId); }
    public void addQuestion(long questionId, Question question) { questionMap.put(questionId, question); }
    /**
     * The new question is detached: it is not in questionMap until addQuestion is called with its
     * id.
     */
    public Question createQuestion() { return new Question(); }
    public Option createOption() { return new Option(); }

    /** Percent of all answers given that were correct, rounded; 0 before any answer. */
    public long getAverageClassAccuracy() {
        // The 100.0 makes the division floating-point before rounding. For example, 7 correct out
        // of 9 gives 77.78, which rounds to 78.
        return totalAnswer == 0 ? 0 : Math.round(totalCorrectAnswer * 100.0 / totalAnswer);
    }

    /** Time spent per answer given; 0 before any answer. */
    public long getAverageTimeSpentPerQuestion() {
        // Integer division truncates. For example, 10000 ms over 3 answers gives 3333.
        return totalAnswer == 0 ? 0 : totalTimeSpent / totalAnswer;
    }

    /**
     * Per-question counts and time are stored as given by the caller. Nothing here checks that
     * correct plus incorrect equals attempts.
     */
    public class Question {
        private long questionId;
        private String type;
        private String description;
        /**
         * Options stay in the order addOptions was called.
         */
        private final Vector<Option> options = new Vector<>();
        private long totalTimeSpent;
        private int correct;
        private int incorrect;
        private int attempts;
        private int totalParticipants;

        public long getQuestionId() { return questionId; }
        public void setQuestionId(long questionId) { this.questionId = questionId; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public Vector<Option> getOptions() { return options; }
        public void addOptions(Option option) { options.add(option); }
        public long getTotalTimeSpent() { return totalTimeSpent; }
        public void setTotalTimeSpent(long totalTimeSpent) { this.totalTimeSpent = totalTimeSpent; }
        public int getCorrect() { return correct; }
        public void setCorrect(int correct) { this.correct = correct; }
        public int getIncorrect() { return incorrect; }
        public void setIncorrect(int incorrect) { this.incorrect = incorrect; }
        public int getAttempts() { return attempts; }
        public void setAttempts(int attempts) { this.attempts = attempts; }
        public int getTotalParticipants() { return totalParticipants; }
        public void setTotalParticipants(int totalParticipants) { this.totalParticipants = totalParticipants; }

        /** Time spent per attempt on this question; 0 before any attempt. */
        public long getAvgTimeTaken() {
            // Truncates like the quiz-level average. For example, 4500 ms over 2 attempts gives
            // 2250, and 4501 ms also gives 2250.
            return attempts == 0 ? 0 : totalTimeSpent / attempts;
        }
    }

    public class Option {
        private int optionNumber;
        private String optionText;
        private boolean correctAnswer;

        public int getOptionNumber() { return optionNumber; }
        public void setOptionNumber(int optionNumber) { this.optionNumber = optionNumber; }
        public String getOptionText() { return optionText; }
        public void setOptionText(String optionText) { this.optionText = optionText; }
        public boolean isCorrectAnswer() { return correctAnswer; }
        public void setCorrectAnswer(boolean correctAnswer) { this.correctAnswer = correctAnswer; }
    }

    /** The quiz takers' results, one dashboard per principal (or guest session) id. */
    public class LeaderBoard {
        /**
         * Keyed by id, so adding a second dashboard under the same id replaces the first one.
         */
        private final Map<Long, DashBoard> dashboards = new HashMap<>();

        public DashBoard getUserDashBoard(Long id) { return dashboards.get(id); }
        public DashBoard createDashBoard() { return new DashBoard(); }
        public void addDashboard(Long id, DashBoard dashBoard) { dashboards.put(id, dashBoard); }

        /** Ranked: highest score first, and on equal scores the shorter time first. */
        public List<DashBoard> getDashboard() {
            // Sorts a copy of the values, so the map is unchanged and each call builds a new
            // ranked list.
            List<DashBoard> ranked = new ArrayList<>(dashboards.values());
            // reversed() applies only to the score comparator, because it is called before
            // thenComparingLong, so time stays ascending. For example, scores 8 in 5000 ms, 8 in
            // 3000 ms and 9 in 9000 ms rank as 9, then 8 in 3000 ms, then 8 in 5000 ms. Dashboards
            // equal in both score and time keep the HashMap's iteration order, which is not
            // defined.
            ranked.sort(Comparator.comparingLong(DashBoard::getScore).reversed().thenComparingLong(DashBoard::getTimeTaken));
            return ranked;
        }
    }

    /**
     * Of these fields, only score and timeTaken affect the leaderboard order. The rest are carried
     * through to the report unchanged.
     */
    public class DashBoard {
        private long score;
        private long correct;
        private long incorrect;
        private long attempts;
        private long timeTaken;
        private String principalId;
        private String name;
        private String status;

        public long getScore() { return score; }
        public void setScore(long score) { this.score = score; }
        public long getCorrect() { return correct; }
        public void setCorrect(long correct) { this.correct = correct; }
        public long getIncorrect() { return incorrect; }
        public void setIncorrect(long incorrect) { this.incorrect = incorrect; }
        public long getAttempts() { return attempts; }
        public void setAttempts(long attempts) { this.attempts = attempts; }
        public long getTimeTaken() { return timeTaken; }
        public void setTimeTaken(long timeTaken) { this.timeTaken = timeTaken; }
        public String getPrincipalId() { return principalId; }
        public void setPrincipalId(String principalId) { this.principalId = principalId; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }
    }
}
