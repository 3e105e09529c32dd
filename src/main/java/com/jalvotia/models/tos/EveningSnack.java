/*
 * Gson-mapped evening-snack entry with the same JSON fields and MealGroup accessors as Dinner.
 * getType returns EVENINGSNAKS, and unlike Dinner it keeps the default toString.
 */
package com.jalvotia.models.tos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.MealGroupType;

public class EveningSnack implements MealGroup {

	@Expose
	public Float QTY;
	@SerializedName("FOOD_UNIT_DIET_DIARY")
	@Expose
	public String FOOD_UNIT_DIET_DIARY;
	@SerializedName("FOOD_ID")
	@Expose
	public Long FOODID;
	@SerializedName("FOOD_UNIT")
	@Expose
	public String FOODUNIT;
	@SerializedName("FOOD_NAME")
	@Expose
	public String FOODNAME;
	@Expose@SerializedName("ASSIGN_DIET_ID")
	public Long ASSIGN_DIET_ID;
	@SerializedName("ASSIGN_ID")
	@Expose
	public Long ASSIGN_ID;
	@Expose
	private Boolean COMPALSORY;
	/**
	 * COLNO is public but no accessor reads it; grid position comes from ROW and COLUMN.
	 */
	@SerializedName("COL_NO")
	@Expose
	public Integer COLNO;
	/**
	 * Primitive, so a missing FINISH_MY_DAY key leaves it false rather than null.
	 */
	@Expose@SerializedName("FINISH_MY_DAY")
	public boolean FINISH_MY_DAY;
	@Expose@SerializedName("DIET_DIARY_ID")
	public Long DIET_DIARY_ID;
	@SerializedName("ROW")
	@Expose
	private Integer ROW;
	@SerializedName("COLUMN")
	@Expose
	private Integer COLUMN;
	@Expose@SerializedName("LOGGED_DATE")
	public Long LOGGEDDATE;

	@Override
	public Float getQTY() {

		return QTY;
	}

	@Override
	public void setQTY(Float value) {
		this.QTY = value;

	}

	@Override
	public Long getFOODID() {
		return this.FOODID;
	}

	@Override
	public String getFOODUNIT() {
		return this.FOODUNIT;
	}

	@Override
	public String getFOODNAME() {
		return this.FOODNAME;
	}

	@Override
	public void setFOODID(Long foodid) {
		this.FOODID = foodid;
	}

	@Override
	public void setFOODUNIT(String foodunit) {
		this.FOODUNIT = foodunit;
	}

	@Override
	public void setFOODNAME(String foodname) {
		this.FOODNAME = foodname;
	}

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
		return MealGroupType.EVENINGSNAKS;
	}

	@Override
	public Boolean getCompulsory() {

		return COMPALSORY;
	}

}
