/*
 * Inflates every layout in the app's own resource folder through an inflater wrapped in the app
 * theme, and records each failure by name so that one run reports every broken layout. A second
 * check inflates a fixed list of layouts and verifies that the named image views in each get a
 * drawable or background from the XML alone. Both tests build their own themed context from the
 * Robolectric application, so they share no state and need no call order.
 */
package com.jalvotia.controllers;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates under the app theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * The generated layout ids are walked by reflection, not taken from a hand-written list, so a
     * new layout is covered without editing the test.
     */
    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        // Wrapping the application in AppTheme lets theme attributes referenced from layout XML
        // resolve during inflation, as they would inside a themed activity.
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        List<String> failed = new ArrayList<>();
        int count = 0;
        // R.layout fields are public static ints, so getInt(null) reads each resource id without
        // an instance.
        for (Field f : R.layout.class.getFields()) {
            int id = f.getInt(null);
            // the app's own layouts: library layouts come with their libraries
            if (!isAppLayout(f.getName())) {
                continue;
            }
            // count includes only the layouts that passed the file check, so the floor of 226
            // below fails if that check stops matching, for example when the working directory is
            // not the module folder and every lookup returns false.
            count++;
            try {
                // Attaching to a fresh FrameLayout gives the root layout params from a parent, as
                // at runtime; a RuntimeException in one layout is recorded and the loop moves on
                // to the next.
                inflater.inflate(id, new FrameLayout(themed), true);
            } catch (RuntimeException e) {
                failed.add(f.getName() + ": " + e);
            }
        }
        // The count is asserted first, so a scan that matched nothing (count 0) fails here instead
        // of passing with an empty failure list.
        assertTrue("layouts inflated: " + count, count >= 226);
        // The failure lines are joined with newlines to form the assertion message, one layout per
        // line.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    /** Image views whose art only their layout gives (no code sets an image on them), by layout. */
    private static final String ART_ONLY_IN_LAYOUT = "active_reminder_layout:pause_image_view actual_exercise_list_view:edit_icon "
            + "add_water:minus_image_view,plus_image_view alert_message_dialog:btn_close app_toolbar:imv_back "
            + "challenge_popup:refer_close_image_view diet_dairy_row_food_item:health_dollor_image,cancel_image "
            + "dietphase_description:dislikeSmileyColorView,dislikeSmileyGreyView,likeSmileyColorView,likeSmileyGreyView,"
            + "plus_sign,minus_sign "
            + "fragment_certificate:close_image_view fragment_challenge:back_image_view "
            + "fragment_day2:done_image_view fragment_dialog1:done_image_view "
            + "fragment_dialog2:store_image_view,close_image_view fragment_diet_phase_details:dollar_image_view "
            + "fragment_dietphase_alert:imageView_close fragment_email_alert:close_image_view "
            + "fragment_habits:add_habitsBtn fragment_home:course_reminder_image_view,car_tutorial_image_view "
            + "fragment_home1:offer_image_view fragment_influeance:closeImage fragment_journey:close_image_view "
            + "fragment_log_food:top_health_dollar_image_view,health_dollar_image_intro_done,tutorial_image_second "
            + "fragment_msg_alert:imageView_close fragment_progress_challenge:back_image_view "
            + "fragment_rating:close_image_view,done_image_view fragment_share_challenge:option_image_view "
            + "fragment_slide_to_complete:close_image_view fragment_video_alert:imageView_close "
            + "fragment_video_rating:close_image_view,done_image_view fragment_weight:quickLog "
            + "fragment_weight_analysis:weight_tutorial_img,quickLog habits_listview_item_layout:rightarrow_img "
            + "health_dollar_gamification_dialog:btn_close home_screen_user_info:info "
            + "list_group_mealplan:header_image_add_food list_header:header_image_add_food "
            + "login:proceed_image_view,truecaller_image_view,google_image_view "
            + "mealplan_extra_item_view:add_habit_icon,banner_image_view,add_medicine_icon,"
            + "animation_motivationView,referbanner_image_view "
            + "nps_dialog:image_view_close row_log_meal_header_layout:header_image_add_food "
            + "row_log_meal_layout:add_image_view "
            + "search_bar_items_list:search_bar_health_dollar_image,dislikeSmileyColorView,"
            + "dislikeSmileyGreyView,likeSmileyColorView,likeSmileyGreyView,rating_start_image_view "
            + "smiley_layout:imageView_close,share_image_view tip_newone_layout:imageView_close "
            + "rating_push:rating_star1,rating_star2,rating_star3,rating_star4,rating_star5 ";

    /**
     * ART_ONLY_IN_LAYOUT holds space-separated entries of the form layout:id,id; for example,
     * add_water:minus_image_view,plus_image_view checks two views inside add_water.
     */
    @Test
    public void imageViewsThatOnlyTheirLayoutFillsShowArt() {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        List<String> empty = new ArrayList<>();
        for (String entry : ART_ONLY_IN_LAYOUT.trim().split(" ")) {
            String[] parts = entry.split(":");
            // getIdentifier returns 0 for an unknown name, and inflate rejects that id, so a
            // misspelt layout name ends the test with an exception.
            int layout = themed.getResources().getIdentifier(parts[0], "layout", themed.getPackageName());
            // attachToRoot is false, so the returned view is the layout's own root, and
            // findViewById searches beneath it.
            View root = LayoutInflater.from(themed).inflate(layout, new FrameLayout(themed), false);
            for (String name : parts[1].split(",")) {
                // findViewById is generic, so a listed id that is not an ImageView fails with a
                // ClassCastException.
                ImageView view = root.findViewById(themed.getResources().getIdentifier(name, "id", themed.getPackageName()));
                // Either a src drawable or a background counts as art; a view with neither is
                // recorded as layout:id.
                if (view.getDrawable() == null && view.getBackground() == null) {
                    empty.add(parts[0] + ":" + name);
                }
            }
        }
        assertTrue("no art: " + empty, empty.isEmpty());
    }

    /**
     * The relative path resolves against the process working directory, so the check holds only
     * when tests run from the folder that contains src/main/res; library layouts merged into
     * R.layout have no file there and are skipped.
     */
    private static boolean isAppLayout(String name) {
        return new java.io.File("src/main/res/layout/" + name + ".xml").exists();
    }
}
