/*
 * Dialog for picking the audio language of a challenge's video. The names come from JSON that
 * AppPreference keeps under "challengeDay" plus the challengeId argument; setAudioLanguage turns
 * its "languages_details" array into the Subtitle rows shown by LanguageAdapter. selectedLanguage
 * is the shared state: the adapter seeds it from the "languageSelected" preference, row checkbox
 * clicks change it, and the set button saves it through setPostLanguage, sends it to
 * MainController and then notifies the optional DialogDismissListner.
 */
package com.jalvotia.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.listeners.DialogDismissListner;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioDialogFragment extends DialogFragment {

    public Context context;
    public Typeface latoBoldTypeface;
    public Typeface latoRegularTypeface;
    public Typeface latoSemiboldTypeface;
    public ListView languageListView;
    public List<String> languageList;
    public List<Subtitle> languageModelList;
    public String selectedLanguage = "";
    public int challengeId;
    public DialogDismissListner dialogDismissListener;
    public LayoutInflater mInflater;

    /**
     * The framework recreates fragments through this no-argument constructor, which leaves
     * dialogDismissListener null; the set button checks for that.
     */
    public AudioDialogFragment(){
    }

    @SuppressLint("ValidFragment")
    public AudioDialogFragment(DialogDismissListner dialogDismissListener){
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_audio_dialog, container, false);
        context = this.getContext();
        // Kept so the adapter inflates its rows with the same inflater.
        mInflater = inflater;
        latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("challengeId")){
                challengeId = bundle.getInt("challengeId");
            }
        }

        if (getDialog()!= null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                // A transparent background inset by 40 pixels on each side leaves a see-through
                // margin around the dialog's content.
                ColorDrawable inset = new ColorDrawable(Color.TRANSPARENT);
                window.setBackgroundDrawable(new InsetDrawable(inset, 40));
            }
        }

        TextView audioTxt = view.findViewById(R.id.audio_text_view);
        audioTxt.setTypeface(latoBoldTypeface, Typeface.BOLD);
        languageListView = view.findViewById(R.id.audio_list_view);
        TextView closeTagsButton = view.findViewById(R.id.close);
        TextView setButton = view.findViewById(R.id.ok);

        // With no stored data for this challenge, setAudioLanguage does nothing and the list gets
        // no adapter.
        String challengeDayData = AppPreference.getString("challengeDay" + challengeId, context);
        setAudioLanguage(challengeDayData);

        setButton.setOnClickListener(v -> {
            setPostLanguage();
            if (dialogDismissListener != null) {
                dialogDismissListener.onDialogDismiss(true);
            }
            dismiss();
        });

        // Closing skips setPostLanguage and the listener, so a choice changed in the list is not
        // saved.
        closeTagsButton.setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Builds languageList only when the array has two or more entries; with fewer it stays null
     * and the loop guard below yields an empty row list.
     */
    public final void setAudioLanguage(String challengeDayData) {

        if ((challengeDayData != null) && (!challengeDayData.isEmpty())) {

            try {
                String preferredLanguage = "";
                JSONObject jsonObject = new JSONObject(challengeDayData);
                JSONObject videoObject = jsonObject.optJSONObject("video_details");
                if (videoObject != null) {
                    preferredLanguage = videoObject.optString("preferred_language");
                    JSONArray jsonArray = videoObject.optJSONArray("languages_details");
                    if ((jsonArray != null) && (jsonArray.length()>1)) {
                        languageList = new ArrayList<>();
                        for (int i = 0; i<jsonArray.length(); i++){
                            JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                            if (jsonObject1 != null) {
                                // An entry is labeled "English" when its "languages" value equals
                                // "En" ignoring case, and "Hindi" for any other value, including a
                                // missing one.
                                if ("En".equalsIgnoreCase(jsonObject1.optString("languages"))) {
                                    languageList.add("English");
                                } else {
                                    languageList.add("Hindi");
                                }
                            }
                        }
                    }
                }

                // The server's preferred language only fills the preference when none is stored
                // yet, so an earlier choice wins; this must run before the adapter is built,
                // because its constructor reads this preference.
                String cLanguage = AppPreference.getString("languageSelected", context);
                if (cLanguage == null) {
                    if ((preferredLanguage != null) && (!preferredLanguage.isEmpty())) {
                        AppPreference.putString("languageSelected", preferredLanguage, context);
                    }
                }

                languageModelList = new ArrayList<>();
                Subtitle subtitle;
                for (int i = 0; languageList != null && i < languageList.size(); i++) {
                    subtitle = new Subtitle(languageList.get(i));
                    languageModelList.add(subtitle);
                }
                LanguageAdapter adapterLanguages = new LanguageAdapter(context, R.layout.subtitle_list_item, languageModelList);
                languageListView.setAdapter(adapterLanguages);

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    public class Subtitle {
        public String name;

        public Subtitle(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public class LanguageAdapter extends ArrayAdapter<Subtitle> {

        public final int resId;

        /**
         * Keeps the given list as languageModelList and loads the saved choice, turning a missing
         * preference into "" so getView's equalsIgnoreCase never runs on null.
         */
        public LanguageAdapter(Context context2, int resId, List<Subtitle> list) {
            super(context2, resId, list);
            languageModelList = list;
            this.resId = resId;
            selectedLanguage = AppPreference.getString("languageSelected", context);
            if (selectedLanguage == null) {
                selectedLanguage = "";
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag instead of looking up their
            // views again.
            if (convertView == null) {
                convertView = mInflater.inflate(this.resId, parent, false);
                holder = new ViewHolder();
                holder.txtTitle = convertView.findViewById(R.id.txtTitle);
                holder.checkBox = convertView.findViewById(R.id.valueSelected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Subtitle rowItem = languageModelList.get(position);
            holder.checkBox.setTag(position);
            holder.txtTitle.setText(rowItem.getName());
            // The check state comes from selectedLanguage rather than the CheckBox's own state, so
            // a recycled row shows the right value.
            holder.checkBox.setChecked(selectedLanguage.equalsIgnoreCase(languageList.get(position)));
            // A new listener is bound for each position, so a recycled checkbox acts for its
            // current row.
            holder.checkBox.setOnClickListener(onStateChangedListener(holder.checkBox, position));
            return convertView;
        }

        public class ViewHolder {
            public CheckBox checkBox;
            public TextView txtTitle;
        }

        /**
         * Checking a row makes its name the selection and unchecking clears it to "";
         * notifyDataSetChanged then redraws every row, which unchecks any row whose name no longer
         * matches.
         */
        public final View.OnClickListener onStateChangedListener(final CheckBox checkBox, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox.isChecked()) {
                        selectedLanguage = languageList.get(position);
                    }  else {
                        selectedLanguage = "";
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }

    public final void setPostLanguage() {
        // After an uncheck the empty string is stored and sent as the language.
        AppPreference.putString("languageSelected", selectedLanguage, context);

        Map dataMap = new HashMap<>();
        dataMap.put("language", selectedLanguage);
        // MainController gets action 187, the map and a new UIHandler; UIHandler hands each
        // message straight to Handler's default handling.
        MainController.getMainController().processAction(187, new UIHandler(), dataMap);
    }

    public class UIHandler extends Handler {

        private UIHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("AudioDialogFragment");
    }

}
