/*
 * Holds one question-and-answer pair. TwSyncFunctions.syncMotivationForm deletes every row and
 * saves the server's list whenever a reply carries a form array, so the table mirrors the last
 * form sent.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

/**
 * One question of the client's motivation form with the client's answer, stored through Sugar
 * ORM.
 */
public class MotivationForm extends SugarRecord {
    private String question;
    private String answer;

    public MotivationForm() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
