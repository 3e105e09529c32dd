/*
 * Gson-mapped entry for the waking-up slot of a meal plan, read through the MealGroup interface
 * with getType fixed to WAKINGUP. Its JSON keys match SleepingTime's, except that there is no
 * COL_NO field and FINISH_MY_DAY is a boxed Boolean.
 */
package com.jalvotia.models.tos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.MealGroupType;

public class WakingUp implements MealGroup {
    @Expose
    @SerializedName("ASSIGN_DIET_ID")
    public Long ASSIGN_DIET_ID;
    @Expose
    @SerializedName("ASSIGN_ID")
    public Long ASSIGN_ID;
    @Expose
    @SerializedName("COLUMN")
    private Integer COLUMN;
    /**
     * Keyed by its own field name COMPALSORY; getCompulsory returns null when the key is absent.
     */
    @Expose
    private Boolean COMPALSORY;
    @Expose
    @SerializedName("DIET_DIARY_ID")
    public Long DIET_DIARY_ID;
    /**
     * Boxed, so a missing key leaves null; check for null before unboxing.
     */
    @Expose
    @SerializedName("FINISH_MY_DAY")
    public Boolean FINISH_MY_DAY;
    @Expose
    @SerializedName("FOOD_ID")
    public Long FOODID;
    @Expose
    @SerializedName("FOOD_NAME")
    public String FOODNAME;
    @Expose
    @SerializedName("FOOD_UNIT")
    public String FOODUNIT;
    @Expose
    @SerializedName("FOOD_UNIT_DIET_DIARY")
    public String FOOD_UNIT_DIET_DIARY;
    @Expose
    @SerializedName("LOGGED_DATE")
    public Long LOGGEDDATE;
    @Expose
    public Float QTY;
    @Expose
    @SerializedName("ROW")
    private Integer ROW;

    /**
     * Row and column come from ROW and COLUMN and are null when the JSON omits them.
     */
    @Override
    public Integer getRow() {
        return ROW;
    }

    @Override
    public Integer getColumn() {
        return COLUMN;
    }

    @Override
    public MealGroupType getType() {
        return MealGroupType.WAKINGUP;
    }

    @Override
    public Boolean getCompulsory() {
        return COMPALSORY;
    }

    @Override
    public Float getQTY() {
        return QTY;
    }

    @Override
    public Long getFOODID() {
        return FOODID;
    }

    @Override
    public String getFOODUNIT() {
        return FOODUNIT;
    }

    @Override
    public String getFOODNAME() {
        return FOODNAME;
    }

    @Override
    public void setQTY(Float qty) {
        QTY=qty;
    }

    @Override
    public void setFOODID(Long foodid) {
        FOODID=foodid;
    }

    @Override
    public void setFOODUNIT(String foodunit) {
        FOODUNIT=foodunit;
    }

    @Override
    public void setFOODNAME(String foodname) {
        FOODNAME=foodname;
    }
}
