/*
 * Lists the About-us menu entries from a MoreActionAboutus instance and reports the id of a tapped
 * entry to the host activity through FragmentInteractionListener. CustomAdapters renders each row
 * from single_line_listview_item and keeps a view holder in each row's tag. Row 0 gets larger
 * text, row 1 is drawn as a short grey row marked not clickable, and the other rows are black on
 * white. The listener is set in onAttach, which requires the host to implement it, and cleared in
 * onDetach, so taps after detaching are ignored.
 */
package com.jalvotia.activities;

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
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.MoreActionAboutus;
import com.jalvotia.utils.Utility;

import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class MoreItemAboutusFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Null before attach and after detach; onItemClick checks it before notifying.
     */
    public FragmentInteractionListener mListener;

    /**
     * Its ITEMS list feeds both the adapter and the position lookup in onItemClick, so a list
     * position always matches an item.
     */
    public final MoreActionAboutus moreActionContent = new MoreActionAboutus();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ListAdapter adapter = new CustomAdapters<>(
                getActivity(),
                android.R.layout.simple_list_item_1,  // what view to use for the items
                android.R.id.text1, moreActionContent.ITEMS);

        View view = inflater.inflate(R.layout.fragment_item, container, false);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // The value read here is not stored anywhere.
            bundle.getInt("clickCount");
        }

        // Set the adapter
        AbsListView listView = view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        // Set OnItemClickListener so we can be notified on item clicks
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast when the host does not implement the interface, and is rethrown
            // with the activity's name.
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from calling the old activity.
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(moreActionContent.ITEMS.get(position).id);
        }

    }

    /**
     * CustomAdapter for the Listview
     */
    public class CustomAdapters<M> extends ArrayAdapter<MoreActionAboutus.MoreActionItem> {

        public final Context context;
        public List<MoreActionAboutus.MoreActionItem> data;
        public final int layoutResourceId;
        public final int textitem;

        /**
         * The second argument is stored as textitem and the third goes to ArrayAdapter as the
         * resource id; getView inflates its own row layout.
         */
        public CustomAdapters(FragmentActivity context, int aboutusContent,
                              int newView, List<MoreActionAboutus.MoreActionItem> ITEMS) {
            super(context, newView, ITEMS);
            this.layoutResourceId = newView;
            this.context = context;
            this.textitem = aboutusContent;
            this.data = ITEMS;
            String[] groupItem = new String[ITEMS.size()];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View holder pattern: inflating and findViewById run only for new rows, and recycled
            // rows reuse the holder kept in their tag.
            ViewHolder holder = null;

            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.single_line_listview_item, parent, false);



                holder.txt1 = convertView.findViewById(R.id.sampleTextView);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.txt1.setTypeface(null, Typeface.BOLD);
            holder.txt1.setText(data.get(position).content);
            // The position is stored on the TextView's tag and read back below to pick the
            // styling.
            holder.txt1.setTag(position);

            // Row 0 gets 24 sp text and then the black-on-white styling from the else branch
            // further down.
            if((int)holder.txt1.getTag() == 0)
            {
                holder.txt1.setTextSize(24);
            }
            // Row 1 is 70 px tall with #DCDCDC background and #A9A9A9 text. Row 2 and later get
            // black text on white.
            if((int)holder.txt1.getTag() == 1)
            {
                convertView.getLayoutParams().height = 70;
                convertView.setBackgroundColor(Color.parseColor("#DCDCDC"));
                holder.txt1.setTextColor(Color.parseColor("#A9A9A9"));
                convertView.setClickable(false);
            }
            else {
                holder.txt1.setTextColor(Color.BLACK);
                convertView.setBackgroundColor(Color.WHITE);
            }

            return convertView;

        }

        public class ViewHolder{
            public TextView txt1;
        }
    }
    @Override
    public void onResume() {

        super.onResume();
        Utility.setScreenName("MoreItemAboutUsFragment");
        // Re-applied each time the screen resumes, because the window is shared with other screens
        // of the activity.
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

}
