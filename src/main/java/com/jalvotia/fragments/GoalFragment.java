/*
 * Lets the user pick goals from four toggle cards and a seven-item grid, restores earlier choices
 * from the "clientGoals" preference and saves new ones back to it. onCreateView builds the grid
 * model with setGoalSettingList, marks the cards with setSelectedGoals, then wires the submit
 * button through showButton. The four card flag strings and goalSettingsList are shared state:
 * click listeners change them and the submit click reads them. On submit the joined goal string is
 * stored, sent as MainController action 184, and the reply reaches UIHandler, which only reports a
 * failed status.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.activities.WizardActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Goal picker with four fixed goal cards and a grid of seven settings; "Let's do" saves the
 * selected cards and grid settings and sends them to the server.
 */
public class GoalFragment extends Fragment {
    public TextView letsDoButton;
    public Context context;
    public SessionManager session;

    public ImageView weightLossIcon, paidCoursesIcon, healthyDrinksIcon, mealPlanIcon;
    /**
     * Each card's state is the text "selected" or "unselected"; a card click flips it, and
     * showButton adds a card's goal only when the flag equals "selected" ignoring case.
     */
    public String weight = "unselected", diseases = "unselected", healthy = "unselected", meal = "unselected";
    public UIHandler uiHandler;
    public Typeface latoSemiboldTypeface;

    /**
     * Assigned in onAttach only when the host is a HomeActivity and cleared in onDetach, so it
     * stays null when the host is a WizardActivity.
     */
    public FragmentInteractionListener homeScreenListener;
    /**
     * Built once in onCreateView and passed to GridItemAdapter, whose clicks change the isSelected
     * flags on these same objects, so showButton sees grid choices without any copying.
     */
    public List<GoalSetting> goalSettingsList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_goal, container, false);
        context = getContext();
        session = new SessionManager(context);
        uiHandler = new UIHandler();
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

        ((TextView) rootView.findViewById(R.id.lose_weight_text_view)).setTypeface(null, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.diseases_text_view)).setTypeface(null, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.healthy_text_view)).setTypeface(null, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.meal_text_view)).setTypeface(null, Typeface.BOLD);

        FrameLayout weightLossCard = rootView.findViewById(R.id.weightloss_Card_view);
        FrameLayout paidCoursesCard = rootView.findViewById(R.id.paidcourses_Card_view);
        FrameLayout healthySnacksCard = rootView.findViewById(R.id.healthy_snacks_Card_view);
        FrameLayout mealPlanCard = rootView.findViewById(R.id.mealplan_Card_view);

        letsDoButton = rootView.findViewById(R.id.lets_do_text_view);
        letsDoButton.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

        weightLossIcon = rootView.findViewById(R.id.weight_loss_icon);
        paidCoursesIcon = rootView.findViewById(R.id.paid_courses_icon);
        healthyDrinksIcon = rootView.findViewById(R.id.healthy_drinks_icon);
        mealPlanIcon = rootView.findViewById(R.id.meal_plan_icon);

        GridView gridView   = rootView.findViewById(R.id.item_grid_view);

        List<String> setting = new ArrayList<>();
        setting.add("Healthy Recipe");
        setting.add("Exercise Videos");
        setting.add("Meditation");
        setting.add("Diet Tips");
        setting.add("Nutrition Information");
        setting.add("Diet Logging");
        setting.add("Track Water Intake");

        // Grid items are marked selected by substring matching against the saved comma-joined
        // goals; see setGoalSettingList.
        goalSettingsList = setGoalSettingList(setting, AppPreference.getString("clientGoals", context));

        GridItemAdapter adapter = new GridItemAdapter(context, goalSettingsList);
        gridView.setAdapter(adapter);

        // Registered only for a WizardActivity host, where Back finishes the whole activity
        // instead of popping this fragment.
        OnBackPressedCallback callback   = new OnBackPressedCallback(true ) {
            @Override
            public void handleOnBackPressed() {
                if (getActivity() instanceof WizardActivity) {
                    requireActivity().finish();
                }
            }
        };

        if (getActivity() instanceof WizardActivity) {
            // Bound to the view lifecycle owner, so the callback is removed when this view is
            // destroyed; in other hosts Back keeps its default handling.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
        }

        // Must run after the icon fields and letsDoButton are assigned above, since
        // setSelectedGoals changes icon visibility and showButton sets the button's listener.
        setSelectedGoals();
        showButton();

        // A tap flips the flag and the check icon together: the first tap shows the icon and sets
        // "selected", the next tap hides it and sets "unselected". The flag is what gets saved.
        weightLossCard.setOnClickListener(v -> {
            if ("unselected".equalsIgnoreCase(weight)) {
                weightLossIcon.setVisibility(View.VISIBLE);
                weight = "selected";
            } else {
                weightLossIcon.setVisibility(View.GONE);
                weight = "unselected";
            }
        });

        paidCoursesCard.setOnClickListener(v -> {
            if ("unselected".equalsIgnoreCase(diseases)) {
                paidCoursesIcon.setVisibility(View.VISIBLE);
                diseases = "selected";
            } else {
                paidCoursesIcon.setVisibility(View.GONE);
                diseases = "unselected";
            }
        });

        healthySnacksCard.setOnClickListener(v -> {
            if ("unselected".equalsIgnoreCase(healthy)) {
                healthyDrinksIcon.setVisibility(View.VISIBLE);
                healthy = "selected";
            } else {
                healthyDrinksIcon.setVisibility(View.GONE);
                healthy = "unselected";
            }
        });

        mealPlanCard.setOnClickListener(v -> {
            if ("unselected".equalsIgnoreCase(meal)) {
                mealPlanIcon.setVisibility(View.VISIBLE);
                meal = "selected";
            } else {
                mealPlanIcon.setVisibility(View.GONE);
                meal = "unselected";
            }
        });

        ((TextView) rootView.findViewById(R.id.looking_text_view)).setTypeface(null, Typeface.BOLD);
        return rootView;
    }

    /**
     * Builds a comma-joined list of the selected cards' goals and then the selected grid settings
     * in grid order, e.g. "Lose weight,Meditation,Diet Logging", as setSelectedGoals reads it.
     */
    public final void showButton() {
        letsDoButton.setOnClickListener(v -> {
            try {
                Map<String, Object> data = new HashMap<>();
                StringBuilder goals = new StringBuilder();
                // Card goals are added before grid goals, in this order. These texts must match
                // the ones setSelectedGoals compares against, ignoring case, or a saved card
                // choice is not restored.
                String[][] cardGoals = {{weight, "Lose weight"}, {diseases, "Reverse Lifestyle diseases"},
                        {healthy, "Explore Healthy snacks"}, {meal, "Personalised meal plan"}};
                for (String[] cardGoal : cardGoals) {
                    if ("selected".equalsIgnoreCase(cardGoal[0])) {
                        if (goals.length() > 0) {
                            goals.append(",");
                        }
                        goals.append(cardGoal[1]);
                    }
                }
                if (goalSettingsList != null && !goalSettingsList.isEmpty()) {
                    for (int i = 0; i < goalSettingsList.size(); i++) {
                        if (goalSettingsList.get(i).isSelected()) {
                            if (goals.length() > 0) {
                                goals.append(",");
                            }
                            goals.append(goalSettingsList.get(i).getGoalName());
                        }
                    }
                }

                // When nothing is selected, nothing is saved or sent and only a toast is shown.
                if (goals.length() > 0) {
                    // Preferences are written before the request is dispatched, so the local
                    // choice is kept whatever the server replies; UIHandler only shows an error
                    // toast.
                    AppPreference.putBoolean("isGoalChanged", true, context);
                    String goal =  goals.toString();
                    AppPreference.putString("clientGoals", goal, context);
                    data.put("goals", goal);

                    // Code 184 must equal the msg.what value that UIHandler.handleMessage checks,
                    // or the reply is ignored.
                    MainController.getMainController().processAction(184, uiHandler, data);
                    // Navigation happens as soon as the request is dispatched, without waiting for
                    // the reply.
                    if (getActivity() instanceof WizardActivity ) {
                        AppPreference.putBoolean("isMealGoalSelected", false, context);
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        if (homeScreenListener != null) {
                            homeScreenListener.onFragmentInteraction("homeTab", null);
                        }
                    }
                }else {
                    Toast.makeText(context, R.string.goal_options_text, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast is tried only for a HomeActivity host; if that host does not implement
        // FragmentInteractionListener, a ClassCastException with a fixed message is thrown.
        try {
            if (getActivity() instanceof HomeActivity) {
                homeScreenListener = (FragmentInteractionListener) context;
            }
        } catch (ClassCastException castException) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference cleared, the null check in showButton skips navigation for a click
        // that arrives after detach.
        this.homeScreenListener = null;
    }

    /**
     * Splits the saved string on commas and compares whole tokens ignoring case. It only turns
     * cards on and never off, so it relies on the flags starting as "unselected". For example,
     * "Lose weight,Meditation" selects only the weight card; grid names are handled by
     * setGoalSettingList.
     */
    public final void setSelectedGoals() {
        String goalSelected = AppPreference.getString("clientGoals", context);
        if (goalSelected != null && !goalSelected.isEmpty()) {
            String[] goals = goalSelected.split(",");
            // A string made only of commas, such as ",", splits to an empty array, so no card is
            // touched.
            if (goals.length > 0){
                for (String goal : goals) {
                    if (goal.equalsIgnoreCase("Lose weight")) {
                        weightLossIcon.setVisibility(View.VISIBLE);
                        weight = "selected";
                    }
                    if (goal.equalsIgnoreCase("Reverse Lifestyle diseases")) {
                        paidCoursesIcon.setVisibility(View.VISIBLE);
                        diseases = "selected";
                    }
                    if (goal.equalsIgnoreCase("Explore Healthy snacks")) {
                        healthyDrinksIcon.setVisibility(View.VISIBLE);
                        healthy = "selected";
                    }
                    if (goal.equalsIgnoreCase("Personalised meal plan")) {
                        mealPlanIcon.setVisibility(View.VISIBLE);
                        meal = "selected";
                    }
                }
            }
        }
    }

    /**
     * Creates one GoalSetting per name, in input order. A name counts as selected when the saved
     * string contains it as a case-sensitive substring, not as a whole comma-separated token. For
     * example, "Lose weight,Diet Tips" selects only "Diet Tips". A null or empty saved string
     * leaves every item unselected.
     */
    public final List<GoalSetting> setGoalSettingList(List<String> goalSettingslist, String selectedItem) {
        List<GoalSetting> goalList = new ArrayList<>();
        for (int i = 0; i < goalSettingslist.size(); i++) {
            String item = goalSettingslist.get(i);
            if (selectedItem != null && !selectedItem.isEmpty()) {
                if (selectedItem.contains(item)) {
                    goalList.add(new GoalSetting(item, true));
                } else {
                    goalList.add(new GoalSetting(item, false));
                }
            } else {
                goalList.add(new GoalSetting(item, false));
            }
        }
        return goalList;
    }

    /**
     * The name is fixed and the selection flag is mutable: the adapter's click handler flips it
     * and showButton reads it.
     */
    public static class GoalSetting {
        public final String goalName;
        public boolean isSelected;

        public GoalSetting(String goalName,boolean isSelected) {
            this.goalName = goalName;
            this.isSelected = isSelected;
        }

        public String  getGoalName() {
            return goalName;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    /**
     * Runs on the looper of the thread that creates it, which is the main thread in onCreateView.
     * For reply 184, a non-empty "data" string is parsed as JSON. Any "message" other than
     * "success", ignoring case, shows a server-error toast; a missing key gives "", so it also
     * shows the toast. A parse failure is only recorded.
     */
    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 184) {
                try {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String serverResponse = data.getString("data");
                        if (serverResponse != null && !serverResponse.isEmpty()) {
                            JSONObject json = new JSONObject(serverResponse);
                            String status = json.optString("message");
                            if (!status.equalsIgnoreCase("success")) {
                                Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    public class GridItemAdapter extends ArrayAdapter<GoalSetting> {
        public GridItemAdapter(Context context, List<GoalSetting> resource) {
            // Resource id 0 is passed because getView inflates grid_item_view itself and never
            // uses ArrayAdapter's default view creation.
            super(context, 0, resource);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View rootView = convertView;
            // A recycled view is reused. The image, text, tick and alpha are all set again below
            // for each non-null item, so the view shows no leftover state.
            if (rootView == null) {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_view, parent, false);
            }

            FrameLayout gridImageCardView = rootView.findViewById(R.id.grid_image_card_view);
            TextView gridItemTextView = rootView.findViewById(R.id.grid_item_text_view);
            ImageView gridItemImageView = rootView.findViewById(R.id.grid_item_image_view);
            ImageView checkImage = rootView.findViewById(R.id.right_tick_image_view);

            // Reads from the fragment's goalSettingsList, which is the same list given to super.
            GoalSetting goalSetting = goalSettingsList.get(position);
            if (goalSetting != null) {
                String goalName = goalSetting.getGoalName();
                // The icon is chosen by exact name; a name outside these seven cases keeps
                // whatever image the recycled view last had.
                switch (goalName) {
                    case "Healthy Recipe":
                        gridItemImageView.setImageResource(R.drawable.goal_item1);
                        break;
                    case "Exercise Videos":
                        gridItemImageView.setImageResource(R.drawable.goal_item2);
                        break;
                    case "Meditation":
                        gridItemImageView.setImageResource(R.drawable.goal_item3);
                        break;
                    case "Diet Tips":
                        gridItemImageView.setImageResource(R.drawable.goal_item4);
                        break;
                    case "Nutrition Information":
                        gridItemImageView.setImageResource(R.drawable.goal_item5);
                        break;
                    case "Diet Logging":
                        gridItemImageView.setImageResource(R.drawable.goal_item6);
                        break;

                    case "Track Water Intake":
                        gridItemImageView.setImageResource(R.drawable.goal_item7);
                        break;
                }

                gridItemTextView.setText(goalName);

                // A selected item shows the tick and dims its image to 30% opacity, matching the
                // click handler below.
                if (goalSetting.isSelected()) {
                    checkImage.setVisibility(View.VISIBLE);
                    gridItemImageView.setAlpha(0.3f);
                } else {
                    checkImage.setVisibility(View.GONE);
                    gridItemImageView.setAlpha(1.0f);
                }
            }

            // The position is stored as a tag on the card, and the listener is replaced on every
            // bind, so a recycled card always toggles the item it currently shows.
            gridImageCardView.setTag(position);
            gridImageCardView.setOnClickListener(view -> {
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    int clickedPosition = (int) tag;
                    GoalSetting goal = goalSettingsList.get(clickedPosition);
                    if (goal != null) {
                        // Changes the model and updates this card's views directly instead of
                        // calling notifyDataSetChanged. The tick and image are looked up inside
                        // the clicked card, so the layout must keep them as descendants of
                        // grid_image_card_view.
                        ImageView tickImage = view.findViewById(R.id.right_tick_image_view);
                        ImageView gridImage = view.findViewById(R.id.grid_item_image_view);
                        if (goal.isSelected()) {
                            tickImage.setVisibility(View.GONE);
                            gridImage.setAlpha(1.0f);
                            goal.setSelected(false);
                        } else {
                            tickImage.setVisibility(View.VISIBLE);
                            gridImage.setAlpha(0.3f);
                            goal.setSelected(true);
                        }
                    }
                }
            });

            return rootView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("GoalFragment");
    }
}
