package com.jalvotia.activities;

public enum MealGroupType {
    /**
     * Meal slots of a day, listed in order from waking up to sleeping time.
     */
    WAKINGUP,BREAKFAST,MORNINGSNAKS,LUNCH,EVENINGSNAKS,DINNER,SLEEPINGTIME;
}
