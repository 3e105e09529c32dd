/*
 * Gson model for one breakfast food entry with food id, name, unit, quantity and grid position.
 * Implementing MealGroup with getType returning BREAKFAST lets it sit in the per-meal lists that
 * DietPlanData.getMealGroup hands out by type.
 */
package com.jalvotia.models.tos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.MealGroupType;

public class Breakfast implements MealGroup
{

    @Expose
    @SerializedName("FINISH_MY_DAY")
    public boolean FINISH_MY_DAY;


    @Expose
    @SerializedName("LOGGED_DATE")
    public Long LOGGEDDATE;


    @Expose
    @SerializedName("DIET_DIARY_ID")
    public Long DIET_DIARY_ID;
    /**
     * Nothing in the class writes ROW or COLUMN; their values come from deserialized JSON and are
     * only read through the getters.
     */
    @Expose
    @SerializedName("ROW")
    private Integer ROW;
    
    public Integer getRow()
    {
        return ROW;
    }

    @Expose
    @SerializedName("COLUMN")
    private Integer COLUMN;
    
    public Integer getColumn()
    {
        return COLUMN;
    }
    
    @Expose
    @SerializedName("FOOD_UNIT_DIET_DIARY")
    public String FOOD_UNIT_DIET_DIARY;

    @Override
    public MealGroupType getType() {
        return MealGroupType.BREAKFAST;
    }

    @Expose
    @SerializedName("FOOD_ID")
    public Long FOODID;
    @Expose
    @SerializedName("COL_NO")
    public Integer COLNO;
    @Expose
    private Boolean COMPALSORY;

    public Boolean getCompulsory() {
        return COMPALSORY;
    }

    @Expose
    public Float QTY;

    public Float getQTY() {
        return QTY;
    }

    public Long getFOODID() {
        return FOODID;
    }
    @Expose
    @SerializedName("FOOD_UNIT")
    public String FOODUNIT;

    public String getFOODUNIT() {
        return FOODUNIT;
    }

    @Expose
    @SerializedName("FOOD_NAME")
    public String FOODNAME;

    @Expose
    @SerializedName("ASSIGN_DIET_ID")
    public Long ASSIGN_DIET_ID;
    
    @Expose
    @SerializedName("ASSIGN_ID")
    public Long ASSIGN_ID;
    public String getFOODNAME() {
        return FOODNAME;
    }

    public void setQTY(Float QTY) {
        this.QTY = QTY;
    }

    public void setFOODID(Long FOODID) {
        this.FOODID = FOODID;
    }

    public void setFOODUNIT(String FOODUNIT) {
        this.FOODUNIT = FOODUNIT;
    }

    public void setFOODNAME(String FOODNAME) {
        this.FOODNAME = FOODNAME;
    }


}
