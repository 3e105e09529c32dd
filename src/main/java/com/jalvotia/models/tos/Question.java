/*
 * Maps rows of the QUESTION table in the shared SQLighter database to Question objects, and writes
 * them back. Every read goes through the row-reading constructor, which expects the ten columns in
 * one fixed order, so each query here selects them in that order. The readers build one object per
 * row and swallow any exception. save looks the id up first and then chooses an UPDATE or an
 * INSERT. Display bounds are epoch milliseconds, and 0 means unset.
 */
package com.jalvotia.models.tos;

import android.util.Log;

import com.jalvotia.common.Bootstrap;
import com.vals.a2ios.sqlighter.intf.SQLighterDb;
import com.vals.a2ios.sqlighter.intf.SQLighterRs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Question {
    private String verbiage;

    private String content;

    private String criteria;

    private String question_type;

    private String frequency;

    private String status;

    private Integer question_id;

    private Integer qorder;

    /**
     * Read as milliseconds by java.util.Date; the default 0 stands for no bound and makes
     * getDisplayFrom return null, and display_till works the same way.
     */
    private long display_from;

    private long display_till;

    public Question() {

    }

    public Question(String verbiage, String content, String criteria, String question_type, String frequency, String status, Integer question_id, long display_from, long display_till, int qorder) {
        this.verbiage = verbiage;
        this.content = content;
        this.criteria = criteria;
        this.question_type = question_type;
        this.frequency = frequency;
        this.status = status;
        this.question_id = question_id;
        this.qorder = qorder;
        this.display_from = display_from;
        this.display_till = display_till;
    }

    /**
     * Reads by position: indexes 0 to 9 must match VERBIAGE through DISPLAYTILL in every select
     * list below, so moving a column in a query shifts every field after it.
     */
    public Question(SQLighterRs rs) {
        this.verbiage = rs.getString(0);
        this.content = rs.getString(1);
        this.criteria = rs.getString(2);
        this.question_type = rs.getString(3);
        this.frequency = rs.getString(4);
        this.status = rs.getString(5);
        this.question_id = rs.getInt(6);
        this.qorder = rs.getInt(7);
        // Taken into a Long so that a null leaves the field at its default 0 rather than being
        // unboxed into the primitive.
        Long displayFrom = rs.getLong(8);
        if (displayFrom != null) {
            this.display_from = displayFrom;
        }
        Long displayTill = rs.getLong(9);
        if (displayTill != null) {
            this.display_till = displayTill;
        }
    }

    /**
     * Runs a full select and closes the set; on an exception the error is logged and the rows
     * gathered so far are returned, so a failure shows up as a shorter or empty list.
     */
    private static List<Question> findWithQuery(Class<Question> type, String query) {
        SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
        List<Question> resultList = new ArrayList<Question>();
        try {
            SQLighterRs rs = null;
            rs = db.executeSelect(query);
            while (rs.hasNext()) {
                Question question = new Question(rs);
                resultList.add(question);
             }
            rs.close();
        } catch (Exception e) {
            Log.e("Question", "In findWithQuery");
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Same loop as findWithQuery, but with no ORDER BY, so row order is left to the database.
     */
    public static List<Question> listAll() {
        SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
        List<Question> resultList = new ArrayList<Question>();
        try {
            SQLighterRs rs = null;
            String query = "select VERBIAGE,CONTENT,CRITERIA,QUESTIONTYPE,FREQUENCY,STATUS,QUESTIONID,QORDER,DISPLAYFROM,DISPLAYTILL from QUESTION";
            rs = db.executeSelect(query);
            while (rs.hasNext()) {
                Question question = new Question(rs);
                resultList.add(question);
            }
            rs.close();
        } catch (Exception e) {
            Log.e("Question", "In listAll");
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Highest QORDER comes first: stored orders 1, 3, 2 come back as 3, 2, 1.
     */
    public static List<Question> listAllDescOrder() {
        SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
        List<Question> resultList = new ArrayList<Question>();
        try {
            SQLighterRs rs = null;
            String query = "select VERBIAGE,CONTENT,CRITERIA,QUESTIONTYPE,FREQUENCY,STATUS,QUESTIONID,QORDER,DISPLAYFROM,DISPLAYTILL from QUESTION ORDER BY QORDER DESC" ;
            rs = db.executeSelect(query);
            while (rs.hasNext()) {
                Question question = new Question(rs);
                resultList.add(question);
            }
            rs.close();
        } catch (Exception e) {
            Log.e("Question", "In listAllDescOrder");
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Appends the caller's text after WHERE unchanged, so it must already be valid SQL with any
     * literals quoted.
     */
    private static List<Question> findWithWhereClause(Class<Question> type, String whereClause) {
        return findWithQuery(type,"select VERBIAGE,CONTENT,CRITERIA,QUESTIONTYPE,FREQUENCY,STATUS,QUESTIONID,QORDER,DISPLAYFROM,DISPLAYTILL from QUESTION where " +  whereClause);
    }

    /**
     * Returns the first match, or null when none; for id 7 the clause is QUESTIONID = 7.
     */
    private static Question findById(Long id) {
        String val = String.valueOf(id);
        Class<Question> type = Question.class;
        List<Question> result = findWithWhereClause(type, "QUESTIONID = " + val);
        if (result.size() == 0) return null;
        return result.get(0);
    }

    /**
     * Sorted by QORDER descending like listAllDescOrder; String.valueOf turns a null type into the
     * text null, which is then matched literally.
     */
    public static List<Question> findByQuestionType(String questionType) {
        // escape single quotes so the value stays inside the SQL string literal
        String escapedType = String.valueOf(questionType).replace("'", "''");
        return findWithQuery(Question.class,"select VERBIAGE,CONTENT,CRITERIA,QUESTIONTYPE,FREQUENCY,STATUS,QUESTIONID,QORDER,DISPLAYFROM,DISPLAYTILL from QUESTION where QUESTIONTYPE = '" + escapedType + "' ORDER BY QORDER DESC");
    }

    /**
     * Removes every row; a failure is only printed, so callers cannot tell it happened.
     */
    public static void deleteAll() {
        SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
        try {
            db.executeChange("DELETE FROM QUESTION");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the row with this QUESTIONID if one exists, otherwise inserts one; any exception,
     * including a null question_id or qorder being unboxed, is printed and nothing is saved.
     */
    public void save() {
        SQLighterDb db = Bootstrap.getInstance().getSqLighterDb();
        try {
            Question question = Question.findById(this.question_id.longValue());
            // The ten bindings follow the placeholder order shared by both statements below, so a
            // new column must take the same position in both.
            db.addParam(this.verbiage);
            db.addParam(this.content);
            db.addParam(this.criteria);
            db.addParam(this.question_type);
            db.addParam(this.frequency);
            db.addParam(this.status);
            db.addParam(this.question_id.intValue());
            db.addParam(this.qorder.intValue());
            db.addParam(this.display_from);
            db.addParam(this.display_till);
            if (question != null) {
                Log.e("Question", "updating question " + this.question_id);
                // The id is bound again as the seventh value, which rewrites the key to itself;
                // the WHERE id is appended as text.
                db.executeChange("UPDATE QUESTION SET VERBIAGE = ?, CONTENT = ?, CRITERIA = ?, QUESTIONTYPE = ?, FREQUENCY = ?, STATUS = ?, QUESTIONID = ?, QORDER = ?, DISPLAYFROM = ?, DISPLAYTILL = ? where QUESTIONID = " + this.question_id.toString());
            } else {
                Log.e("Question", "inserting question " + this.question_id);
                db.executeChange("INSERT INTO QUESTION (VERBIAGE,CONTENT,CRITERIA,QUESTIONTYPE,FREQUENCY,STATUS,QUESTIONID,QORDER,DISPLAYFROM,DISPLAYTILL) VALUES (?,?,?,?,?,?,?,?,?,?)");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVerbiage() {
        return verbiage;
    }

    public String getContent() {
        return content;
    }

    public String getCriteria() {
        return criteria;
    }

    public String getQuestionType() {
        return question_type;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getStatus() {
        return status;
    }

    public Integer getQuestionId() {
        return question_id;
    }

    /**
     * 0 is read as unset and gives null; a stored 1000 gives a Date one second after the epoch.
     */
    public Date getDisplayFrom() {
        Date date = null;
        if (display_from != 0) {
            date = new Date(display_from);
        }
        return date;
    }

    public Date getDisplayTill() {
        Date date = null;
        if (display_till != 0) {
            date = new Date(display_till);
        }
        return date;
    }
}
