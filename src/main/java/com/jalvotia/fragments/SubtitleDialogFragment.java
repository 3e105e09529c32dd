/*
 * Shows a dialog that lets the user pick one subtitle language, or "None", for the video of one
 * challenge day, and saves that choice. onCreateView reads the day's post JSON from AppPreference
 * using the challengeId argument and passes it to setVideoSubtitle, which fills subtitleList and
 * attaches a SubtitleAdapter. The adapter's constructor works out the preselected row from the
 * stored "selectedSubtitle" URL. Checkbox taps update selectedSubtitlePosition, and OK hands that
 * position to setPostSubtitle, which stores the chosen URL and sends action 189 through
 * MainController.
 */
package com.jalvotia.fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvotia.controllers.MainController;
import com.jalvotia.controllers.R;
import com.jalvotia.utils.AppPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleDialogFragment extends DialogFragment {

    /**
     * Language names in the same order as the "subtitle_details" array, followed by a trailing
     * "None". Because the order matches, a row position can be used directly as an index into that
     * array.
     */
    public List<String>subtitleList;
    public List<Subtitle>subtitleLanguageList;
    public ListView subtitleListView;
    public Context context;
    public LayoutInflater mInflater;
    /**
     * -1 means no row is checked. The adapter constructor and the checkbox listeners write it, and
     * setPostSubtitle reads it.
     */
    public int selectedSubtitlePosition = -1;
    public String selectedLanguage = "";
    /**
     * Stays 0 when the "challengeId" argument is missing, so the preference key read below becomes
     * "challengeDay0".
     */
    public int challengeId;
    public Typeface latoBoldTypeface, latoRegularTypeface,latoSemiboldTypeface;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_subtitle_dialog, container, false);
        context = getContext();
        mInflater = inflater;

        latoBoldTypeface = ResourcesCompat.getFont(context, R.font.lato_bold);
        latoRegularTypeface = ResourcesCompat.getFont(context, R.font.lato_regular);
        latoSemiboldTypeface = ResourcesCompat.getFont(context, R.font.lato_semibold);

        Bundle bundle = getArguments();
        if(bundle != null && bundle.containsKey("challengeId")) {
            challengeId = bundle.getInt("challengeId");
        }

        // Makes the dialog window transparent with a 40-pixel inset on each side, so only the
        // inflated layout shows, with a margin around it.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
                InsetDrawable insetDrawable = new InsetDrawable(background, 40);
                window.setBackgroundDrawable(insetDrawable);
            }
        }
        TextView subtitleHeader = view.findViewById(R.id.subtitle_text_view);

        subtitleHeader.setTypeface(latoBoldTypeface, Typeface.BOLD);

        subtitleListView = view.findViewById(R.id.subtitle_list_view);

        TextView closeButton = view.findViewById(R.id.close);
        TextView okButton = view.findViewById(R.id.ok);

        // The OK listener captures the same JSON string and parses it again when tapped, rather
        // than reusing the parsed list.
        String postDetail = AppPreference.getString("challengeDay" + challengeId, context);
        setVideoSubtitle(postDetail);

        okButton.setOnClickListener(v -> {
            setPostSubtitle(postDetail);
            dismiss();
        });

        closeButton.setOnClickListener(v -> dismiss());

        return view;
    }

    /**
     * Parses the post JSON, fills subtitleList, stores a default "selectedSubtitle" when none is
     * stored yet, and attaches the adapter. A null or empty string, or a JSONException, leaves the
     * list view without an adapter.
     */
    public final void setVideoSubtitle(String postDetail) {
        subtitleList = new ArrayList<>();
        String selected_subtitle = "";
        JSONObject videoObj = null;
        JSONArray subtitleArray = null;

        if(postDetail != null && !postDetail.isEmpty()) {
            try {
                JSONObject postObj = new JSONObject(postDetail);
                videoObj = postObj.optJSONObject("video_details");
                if(videoObj != null) {
                    selected_subtitle = videoObj.optString("selected_subtitles");
                    subtitleArray = videoObj.optJSONArray("subtitle_details");
                    // A list is built only when there are two or more subtitles. With exactly one
                    // entry, subtitleList stays empty, so the dialog shows no rows, although the
                    // default URL below can still be stored.
                    if(subtitleArray != null && subtitleArray.length() > 1) {
                        for (int i = 0; i < subtitleArray.length(); i++) {
                            JSONObject subObj = subtitleArray.optJSONObject(i);
                            if(subObj != null) {
                                subtitleList.add(subObj.optString("language"));
                            }
                        }
                        // "None" lands at an index equal to the array length. For example, with
                        // three subtitles it sits at position 3, which has no matching array
                        // element.
                        subtitleList.add("None");

                    }
                }

                String selected_url = AppPreference.getString("selectedSubtitle", context);

                // Runs only when the stored value is null. It saves the URL of the first entry
                // whose language equals "selected_subtitles", ignoring case. If nothing matches,
                // nothing is stored.
                if(selected_url == null && subtitleArray != null && subtitleArray.length() > 0) {
                    for (int i = 0; i < subtitleArray.length(); i++) {
                        JSONObject subObj = subtitleArray.optJSONObject(i);
                        if(subObj != null) {
                            if(selected_subtitle.equalsIgnoreCase(subObj.optString("language"))) {
                                AppPreference.putString("selectedSubtitle",subObj.optString("subtitle_url") ,  context);
                                break;
                            }
                        }
                    }
                }

                subtitleLanguageList = new ArrayList<>();
                for (int i = 0; i < subtitleList.size() ; i++) {
                    Subtitle singleData = new Subtitle(subtitleList.get(i));
                    subtitleLanguageList.add(singleData);
                }

                // Must come after subtitleList is filled, because the adapter constructor scans
                // subtitleList to preselect a row.
                SubtitleDialogFragment.SubtitleAdapter adapter = new SubtitleDialogFragment.SubtitleAdapter(context, R.layout.subtitle_list_item, subtitleLanguageList);
                subtitleListView.setAdapter(adapter);

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Turns the checked row into a stored subtitle URL and a server request. Picking "None"
     * (position == array length) makes optJSONObject return null, so both the URL and the language
     * are saved and sent as empty strings.
     */
    public final void setPostSubtitle( String postDetail) {
        try {
            JSONObject postObj = new JSONObject(postDetail);
            JSONObject videoObj = postObj.optJSONObject("video_details");
            if(videoObj != null) {
                JSONArray subtitleArray = videoObj.optJSONArray("subtitle_details");
                // When no row is checked, nothing is stored or sent, and the earlier
                // "selectedSubtitle" value stays in place.
                if(subtitleArray != null && selectedSubtitlePosition != -1) {
                    JSONObject subObj = subtitleArray.optJSONObject(selectedSubtitlePosition);
                    String subtitle_url = "";
                    String selectedLang = "";
                    if(subObj != null) {
                        selectedLang =  subObj.optString("language");
                        subtitle_url = subObj.optString("subtitle_url");
                    }
                    AppPreference.putString("selectedSubtitle", subtitle_url, context);

                    Map<String, String> requestMap = new HashMap<>();
                    requestMap.put("language", selectedLang);

                    // The reply to action 189 arrives at UIHandler, which takes no action for it.
                    MainController.getMainController().processAction(189, new UIHandler(), requestMap);

                }
            }
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Single-choice list adapter. The checked row is held in the outer selectedSubtitlePosition,
     * not in the checkboxes themselves.
     */
    public class SubtitleAdapter extends ArrayAdapter<SubtitleDialogFragment.Subtitle> {
        public final int resId;

        public SubtitleAdapter(Context context, int resourceId, List<SubtitleDialogFragment.Subtitle> subtitleList) {
            super(context, resourceId, subtitleList);
            subtitleLanguageList = subtitleList;
            resId = resourceId;

            String selectedSubtitle = AppPreference.getString("selectedSubtitle", SubtitleDialogFragment.this.context);
            // Preselects the first row that matches. An empty or null stored URL picks "None".
            // Otherwise a row matches when the stored URL contains its language name, so a URL
            // such as ".../sub_English.vtt" selects "English".
            for(int i = 0; i < SubtitleDialogFragment.this.subtitleList.size(); i++) {

                if((selectedSubtitle == null || selectedSubtitle.isEmpty()) && "None".equalsIgnoreCase(SubtitleDialogFragment.this.subtitleList.get(i))) {
                    selectedSubtitlePosition = i;
                    break;
                } else if (selectedSubtitle != null && selectedSubtitle.contains(SubtitleDialogFragment.this.subtitleList.get(i))) {
                    selectedSubtitlePosition = i;
                    break;
                }
            }
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(resId, parent, false);
                holder = new ViewHolder();
                holder.txtTitle = convertView.findViewById(R.id.txtTitle);
                holder.checkBox = convertView.findViewById(R.id.valueSelected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Subtitle valueTxt = subtitleLanguageList.get(position);

            holder.checkBox.setTag(position);
            holder.txtTitle.setText(valueTxt.getName());


            // Recycled rows are re-checked from the saved position on every bind, so no stale
            // check state carries over between rows.
            holder.checkBox.setChecked(position == selectedSubtitlePosition);
            holder.checkBox.setOnClickListener(onStateChangedListener(holder.checkBox, position));

            return convertView;
        }

        public class ViewHolder {
            public CheckBox checkBox;
            public TextView txtTitle;
        }


        /**
         * Tapping the checked box clears the selection to -1. Tapping any other box moves the
         * selection there. notifyDataSetChanged rebinds every row, which unchecks the rest.
         */
        public final View.OnClickListener onStateChangedListener(final CheckBox checkBox, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox.isChecked()) {
                        selectedSubtitlePosition = position;
                    } else {
                        selectedSubtitlePosition = -1;
                    }
                    notifyDataSetChanged();
                }
            };
        }

    }

    /**
     * Receives MainController replies. Code 189 is accepted and ignored.
     */
    public class UIHandler extends Handler {
        private UIHandler() {}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 189:
                    break;

            }
        }
    }

    /**
     * Holds a language name for one row of the adapter.
     */
    public class Subtitle {
        public String name;

        public Subtitle(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
