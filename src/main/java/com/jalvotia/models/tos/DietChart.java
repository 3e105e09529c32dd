/*
 * Gson model of a diet chart: display name, phase, id, start and end dates as text, and its list
 * of diet plans.
 */
package com.jalvotia.models.tos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DietChart {
    @Expose
    public String DISPLAYNAME;

    @Expose
    @SerializedName("END_DATE")
    public String ENDDATE;



    @Expose
    public Integer ID;

    @Expose
    public String PHASE;

    @Expose
    @SerializedName("START_DATE")
    public String STARTDATE;

    /**
     * Starts empty, so it is non-null even if the DIET_PLAN key is absent.
     */
    @Expose
    @SerializedName("DIET_PLAN")
    public final List<DietPlanData> DIETPLAN = new ArrayList<DietPlanData>();

}
