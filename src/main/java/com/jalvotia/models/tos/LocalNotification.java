/*
 * Pairs a message and an action with a criteria expression, a JSON array of operator, key and
 * value such as ["eq","istrial",true]. It tests that expression for a client by handing the parsed
 * array and the session to Utility.isCriteriaApplicable.
 */
package com.jalvotia.models.tos;

import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotification {
    public final String msg;
    public final String action;
    private final String criteria;
    private JSONArray criteriaAsJsonArray;

    /**
     * Parsing happens here, so a malformed criteria string makes construction throw instead of
     * failing later in isApplicable.
     */
    private LocalNotification(String msg, String action, boolean recurring, String criteria) throws Exception {
        this.msg = msg;
        this.action = action;
        this.criteria = criteria;
        criteriaAsJsonArray = new JSONArray(criteria);
    }

    public static LocalNotification[] defaults() throws Exception {
        // the last slot is left empty
        return new LocalNotification[]{
                new LocalNotification("testing istrial eq true", "HOME", false, "[\"eq\",\"istrial\",true]"),
                new LocalNotification("testing clientid eq 4298", "HOME", false, "[\"eq\",\"clientid\",\"4298\"]"),
                new LocalNotification("testing hourofday lte 1", "HOME", false, "[\"lte\",\"hourofday\",1]"),
                new LocalNotification("[\"Please Log food\",\"60\",\"notifiFoodLogging\",2]", "HOME", false, "[\"eq\",\"foodLogging\",false]"),
                new LocalNotification("[\"Congrats!You lost 5k.gs\",\"60\",\"notifiWeightLoss\",1]", "HOME", false, "[\"eq\",\"weightLoss\",true]"),
                null,
        };
    }

    /**
     * Reparses the stored string on each call and returns a new array, separate from the one
     * parsed at construction.
     */
    public JSONArray getCriteriaAsJsonArray() throws JSONException {
        return new JSONArray(criteria);
    }

    /**
     * Uses the array parsed at construction, so no parsing is done per check.
     */
    public boolean isApplicable(Client client, SessionManager sessionManager) throws Exception {
        return Utility.isCriteriaApplicable(client, criteriaAsJsonArray, sessionManager);
    }
}
