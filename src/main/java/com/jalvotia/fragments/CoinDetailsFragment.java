/*
 * Shows the user's coin balance and transaction history, lets them redeem coins or use them in the
 * store, and drives the invite-a-friend entry point. onCreateView wires every button. When online
 * it asks MainController for actions 166 (balance and history) and 176 (invite text). When offline
 * it falls back to the values the 166 reply last saved in AppPreference. Replies arrive in
 * UIHandler keyed by the same action numbers, and they update the shared fields totalCoin,
 * jsonArray, valueDisplayed and textStr. The redeem and history buttons later read those fields.
 * History rows are drawn three at a time by showCoinHistory, and setCoinsHistory appends the rest
 * on demand.
 */
package com.jalvotia.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.activities.FragmentInteractionListener;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinDetailsFragment extends Fragment {
    public Context context;
    public LayoutInflater mInflater;
    public ProgressBar progressBar;
    public FragmentInteractionListener homeScreenListener;
    public TextView pointsValueTextView;
    public Typeface latoBoldTypeface, latoRegularTypeface, latoSemiboldTypeface;
    public LinearLayout coinsLayout;
    /**
     * totalCoin is the balance that the redeem button checks input against. valueDisplayed counts
     * the history rows showCoinHistory has drawn, so setCoinsHistory knows where to resume.
     */
    public int totalCoin, valueDisplayed;
    public TextView historyTextView, inviteTextView;
    public UIHandler uiHandler;
    public EditText coinEditText;
    /**
     * Holds the history entries. They come from the latest 166 reply, or from the cached copy when
     * offline.
     */
    public JSONArray jsonArray;
    /**
     * Invite text from the 176 reply. The invite button passes it to the host, and it is still
     * null until that reply arrives.
     */
    public String textStr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coin_details, container, false);
        try {
            context = getContext();
            mInflater = inflater;
            progressBar = view.findViewById(com.facebook.R.id.progress_bar);
            // The no-argument Handler binds to the looper of the thread running onCreateView, so
            // MainController replies are handled on that thread and may touch views.
            uiHandler = new UIHandler();

            pointsValueTextView = view.findViewById(R.id.points_value_text_view);
            pointsValueTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);

            latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
            latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
            latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

            coinsLayout = view.findViewById(R.id.coins_layout);

            ImageView closeImageView = view.findViewById(R.id.close_image_view);
            closeImageView.setOnClickListener(v -> {
                if (getActivity() instanceof HomeActivity) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            coinEditText = view.findViewById(R.id.coin_edit_text);

            TextView redeemTextView = view.findViewById(R.id.redeem_text_view);
            // Validation runs in this order: empty input, zero or negative, more than totalCoin,
            // then network. Only input that passes all four reaches the server.
            redeemTextView.setOnClickListener(v -> {
                String coinsStr = coinEditText.getText().toString();
                if (!coinsStr.isEmpty()) {
                    // Example: with totalCoin 380, "400" is rejected as over the total, while
                    // "150" goes on to the network check.
                    int coins = Integer.parseInt(coinsStr);
                    if (coins <= 0) {
                        Toast.makeText(context,
                                R.string.entered_points_should_be_greater_than_zero, Toast.LENGTH_LONG).show();
                    } else if (coins > totalCoin) {
                        Toast.makeText(context,
                                R.string.entered_points_should_not_be_greater_total_points, Toast.LENGTH_LONG).show();
                    } else {
                        if (!Utility.isOffline(context)) {
                            progressBar.setVisibility(View.VISIBLE);
                            Map<String, Object> data = new HashMap<>();
                            // The typed string is sent rather than the parsed int. The reply comes
                            // back to UIHandler as action 169.
                            data.put("coins", coinsStr);
                            MainController.getMainController().processAction(169, uiHandler, data);
                        } else {
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, R.string.enter_points_value_to_redeem, Toast.LENGTH_LONG).show();
                }
            });

            TextView storeTextView = view.findViewById(R.id.store_text_view);
            storeTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            storeTextView.setOnClickListener(v -> {
                if (!Utility.isOffline(context)) {
                    // The store URL comes only from preferences. If it is null or empty, a server
                    // error toast is shown instead of navigating.
                    String storeURL = AppPreference.getString("storeUrl", context);
                    if (storeURL != null && !storeURL.isEmpty()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", storeURL);
                        // Navigation is delegated to the host activity through the listener, using
                        // the "superfood" key and the URL in the bundle.
                        homeScreenListener.onFragmentInteraction("superfood", bundle);
                    } else {
                        Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                }
            });

            TextView friendTextView = view.findViewById(R.id.friend_text_view);
            friendTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

            TextView pointsTextView = view.findViewById(R.id.points_text_view);
            pointsTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

            TextView historyTextView = view.findViewById(R.id.points_history_text_view);
            historyTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);

            TextView useTextView = view.findViewById(R.id.use_text_view);
            useTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            useTextView.setOnClickListener(v -> {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                PointsRedeemFragment pointsRedeemFragment = new PointsRedeemFragment();
                pointsRedeemFragment.show(fragmentTransaction, "points_redeem");
            });

            this.historyTextView = view.findViewById(R.id.history_text_view);
            this.historyTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            // Tapping shows the history rows beyond the first three. setCoinsHistory then hides
            // this button.
            this.historyTextView.setOnClickListener(v -> setCoinsHistory());

            TextView buyTextView = view.findViewById(R.id.buy_text_view);
            buyTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

            ImageSpan imageSpan = new ImageSpan(context, R.drawable.possible_points_2);
            String str = "You can use C to buy super foods from our store";
            SpannableString spannableString = new SpannableString(str);
            // The "C" placeholder is replaced by the points icon
            spannableString.setSpan(imageSpan, 12, 13, 0);
            buyTextView.setText(spannableString);

            inviteTextView = view.findViewById(R.id.invite_text_view);
            inviteTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);

            // Cached app content can override the layout's invite text with invite_referral_text.
            // The local textStr declared below only sets the view; the textStr field that the
            // invite button sends is filled by the 176 reply.
            String contentStr = AppPreference.getString("mobileAppContent", context);
            if (contentStr != null && !contentStr.isEmpty()) {
                JSONObject contentObject = new JSONObject(contentStr);
                String textStr = contentObject.optString("invite_referral_text");
                if (!textStr.isEmpty()) {
                    inviteTextView.setText(textStr);
                }
            }

            TextView inviteEarnTextView = view.findViewById(R.id.invite_earn_text_view);
            inviteEarnTextView.setTypeface(latoSemiboldTypeface, Typeface.NORMAL);
            inviteEarnTextView.setOnClickListener(v -> {
                if (homeScreenListener != null) {
                    if (!Utility.isOffline(context)) {
                        Bundle bundle = new Bundle();
                        // The bundle carries the textStr field, which is null if the 176 reply has
                        // not arrived or failed.
                        bundle.putString("text", textStr);
                        homeScreenListener.onFragmentInteraction("inviteFriend", bundle);
                    } else {
                        Toast.makeText(context, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // When online, the balance and history are fetched and drawn by the 166 handler, and the
            // invite text by the 176 one. When offline, the values the 166 handler last cached are shown.
            if (!Utility.isOffline(context)) {
                progressBar.setVisibility(View.VISIBLE);
                MainController.getMainController().processAction(166, uiHandler, null);
                MainController.getMainController().processAction(176, uiHandler, null);
            } else {
                // Offline fallback: the balance and history are both read from the values the 166
                // handler saved.
                totalCoin = AppPreference.getInt("totalCoin", context);
                pointsValueTextView.setText(String.valueOf(totalCoin));
                String coinDetailsStr = AppPreference.getString("coinHistoryDetails", context);
                if (coinDetailsStr != null && !coinDetailsStr.isEmpty()) {
                    jsonArray = new JSONArray(coinDetailsStr);
                    if (jsonArray.length() > 0) {
                        showCoinHistory(jsonArray);
                    }
                }
                Toast.makeText(context, R.string.connect_internet_to_get_latest_coin, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any failure during setup is logged to Crashlytics, and the view is still returned,
            // possibly only partly wired.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Inflates one history row and appends it to coinsLayout. A null entry, as optJSONObject gives
     * for a missing or non-object item, is skipped.
     */
    public final void setCoinsView(JSONObject coinJSONObject) {
        if (coinJSONObject != null) {
            LinearLayout linearLayout = (LinearLayout) mInflater
                    .inflate(R.layout.coin_details_layout, null);
            TextView messageTextView = linearLayout.findViewById(R.id.message_text_view);
            messageTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            String commentStr = coinJSONObject.optString("comment");
            String couponCode = coinJSONObject
                    .optString("coupon_code");
            // Only rows that carry a coupon get the copy icon and the click-to-copy behaviour.
            // Other rows show the plain comment.
            if (!couponCode.isEmpty()) {
                // The trailing "cc" is replaced by the copy icon
                commentStr = commentStr + "  cc";
                int length = commentStr.length();
                ImageSpan imageSpan = new ImageSpan(context,
                            R.drawable.copy_icon);
                SpannableString spannableString = new SpannableString(commentStr);
                // The span covers the two appended characters. Example: a 15-character comment
                // becomes 19 characters, and the icon spans 17 to 19.
                spannableString.setSpan(imageSpan, length - 2, length, 0);

                messageTextView.setText(spannableString);
                messageTextView.setOnClickListener(v -> {
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The coupon code itself is copied, not the displayed comment.
                    ClipData clipData = ClipData.newPlainText("label", couponCode);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(context, R.string.coupon_code_copied_successfully,
                            Toast.LENGTH_LONG).show();
                });
            } else {
                messageTextView.setText(commentStr);
            }

            TextView dateTextView = linearLayout.findViewById(R.id.date_text_view);
            dateTextView.setTypeface(latoRegularTypeface, Typeface.NORMAL);
            String dateStr = coinJSONObject.optString("date");
            dateTextView.setText(dateStr);

            TextView coinTextView = linearLayout.findViewById(R.id.coin_text_view);
            coinTextView.setTypeface(latoBoldTypeface, Typeface.BOLD);
            String transactionTypr = coinJSONObject.optString("transaction_type");
            int coinValue = coinJSONObject.optInt("amount");
            // The match on "EARNED" ignores case. Any other or missing type is shown as a
            // deduction, in red with a minus sign; for example, amount 50 shows as "-50".
            if ("EARNED".equalsIgnoreCase(transactionTypr)) {
                coinTextView.setTextColor(getResources().getColor(R.color.success));
                coinTextView.setText("+" + coinValue);
            } else {
                coinTextView.setTextColor(getResources().getColor(R.color.red_p));
                coinTextView.setText("-" + coinValue);
            }
            // Rows are only ever appended. Callers that reload the whole history must clear
            // coinsLayout first, as the 169 handler does.
            coinsLayout.addView(linearLayout);
        }
    }

    /**
     * Appends the entries from index valueDisplayed to the end, after the first rows drawn by
     * showCoinHistory. With no history loaded, it does nothing and the button stays visible.
     */
    public final void setCoinsHistory() {
        if (jsonArray != null && jsonArray.length() > 0) {
            historyTextView.setVisibility(View.GONE);
            int length = jsonArray.length();
            if (length > valueDisplayed) {
                // Example: with 7 entries and valueDisplayed 3, this adds entries 3 to 6.
                for (int i = valueDisplayed; i < length; i++) {
                    setCoinsView(jsonArray.optJSONObject(i));
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement FragmentInteractionListener; any other host makes attaching
            // fail with a ClassCastException.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onFreeUserListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity. The invite button
        // checks for null before using it.
        homeScreenListener = null;
    }

    /**
     * Dispatches MainController replies by msg.what, which matches the action number given to
     * processAction. Each reply carries its JSON as the "data" string in the message bundle.
     */
    public class UIHandler extends Handler {

        private UIHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Balance and history reply. The balance is earned minus redeemed; for example, 500
            // earned and 120 redeemed gives 380. It is cached so the offline path can show it.
            if (msg.what == 166) {
                try {
                    progressBar.setVisibility(View.GONE);
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String dataStr = bundle.getString("data");
                        if (dataStr != null && !dataStr.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(dataStr);
                            totalCoin = jsonObject.optInt("total_earned")
                                    - jsonObject.optInt("total_redeemed");
                            AppPreference.putInt("totalCoin", totalCoin, context);
                            pointsValueTextView.setText(String.valueOf(totalCoin));
                            jsonArray = jsonObject.optJSONArray("coins_history");
                            // Cached history is overwritten only when the reply has entries, so an
                            // empty history keeps the previous cache. Rows are appended without
                            // clearing, so a reload must clear coinsLayout first.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                showCoinHistory(jsonArray);
                                AppPreference.putString("coinHistoryDetails", jsonArray.toString(), context);
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else if (msg.what == 169) {
                try {
                    progressBar.setVisibility(View.GONE);
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String dataStr = bundle.getString("data");
                        if (dataStr != null && !dataStr.isEmpty()) {
                            JSONObject mainObject = new JSONObject(dataStr);
                            String statusStr = mainObject.optString("status");
                            if ("success".equalsIgnoreCase(statusStr)) {
                                JSONObject jsonObject = mainObject.optJSONObject("data");
                                if (jsonObject != null) {
                                    String messageStr = mainObject.optString("message");
                                    if (!messageStr.isEmpty()) {
                                        Toast.makeText(context, messageStr, Toast.LENGTH_LONG).show();
                                    }
                                    String couponCode = jsonObject.optString("coupon_code");
                                    // Only a reply with a coupon code counts as a finished
                                    // redemption. The list is cleared, input reset and the history
                                    // button restored before re-requesting 166, which redraws the
                                    // first three rows and resets valueDisplayed.
                                    if (!couponCode.isEmpty()) {
                                        coinsLayout.removeAllViews();
                                        coinEditText.setText("");
                                        progressBar.setVisibility(View.VISIBLE);
                                        historyTextView.setVisibility(View.VISIBLE);
                                        MainController.getMainController().processAction(166,
                                                uiHandler, null);
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(context, R.string.server_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            } else if (msg.what == 176) {
                try {
                    progressBar.setVisibility(View.GONE);
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String dataStr = bundle.getString("data");
                        if (dataStr != null && !dataStr.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(dataStr);
                            textStr = jsonObject.optString("text");
                            inviteTextView.setText(textStr);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws at most the first three entries and records how many were drawn. Example: 7 entries
     * give 3 rows and valueDisplayed 3; 2 entries give 2 rows and valueDisplayed 2.
     */
    public final void showCoinHistory(JSONArray jsonArray) {
        int length = jsonArray.length();
        if (length > 3) {
            length = 3;
        }
        valueDisplayed = length;
        for (int i = 0; i < length; i++) {
            setCoinsView(jsonArray.optJSONObject(i));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tab layout is hidden while this screen is visible, and onStop shows it again.
        Utility.hideTabLayout(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.showTabLayout(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen name for analytics each time it resumes.
        Utility.setScreenName("CoinDetailsFragment");
    }
}
