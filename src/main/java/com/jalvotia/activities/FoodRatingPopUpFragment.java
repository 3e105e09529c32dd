/*
 * Shows a dialog where the user rates one food item from 1 to 5 stars, with an optional remark
 * and, for ratings below 5, four improvement toggles. onCreateView reads the food and an optional
 * rating label from the arguments and builds the view. Only when a food is present does it restore
 * an earlier answer through getFoodRating and attach the star, toggle and submit listeners. Each
 * toggle's chosen state lives in its button's selected flag, which the click handlers,
 * showImprovementOption, disableOptions and submit all read or write. Submit maps the stars to a
 * label, stores it with a JSON string of flags and remark through Utility.saveFoodRating, then
 * closes this dialog and the one tagged "survey_rating_questions".
 */
package com.jalvotia.activities;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.FoodEntity;
import com.jalvotia.models.tos.SaveFoodRating;
import com.jalvotia.utils.RatingBar;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodRatingPopUpFragment extends DialogFragment {
    public TextView starText, menuTitle;
    public RatingBar ratingBar;
    /**
     * Rating label passed in the arguments; when non-empty it takes precedence over the stored row
     * in getFoodRating and stops toggles and remark being restored from that row.
     */
    public String givenRating;
    public FoodEntity foodEntity = null;
    public EditText feedBackEV;
    public Button option1, option2, option3, option4, submitBtn;
    /**
     * Current star count: 0 until a star is chosen or restored, and submit refuses any value below
     * 1.
     */
    public int ratingSelected;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are optional, and foodEntity is set only when the serialized value really is a
        // FoodEntity; otherwise it stays null and only the close button gets a listener.
        Bundle bd = getArguments();
        if (bd != null) {
            if (bd.containsKey("foodEntity")) {
                Object object = bd.getSerializable("foodEntity");
                if (object instanceof FoodEntity) {
                    foodEntity = (FoodEntity) object;
                }
            }
            if (bd.containsKey("givenRating")) {
                givenRating = bd.getString("givenRating");
            }
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.survey_popup2, container, false);
        // Window features have to be requested before the dialog's content is attached, which is
        // why this happens while the view is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Window.setLayout takes raw pixels, so this is 300 by 450 pixels regardless of screen
        // density.
        getDialog().getWindow().setLayout(300, 450);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.background_rounded);
        // With outside taps ignored, the close icon and a successful submit are the ways this code
        // closes the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        ratingBar = view.findViewById(R.id.ratingBar);
        starText = view.findViewById(R.id.starText);
        TextView greetText = view.findViewById(R.id.titleMsg);
        greetText.setVisibility(View.GONE);
        TextView titleAbove = view.findViewById(R.id.titleAbvimg);
        menuTitle = view.findViewById(R.id.menuTitle);
        feedBackEV = view.findViewById(R.id.feedBackEV);
        option1 = view.findViewById(R.id.option1);
        option2 = view.findViewById(R.id.option2);
        option3 = view.findViewById(R.id.option3);
        option4 = view.findViewById(R.id.option4);
        submitBtn = view.findViewById(R.id.submitBtn);
        final ImageView ti = view.findViewById(R.id.pop_upsmall);
        Drawable smiley;
        smiley = getResources().getDrawable(R.drawable.superfood_round);
        ti.setBackgroundDrawable(smiley);
        submitBtn.setTypeface(null, Typeface.BOLD);
        menuTitle.setTypeface(null, Typeface.BOLD);
        titleAbove.setTypeface(null, Typeface.BOLD);
        starText.setTypeface(null, Typeface.BOLD);
        feedBackEV.setTypeface(null, Typeface.BOLD);
        menuTitle.setVisibility(View.GONE);

        final Button close_icon = view.findViewById(R.id.close_icon);

        // Closes this dialog first, then looks up the parent dialog by its tag in the activity's
        // fragment manager and closes it too; failures are reported to Crashlytics instead of
        // crashing.
        close_icon.setOnClickListener(v -> {
            try {
                getDialog().dismiss();
                //Dismiss the Parent Window
                Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("survey_rating_questions");
                if (prev != null) {
                    DialogFragment df = (DialogFragment) prev;
                    df.dismiss();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        });

        // All remaining wiring depends on the food; without one the dialog can only be closed.
        if (this.foodEntity != null) {
            String foodName = this.foodEntity.getFood_name();
            if (foodName != null && !foodName.isEmpty()) {
                titleAbove.setText("Please rate " + foodName);
            }

            SessionManager sessionManager = new SessionManager(getActivity());
            // A null id becomes "", which makes the parse below throw, so foodId stays null and no
            // earlier rating is restored.
            String foodIdStr = this.foodEntity.getFood_Id() != null ? this.foodEntity.getFood_Id().toString() : "";
            Long foodId = null;
            try {
                foodId = Long.parseLong(foodIdStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (foodId != null) {
                // Runs after every view has been found, because getFoodRating writes into the
                // rating bar, star text, options and feedback field.
                getFoodRating(Long.parseLong(sessionManager.getClientId()), foodId);
            }

            // Ratings 1 to 4 get their own word, and any other value falls through to BEST and
            // hides the toggles. For example, rating 2 shows "BAD", stores 2 and makes the toggles
            // visible.
            ratingBar.setOnRatingChangeListener((RatingBar ratingBar, int position, int rating) -> {
                if (rating == 1) {
                    starText.setText("WORST");
                } else if (rating == 2) {
                    starText.setText("BAD");
                } else if (rating == 3) {
                    starText.setText("OK");
                } else if (rating == 4) {
                    starText.setText("GOOD");
                } else {
                    starText.setText("BEST");
                    disableOptions();
                }
                ratingSelected = rating;
                if (rating != 5) {
                    menuTitle.setVisibility(View.VISIBLE);
                    setImproveOptions();
                }
                // Pushes the chosen count back to the bar so the stars shown match ratingSelected.
                ratingBar.setCount(ratingSelected);
            });

            try {
                // Each toggle changes its background and its selected flag together, because
                // submit reads only the flag and showImprovementOption restores both the same way.
                option1.setOnClickListener(v -> {
                    if (!option1.isSelected()) {
                        option1.setBackgroundResource(R.drawable.textview_orange_rounded);
                        option1.setSelected(true);
                    } else {
                        option1.setBackgroundResource(R.drawable.textview_rounded);
                        option1.setSelected(false);
                    }
                });
                option2.setOnClickListener(v -> {
                    if (!option2.isSelected()) {
                        option2.setBackgroundResource(R.drawable.textview_orange_rounded);
                        option2.setSelected(true);
                    } else {
                        option2.setBackgroundResource(R.drawable.textview_rounded);
                        option2.setSelected(false);
                    }
                });
                option3.setOnClickListener(v -> {
                    if (!option3.isSelected()) {
                        option3.setBackgroundResource(R.drawable.textview_orange_rounded);
                        option3.setSelected(true);
                    } else {
                        option3.setBackgroundResource(R.drawable.textview_rounded);
                        option3.setSelected(false);
                    }
                });
                option4.setOnClickListener(v -> {
                    if (!option4.isSelected()) {
                        option4.setBackgroundResource(R.drawable.textview_orange_rounded);
                        option4.setSelected(true);
                    } else {
                        option4.setBackgroundResource(R.drawable.textview_rounded);
                        option4.setSelected(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            submitBtn.setOnClickListener(v -> {
                JSONObject jsonObject = new JSONObject();
                // With no star chosen the dialog stays open and nothing is saved.
                if (ratingSelected < 1) {
                    Toast.makeText(getActivity(), "Please choose the rating to submit", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        String ratingValue = "";
                        String dislikeMsg = "";
                        // Same five labels that getFoodRating maps back to star counts.
                        if (ratingSelected == 1) {
                            ratingValue = "DISCARD";
                        } else if (ratingSelected == 2) {
                            ratingValue = "DISLIKE";
                        } else if (ratingSelected == 3) {
                            ratingValue = "OK";
                        } else if (ratingSelected == 4) {
                            ratingValue = "LIKE";
                        } else if (ratingSelected == 5) {
                            ratingValue = "LOVE";
                        }

                        // Hides the submit button before saving, so it cannot be pressed again
                        // while the dialog is closing.
                        submitBtn.setVisibility(View.GONE);
                        // Flags are written only when the improvement title has text. After a
                        // 5-star choice, disableOptions has already cleared every flag to false.
                        if (menuTitle != null && menuTitle.getText() != null && !menuTitle.getText().toString().isEmpty()) {
                            jsonObject.put("improve_taste", option1.isSelected());
                            jsonObject.put("improve_convenience", option2.isSelected());
                            jsonObject.put("improve_not_filling", option3.isSelected());
                            jsonObject.put("improve_others", option4.isSelected());
                        }

                        // The remark is added only when non-empty. For example, 3 stars with Taste
                        // on and no remark gives improve_taste true, the other three flags false,
                        // and no remark key.
                        String remark = "";
                        if (feedBackEV != null) {
                            if (feedBackEV.getText() != null) {
                                remark = feedBackEV.getText().toString();
                            }
                        }
                        if (remark != null && !remark.isEmpty()) {
                            try {
                                jsonObject.put("remark", remark);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        dislikeMsg = jsonObject.toString();

                        // The JSON string is stored as the dislike reason, and getFoodRating and
                        // showImprovementOption later parse these same keys.
                        Utility.saveFoodRating(ratingValue, this.foodEntity.getFood_Id(), dislikeMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The thanks toast and the dismissals run even if building the JSON threw.
                    Toast.makeText(getActivity(), "Thank you! Your rating submitted successfully", Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                    //Dismiss the Parent Window
                    Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("survey_rating_questions");
                    if (prev != null) {
                        DialogFragment df = (DialogFragment) prev;
                        df.dismiss();
                    }
                }
            });
        }
        return view;
    }

    /**
     * Shows and labels the four toggles without changing their selection, so choices survive
     * moving between 1 and 4 stars.
     */
    public final void setImproveOptions() {
        try {
            option1.setVisibility(View.VISIBLE);
            option1.setText("Taste");

            option2.setVisibility(View.VISIBLE);
            option2.setText("Convenience");

            option3.setVisibility(View.VISIBLE);
            option3.setText("Not filling");

            option4.setVisibility(View.VISIBLE);
            option4.setText("Others");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every selected flag so a 5-star submit records false for all improvements, then hides
     * the title and the toggles.
     */
    public final void disableOptions() {
        menuTitle.setVisibility(View.GONE);
        option1.setSelected(false);
        option2.setSelected(false);
        option3.setSelected(false);
        option4.setSelected(false);

        option1.setVisibility(View.GONE);
        option2.setVisibility(View.GONE);
        option3.setVisibility(View.GONE);
        option4.setVisibility(View.GONE);
    }

    /**
     * Restores an earlier answer. A non-empty givenRating wins; otherwise the first stored row
     * matching this client and food is used.
     */
    public final void getFoodRating(Long clientID, Long foodId) {
        String foodRating = "";
        int rating = 0;
        SaveFoodRating saveFoodRating = null;
        if (this.givenRating != null && !this.givenRating.isEmpty()) {
            foodRating = this.givenRating;
        } else {
            // Sugar ORM query on the CLIENTID and FOODID columns; first() gives null when no row
            // matches, which leaves foodRating empty.
            saveFoodRating = Select.from(SaveFoodRating.class).where(
                    Condition.prop("CLIENTID").eq(clientID), Condition.prop("FOODID").eq(foodId)).first();
            if (saveFoodRating != null) {
                foodRating = saveFoodRating.getFood_rating();
            }
        }

        if (this.ratingBar != null && foodRating != null && !foodRating.isEmpty()) {
            try {
                // An unknown label leaves rating at 0: no stars are set and the feedback field
                // stays as it was, but the toggles are still shown because 0 is not 5.
                switch (foodRating) {
                    case "LOVE":
                        rating = 5;
                        starText.setText("BEST");
                        disableOptions();
                        break;
                    case "LIKE":
                        rating = 4;
                        starText.setText("GOOD");
                        break;
                    case "OK":
                        rating = 3;
                        starText.setText("OK");
                        break;
                    case "DISLIKE":
                        rating = 2;
                        starText.setText("BAD");
                        break;
                    case "DISCARD":
                        rating = 1;
                        starText.setText("WORST");
                        break;
                }

                ratingSelected = rating;
                if (rating != 5) {
                    menuTitle.setVisibility(View.VISIBLE);
                    setImproveOptions();
                    // Toggle states come only from a stored row, since a passed-in label carries
                    // no flags.
                    if ((this.givenRating == null || this.givenRating.isEmpty()) && saveFoodRating != null) {
                        showImprovementOption(saveFoodRating);
                    }
                }

                // Star count and the feedback field change only for a recognised label.
                if (rating > 0) {
                    this.ratingBar.setCount(rating);

                    if (feedBackEV != null) {
                        feedBackEV.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The remark is restored from the stored row's JSON; optString gives "" when the key is
        // absent, which leaves the field untouched.
        if (feedBackEV != null && (this.givenRating == null || this.givenRating.isEmpty()) && saveFoodRating != null) {
            String disLikeReason = saveFoodRating.getDislike_reason();
            if (disLikeReason != null && !disLikeReason.isEmpty()) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(disLikeReason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    String remark = jsonObject.optString("remark");
                    if (remark != null && !remark.isEmpty()) {
                        feedBackEV.setText(remark);
                    }
                }
            }
        }
    }

    /**
     * optBoolean gives false for a missing key, so an absent flag shows as an unselected toggle.
     * Background and flag are set together, matching the click handlers.
     */
    public final void showImprovementOption(SaveFoodRating saveFoodRating) {
        String disLikeReason = saveFoodRating.getDislike_reason();
        if (disLikeReason != null && !disLikeReason.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(disLikeReason);
                boolean improve_taste = jsonObject.optBoolean("improve_taste");
                if (improve_taste) {
                    option1.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option1.setSelected(true);
                } else {
                    option1.setBackgroundResource(R.drawable.textview_rounded);
                    option1.setSelected(false);
                }

                boolean improve_convenience = jsonObject.optBoolean("improve_convenience");
                if (improve_convenience) {
                    option2.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option2.setSelected(true);
                } else {
                    option2.setBackgroundResource(R.drawable.textview_rounded);
                    option2.setSelected(false);
                }

                boolean improve_not_filling = jsonObject.optBoolean("improve_not_filling");
                if (improve_not_filling) {
                    option3.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option3.setSelected(true);
                } else {
                    option3.setBackgroundResource(R.drawable.textview_rounded);
                    option3.setSelected(false);
                }

                boolean improve_others = jsonObject.optBoolean("improve_others");
                if (improve_others) {
                    option4.setBackgroundResource(R.drawable.textview_orange_rounded);
                    option4.setSelected(true);
                } else {
                    option4.setBackgroundResource(R.drawable.textview_rounded);
                    option4.setSelected(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports this screen's name each time the dialog comes to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("FoodRatingPopUpFragment");
    }
}
