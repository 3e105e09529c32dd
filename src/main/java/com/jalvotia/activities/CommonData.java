/*
 * Static query helpers over Sugar ORM tables: the food catalog (FoodEntity), per-client HDBalance
 * rows and diary rows (DietDiarySwipe). Diary queries filter on client id, date, meal time and
 * ISDELETED "0", using the meal-time strings listed in getMealTimesList. Catalog helpers build
 * WHERE clauses from fixed FOODID lists sorted by POPULARITY. The class keeps no state, so its
 * methods need no call order.
 */
package com.jalvotia.activities;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.HDBalance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CommonData {

    /**
     * Matches only rows whose VISIBILITY is exactly 1; getCategoryData instead accepts any
     * non-zero visibility.
     */
    public static List<FoodEntity> getAllVisibleFoods( ) {
        String whereClause = "VISIBILITY = 1";
        return FoodEntity.findWithWhereClause(FoodEntity.class, whereClause);
    }

    public static List<HDBalance> getHealthDollarList(String clientId) {
        return Select.from(HDBalance.class).where(Condition.prop("CLIENTID").eq(clientId)).list();
    }

    /**
     * Arguments bind to the ? placeholders in order; ISDELETED is bound as the text "0", so only
     * undeleted entries match, and the meal time is compared exactly, for example "DINNER".
     */
    public static List<DietDiarySwipe> getMealPlanData( String date, String mealTime, String clientId ) {
        Integer isDeleted = 0;
        String CLAUSE = "DATE = ? and MEALTIME = ? and ISDELETED = ? and CLIENTID = ?";
        return (List<DietDiarySwipe>) SugarRecord.find(
                DietDiarySwipe.class,
                CLAUSE,
                date,
                mealTime,
                isDeleted.toString(),
                clientId);
    }

    /**
     * Applies the same filter plus FOODID and returns the first matching row, or null when none
     * matches; any further matches are ignored.
     */
    public static DietDiarySwipe getMealPlanLoggedData(String date, String mealTime, String clientId, String id ) {
        Integer isDeleted = 0;
        String CLAUSE = "DATE = ? and MEALTIME = ? and ISDELETED = ? and CLIENTID = ? and FOODID = ?";
        List<DietDiarySwipe> list = SugarRecord.find(
                DietDiarySwipe.class,
                CLAUSE,
                date,
                mealTime,
                isDeleted.toString(),
                clientId,
                id);

        if( list != null && list.size() > 0) {
            return list.get(0);
        }else {
            return null;
        }
    }

    public static List<DietDiarySwipe> getLoggedDataFromSearch( String clientId) {
        Integer isDeleted = 0;
        // ISFROMSEARCH is compared with the quoted literal "true", so the flag is matched as text.
        String CLAUSE = "ISFROMSEARCH = \"true\" and ISDELETED = ? and CLIENTID = ?";
        return (List<DietDiarySwipe>) SugarRecord.find(DietDiarySwipe.class, CLAUSE, isDeleted.toString(), clientId);
    }

    public static List<DietDiarySwipe> getSwipedPlanData(String date, String clientId) {
        Integer isDeleted = 0;
        // A null or empty client id returns null rather than an empty list, so callers must check
        // for null.
        if( clientId != null && !clientId.isEmpty() ) {
            return (List<DietDiarySwipe>) SugarRecord.find(
                    DietDiarySwipe.class,
                    "DATE = ? and ISDELETED = ? and CLIENTID = ?",
                    date, isDeleted.toString(), clientId);
        }
        return null;
    }

    public static int getSwipedPlanDataCount(String date, String clientId ) {
        String CLAUSE = "DATE = ? and ISDELETED = ? and CLIENTID = ?";
        // Counts in SQL without loading rows; 0 + "" binds ISDELETED as "0".
        long count = SugarRecord.count(DietDiarySwipe.class,
                CLAUSE,
                new String[]{date, 0 + "", clientId});
        if (count > 0) {
            return (int) count;
        } else {
            return 0;
        }
    }

    public static int getSwipedPlanDataCountDinner(String date, String clientId) {
        // Counts DINNER entries by loading them through getMealPlanData and taking the list size.
        List<DietDiarySwipe> data = getMealPlanData(date, "DINNER", clientId);
        if (data != null && !data.isEmpty()) {
            return data.size();
        } else {
            return 0;
        }
    }

    public static boolean getFinishMyDayBasedOnDate( String date, String cid ) {
        // True when at least one of the client's rows for the date has FINISHMYDAY "1"; there is
        // no ISDELETED condition here.
        long isFinishMyDay = Select.from(DietDiarySwipe.class)
                .where(Condition.prop("CLIENTID").eq(cid), Condition.prop("DATE").eq(date), Condition.prop("FINISHMYDAY")
                        .eq(String.valueOf(1))).count();

        return isFinishMyDay != 0;
    }


    /**
     * Runs seven queries, one per meal time in getMealTimesList order, and sums the sizes, so rows
     * with any other MEALTIME value are left out, unlike getSwipedPlanDataCount, which counts
     * every undeleted row for the date.
     */
    public static int sizeOfDietDiaryRecord(String date, String clientId) {
        int count = 0;
        List<DietDiarySwipe> wakingUpList = getMealPlanData(date, "WAKING UP", clientId);
        List<DietDiarySwipe> breakFastList = getMealPlanData(date, "BREAKFAST", clientId);
        List<DietDiarySwipe> middaySnackList = getMealPlanData(date, "MID MORNING SNACKS", clientId);
        List<DietDiarySwipe> lunchList = getMealPlanData(date, "LUNCH", clientId);
        List<DietDiarySwipe> eveningSnackList = getMealPlanData(date, "EVENING SNACKS", clientId);
        List<DietDiarySwipe> dinnerList = getMealPlanData(date, "DINNER", clientId);
        List<DietDiarySwipe> sleepingTimeList = getMealPlanData(date, "SLEEPING TIME", clientId);

        count = wakingUpList.size() + breakFastList.size() + middaySnackList.size() + lunchList.size()
                + eveningSnackList.size() + dinnerList.size() + sleepingTimeList.size();

        return count;
    }

    /**
     * Builds a new list on each call, in this fixed order; getMealPlanDataFromQuickLog indexes it
     * from 1, so reordering changes that mapping.
     */
    public static List<String> getMealTimesList() {
        List<String> mealTime = new ArrayList<>();
        mealTime.add("WAKING UP");
        mealTime.add("BREAKFAST");
        mealTime.add("MID MORNING SNACKS");
        mealTime.add("LUNCH");
        mealTime.add("EVENING SNACKS");
        mealTime.add("DINNER");
        mealTime.add("SLEEPING TIME");
        return mealTime;
    }

    public static List<DietDiarySwipe> getMealPreSelectedData(
            String mealType , String clientId) {
        // First pass: up to 20 of the client's undeleted search-logged foods for this meal, one
        // row per FOODID, ordered by DATE descending.
        List<DietDiarySwipe> savedSearchDataList = Select.from(DietDiarySwipe.class)
                .limit("20")
                .groupBy("FOODID")
                .where(Condition.prop("ISDELETED").eq("0"), Condition.prop("CLIENTID").eq(clientId), Condition.prop("ISFROMSEARCH")
                        .eq("true"), Condition.prop("MEALTIME").eq(mealType))
                .orderBy("DATE DESC").list();

        // Copied so the second-pass rows can be appended after the first-pass rows.
        List<DietDiarySwipe> allSavedFoodData = new ArrayList<>(savedSearchDataList);
        int count = 0;
        List<String> queryArgs = new ArrayList<>();
        // One placeholder per food id for the NOT IN (...) list
        StringBuilder placeholders = new StringBuilder();
        if ( savedSearchDataList != null && savedSearchDataList.size() > 0) {
            while (count < savedSearchDataList.size()) {
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                queryArgs.add(String.valueOf(savedSearchDataList.get(count).getFood_id()));
                count++;
            }
        }
        List<DietDiarySwipe> savedSuggestion1 = new ArrayList<>();

        if( placeholders.length() > 0 ) {
            // The argument list must line up with the ?s: MEALTIME != ?, then the NOT IN list,
            // then CLIENTID = ?. For example, food ids 11 and 42 give placeholders "?,?" and
            // arguments [mealType, "11", "42", clientId].
            queryArgs.add(0, mealType);
            queryArgs.add(clientId);
            // Second pass: up to 10 search-logged foods from other meal times whose ids were not
            // picked in the first pass.
            savedSuggestion1 = SugarRecord.findWithQuery(
                    DietDiarySwipe.class,
                    "Select * from DIET_DIARY_SWIPE where "
                            +      "MEALTIME" + " != ? and "
                            + "FOODID" + " NOT IN " + "(" + placeholders + ") and ISFROMSEARCH =\"true\" " + " and "
                            + "CLIENTID" + " = ? and ISDELETED = \"0\" Group By (FOODID) ORDER BY DATE DESC LIMIT 10",
                    queryArgs.toArray(new String[0]));
        }else {

            // With no first-pass ids the NOT IN list would be empty, so the same second-pass
            // filter is expressed without the exclusion.
            savedSuggestion1 = Select.from(DietDiarySwipe.class)
                    .limit("10")
                    .groupBy("FOODID")
                    .where(Condition.prop("ISDELETED").eq("0"), Condition.prop("CLIENTID").eq(clientId), Condition.prop("ISFROMSEARCH")
                            .eq("true"), Condition.prop("MEALTIME").notEq(mealType))
                    .orderBy("DATE DESC").list();
        }
        // Same-meal foods come first, then foods from other meals, at most 30 rows in all.
        allSavedFoodData.addAll(savedSuggestion1);
        return allSavedFoodData;
    }

    /**
     * Rows come back sorted by POPULARITY descending, not in list order, and ids missing from the
     * table produce no row.
     */
    public static List<FoodEntity> getPopularityData() {
        String where = "FOODID in (12054,12057,12062,12064,12056,12067,4196,4170,4238,4218,4253,4070,10899,9686,10866,4060,4074,4066,10872,4343,4368,4256,4609,1277,4640,4063,252,5598,11000,11709) order by " + "POPULARITY" + " DESC";
        return FoodEntity.findWithWhereClause(FoodEntity.class, where);

    }



    public static List<FoodEntity> getCheatMealsData() {
        String where = "FOODID in (13691, 13692, 13693, 13694, 13695, 13696, 13697, 13698) order by " + "POPULARITY" + " DESC";
        return FoodEntity.findWithWhereClause(FoodEntity.class,where );
    }
    public static List<FoodEntity> getCategoryData(String category) {
        // Doubling single quotes keeps the value inside the SQL literal, so "Mom's" becomes
        // "Mom''s"; a null category becomes the text 'null' through concatenation.
        String quotedCategory = category == null ? null : category.replace("'", "''");
        String where = "CATEGORY = " + "'" + quotedCategory + "' and " + "VISIBILITY" + " != 0;";
        return FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }


    public static List<FoodEntity> getFreeFoods() {
        // An id repeated in an IN list still matches its row once.
        String where = "FOODID in (4180,11356,4414,4031,4052,4053,4059,4062,4065,4097,4470,4450,4447,4443,4222,4463,4038,4582,4035,11916,4753,9396,4781,4423,4425,11916,4347) order by " + "POPULARITY" + " DESC";
        return (List<FoodEntity>) FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }


    public static List<FoodEntity> getFruits() {
        String where = "FOODID in (4063,4256,4142,4168,4640,4246,4352,4383,4609,4615,4616,4617,4619,4601,4602,4604,4633,4638,5179,5181,5187,5188,5196,4625,13484,4141,4255,5180) order by " + "POPULARITY" + " DESC";
        return (List<FoodEntity>) FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }

    public static List<FoodEntity>getBreads() {
        String where = "FOODID in (4074,4368,4230,4075,12001,4366,12125,9471,12791,13503,4681,6825,6680,6486,6497,6678,6561,10441,4119,4453,4680,4145,11008,12066,13225,13224,4121,9436,9493,12204) order by " + "POPULARITY" + " DESC";
        return (List<FoodEntity>) FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }


    public static List<FoodEntity> getRiceFood() {
        String where = "FOODID in (4150,4253,4070,4072,4115,4116,4184,4210,4424,4474,5714,11041,12519,4235,10899,4319,4341,5905,10866,8260,12458,12520) order by " + "POPULARITY" + " DESC";
        return (List<FoodEntity>) FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }



    public static List<FoodEntity> getTruweightsFoods() {
        String where = "FOODID in (4075,4518,4366,4039,11576,8518,15624,8987,12426,4052,4035,4034,14765,5415,5005,4053,15103,8498,4044,4045,4589,6373,4918,11582,11575,4051,12883,12424,14243,4040,6770,6443,5805,12444,12445,4038,4956,9396,4031,4037,6438,13805,9706,7068,5550,11450,8839,9491,7060,9972,8832,16904,6098,10392,11251,10240,9586,4035,10190,7146,11359,6234,10095,5415,8498,14765,5005,4049,4046,11306,9964,4053,4044,4045,11575,4051,4038,9396,15103,4589,10192,6421) order by " + "POPULARITY" + " DESC";
        return (List<FoodEntity>) FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }


    public static List<FoodEntity> getCurries() {
        String where = "FOODID in (12046,12054,12055,12057,12061,12047,12048,12067,12068,12049,12056,12058,12050,12064,12065,12052,12062,12063,4196,4238,4221,11243,10821,11000,11704,11709,11723,11725,12053,12059,12060) order by " + "POPULARITY" + " DESC";
        return (List<FoodEntity>) FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }

    public static List<FoodEntity> getLegumes() {
        String where = "FOODID in (10973,4135,4282,9375,4414,4380,11103,4465,10889,11104,10837,11154,9391,11130,10915,11173,4133,11361,11364,4137,13403,12569,11865,13164,4292,10861,4280,4356) order by " + "POPULARITY" + " DESC";
        return (List<FoodEntity>) FoodEntity.findWithWhereClause(FoodEntity.class, where);
    }

    /**
     * Returns every row for the date and client, including rows marked deleted.
     */
    public static List<DietDiarySwipe> getSavedFoodDataLog(
            String clientId,
            String date) {

        List<DietDiarySwipe> savedSuggestion = SugarRecord.find(DietDiarySwipe.class,
                "DATE" + " = ? and " + "CLIENTID" + " = ?",
                date,
                clientId);

       return savedSuggestion;
    }

    /**
     * Returns the list built by getMealPreSelectedData for the meal type and client.
     */
    public static List<DietDiarySwipe> getSavedFoodData(
            String mealType ,
            String clientId,
            String date) {

        List<DietDiarySwipe> savedSuggestion = new ArrayList<DietDiarySwipe>();

        savedSuggestion = getMealPreSelectedData(mealType,clientId);
        return savedSuggestion;
    }

    public static boolean isSuggestedTextPresentInDb(String textsuggest) {
        // Escape single quotes so the text stays inside the SQL literals
        String safeText = textsuggest == null ? null : textsuggest.replace("'", "''");
        // The % on both sides matches the text anywhere in FOODNAME or SEARCHINDEX; any visible
        // match makes the count positive.
        String QUERY = "select count(*) from FOOD where " + "VISIBILITY" + " = 1 AND (FOODNAME LIKE '%" + safeText + "%' OR SEARCHINDEX LIKE '%" + safeText + "%'"+ ")" ;
        return FoodEntity.findSearchedFoodCount(QUERY) > 0;
    }

    public static List<DietDiarySwipe> getFrequentMealTimeList(String mealTime, String clientId) {

        // Stays null if the query throws, so callers receive null on failure.
        List<DietDiarySwipe> savedSuggestion = null;
        try {

            Calendar calendar = Calendar.getInstance();
            Calendar calendarAux = (Calendar)calendar.clone(); // Cloning necessary to avoid overwriting
            // Both bounds use yyyyMMdd, so the text comparison in BETWEEN follows calendar order
            // and includes both ends of the 30-day window.
            calendarAux.add(Calendar.DATE, -30);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");


            String last30DaysDate = dateFormat.format(calendarAux.getTime());
            String todayDate = dateFormat.format(calendar.getTime());

            // DATE is stored as dd?MM?yyyy. The SUBSTR parts rearrange it to yyyyMMdd, for example
            // "dd-MM-yyyy" to "yyyyMMdd", to compare with the bounds. The top 7 foods by log count
            // among the client's undeleted entries are returned.
            savedSuggestion = SugarRecord.findWithQuery(DietDiarySwipe.class,
                    "SELECT * FROM DIET_DIARY_SWIPE WHERE MEALTIME = ? AND ISDELETED = ? AND CLIENTID = ?" +
                            " AND SUBSTR(DATE,7)||SUBSTR(DATE,4,2)||SUBSTR(DATE,1,2) BETWEEN ? AND ?" +
                            " GROUP BY (FOODID) ORDER BY COUNT(ID) DESC LIMIT 7",
                    mealTime, "0", clientId, last30DaysDate, todayDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return savedSuggestion;
    }

    public static List<DietDiarySwipe> getMealPlanDataFromQuickLog(String date, int pos, String clientId) {
        Integer isDeleted = 0;
        // pos is 1-based: 1 gives "WAKING UP" and 7 gives "SLEEPING TIME"; 0 or anything above 7
        // makes get throw IndexOutOfBoundsException.
        String mealTime = getMealTimesList().get(pos - 1);
        String CLAUSE = "DATE = ? and MEALTIME = ? and ISFROMQUICKLOG = ? and ISDELETED = ? and CLIENTID = ?";
        List<DietDiarySwipe> searchedPlanList = (List<DietDiarySwipe>) SugarRecord.find
                (DietDiarySwipe.class, CLAUSE, date, mealTime,"true", isDeleted.toString(), clientId);
        return searchedPlanList;
    }
}
