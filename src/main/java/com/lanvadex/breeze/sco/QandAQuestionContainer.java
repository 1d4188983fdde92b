package com.lanvadex.breeze.sco;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** One Q&A question of a session with the answers given to it and their times. */
public class QandAQuestionContainer
{
    private final String m_question;
    private final Vector<String> m_answers = new Vector<String>();
    private final Map<Long, String> m_answerTimes = new HashMap<Long, String>();
    private String m_questionTime;

    public QandAQuestionContainer(String question)
    {
        m_question = question;
    }

    public String getQuestion() { return m_question; }

    public Vector<String> getAnswers() { return m_answers; }

    public void addAnswer(String answer) { m_answers.add(answer); }

    public String getQuestionTime() { return m_questionTime; }

    public void setQuestionTime(String time) { m_questionTime = time; }

    /** The time of the answer with this id, or null. */
    public String getAnswerTime(long answerId) { return m_answerTimes.get(answerId); }

    public void setAnswerTime(long answerId, String time) { m_answerTimes.put(answerId, time); }
}
