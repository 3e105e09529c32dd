/*
 * Shows the profile "more actions" menu as a list, built from the items in a MoreActionProfile and
 * shown through the nested CustomAdapters. A tap on a row sends that item's id to the host
 * activity through FragmentInteractionListener. The listener is set in onAttach and cleared in
 * onDetach, so clicks and the resume redirect reach the activity only while the fragment is
 * attached. For free users, getView hides the text of several items. For paid users, it styles
 * positions 0, 6, 9 and 12 as grey section headers. onResume also reads and clears a one-shot
 * "isFromBmiPage" preference flag.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.MoreActionProfile;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment MUST implement the {@link FragmentInteractionListener}
 * interface.
 */
public class MoreItemProfileFragment extends Fragment implements AbsListView.OnItemClickListener {

    /**
     * Holds the item list. The adapter shows moreActionContent.ITEMS and onItemClick reads from
     * that same list, so a click position always points at the row that was drawn there.
     */
    public final MoreActionProfile moreActionContent;

    public MoreItemProfileFragment() {
        moreActionContent = new MoreActionProfile();
    }

    /**
     * Host activity, cast in onAttach and set back to null in onDetach. Callers check it for null
     * because a click or a resume can happen outside that window.
     */
    public FragmentInteractionListener mListener;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        CustomAdapters adapter;

        // getView is overridden and inflates its own row layout, so neither resource id passed
        // here decides how the rows look.
        adapter = new CustomAdapters<>(getActivity(), android.R.layout.simple_list_item_1,
                android.R.id.text1, moreActionContent.ITEMS);

        View view = inflater.inflate(R.layout.fragment_item, container, false);

        Bundle args = getArguments();
        if (args != null) {
            int clickPosition = args.getInt("clickCount");
        }

        // The fragment's ListView/GridView.
        AbsListView mListView = view.findViewById(android.R.id.list);
        // Set the adapter
        mListView.setAdapter(adapter);
        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a ClassCastException that names the host, rather than
            // failing later at the first click.
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sends the tapped item's id string, not its position, so the host chooses the next screen
        // by id. After detach the click is dropped.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(moreActionContent.ITEMS.get(position).id);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("MoreItemProfileFragment");
        // getActivity() returns null when the fragment is not attached, so the soft-input mode is
        // set only when there is a window.
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        }

        /*coming back from the BMI page opens the community screen once*/
        if (AppPreference.getBoolean("isFromBmiPage", getActivity())) {
            // The flag is cleared before the listener is called, so the redirect fires once. It is
            // cleared even when no listener is attached, and in that case the redirect does not
            // happen.
            AppPreference.putBoolean("isFromBmiPage", false, getActivity());
            if (mListener != null) {
                mListener.onFragmentInteraction("joinCommunityFragment", null);
            }
        }
    }

    /**
     * Reuses row views through ViewHolder tags and restyles each row on every bind. A recycled row
     * keeps the height, colours and visibility its previous position left on it.
     */
    public class CustomAdapters<M> extends ArrayAdapter<MoreActionProfile.MoreActionItem> {

        public final Context context;
        public final int layoutResourceId;
        /**
         * Same list instance as moreActionContent.ITEMS, read by position in getView.
         */
        public List<MoreActionProfile.MoreActionItem> data;
        public final int textitem;

        public CustomAdapters(FragmentActivity context, int textitem,
                              int layoutResourceId, List<MoreActionProfile.MoreActionItem> objects) {
            super(context, layoutResourceId, objects);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.textitem = textitem;
            this.data = objects;

            final int size = objects.size();
            final String[] quotes = new String[size];
        }

        public class ViewHolder {
            public TextView txt1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;

            // Only a newly inflated row looks up its TextView. Recycled rows take the holder
            // stored in the row's tag.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.single_line_listview_item, parent, false);
                holder.txt1 = row.findViewById(R.id.sampleTextView);
                row.setTag(holder);
            } else
                holder = (ViewHolder) row.getTag();

            holder.txt1.setTypeface(null, Typeface.BOLD);
            holder.txt1.setText(data.get(position).content);
            holder.txt1.setTag(position);
            // Reset to VISIBLE first so that a recycled row hidden for an earlier item shows
            // again. The id checks below can then hide it.
            holder.txt1.setVisibility(View.VISIBLE);

            // Ids are matched case-insensitively. For a free user the matching item keeps its row,
            // but its text is hidden.
            if (data.get(position).id.equalsIgnoreCase("shippingaddress")) {
                if (Utility.isForFreeUser()) {
                    holder.txt1.setVisibility(View.GONE);
                } else {
                    holder.txt1.setVisibility(View.VISIBLE);
                }
            }

            if (data.get(position).id.equalsIgnoreCase("FOOD_PREFERENCE")) {
                if (Utility.isForFreeUser()) {
                    holder.txt1.setVisibility(View.GONE);
                } else {
                    holder.txt1.setVisibility(View.VISIBLE);
                }
            }

            if (data.get(position).id.equalsIgnoreCase("labtest")) {
                if (Utility.isForFreeUser()) {
                    holder.txt1.setVisibility(View.GONE);
                } else {
                    holder.txt1.setVisibility(View.VISIBLE);
                }
            }

            if (data.get(position).id.equalsIgnoreCase("vita_cloud")) {
                if (Utility.isForFreeUser()) {
                    holder.txt1.setVisibility(View.GONE);
                } else {
                    holder.txt1.setVisibility(View.VISIBLE);
                }
            }

            if (data.get(position).id.equalsIgnoreCase("notification_control")) {
                if (Utility.isForFreeUser()) {
                    holder.txt1.setVisibility(View.GONE);
                } else {
                    holder.txt1.setVisibility(View.GONE);
                }
            }

            if (data.get(position).id.equalsIgnoreCase("DONATION")) {
                if (Utility.isForFreeUser()) {
                    holder.txt1.setVisibility(View.GONE);
                } else {
                    holder.txt1.setVisibility(View.VISIBLE);
                }
            }

            if (data.get(position).id.equalsIgnoreCase("medals")) {
                if (Utility.isForFreeUser()) {
                    holder.txt1.setVisibility(View.GONE);
                } else {
                    holder.txt1.setVisibility(View.VISIBLE);
                }
            }

            // Section header rows for paid users
            if (!Utility.isForFreeUser() &&(holder.txt1.getTag() == (Integer) 0 || holder.txt1.getTag() == (Integer) 6 || holder.txt1.getTag() == (Integer) 9 || holder.txt1.getTag() == (Integer) 12)) {
                // Header rows get a fixed height of 70 pixels, a grey background and grey text.
                // The tag tested above is the position boxed by setTag. The == test matches
                // because autoboxing reuses cached Integer objects for small values like 0, 6, 9
                // and 12. For example, position 6 for a paid user becomes a header, while a free
                // user gets no headers.
                row.getLayoutParams().height = 70;
                row.setBackgroundColor(Color.parseColor("#DCDCDC"));
                holder.txt1.setTextColor(Color.parseColor("#A9A9A9"));
                row.setClickable(false);
            }
            else {
                // Non-header rows go back to WRAP_CONTENT height and black text on white. This
                // undoes header styling left on a recycled row.
                ViewGroup.LayoutParams params = row.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                row.setLayoutParams(params);
                holder.txt1.setTextColor(Color.BLACK);
                row.setBackgroundColor(Color.WHITE);
            }
            return row;
        }

    }
}
