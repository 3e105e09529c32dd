/*
 * Records what a client ate in a local Sugar ORM table of DietDiarySwipe rows and starts uploads
 * of those rows. setValuesForSend turns one of seven meal-slot objects, plus the session's client
 * id, into a map of strings. The insert, update and delete methods use that map with the date to
 * find the live row (ISDELETED 0) for the same food, meal slot, name and day. Each then inserts,
 * updates, soft-deletes or removes that row. A row's sendFlag set to true is treated as already
 * uploaded, and changes to a row reset it to false. Inserts and soft deletes save the row first,
 * then call Utility.syncDataService("dietUpload") when online or show the offline toast when not.
 */
package com.jalvotia.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Breakfast;
import com.jalvotia.models.tos.DietDiarySwipe;
import com.jalvotia.models.tos.DietPlan;
import com.jalvotia.models.tos.Dinner;
import com.jalvotia.models.tos.EveningSnack;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.Lunch;
import com.jalvotia.models.tos.MidMorningSnack;
import com.jalvotia.models.tos.SleepingTime;
import com.jalvotia.models.tos.WakingUp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Has no fields; every method is static and works only through the Sugar ORM tables, the session
 * preferences and Utility's sync and connectivity helpers.
 */
public class ServerOperations {

    /**
     * Returns the content of the first DietPlan row the query yields, or an empty string when the
     * table is empty; any further rows are ignored.
     */
    public static String fetchDietPlan(){

        List<DietPlan> dataList= Select.from(DietPlan.class)
                .list();
        String content = "";

        if (dataList != null && dataList.size() > 0) {
            content = dataList.get(0).content;

        }
        return content;

    }

    /**
     * Adds a diary row for the food in obj unless a live row for the same client, food id, meal
     * slot, date and food name already exists. Returns true only when a row was saved, and false
     * for a duplicate or when no FoodEntity has that id. Quantity and unit come from obj itself,
     * unlike postDietDiaryDataScale.
     */
    public static boolean postDietDiaryData(Object obj, Context context, Integer foodchartId, String dateFormat, Integer foodPlanId,Boolean sendFlag,String source){



        HashMap<String,String> hash=  setValuesForSend(context, obj, foodchartId,foodPlanId,dateFormat,source);
        String clientid=hash.get("client_id");
        String foodid=hash.get("food_id");
        String foodchartid=hash.get("food_chart_id");
        String foodplanid=hash.get("food_plan_id");
        String mealtime=hash.get("meal_time");
        String qty=hash.get("qty");
        String date=hash.get("date");
        String unit=hash.get("unit");
        String foodname=hash.get("food_name");
        String is_from_search=hash.get("is_from_search");
        String is_from_plan=hash.get("is_from_plan");

        // Duplicate check over live rows only, so a soft-deleted copy of the same entry does not
        // block a new insert.
        Long logCount = Select.from(DietDiarySwipe.class)
                .where(Condition.prop("CLIENTID").eq(clientid),
                        Condition.prop("FOODID").eq(foodid),
                        Condition.prop("MEALTIME").eq(mealtime),
                        Condition.prop("DATE").eq(dateFormat),
                        Condition.prop("FOODNAME").eq(foodname),
                        Condition.prop("ISDELETED").eq(String.valueOf(0))
                ).count();


        // The map's date is dateFormat unchanged, so this checks the same day. It counts rows of
        // that day already flagged finish-my-day, deleted or not, so food added after the day was
        // finished inherits the flag.
        Long logCount1 = Select.from(DietDiarySwipe.class)
                .where(Condition.prop("CLIENTID").eq(clientid),
                        Condition.prop("DATE").eq(date),
                        Condition.prop("FINISHMYDAY").eq(String.valueOf(1)))
                .count();

        Log.d("ServerOperations:", "diet diary log count when finishmyday is" + logCount1);

        // If finish_my_day is set to 1 for any record of a day,
        // treat every new log within that day as finish my day
        Boolean finishmydayLogged = logCount1 !=0;

        // Example: logging the same food for BREAKFAST twice on one date gives logCount 1 on the
        // second call, so nothing is saved and false is returned.
        if(logCount == 0) {
            Boolean deletedFlag = false;
            // Long.valueOf throws NumberFormatException when food_id is not decimal text, which
            // includes the null left for an unrecognised meal object.
            FoodEntity food = FoodEntity.findById(Long.valueOf(foodid));
            if (food != null) {

                    // The last argument is "false" here, while postDietDiaryDataScale passes
                    // "true" when parseRefresh is set.
                    DietDiarySwipe data = new DietDiarySwipe(clientid, foodid, foodchartid, foodplanid,
                            is_from_plan, mealtime, qty, dateFormat, unit,foodname,
                            finishmydayLogged, deletedFlag, sendFlag,food.getCategory(),is_from_search,"false");
                    data.save();
                    // Saving comes first, so the row exists locally whether or not an upload can
                    // start now.
                    if (!Utility.isOffline(context)) {
                        Utility.syncDataService("dietUpload");

                    } else {
                        // Any exception while showing the toast is only printed, so the method
                        // still returns true for the saved row.
                        try {
                            Toast toast = Toast.makeText(context,
                                    context.getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT);
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                return true;

            } else {
                return false;
            }


        }else{
            // A live matching row already exists, so nothing is written and false is returned.
            Log.d("record avialble", "asdfasdfsadf");
            return false;
        }

    }

    // deletes from diet chart page by setting is_deleted = true
    public static void deletedietDairyFromDietChart(Object obj, Context context, Integer foodchartId, String dateFormat, Integer foodPlanId, String source){

        // Only the client, food id, meal time and food name from the map take part in the match;
        // the date comes straight from dateFormat.
        HashMap<String,String> hash=  setValuesForSend(context, obj, foodchartId,foodPlanId,dateFormat,source);
        String clientid=hash.get("client_id");
        String foodid=hash.get("food_id");
        String foodchartid=hash.get("food_chart_id");
        String foodplanid=hash.get("food_plan_id");
        String mealtime=hash.get("meal_time");
        String foodname=hash.get("food_name");
        String is_from_search=hash.get("is_from_search");
        String is_from_plan=hash.get("is_from_plan");

        // This match skips soft-deleted rows. When several rows match, only the first is changed.
        DietDiarySwipe dietDiarySwipe = (DietDiarySwipe) Select.from(DietDiarySwipe.class).where(

                Condition.prop("CLIENTID").eq(clientid),
                Condition.prop("FOODID").eq(foodid),
                Condition.prop("MEALTIME").eq(mealtime),
                Condition.prop("DATE").eq(dateFormat),
                Condition.prop("FOODNAME").eq(foodname),
                Condition.prop("ISDELETED").eq(String.valueOf(0))
        ).first();

        // if log does not exist, do nothing
        if (dietDiarySwipe != null) {
            if(dietDiarySwipe.getSendFlag()){// if log was already sent to the server, then just set is_deleted true and call server update
                dietDiarySwipe.setIs_deletedFlag(true);
                // Clearing sendFlag makes the deletion itself an unsent change for the dietUpload
                // sync started next.
                dietDiarySwipe.setSendFlag(false);
                dietDiarySwipe.save();

                if (!Utility.isOffline(context)) {
                    Utility.syncDataService("dietUpload");

                } else {
                    try {
                        Toast toast = Toast.makeText(context,
                                context.getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }else{// else just delete record from sqlite without making a server call
                dietDiarySwipe.delete();
            }
        }

    }


    /**
     * Logs a food with an explicit quantity and unit in place of those in obj. With no live match
     * it saves a new row, starts the sync or shows the toast, and returns true. With a match it
     * overwrites quantity and unit, clears sendFlag, and returns false without starting a sync.
     * Unlike postDietDiaryData it also saves when no FoodEntity exists, and new rows never get
     * finish-my-day.
     */
    public static boolean postDietDiaryDataScale(Object obj, Float qty, String units, Context context, Integer foodchartId,
                                                 String dateFormat, Integer foodPlanId,Boolean sendFlag_temp, String source, boolean parseRefresh) {

        HashMap<String,String> hash=  setValuesForSend(context, obj, foodchartId,foodPlanId,dateFormat,source);

        String clientid=hash.get("client_id");
        String foodid=hash.get("food_id");
        String foodchartid=hash.get("food_chart_id");
        String foodplanid=hash.get("food_plan_id");
        String mealtime=hash.get("meal_time");
        // String concatenation turns a Float of 2.5 into "2.5"; a null qty or units becomes the
        // text "null".
        String qty_1=""+qty;
        String unit=""+units;
        String foodname=hash.get("food_name");
        String is_from_search=hash.get("is_from_search");
        String is_from_plan=hash.get("is_from_plan");

        // Same live-row match as the duplicate check in postDietDiaryData; first() takes one row
        // when several match.
        DietDiarySwipe dietDiarySwipe = (DietDiarySwipe) Select.from(DietDiarySwipe.class).where(

                Condition.prop("CLIENTID").eq(clientid),
                Condition.prop("FOODID").eq(foodid),
                Condition.prop("MEALTIME").eq(mealtime),
                Condition.prop("DATE").eq(dateFormat),
                Condition.prop("FOODNAME").eq(foodname),
                Condition.prop("ISDELETED").eq(String.valueOf(0))
        ).first();

        Log.d("dietDiarySwipe",""+dietDiarySwipe);

        if(dietDiarySwipe==null ){

            Boolean finishFlag = false;
            Boolean deletedFlag = false;
            FoodEntity food = FoodEntity.findById(Long.valueOf(foodid));
            DietDiarySwipe data=null;
            // Both branches save the same row and start the same sync. They differ only in the
            // category, which comes from the FoodEntity when one exists with a non-null category
            // and is empty otherwise.
            if(food != null && food.getCategory() !=null) {
                 data = new DietDiarySwipe(clientid, foodid, foodchartid, foodplanid,
                        is_from_plan, mealtime, qty_1, dateFormat, unit, foodname,
                        finishFlag, deletedFlag, sendFlag_temp, food.getCategory(), is_from_search, parseRefresh? "true" : "false");
                  data.save();
                if (!Utility.isOffline(context)) {
                    Utility.syncDataService("dietUpload");

                } else {

                    try {
                        Toast toast = Toast.makeText(context,
                                context.getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            }else{
                data = new DietDiarySwipe(clientid, foodid, foodchartid, foodplanid,
                        is_from_plan, mealtime, qty_1, dateFormat, unit, foodname,
                        finishFlag, deletedFlag, sendFlag_temp, "", is_from_search,parseRefresh? "true" : "false");
                data.save();

                if (!Utility.isOffline(context)) {
                    Utility.syncDataService("dietUpload");

                } else {

                    try {
                        Toast toast = Toast.makeText(context,
                                context.getResources().getString(R.string.offline_msg), Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            return true;


        }else{
            // The changed row counts as unsent again, but unlike the insert path no sync is
            // started here.
            dietDiarySwipe.setQty(qty_1);
            dietDiarySwipe.setUnit(unit);
            dietDiarySwipe.setSendFlag(false);
            dietDiarySwipe.save();

            return false;
        }
    }

    /**
     * Sets finish-my-day and clears sendFlag on every row of this client for the date,
     * soft-deleted rows included. It then starts the "dietUploadFinish" sync when online. Offline
     * it shows no message, unlike the other writers, and it uses TWApp.appContext because no
     * Context is passed in.
     */
    public static void finishMyDay(String date , String clientid){
        // The raw where clause binds date and clientid as positional arguments, in that order.
        Iterator<DietDiarySwipe> dietDiarySwipeSet = SugarRecord.find(DietDiarySwipe.class, " DATE = ? and CLIENTID = ? ", date ,clientid).iterator();

        while (dietDiarySwipeSet.hasNext()) {

            DietDiarySwipe dietDiarySwipe = dietDiarySwipeSet.next();
            dietDiarySwipe.setFinish_my_day(true);
            dietDiarySwipe.setSendFlag(false);
            dietDiarySwipe.save();
        }

        if (!Utility.isOffline(TWApp.appContext)) {
            Utility.syncDataService("dietUploadFinish");

        }

    }

    /**
     * Builds the string map the other methods read: food id, quantity, unit and name from
     * whichever of the seven meal classes obj is, a fixed meal-time label for that class, the
     * session client id, and the chart and plan ids as text. For any other obj the food fields and
     * meal time stay null.
     */
    public static HashMap<String,String> setValuesForSend(Context context,Object obj, Integer foodchartId, Integer foodPlanId,String dateFormat,String source) {

        // A fresh SessionManager is built on each call. context must not be null, because a null
        // context leaves it without preferences and getUserDetails then throws.
        SessionManager session = new SessionManager(context);

        HashMap<String, String> user = session.getUserDetails();

        String clientid= user.get(SessionManager.KEY_CLIENTID);
        String foodid = null;
        String qty1 = null;
        String unit=null;
        String foodname=null;
        String mealtime=null;

        if(obj instanceof Breakfast){

            Breakfast obj_1 =(Breakfast) obj ;
            // The ""+ concatenation yields text for any field type, for example 42 becomes "42".
            foodid=""+obj_1.FOODID;
            qty1=""+obj_1.QTY;
            unit=obj_1.FOODUNIT;
            foodname= obj_1.FOODNAME;
            // These labels are what the insert, update and delete queries compare in MEALTIME, so
            // changing one stops existing rows from matching.
            mealtime="BREAKFAST";

        }else if(obj instanceof Dinner){
            Dinner obj_1 =(Dinner) obj ;
            foodid=""+obj_1.FOODID;
            qty1=""+obj_1.QTY;
            unit=obj_1.FOODUNIT;
            foodname= obj_1.FOODNAME;
            mealtime="DINNER";


        }else if(obj instanceof WakingUp){
            WakingUp obj_1 =(WakingUp) obj ;
            foodid=""+obj_1.FOODID;
            qty1=""+obj_1.QTY;
            unit=obj_1.FOODUNIT;
            foodname= obj_1.FOODNAME;
            mealtime="WAKING UP";


        }else if(obj instanceof EveningSnack){
            EveningSnack obj_1 =(EveningSnack) obj ;
            foodid=""+obj_1.FOODID;
            qty1=""+obj_1.QTY;
            unit=obj_1.FOODUNIT;
            foodname= obj_1.FOODNAME;
            mealtime="EVENING SNACKS";


        }else if(obj instanceof SleepingTime){
            SleepingTime obj_1 =(SleepingTime) obj ;
            foodid=""+obj_1.FOODID;
            qty1=""+obj_1.QTY;
            unit=obj_1.FOODUNIT;
            foodname= obj_1.FOODNAME;
            mealtime="SLEEPING TIME";


        }else if(obj instanceof Lunch){
            Lunch obj_1 =(Lunch) obj ;
            foodid=""+obj_1.FOODID;
            qty1=""+obj_1.QTY;
            unit=obj_1.FOODUNIT;
            foodname= obj_1.FOODNAME;
            mealtime="LUNCH";


        }else if(obj instanceof MidMorningSnack){
            MidMorningSnack obj_1 =(MidMorningSnack) obj ;
            foodid=""+obj_1.FOODID;
            qty1=""+obj_1.QTY;
            unit=obj_1.FOODUNIT;
            foodname= obj_1.FOODNAME;
            mealtime="MID MORNING SNACKS";


        }
        // A null foodchartId or foodPlanId becomes the text "null" here, not a null map value.
        String foodchartid=""+foodchartId;
        String foodplanid=""+foodPlanId;

        HashMap<String, String> ordersMap = new HashMap<String, String>();

        ordersMap.put("client_id", clientid);
        ordersMap.put("food_id", foodid);
        ordersMap.put("food_chart_id", foodchartid);
        ordersMap.put("food_plan_id", foodplanid);
        // source must not be null. Only the exact value "search_food" marks the entry as from
        // search, and any other value marks it as from plan.
        if(source.equals("search_food")){
            ordersMap.put("is_from_search", "true");
            ordersMap.put("is_from_plan", "false");
        }else{
            ordersMap.put("is_from_search", "false");
            ordersMap.put("is_from_plan", "true");
        }
        ordersMap.put("meal_time", mealtime);
        ordersMap.put("qty", qty1);
        // date holds dateFormat unchanged, so its format is whatever callers use for the DATE
        // column.
        ordersMap.put("date", dateFormat);
        ordersMap.put("unit", unit);
        ordersMap.put("food_name",foodname);

        Log.d("values are working date",dateFormat);

        return ordersMap;
    }
}
