/*
 * Persisted diary entry for one logged food, holding ids, meal time, quantity, unit and date as
 * text plus finish-day, send and deleted flags. getFoodDataFromId looks the food up by id and
 * builds a SwipedData with its brand and the health-dollar value for this quantity and unit.
 */
package com.jalvotia.models.tos;

import com.orm.SugarRecord;

public class DietDiarySwipe extends SugarRecord {
	/**
	 * Most fields are strings, including ids, quantity and the is_from flags, so numeric use needs
	 * parsing as getFoodDataFromId does.
	 */
	private String client_id;
	private String food_id;
	private String food_chart_id;
	private String food_plan_id;
	private String is_from_plan;
	private String meal_time;
	private String qty;
	private String date;
	private String unit;
	private Boolean finish_my_day;
	/**
	 * sendFlag and is_deleted are boxed, so they can be null until set.
	 */
	private Boolean sendFlag;
	private Boolean is_deleted;
	private String food_name;
	private String category;
	private String is_from_search;
	private String is_from_quick_log;

	public DietDiarySwipe() {

	}

	/**
	 * Arguments are positional and mostly strings: food_name comes after unit and before the three
	 * Booleans, and category, is_from_search and is_from_quickLog come last.
	 */
	public DietDiarySwipe(String client_id, String food_id,String food_chart_id, String food_plan_id, String is_from_plan, String meal_time,
						  String qty, String date, String unit, String food_name, Boolean finish_my_day, Boolean sendFlag,Boolean is_deleted,String category,String is_from_search,String is_from_quickLog) {
		this.client_id = client_id;
		this.food_id = food_id;
		this.food_chart_id = food_chart_id;
		this.food_plan_id = food_plan_id;
		this.is_from_plan = is_from_plan;
		this.meal_time = meal_time;
		this.qty = qty;
		this.date = date;
		this.unit = unit;
		this.food_name = food_name;
		this.finish_my_day = finish_my_day;
		this.sendFlag = sendFlag;
		this.is_deleted = is_deleted;
		this.category = category;
		this.is_from_search = is_from_search;
		this.is_from_quick_log = is_from_quickLog;

	}

	public String getClient_id() {
		return client_id;
	}

	public String getFood_id() {
		return food_id;
	}
	
	public String getFood_chart_id() {
		return food_chart_id;
	}
	
	public String getFood_plan_id() {
		return food_plan_id;
	}
	
	public String getIs_from_plan() {
		return is_from_plan;
	}
	public String getMeal_time() {
		return meal_time;
	}
	
	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	
	public String getDate() {
		return date;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getFoodName() {
		return food_name;
	}
	
	public Boolean getFinish_my_day() {
		return finish_my_day;
	}

	public void setFinish_my_day(Boolean finish_my_day) {
		this.finish_my_day = finish_my_day;
	}

	public Boolean getSendFlag() {
		return sendFlag;
	}

	public void setSendFlag(Boolean sendFlag) {
		this.sendFlag = sendFlag;
	}

	/**
	 * These accessor names differ from the is_deleted field they use.
	 */
	public Boolean getIs_deletedFlag() {
		return is_deleted;
	}

	public void setIs_deletedFlag(Boolean is_deleted) {
		this.is_deleted = is_deleted;
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIs_from_search() {
		return is_from_search;
	}

	public void setIs_from_search(String is_from_search) {
		this.is_from_search = is_from_search;
	}

	public String getIs_from_quick_log() {
		return is_from_quick_log;
	}

	public void setIs_from_quick_log(String is_from_quickLog) {
		this.is_from_quick_log = is_from_quickLog;
	}

	/**
	 * Returns null when food_id is null or no FoodEntity has that id. food_id must parse as a long
	 * and qty as a double, or a NumberFormatException follows; e.g. qty "1.5" with unit "cup"
	 * passes 1.5 and "cup" to convertHealthDollars.
	 */
	public SwipedData getFoodDataFromId()
	{
		SwipedData foodData = null;
		if (getFood_id()!= null) {
			FoodEntity food = FoodEntity.findById(
					Long.valueOf(getFood_id()));
			if (food != null) {
				foodData = new SwipedData();
				foodData.setBrandName(food.getBrand());
				foodData.setHealthDolor(food.convertHealthDollars(Double.parseDouble(getQty()),getUnit()));
			}

		}
		return foodData;
	}

}
