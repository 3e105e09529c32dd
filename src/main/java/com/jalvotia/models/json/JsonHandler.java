/*
 * Maps a login-status JSON object onto a LoginStatusData, one setter per upper-case key such as
 * ACTIVE or APPUSER_ID.
 */
package com.jalvotia.models.json;

import com.jalvotia.models.tos.LoginStatusData;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
	public LoginStatusData getLoginStatus(JSONObject jsonObject) throws JSONException {
		LoginStatusData lgStatus = new LoginStatusData();
		// The opt getters give false or an empty string for absent keys, so a partial response
		// still yields an object instead of failing partway.
		lgStatus.setActive(jsonObject.optBoolean("ACTIVE"));
		lgStatus.setStatus(jsonObject.optBoolean("STATUS"));
		lgStatus.setTrial(jsonObject.optBoolean("TRIAL"));
		lgStatus.setAppuserId(jsonObject.optString("APPUSER_ID"));
		lgStatus.setName(jsonObject.optString("NAME"));
		lgStatus.setClientId(jsonObject.optString("CLIENT_ID"));
		lgStatus.setEmailId(jsonObject.optString("EMAIL"));
		lgStatus.setPhoneNo(jsonObject.optString("PHONE"));
		return lgStatus;
	}
}
