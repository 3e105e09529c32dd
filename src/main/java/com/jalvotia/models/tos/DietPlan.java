/*
 * Persisted diet plan content linked to a Client, found by Client.getDietPlanList.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class DietPlan extends SugarRecord {
    public String content;
    public Client client;
    
    public DietPlan() {}
    
}
