/*
 * Persisted answer row whose answer text holds a JSON object; the getters below parse that text on
 * every call and each pull one key, such as exercise type or sleep level. Nothing is cached, so
 * each call costs a fresh parse, and any failure is logged and turned into a null or false result
 * rather than an exception reaching the caller.
 */
package com.jalvotia.models.tos;

import android.util.Log;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Answer extends SugarRecord implements Serializable {
	private String client_id;
	private String answer;
	private Integer question_id;
	private Integer answer_id;
	private Date time_stamp;
	/**
	 * sent_flag is a boxed Boolean, so it stays null until set.
	 */
	private Boolean sent_flag;
	/**
	 * fordate is kept as text, unlike time_stamp, which is a Date.
	 */
	private String fordate;

	public String getFordate() {
		return this.fordate;
	}

	public void setFordate(String fordate) {
		this.fordate = fordate;
	}


	public Answer() {
	}

	public String getClientId() {
		return this.client_id;
	}

	public String getAnswer() {
		return this.answer;
	}

	public Integer getQuestionId() {
		return this.question_id;
	}

	public Integer getAnswerId() {
		return this.answer_id;
	}

	public Date getTimeStamp() {
		return this.time_stamp;
	}

	public Boolean getSentFlag() {
		return this.sent_flag;
	}

	public void setClientId(String client_id) {
		this.client_id = client_id;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public void setQuestionId(Integer question_id) {
		this.question_id = question_id;
	}

	public void setAnswerId(Integer answer_id) {
		this.answer_id = answer_id;
	}

	public void setTimeStamp(Date time_stamp) {
		this.time_stamp = time_stamp;
	}

	public void setSentFlag(Boolean sent_flag) {
		this.sent_flag = sent_flag;
	}

	/**
	 * A null answer, malformed JSON or a missing exercise_type key all land in the catch, giving
	 * null.
	 */
	public String getExerciseType() {
		try {
			JSONObject answerObj = new JSONObject(this.getAnswer());
			return answerObj.getString("exercise_type");
		} catch (Exception e) {
			Log.e("Answer", "Exception JSON parsing in Answer");
		}
		return null;
	}

	public String getExerciseDuration() {
		try {
			JSONObject answerObj = new JSONObject(this.getAnswer());
			return answerObj.getString("exercise_duration");
		} catch (Exception e) {
			Log.e("Answer", "Exception JSON parsing in Answer");
		}
		return null;
	}

	/**
	 * True only for an answer value of YES in any letter case, e.g. "yes" or "Yes"; "no", a
	 * missing key or bad JSON give false.
	 */
	public boolean didExercise() {
		try {
			JSONObject answerObj = new JSONObject(this.getAnswer());
			return answerObj.getString("answer").equalsIgnoreCase("YES");
		} catch (Exception e) {
			Log.e("Answer", "Exception JSON parsing in Answer");
		}
		return false;
	}

	public String getStressLevel() {
		try {
			JSONObject answerObj = new JSONObject(this.getAnswer());
			return answerObj.getString("stress_level");
		} catch (Exception e) {
			Log.e("Answer", "Exception JSON parsing in Answer");
		}
		return null;

	}

	public String getMotivationLevel() {
		try {
			JSONObject answerObj = new JSONObject(this.getAnswer());
			return answerObj.getString("motivation_level");
		} catch (Exception e) {
			Log.e("Answer", "Exception JSON parsing in Answer");
		}
		return null;
	}

	public String getSleepLevel() {
		try {
			JSONObject answerObj = new JSONObject(this.getAnswer());
			return answerObj.getString("sleep_level");
		} catch (Exception e) {
			Log.e("Answer", "Exception JSON parsing in Answer");
		}
		return null;
	}

	public String getSleepDuration() {
		try {
			JSONObject answerObj = new JSONObject(this.getAnswer());
			return answerObj.getString("sleep_duration");
		} catch (Exception e) {
			Log.e("Answer", "Exception JSON parsing in Answer");
		}
		return null;
	}

}
