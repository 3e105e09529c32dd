/*
 * Renders one daily challenge activity as a single-choice list, picked by the challengeId argument
 * (1, 3, 5 or 6), and passes the chosen item on. onCreateView reads coins, status and challenge id
 * from the arguments, builds the matching hard-coded item list and adapter, and for challenges 1,
 * 5 and 6, when online, asks MainController for action 173. UIHandler stores the JSON reply in
 * resJsonObject and re-attaches the adapter, so each row's message line is then filled from the
 * reply by item title. Tapping a row records selectedFood; the done button forwards it to
 * day3Fragment for challenge 3, or to DialogFragment1 otherwise.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Day1Fragment extends Fragment {

    /**
     * Stays null for any challengeId other than 1, 3, 5 or 6, and the list then gets no adapter.
     */
    public ItemAdapter dayAdapter;
    public Typeface latoSemiboldTypeface;
    public Context context;
    public FragmentInteractionListener homeScreenListener;
    /**
     * Argument values; each keeps its default (0 or null) when its key is missing, so a missing
     * challengeId gives a "Day 0 Activity" header and an empty list.
     */
    public int activityAssociatedCoin, videoAssociatedCoin;
    public String activityStatus;
    public int challengeId;
    /**
     * Title of the tapped row; the done button refuses to continue while it is null or empty.
     */
    public String selectedFood;
    public RecyclerView itemRecyclerView;
    /**
     * Reply from action 173, keyed by item title; null until a reply arrives, and rows bound
     * before then leave their message line untouched.
     */
    public JSONObject resJsonObject;
    public ProgressBar progressBar;


    public Day1Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_day1, container, false);
        context = getContext();
        Typeface latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        latoSemiboldTypeface = ResourcesCompat.getFont(context,R.font.lato_semibold);
        Typeface latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);

        Bundle bundle = getArguments();
        if(bundle != null){
            if(bundle.containsKey("activityCoin")){
                activityAssociatedCoin = bundle.getInt("activityCoin");
            }
            if(bundle.containsKey("videoCoin")){
                videoAssociatedCoin = bundle.getInt("videoCoin");
            }

            if(bundle.containsKey("activityStatus")){
                activityStatus = bundle.getString("activityStatus");
            }

            if(bundle.containsKey("challengeId")){
                challengeId = bundle.getInt("challengeId");
            }
        }

        progressBar = view.findViewById(R.id.progress_bar);

        if (!Utility.isOffline(context)) {
            // Challenge 3 never requests this data; its rows hide the message line anyway.
            if(challengeId == 1 || challengeId == 5 || challengeId == 6) {
                progressBar.setVisibility(View.VISIBLE);
                // A new handler per request, created on the thread running onCreateView, so the
                // reply is handled there and can update views.
                MainController.getMainController().processAction(173, new UIHandler(), null);
            }
        }

        TextView textView = view.findViewById(R.id.day_text_view);
        textView.setTypeface(latoBoldTypeface,Typeface.BOLD);
        textView.setText("Day "+challengeId+" Activity");

        TextView coinTextView = view.findViewById(R.id.coin_text_view);
        coinTextView.setTypeface(latoSemiboldTypeface,Typeface.NORMAL);

        TextView headerTextView = view.findViewById(R.id.header_text_view);
        headerTextView.setTypeface(latoRegularTypeface,Typeface.NORMAL);

        TextView subHeaderTextView = view.findViewById(R.id.sub_header_text_view);
        subHeaderTextView.setTypeface(latoRegularTypeface,Typeface.NORMAL);

        LinearLayout backImageLayout = view.findViewById(R.id.back_image_layout);
        itemRecyclerView = view.findViewById(R.id.item_recycler_view);
        TextView doneTextView = view.findViewById(R.id.done_text_view);

        backImageLayout.setOnClickListener((View v)->{
            // Back only pops the stack when hosted by HomeActivity; in any other activity the tap
            // does nothing.
            if(getActivity() instanceof HomeActivity){
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        coinTextView.setText(String.valueOf(AppPreference.getInt("totalCoin",context)));
        CardView appBarLayout = view.findViewById(R.id.coin_card_view);
        // The coin card is hidden, so its click listener cannot fire while it stays gone.
        appBarLayout.setVisibility(View.GONE);
        appBarLayout.setOnClickListener((View v)-> {
            if (homeScreenListener != null) {
                homeScreenListener.onFragmentInteraction("coinDetailsFragment", null);
            }
        });

        doneTextView.setOnClickListener((View v)->{
            if(getActivity() instanceof HomeActivity) {
                // Forwards every argument this fragment received plus the chosen title, so the
                // next screen sees the same coin, status and challenge values.
                if (selectedFood != null && !selectedFood.isEmpty()) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("activityCoin", activityAssociatedCoin);
                    bundle1.putInt("videoCoin", videoAssociatedCoin);
                    bundle1.putString("activityStatus", activityStatus);
                    bundle1.putInt("challengeId", challengeId);
                    bundle1.putString("selectedItem", selectedFood);
                    // Challenge 3 moves on through the host activity; every other challenge
                    // confirms in a dialog shown on the activity's fragment manager.
                    if (challengeId == 3) {
                        if (homeScreenListener != null) {
                            homeScreenListener.onFragmentInteraction("day3Fragment", bundle1);
                        }
                    } else {
                        FragmentManager ft = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = ft.beginTransaction();
                        DialogFragment1 alert = new DialogFragment1();
                        alert.setArguments(bundle1);
                        alert.show(transaction, "day1_activity_alert");
                    }
                }else {
                    Toast.makeText(context, R.string.select_food_item, Toast.LENGTH_LONG).show();
                }
            }
        });

        if(challengeId == 1){
            dayAdapter = new ItemAdapter(context, loadDay1Data());
        }

        if(challengeId == 3){
            doneTextView.setText(R.string.next_text);
            headerTextView.setText(R.string.find_your_why);
            subHeaderTextView.setText(R.string.why_are_you);
            dayAdapter = new ItemAdapter(context, loadDay3Data());
        }

        if(challengeId == 5){
            headerTextView.setText(R.string.choose_a_hack);
            dayAdapter = new ItemAdapter(context, loadDay5Data());
        }

        if(challengeId == 6){
            headerTextView.setText(R.string.add_a_protein);
            subHeaderTextView.setText(R.string.choose_a_protein_rich_meal);
            dayAdapter = new ItemAdapter(context, loadDay6Data());
        }

        // Without a matching challenge the list gets no layout manager or adapter and shows
        // nothing.
        if(dayAdapter != null) {
            itemRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            itemRecyclerView.setAdapter(dayAdapter);
        }

        return view;
    }

    /**
     * Row order here sets the adapter positions; titles must match the switch labels in
     * ItemVH.loadData exactly, or that row is not given an image by the switch.
     */
    public final List<Item> loadDay1Data() {
        List<Item> list = new ArrayList<>();
        list.add(new Item("Salad","Priya & 364 having this"));
        list.add(new Item("Nuts","235 people are having this"));
        list.add(new Item("Eggs","186 people are having this"));
        list.add(new Item("Milk","254 people are having this"));
        list.add(new Item("Coconut Water","94 people are having this"));
        list.add(new Item("Fruits","411 people are having this"));
        return list;
    }
    public final List<Item> loadDay3Data() {
        List<Item> list = new ArrayList<>();
        list.add(new Item("Improve Strength","Priya & 364 having this"));
        list.add(new Item("Lose Weight","235 people are having this"));
        list.add(new Item("Look Better","186 people are having this"));
        list.add(new Item("Healthy Lifestyle","254 people are having this"));
        return list;
    }
    public final List<Item> loadDay5Data() {
        List<Item> list = new ArrayList<>();
        list.add(new Item("Eat rice in a bowl","Priya & 364 having this"));
        list.add(new Item("Drink a glass of water before meals","235 people are having this"));
        list.add(new Item("Have salads / soups / buttermilk before meals","186 people are having this"));
        list.add(new Item("Make unhealthy foods invisible and healthy foods accessible","254 people are having this"));
        list.add(new Item("Have right cutlery","94 people are having this"));
        return list;
    }

    public final List<Item> loadDay6Data() {
        List<Item> list = new ArrayList<>();
        list.add(new Item("Legumes / Pulses","Priya & 364 having this"));
        list.add(new Item("Paneer","235 people are having this"));
        list.add(new Item("Eggs","186 people are having this"));
        list.add(new Item("Milk","254 people are having this"));
        list.add(new Item("Soya","94 people are having this"));
        return list;
    }

    /**
     * Hides the tab layout while this screen is started; onStop shows it again, keeping the two
     * calls paired across each start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        Utility.hideTabLayout(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.showTabLayout(getActivity());

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with ClassCastException when the host activity does not implement
            // FragmentInteractionListener.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeScreenListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("Day1Fragment");
    }

    /**
     * The title serves as the displayed label and as the key for both the image switches and the
     * lookups in resJsonObject.
     */
    public class Item {
        public String title, message;

        public Item(String title, String message) {
            this.title = title;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemVH> {

        /**
         * Adapter position of the checked row; -1 means none, so no radio button starts checked.
         */
        public int mSelectedItem = -1;
        public Context context;
        public List<Item> list;


        public ItemAdapter(Context context, List<Item> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public ItemAdapter.ItemVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.radio_button_layout,parent,false);
            return new ItemVH(view);
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ItemVH holder, int position) {
            // Checked state is recomputed on each bind because views are recycled; a reused view
            // would otherwise keep another row's check.
            holder.itemRadiobutton.setChecked(position == mSelectedItem);
            holder.loadData(position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ItemVH extends RecyclerView.ViewHolder {
            public TextView titleTextView, messageTextView;
            public RadioButton itemRadiobutton;
            public ImageView firstItemImageView, itemImageView;


            public ItemVH(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.title_text_view);
                titleTextView.setTypeface(latoSemiboldTypeface,0);
                messageTextView = itemView.findViewById(R.id.message_text_view);
                itemRadiobutton = itemView.findViewById(R.id.item_radio_button);
                itemImageView = itemView.findViewById(R.id.item_image_view);
                firstItemImageView = itemView.findViewById(R.id.first_item_image_view);
            }

            /**
             * Order matters for challenge 3: the message line may be made visible first and is
             * then hidden again further down.
             */
            public void loadData(int position) {
                String title = list.get(position).getTitle();
                titleTextView.setText(title);
                if(resJsonObject != null){
                    messageTextView.setVisibility(View.VISIBLE);
                    // optString returns an empty string when the reply has no key equal to the
                    // title, e.g. a reply without "Nuts" leaves that row's message blank.
                    messageTextView.setText(resJsonObject.optString(title));
                }
                if (challengeId == 1) {
                    switch (title) {
                        case "Nuts": itemImageView.setImageResource(R.drawable.nuts);
                            break;
                        case "Salad": itemImageView.setImageResource(R.drawable.salad);
                            break;
                        case "Fruits": itemImageView.setImageResource(R.drawable.fruits);
                            break;
                        case "Eggs": itemImageView.setImageResource(R.drawable.eggs);
                            break;
                        case "Milk": itemImageView.setImageResource(R.drawable.milk);
                            break;
                        case "Coconut Water":itemImageView.setImageResource(R.drawable.coconut);
                            break;
                    }
                }

                if (challengeId == 3) {
                    firstItemImageView.setVisibility(View.VISIBLE);
                    itemImageView.setVisibility(View.GONE);
                    messageTextView.setVisibility(View.GONE);

                    switch (title) {
                        case "Lose Weight": firstItemImageView.setImageResource(R.drawable.smiley1);
                            break;
                        case "Look Better": firstItemImageView.setImageResource(R.drawable.smiley2);
                            break;
                        case "Improve Strength": firstItemImageView.setImageResource(R.drawable.muscles);
                            break;
                        case "Healthy Lifestyle": firstItemImageView.setImageResource(R.drawable.heart_red);
                            break;
                    }

                }
                if (challengeId == 5) {
                    switch (title) {
                        case "Eat rice in a bowl": itemImageView.setImageResource(R.drawable.ricebowl);
                            break;
                        case "Drink a glass of water before meals": itemImageView.setImageResource(R.drawable.water);
                            break;
                        case "Have salads / soups / buttermilk before meals": itemImageView.setImageResource(R.drawable.soups);
                            break;
                        case "Make unhealthy foods invisible and healthy foods accessible": itemImageView.setImageResource(R.drawable.uh_foods);
                            break;
                        case "Have right cutlery": itemImageView.setImageResource(R.drawable.cutlery);
                            break;
                    }
                }
                if (challengeId == 6) {
                    switch (title) {
                        case "Legumes / Pulses": itemImageView.setImageResource(R.drawable.legumes);
                            break;
                        case "Paneer": itemImageView.setImageResource(R.drawable.paneer);
                            break;
                        case "Eggs": itemImageView.setImageResource(R.drawable.eggs);
                            break;
                        case "Milk": itemImageView.setImageResource(R.drawable.milk);
                            break;
                        case "Soya":itemImageView.setImageResource(R.drawable.soya);
                            break;
                    }
                }
                // One listener serves both the radio button and the whole row; it stores the
                // position and title, then rebinds every row so only the new choice stays checked.
                View.OnClickListener oc = v -> {
                    // getAdapterPosition gives the holder's current place while position is the
                    // one captured at bind time; with this list never changing, the two agree.
                    mSelectedItem = getAdapterPosition();
                    selectedFood =list.get(position).getTitle();
                    notifyDataSetChanged();
                };
                itemRadiobutton.setOnClickListener(oc);
                itemView.setOnClickListener(oc);
            }

        }
    }


    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 173) {
                try {
                    // Hidden first so the spinner goes away even when the body is empty or fails
                    // to parse.
                    progressBar.setVisibility(View.GONE);
                    Bundle data = msg.getData();
                    if (data != null) {
                        String body = data.getString("data");
                        if (body != null && !body.isEmpty()) {
                            // A body that is not a JSON object throws here; the catch records it
                            // and resJsonObject keeps its previous value.
                            resJsonObject = new JSONObject(body);
                            if (dayAdapter != null) {
                                // Setting the adapter again makes the list rebind every row, which
                                // is how the new messages reach rows already on screen.
                                itemRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                                itemRecyclerView.setAdapter(dayAdapter);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions in this block are reported to Crashlytics and printed but not
                    // rethrown, so the handler returns normally.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
        }
    }

}
