/*
 * Binds one mid-morning snack food entry from JSON through Gson and serves it as a MealGroup whose
 * type is MORNINGSNAKS. Its fields and accessors mirror Lunch, and the two differ only in getType.
 */
package com.jalvotia.models.tos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.MealGroupType;

public class MidMorningSnack implements MealGroup {
    @Expose
    private Boolean COMPALSORY;
    @Expose
    @SerializedName("ROW")
    private Integer ROW;
    @Expose
    @SerializedName("COLUMN")
    private Integer COLUMN;
    @Expose
    @SerializedName("FOOD_NAME")
    public String FOODNAME;
    @Expose
    @SerializedName("FOOD_UNIT")
    public String FOODUNIT;
    @Expose
    @SerializedName("DIET_DIARY_ID")
    public Long DIET_DIARY_ID;
    @Expose
    @SerializedName("COL_NO")
    public Integer COLNO;
    @Expose
    @SerializedName("ASSIGN_ID")
    public Long ASSIGN_ID;
    @Expose
    @SerializedName("ASSIGN_DIET_ID")
    public Long ASSIGN_DIET_ID;
    @Expose
    @SerializedName("FOOD_UNIT_DIET_DIARY")
    public String FOOD_UNIT_DIET_DIARY;
    @Expose
    @SerializedName("LOGGED_DATE")
    public Long LOGGEDDATE;
    /**
     * Likewise read from the key QTY, matching its field name.
     */
    @Expose
    public Float QTY;
    @Expose
    @SerializedName("FOOD_ID")
    public Long FOODID;
    /**
     * A primitive, so this is false when the JSON omits it.
     */
    @Expose
    @SerializedName("FINISH_MY_DAY")
    public boolean FINISH_MY_DAY;

    public Integer getRow() {
        return ROW;
    }

    public Integer getColumn() {
        return COLUMN;
    }

    /**
     * Returns MORNINGSNAKS, which is how a MealGroup consumer tells this entry apart from a Lunch.
     */
    public MealGroupType getType() {
        return MealGroupType.MORNINGSNAKS;
    }

    public Boolean getCompulsory() {
        return COMPALSORY;
    }

    public Float getQTY() {
        return QTY;
    }

    public Long getFOODID() {
        return FOODID;
    }

    public String getFOODUNIT() {
        return FOODUNIT;
    }

    public String getFOODNAME() {
        return FOODNAME;
    }

    @Override
    public void setQTY(Float qty) {
        QTY = qty;
    }

    @Override
    public void setFOODID(Long foodId) {
        FOODID = foodId;
    }

    @Override
    public void setFOODUNIT(String foodunit) {
        FOODUNIT = foodunit;
    }

    @Override
    public void setFOODNAME(String foodname) {
        FOODNAME = foodname;
    }
}
