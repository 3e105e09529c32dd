/*
 * Groups a diet plan's meal groups into AND sets and OR sets, then flattens them into a display
 * order with one divider type per entry. process() makes three passes. It first collects index
 * sets of groups that are taken together into andOperation. It then groups those sets by the row
 * of their first member into orOperation. Finally it walks orOperation to fill displayList and
 * dividerTypeList in step. All outputs are only appended to, so a second call to process() adds a
 * second copy.
 */
package com.jalvotia.utils;

import android.util.Log;

import com.jalvotia.activities.DietPhaseDetailsFragment;
import com.jalvotia.activities.MealGroup;
import com.jalvotia.models.tos.DietPlanData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessMealGroup<K extends MealGroup> {

    /**
     * Holds one divider per displayList entry at the same index, because both lists are appended
     * together in the last pass.
     */
    public final List<DietPhaseDetailsFragment.DividerType> dividerTypeList = new ArrayList<>();

    /**
     * Each entry lists kList indices of groups taken together; orOperation entries instead hold
     * indices into andOperation.
     */
    public final List<ArrayList<Integer>> andOperation = new ArrayList<>();
    public final List<ArrayList<Integer>> orOperation = new ArrayList<>();
    public final List<K> kList;
    public final DietPlanData currentDietPlan;
    public List<Integer> foodItemIndex =  new ArrayList<Integer>();
    public final List<MealGroup> displayList = new ArrayList<>();

    public ProcessMealGroup(List<K> kList, DietPlanData dietPlanData) {
        this.kList = kList;
        this.currentDietPlan = dietPlanData;

    }

    public void process() {

        Log.d("sizeFirst", ""+ kList.size());

        // Indices used here are positions in the plan's list for a group's type, so the code
        // relies on those positions matching kList positions.
        List<Boolean> unclaimedGroups = new ArrayList<>(kList.size());
        for (int i = 0; i < kList.size(); i++) {
            unclaimedGroups.add(true);
        }

        for (K type : kList) {
            // A compulsory group always forms an AND set of its own.
            if (type.getCompulsory())
                andOperation.add(new ArrayList<>(Collections.singletonList(currentDietPlan.getMealGroup(type.getType()).indexOf(type))));
            else {
                ArrayList<Integer> temp = new ArrayList<>();
                for (MealGroup mealGroup : currentDietPlan.getMealGroup(type.getType())) {
                    // Non-compulsory groups sharing a row and column form one AND set. unclaimedGroups
                    // marks each index as taken so a later sibling cannot build the same set
                    // again.
                    if (!mealGroup.getCompulsory() && type.getRow() == mealGroup.getRow() && type.getColumn() == mealGroup.getColumn() && unclaimedGroups.get(currentDietPlan.getMealGroup(mealGroup.getType()).indexOf(mealGroup))) {
                        temp.add(currentDietPlan.getMealGroup(mealGroup.getType()).indexOf(mealGroup));
                        unclaimedGroups.set(currentDietPlan.getMealGroup(mealGroup.getType()).indexOf(mealGroup), false);
                    }
                }
                if (temp.size() > 0) {
                    andOperation.add(temp);
                }

            }
        }


        List<Boolean> unclaimedSets = new ArrayList<>(andOperation.size());

        for (int i = 0; i < andOperation.size(); i++) {
            unclaimedSets.add(true);
        }

        for (int i = 0; i < andOperation.size(); i++) {
            ArrayList<Integer> temp = new ArrayList<>();
            //only first value
            K k;
            // Only the first member's row decides which OR set an AND set joins.
            Integer z = andOperation.get(i).get(0);
                k = kList.get(z);
                // A set with no row is never paired with others and becomes a one-set OR group.
                if (k.getRow() == null) {
                    orOperation.add(new ArrayList<>(Collections.singletonList(i)));
                    unclaimedSets.set(i, false);
                } else {
                    for (int ai = 0; ai < andOperation.size(); ai++) {
                        K k2;
                        Integer z_2 = andOperation.get(ai).get(0);
                        k2 = kList.get(z_2);
                        // Example: AND sets 0 and 2 share row 1 and form OR set [0, 2]. When the
                        // outer loop later reaches set 2, it is already claimed, temp stays empty
                        // and nothing is added.
                        if (k.getRow() == k2.getRow() && unclaimedSets.get(ai)) {
                            temp.add(ai);
                            unclaimedSets.set(ai, false);
                        }
                    }
                    if (temp.size() > 0) {
                        orOperation.add(temp);
                    }
                }

        }


        // Counts down once per emitted entry, so it is 1 at the final entry when the sets cover
        // kList exactly once.
        int totalAnd = kList.size();
        for (ArrayList<Integer> arrD : orOperation) {
            int totalOr = arrD.size();
            for (int z: arrD) {
                ArrayList<Integer> arrC = andOperation.get(z);
                int totalA = arrC.size();
                for (int ai: arrC) {
                    displayList.add(kList.get(ai));

                    // totalOr and totalA count the sets and items left, including the current one.
                    // Example with OR set [[a, b], [c]]: a gets AND, b gets OR, and c, which ends
                    // the OR set, gets COMPULSORY.
                    if (totalAnd > 1) {

                        if (totalOr == 1) {
                            if (totalA == 1) {
                                dividerTypeList.add(DietPhaseDetailsFragment.DividerType.COMPULSORY);
                            } else {
                                dividerTypeList.add(DietPhaseDetailsFragment.DividerType.AND);
                            }
                        } else if (totalOr > 1) {
                            if (totalA > 1) {
                                dividerTypeList.add(DietPhaseDetailsFragment.DividerType.AND);
                            } else {
                                dividerTypeList.add(DietPhaseDetailsFragment.DividerType.OR);
                            }
                        }

                    } else if (totalAnd == 1) {
                        dividerTypeList.add(DietPhaseDetailsFragment.DividerType.COMPULSORY);
                    } else {
                        // Reached only after more entries have been emitted than kList holds.
                        dividerTypeList.add(DietPhaseDetailsFragment.DividerType.NONE);
                    }

                    totalAnd--;
                    totalA--;

                }
                totalOr--;
            }
        }

    }
}
