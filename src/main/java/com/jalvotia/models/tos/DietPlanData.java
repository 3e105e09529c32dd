/*
 * Gson model of one named diet plan with an id and seven per-meal food lists. getMealGroup returns
 * the list for a MealGroupType, so callers can walk every meal through the shared MealGroup type
 * without naming each list.
 */
package com.jalvotia.models.tos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.activities.MealGroupType;

import java.util.ArrayList;
import java.util.List;

public class DietPlanData {


    @Expose
    public String PLAN_NAME;



    /**
     * Lists start empty, so a plan missing a meal key still returns an empty list.
     */
    @Expose
    public final List<Dinner> Dinner = new ArrayList<Dinner>();

    @Expose
    @SerializedName("Sleeping Time")
    public final List<SleepingTime> SleepingTime = new ArrayList<SleepingTime>();

    @Expose
    @SerializedName("Evening Snacks")
    public final List<EveningSnack> EveningSnacks = new ArrayList<EveningSnack>();
    @Expose
    @SerializedName("Waking up")
    public final List<WakingUp> WakingUp = new ArrayList<WakingUp>();
    @Expose
    public final List<Breakfast> Breakfast = new ArrayList<Breakfast>();
    @Expose
    public final List<Lunch> Lunch = new ArrayList<Lunch>();
    @Expose
    @SerializedName("Mid Morning Snacks")
    public final List<MidMorningSnack> MidMorningSnacks = new ArrayList<MidMorningSnack>();

    @Expose
    public Integer ID;


    /**
     * EVENINGSNAKS and MORNINGSNAKS map to the evening and mid-morning lists; a type without a
     * case falls through to WakingUp, and a null type throws NullPointerException at the switch.
     */
    public List<? extends MealGroup> getMealGroup(MealGroupType type) {
        switch (type)
        {
            case DINNER:
                return this.Dinner;
            case WAKINGUP:
                return this.WakingUp;
            case LUNCH:
                return this.Lunch;
            case BREAKFAST:
                return this.Breakfast;
            case EVENINGSNAKS:
                return this.EveningSnacks;
            case MORNINGSNAKS:
                return this.MidMorningSnacks;
            case SLEEPINGTIME:
                return this.SleepingTime;
        }

        return this.WakingUp;
    }

}
