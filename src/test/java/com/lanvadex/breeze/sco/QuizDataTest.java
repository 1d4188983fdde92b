/*
 * Tests QuizData's leaderboard ordering and its derived class averages. The taker helper builds a
 * dashboard through the leaderboard and registers it under the taker's id.
 */
package com.lanvadex.breeze.sco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The quiz summary figures of event and session reports (ReportUtils.addQuizToSummary). */
class QuizDataTest {
    private static QuizData.DashBoard taker(QuizData quiz, long id, long score, long timeTaken) {
        QuizData.DashBoard d = quiz.getLeaderBoard().createDashBoard();
        d.setPrincipalId(String.valueOf(id));
        d.setScore(score);
        d.setTimeTaken(timeTaken);
        quiz.getLeaderBoard().addDashboard(id, d);
        return d;
    }

    @Test
    void leaderboardRanksByScoreThenTimeAndAveragesCountAnswers() {
        QuizData quiz = new QuizData();
        taker(quiz, 1, 2, 900);
        taker(quiz, 2, 3, 5000);
        taker(quiz, 3, 3, 1000);
        // Ids 3 and 2 both score 3, and 3 comes first for its 1000 against 5000; id 1 scores only
        // 2, so it is last.
        assertEquals(List.of("3", "2", "1"), quiz.getLeaderBoard().getDashboard().stream().map(QuizData.DashBoard::getPrincipalId).toList());

        // With no answers recorded, accuracy is 0 rather than a division by zero.
        assertEquals(0, quiz.getAverageClassAccuracy());
        quiz.setTotalAnswer(3);
        quiz.setTotalCorrectAnswer(2);
        quiz.setTotalTimeSpent(9000);
        // 2 correct of 3 is 66.7 percent, reported rounded as 67.
        assertEquals(67, quiz.getAverageClassAccuracy());
        // 9000 spent over 3 answers gives 3000 per question.
        assertEquals(3000, quiz.getAverageTimeSpentPerQuestion());
    }
}
