/*
 * Gson model of a diary grouped into seven per-meal lists, mapped from JSON keys such as "Waking
 * up"; the lists are private with no getters, so only toString exposes them.
 */
package com.jalvotia.models.tos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DietDiary {

	
    @Expose
    private final List<Dinner> Dinner = new ArrayList<Dinner>();
    @Expose
    @SerializedName("Sleeping Time")
    private final List<SleepingTime> SleepingTime = new ArrayList<SleepingTime>();
    @Expose
    @SerializedName("Evening Snacks")
    private final List<EveningSnack> EveningSnacks = new ArrayList<EveningSnack>();
    @Expose
    @SerializedName("Waking up")
    private final List<WakingUp> WakingUp = new ArrayList<WakingUp>();
    @Expose
    private final List<Breakfast> Breakfast = new ArrayList<Breakfast>();
    @Expose
    private final List<Lunch> Lunch = new ArrayList<Lunch>();
    @Expose
    @SerializedName("Mid Morning Snacks")
    private final List<MidMorningSnack> MidMorningSnacks = new ArrayList<MidMorningSnack>();

	/**
	 * Prints each list through its own toString, in order from dinner to mid-morning snacks.
	 */
	@Override
	public String toString() {
		return "DietDiary [Dinner=" + Dinner + ", SleepingTime="
				+ SleepingTime + ", EveningSnacks=" + EveningSnacks
				+ ", WakingUp=" + WakingUp + ", Breakfast=" + Breakfast
				+ ", Lunch=" + Lunch + ", MidMorningSnacks="
				+ MidMorningSnacks + "]";
	}
	
	
	
}
