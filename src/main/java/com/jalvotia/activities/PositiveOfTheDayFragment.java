/*
 * Shows a fixed two-section checklist of positive statements for the day, lets the user tick rows,
 * keeps today's ticks in AppPreference, and can share them with an image fetched through
 * MainController. onCreateView restores today's ticks into checkedValue and the PositiveOfTheDay
 * flags, and CustomAdapters then keeps both in step as check boxes change. savePositiveObj turns
 * checkedValue into a stored key set, a day stamp and a JSON record, and it runs before every
 * navigation, on submit, on share and in onPause. Sharing sends action 141 with uiHandler as the
 * callback, and UIhandler builds the share intent from the returned image bytes and positiveMsg.
 */
package com.jalvotia.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Question;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must implement FragmentInteractionListener, which onAttach checks, and the navigation
 * and back handlers also cast the activity to HomeActivity.
 */
public class PositiveOfTheDayFragment extends Fragment{
	public FragmentInteractionListener homeScreenListener;
	public SessionManager session;
	public Context context;
	/**
	 * The same list object is handed to CustomAdapters, so selection flags set by the adapter are
	 * visible here.
	 */
	public List<PositiveOfTheDay> list = new ArrayList<>();
	public String currentLanguage;
	/**
	 * Ticked rows stored as "answN:text", where N is the 1-based row position with the section
	 * header rows counted. Insertion order is tick order, and that order drives positiveMsg.
	 */
	public List<String> checkedValue;
	/**
	 * Keys saved earlier today, read once in onCreateView, or null on a new day. savePositiveObj
	 * compares against it to decide whether POSITIVE_QUICK is rewritten.
	 */
	public Set<String> positiveSet;
	public EditText comment;
	/**
	 * Day of month, Calendar's zero-based month and year joined by dashes. Only equality with the
	 * stored stamp matters, to tell whether saved ticks belong to today.
	 */
	public String dateStr;
	public UIhandler uiHandler;
	/**
	 * Rebuilt by the check box listener and read only by UIhandler to fill the share text. It
	 * stays null until the first check change.
	 */
	public StringBuilder positiveMsg = null;
	public ProgressDialog progressDialog;
	public String commentStr = "";
	/**
	 * The first POSITIVE question, serialised into each saved record. It stays null when no such
	 * question exists.
	 */
	public Question tlQuestionAssign;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_positive_of_the_day, container, false);

		Calendar c = Calendar.getInstance();
		c.get(Calendar.HOUR_OF_DAY);
		dateStr = c.get(Calendar.DAY_OF_MONTH)+"-"+c.get(Calendar.MONTH)+"-"+c.get(Calendar.YEAR);
		comment = rootView.findViewById(R.id.leave_comment);
		context = getContext();
        session = new SessionManager(context);// new Session manager
		currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
		AppPreference.putBoolean("isFromQuickLog",true,context);

		uiHandler = new UIhandler(context);

		checkedValue = new ArrayList<>();

		ListView listView = rootView.findViewById(R.id.positive_of_the_day_list);
		// Answers stored on another day are discarded
		if(!dateStr.equals(AppPreference.getString("positiveOfTheDayDate",context)))
		{
			positiveSet = null;
			// Clearing the stored keys means a save later today starts from an empty set rather
			// than yesterday's.
			AppPreference.clearKeyData("positiveOfTheDayValue",context);
		}else {
			positiveSet = AppPreference.getStringSet("positiveOfTheDayValue",context);
		}
		list = getPositiveOfTheDayList();
		// Restored keys use the same "answN" numbering as the check box listener.
		if(positiveSet!=null) {
			for (int i = 0; i < list.size(); i++) {
				if (positiveSet.contains("answ"+(i+1))) {
					list.get(i).setSelected(true);
					// Builds the same "answN:text" entry the listener would add, so the listener's
					// contains check finds it and adds no duplicate when the row binds.
					checkedValue.add("answ"+(i+1)+":"+list.get(i).getName());
				}
			}
		}
		listView.setAdapter(new CustomAdapters<>(getActivity(), R.layout.positive_of_the_day_listview_item, list));

		Button submitBtn = (Button) rootView.findViewById(R.id.positive_of_the_day_submit);
		Button shareBtn = rootView.findViewById(R.id.positive_of_the_day_share);

		TextView headView = rootView.findViewById(R.id.titleHead);
		ImageView imgExercise = rootView.findViewById(R.id.exercise);
		ImageView imgWater = rootView.findViewById(R.id.water);
		ImageView imgSleep = rootView.findViewById(R.id.sleep);
		ImageView imgStress = rootView.findViewById(R.id.stress);
		ImageView imgWeight = rootView.findViewById(R.id.weight);
		ImageView imgPositive = rootView.findViewById(R.id.positive);

		headView.setVisibility(View.VISIBLE);

		// Only the first match is used. With none, Gson writes the question as the JSON literal
		// null.
		List<Question> questionList = Question.findByQuestionType("POSITIVE");
		if(questionList.size() > 0 ){
			tlQuestionAssign = questionList.get(0);
		}

		// Hides the title on any focus change, gain or loss, since hasFocus is not checked.
		// Nothing here shows it again while this view lives.
		comment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				headView.setVisibility(View.GONE);
			}
		});

		TextView prviousTextView = rootView.findViewById(R.id.previous_text_view);
		// Each navigation handler saves before handing control to HomeActivity, so ticks are
		// stored even if this view is not shown again.
		prviousTextView.setOnClickListener(v -> {
			savePositiveObj();
			Fragment newFragment = new SleepTrackerFrag();
			((HomeActivity)getActivity()).startNewFragmentNoBack(newFragment,"sleep");
		});

		TextView nextTextView = rootView.findViewById(R.id.next_text_view);
		// The previous and next arrows lead to the sleep and stress screens, the same targets as
		// the sleep and stress icons.
		nextTextView.setOnClickListener(v -> {
			savePositiveObj();
			Fragment newFragment = new StressTrackerFrag();
			((HomeActivity)getActivity()).startNewFragmentNoBack(newFragment,"stress");
		});

		// Marks the positive icon as the current screen in the tracker strip. The other icons
		// navigate away.
		imgPositive.setImageDrawable(getResources().getDrawable(R.drawable.positive_new_selected));
		imgExercise.setOnClickListener(v -> {
			savePositiveObj();
			Fragment newFragment = new ExerciseTrackerFrag();
			((HomeActivity)getActivity()).startNewFragmentNoBack(newFragment,"exercise");
		});
		imgWater.setOnClickListener(v -> {
			savePositiveObj();
			Fragment newFragment = new WaterTrackerFrag();
			((HomeActivity)getActivity()).startNewFragmentNoBack(newFragment,"water");
		});
		imgSleep.setOnClickListener(v -> {
			savePositiveObj();
			Fragment newFragment = new SleepTrackerFrag();
			((HomeActivity)getActivity()).startNewFragmentNoBack(newFragment,"sleep");
		});
		imgStress.setOnClickListener(v -> {
			savePositiveObj();
			Fragment newFragment = new StressTrackerFrag();
			((HomeActivity)getActivity()).startNewFragmentNoBack(newFragment,"stress");
		});
		imgWeight.setOnClickListener(v -> {
			savePositiveObj();
			// The weight analysis screen is opened with "quickview" set to true in its arguments.
			Bundle bundle = new Bundle();
			bundle.putBoolean("quickview",true);
			Fragment newFragment = new WeightTrackerAnalysis();
			newFragment.setArguments(bundle);
			((HomeActivity)getActivity()).startNewFragmentNoBack(newFragment,"WeightTrackerAnalysis");
		});
		submitBtn.setOnClickListener(v -> {
			// At least one tick is required. With an empty list nothing is saved and only a toast
			// is shown.
			if (checkedValue == null || checkedValue.isEmpty()) {
				Toast.makeText(getContext(), getString(R.string.please_select_at_least_one_answer), Toast.LENGTH_SHORT).show();
			} else {
				savePositiveObj();
				// All logs are saved and this screen is popped only when Utility.isWeightCorrect
				// passes. Otherwise the user stays here, with the ticks already stored by
				// savePositiveObj.
				if(Utility.isWeightCorrect(context))
				{
					Utility.commonSaveAll(context);
					if (getActivity() instanceof HomeActivity) {
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			}
		});
		// Share is offered only when the isPostAllow preference is true. Otherwise the button is
		// hidden and gets no listener.
		if(AppPreference.getBoolean("isPostAllow",context)){
			shareBtn.setVisibility(View.VISIBLE);
			shareBtn.setOnClickListener(view -> {
				if (checkedValue == null || checkedValue.isEmpty()) {
					Toast.makeText(getContext(), getString(R.string.please_select_at_least_one_answer), Toast.LENGTH_SHORT).show();
				} else {
					savePositiveObj();
					shareExternal();
				}
			});
		}else{
			shareBtn.setVisibility(View.GONE);
		}

		// The callback is registered against the view lifecycle, so it goes away with the view.
		// When there are unsubmitted changes, Utility shows an alert instead of popping.
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {
				if(Utility.isNotSubmitted(context))
				{
					Utility.submitChangeAlert(context);
				}else {
					((HomeActivity)context).getSupportFragmentManager().popBackStack();
				}
			}
		};
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
		return rootView;
	}

	/**
	 * Logs the click, shows a blocking progress dialog and saves all logs, then requests action
	 * 141 with the gender initial. UIhandler dismisses the dialog and starts the share when the
	 * reply arrives.
	 */
	public final void shareExternal(){
		Utility.postEventTracker("positive_share","CLICK",context);
		Map<String,String> map = new HashMap<>();
		// Only the first character of the stored gender is sent, lower-cased. For example, a value
		// beginning with "F" is sent as "f".
		map.put("gender",String.valueOf(AppPreference.getString("gender",getActivity()).charAt(0)).toLowerCase());
		progressDialog = ProgressDialog.show(context, "Please wait", "Loading...");
		Utility.commonSaveAll(context);
		MainController.getMainController().processAction(141, uiHandler,map);
	}

	@Override
	public void onPause() {
		// Saving here covers leaving by back press, the home key or a system interruption, not
		// only by the buttons.
		savePositiveObj();
		super.onPause();
	}

	/**
	 * Binds each PositiveOfTheDay row to a check box and text, and writes check changes back into
	 * the row's flag and into the fragment's checkedValue and positiveMsg. The type parameter M is
	 * not used by its code.
	 */
	public class CustomAdapters<M> extends ArrayAdapter<PositiveOfTheDay> {

		public final Context context;
		public final List<PositiveOfTheDay> listArr;

		public class ViewHolder {
			public CheckBox checkBox;
			public TextView contentTextView;
		}

		public CustomAdapters(FragmentActivity context, int resourceId, List<PositiveOfTheDay> listArr) {
			super(context, resourceId, listArr);
			this.context = context;
			this.listArr = listArr;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CustomAdapters<M>.ViewHolder holder;

			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are inflated once and then reused through the ViewHolder kept in the tag, so
			// every bind must reset the listener, visibility, text size, typeface and check state.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.positive_of_the_day_listview_item, parent, false);
				holder = new ViewHolder();
				holder.contentTextView = convertView.findViewById(R.id.content_text_view);
				holder.checkBox = convertView.findViewById(R.id.check_box);
				convertView.setTag(holder);
			} else {
				holder = (CustomAdapters<M>.ViewHolder) convertView.getTag();
			}

			// A new listener is set on each bind so that it captures this position. The key for
			// row index 1 is "answ2", because the header at index 0 is counted too.
			holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                String stringData = "";
                stringData = "answ"+(position+1)+":";
                stringData = stringData + listArr.get(position).getName();
                listArr.get(position).setSelected(isChecked);
                if (isChecked) {
                    // The contains guard stops duplicates when setChecked(true) fires for a row
                    // already listed, such as one restored from preferences.
                    if(!checkedValue.contains(stringData))
                        checkedValue.add(stringData);
                } else {
                    checkedValue.remove(stringData);
                }
                JSONObject selectedJson = new JSONObject();
                JSONObject nameSelectNameValue = new JSONObject();
                // positiveMsg is rebuilt from scratch on every change. It joins the selected texts
                // in tick order with no separator.
                positiveMsg = new StringBuilder();
                if (checkedValue != null && !checkedValue.isEmpty()) {
                    for (int i = 0; i < checkedValue.size(); i++) {
                        // Splitting on ":" leaves the text whole at index 1, because none of the
                        // list texts contains a colon.
                        String[] strValue = checkedValue.get(i).split(":");
                        try {
                            nameSelectNameValue.put(strValue[0], strValue[1]);
                            positiveMsg.append(strValue[1]);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    selectedJson.put("name_selected", nameSelectNameValue);
                    selectedJson.put("comments", comment.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

            String name = listArr.get(position).getName();
            // Section headers have no check box and a larger, bold title
            if ("Results".equalsIgnoreCase(name) || "Efforts".equalsIgnoreCase(name)) {
                holder.checkBox.setVisibility(View.GONE);
                holder.contentTextView.setTextSize(20);
                holder.contentTextView.setTypeface(null, Typeface.BOLD);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.contentTextView.setTextSize(16);
                holder.contentTextView.setTypeface(null, Typeface.NORMAL);
            }

            // For Hindi, the text comes from a parallel list built on each bind, with the same 23
            // positions and headers at 0 and 10. The stored keys and checkedValue still use the
            // English text from listArr.
            if ("hi".equalsIgnoreCase(currentLanguage)) {
                holder.contentTextView.setText(getPositiveOfTheDayListHindi().get(position).getName());
            } else {
                holder.contentTextView.setText(listArr.get(position).getName());
            }
            // This must run after the listener is attached at the step that sets it. Setting the
            // check fires that listener, which keeps checkedValue in step with the row. On a
            // recycled row, the old position's listener has already been replaced by then.
            holder.checkBox.setChecked(listArr.get(position).isSelected());
            return convertView;
		}
	}

	/**
	 * Appends the 23 English rows to the list field and returns that same list. "Efforts" sits at
	 * index 0 and "Results" at index 10, and their positions still count in the answN keys.
	 */
	public final List<PositiveOfTheDay> getPositiveOfTheDayList() {
		if (list == null) { list = new ArrayList<>(); }
		list.add(new PositiveOfTheDay("Efforts"));
		list.add(new PositiveOfTheDay("I resisted my food monster today."));
		list.add(new PositiveOfTheDay("I did not listen to my little voice."));
		list.add(new PositiveOfTheDay("I am able to maintain a good health score."));
		list.add(new PositiveOfTheDay("I ate healthy in a party or a restaurant."));
		list.add(new PositiveOfTheDay("I ate more than 5 free foods today."));
		list.add(new PositiveOfTheDay("I am exercising."));
		list.add(new PositiveOfTheDay("I am developing healthy habits."));
		list.add(new PositiveOfTheDay("Health has become my top priority."));
		list.add(new PositiveOfTheDay("I don’t require so much willpower now to eat healthy."));
		list.add(new PositiveOfTheDay("Results"));
		list.add(new PositiveOfTheDay("I got complements."));
		list.add(new PositiveOfTheDay("I feel more confident!"));
		list.add(new PositiveOfTheDay("I am losing inches."));
		list.add(new PositiveOfTheDay("I am able to fit into older clothes."));
		list.add(new PositiveOfTheDay("I feel more energetic."));
		list.add(new PositiveOfTheDay("I feel lighter and healthier."));
		list.add(new PositiveOfTheDay("I am happier!"));
		list.add(new PositiveOfTheDay("My disease parameter shows improvement"));
		list.add(new PositiveOfTheDay("My stress has gone down"));
		list.add(new PositiveOfTheDay("I am rediscovering myself."));
		list.add(new PositiveOfTheDay("I feel inspired."));
		list.add(new PositiveOfTheDay("My skin is glowing."));
		return list;
	}

	/**
	 * Returns a new local list on each call, index-aligned with the English list so that getView
	 * can look up a text by position.
	 */
	public final List<PositiveOfTheDay> getPositiveOfTheDayListHindi() {
		List<PositiveOfTheDay> list = new ArrayList<>();
		list.add(new PositiveOfTheDay("\u0915\u094b\u0936\u093f\u0936"));
		list.add(new PositiveOfTheDay("\u0906\u091c \u092e\u0948\u0902\u0928\u0947 \u0905\u092a\u0928\u0947 \u092b\u0942\u0921 \u092e\u0949\u0928\u094d\u0938\u094d\u091f\u0930 \u0915\u094b \u0930\u0947\u095b\u093f\u0938\u094d\u091f \u0915\u093f\u092f\u093e\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902\u0928\u0947 \u0905\u092a\u0928\u0947 \u092e\u0928 \u0915\u0940 \u0906\u0935\u093e\u095b \u0928\u0939\u0940\u0902 \u0938\u0941\u0928\u0940\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902\u0928\u0947 \u0905\u091a\u094d\u091b\u093e \u0939\u0947\u0932\u094d\u0925 \u0938\u094d\u0915\u094b\u0930 \u092e\u0948\u0902\u091f\u0947\u0928 \u0915\u093f\u092f\u093e\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902\u0928\u0947 \u092a\u093e\u0930\u094d\u091f\u0940 \u092e\u0947\u0902 \u092f\u093e \u0930\u0948\u0938\u094d\u091f\u094c\u0930\u0947\u0902\u091f \u092e\u0947\u0902 \u0939\u0947\u0932\u094d\u0925\u0940 \u0916\u093e\u0928\u093e \u0916\u093e\u092f\u093e\u0964"));
		list.add(new PositiveOfTheDay("\u0906\u091c \u092e\u0948\u0902\u0928\u0947 5 \u0938\u0947 \u095b\u094d\u092f\u093e\u0926\u093e \u092b\u094d\u0930\u0940 \u092b\u0942\u0921\u094d\u0938 \u0916\u093e\u090f\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902\u0928\u0947 \u090f\u0915\u094d\u0938\u0930\u094d\u0938\u093e\u0907\u095b \u0915\u0940\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0947\u0930\u0940 \u0906\u0926\u0924\u0947\u0902 \u0939\u0947\u0932\u094d\u0925\u0940 \u092c\u0928 \u0930\u0939\u0940\u0902 \u0939\u0948\u0902\u0964"));
		list.add(new PositiveOfTheDay("\u0939\u0947\u0932\u094d\u0925 \u092e\u0947\u0930\u0940 \u091f\u0949\u092a \u092a\u094d\u0930\u093e\u092f\u094b\u0930\u093f\u091f\u0940 \u092c\u0928 \u0917\u0908 \u0939\u0948\u0964"));
		list.add(new PositiveOfTheDay("\u0905\u092c \u092e\u0941\u091d\u0947 \u0939\u0947\u0932\u094d\u0925\u0940 \u0916\u093e\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f \u0909\u0924\u0928\u0940 \u095b\u094d\u092f\u093e\u0926\u093e \u0935\u093f\u0932\u092a\u093e\u0935\u0930 \u0928\u0939\u0940\u0902 \u0932\u0917\u0924\u0940 \u0939\u0948\u0964"));
		list.add(new PositiveOfTheDay("\u0930\u093f\u095b\u0932\u094d\u091f\u094d\u0938"));
		list.add(new PositiveOfTheDay("\u092e\u0941\u091d\u0947 \u0915\u0949\u092e\u094d\u092a\u094d\u0932\u093f\u092e\u0947\u0902\u091f\u094d\u0938 \u092e\u093f\u0932\u0947\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902 \u095b\u094d\u092f\u093e\u0926\u093e \u0915\u0949\u0928\u094d\u092b\u093f\u0921\u0947\u0902\u091f \u092e\u0939\u0938\u0942\u0938 \u0915\u0930\u0924\u093e \u0939\u0942\u0901!"));
		list.add(new PositiveOfTheDay("\u092e\u0947\u0930\u093e \u0907\u0902\u091a\u0947\u0938 \u0932\u0949\u0938 \u0939\u094b \u0930\u0939\u093e \u0939\u0948\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0941\u091d\u0947 \u092e\u0947\u0930\u0947 \u092a\u0941\u0930\u093e\u0928\u0947 \u0915\u092a\u095c\u0947 \u092b\u093f\u091f \u092c\u0948\u0920 \u0930\u0939\u0947\u0902 \u0939\u0948\u0902\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902 \u095b\u094d\u092f\u093e\u0926\u093e \u090f\u0928\u0930\u094d\u091c\u0947\u091f\u093f\u0915 \u092e\u0939\u0938\u0942\u0938 \u0915\u0930\u0924\u093e \u0939\u0942\u0901\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902 \u0939\u0932\u094d\u0915\u093e \u0914\u0930 \u095b\u094d\u092f\u093e\u0926\u093e \u0939\u0947\u0932\u094d\u0925\u0940 \u092e\u0939\u0938\u0942\u0938 \u0915\u0930\u0924\u093e \u0939\u0942\u0901\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902 \u095b\u094d\u092f\u093e\u0926\u093e \u0916\u0941\u0936 \u0930\u0939\u0928\u0947 \u0932\u0917\u093e \u0939\u0942\u0901!"));
		list.add(new PositiveOfTheDay("\u092e\u0947\u0930\u0947 \u0921\u093f\u091c\u093c\u0940\u091c\u093c \u092a\u0948\u0930\u093e\u092e\u093f\u091f\u0930 \u092e\u0947\u0902 \u0907\u092e\u094d\u092a\u094d\u0930\u0942\u0935\u092e\u0947\u0902\u091f \u0926\u093f\u0916 \u0930\u0939\u0940 \u0939\u0948"));
		list.add(new PositiveOfTheDay("\u092e\u0947\u0930\u093e \u0938\u094d\u091f\u094d\u0930\u0948\u0938 \u0915\u092e \u0939\u094b \u0917\u092f\u093e \u0939\u0948"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902 \u0905\u092a\u0928\u0947 \u0906\u092a \u0915\u094b \u0930\u093f\u0921\u093f\u0938\u094d\u0915\u0935\u0930 \u0915\u0930 \u0930\u0939\u093e \u0939\u0942\u0901\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0948\u0902 \u0907\u0928\u094d\u0938\u092a\u093e\u0907\u0930\u094d\u0921 \u092e\u0939\u0938\u0942\u0938 \u0915\u0930\u0924\u093e \u0939\u0942\u0901\u0964"));
		list.add(new PositiveOfTheDay("\u092e\u0947\u0930\u0940 \u0938\u094d\u0915\u093f\u0928 \u0917\u094d\u0932\u094b \u0915\u0930 \u0930\u0939\u0940 \u0939\u0948\u0902\u0964"));

		return list;
	}

	/**
	 * One checklist row, with a fixed text and a mutable selected flag that the adapter reads on
	 * bind and updates on check changes.
	 */
	public static class PositiveOfTheDay {
		public final String name;
		public boolean selected;

		public PositiveOfTheDay(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	/**
	 * Writes nothing when no row is ticked, so values from an earlier save stay. Otherwise it
	 * stores the set of answN keys and today's stamp, and builds {question,
	 * stringToBeInserted:{answN:text, comment}}. For example, ticking rows 1 and 3 on a new day
	 * gives the keys {answ2, answ4}, which differ from a null positiveSet, so the record is
	 * stored.
	 */
	public final void savePositiveObj(){
		Gson gson = new Gson();
		JSONObject json = new JSONObject();
		try {
			// The question is stored as a Gson JSON string inside the object, not as a nested
			// object.
			json.put("question",gson.toJson(tlQuestionAssign));
			JSONObject selectedJson = new JSONObject();
			Set<String> ansValue = new HashSet<>();
			if(checkedValue!=null && !checkedValue.isEmpty()) {
				for (int i = 0; i < checkedValue.size(); i++) {
					String[] strValue = checkedValue.get(i).split(":");
					try {
						selectedJson.put(strValue[0], strValue[1]);
						ansValue.add(strValue[0]);
					} catch (JSONException e) {
						FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
					}
				}
				AppPreference.putStringSet("positiveOfTheDayValue",ansValue,context);
				AppPreference.putString("positiveOfTheDayDate",dateStr,context);
				selectedJson.put("comment",comment.getText().toString());
				json.put("stringToBeInserted",selectedJson);
				// positiveSet is not updated here, so every save this session compares against the
				// set loaded in onCreateView. A change to the comment alone leaves the key set
				// equal and does not rewrite the record.
				if(!ansValue.equals(positiveSet)) {
					AppPreference.putString("POSITIVE_QUICK", json.toString(), context);
				}
			}
		}catch (Exception e){
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Handles the reply to action 141 on the thread that created it. Here that is the main thread
	 * in onCreateView, because Handler's no-argument constructor takes the current thread's
	 * Looper.
	 */
	public class UIhandler extends Handler {

		public final Context context;

		public UIhandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(final Message msg) {
			Bundle msgData;
			byte[] imageData;
			switch (msg.what) {
				case 141:
					// The dialog is dismissed before the activity check, so it does not stay up
					// after the fragment has been detached.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (getActivity() != null) {
						msgData = msg.getData();
						imageData = msgData.getByteArray("data");
						// Nothing is shared when the reply has no byte array under "data".
						if (imageData != null) {
							String shareContent = "";
							String postContent = (String) Utility.getClientMessages().get("share_positive");
							// When the share_positive client message is missing or lacks the
							// _positives_ placeholder, the share text is empty but the image is
							// still sent.
							if(postContent != null && postContent.contains("_positives_")) {
								shareContent = postContent.replace("_positives_",positiveMsg.toString());
							}
							try {
								final Bitmap bitmap = BitmapFactory
										.decodeByteArray(imageData, 0, imageData.length);
								// The bitmap goes to Utility to get a Uri for EXTRA_STREAM. Any
								// failure here or in starting the chooser is recorded in
								// Crashlytics, and the share is dropped.
								Uri uri = Utility.getUriForImage(context, bitmap);
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("image/jpeg");
								share.putExtra(Intent.EXTRA_SUBJECT, "Possible offer");
								share.putExtra(Intent.EXTRA_TEXT, shareContent);
								share.putExtra(Intent.EXTRA_STREAM, uri);
								context.startActivity(Intent.createChooser(share, context.getString(R.string.share_with_friends)));
							} catch(Exception e){
								FirebaseCrashlytics.getInstance().recordException(e);
								e.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

    @Override
    public void onResume() {
		super.onResume();
		// Reports this screen name on every resume, including a return from the share chooser.
		Utility.setScreenName("PositiveOfTheDayFragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails at attach time when the host does not implement
            // FragmentInteractionListener, and the rethrown exception carries the message shown.
            homeScreenListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement onDashBoardJalvotiaListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to the old activity.
        homeScreenListener = null;
    }

}
