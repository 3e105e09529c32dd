/*
 * Shows the support "more actions" menu as a list, built from the items in a MoreActionSupport and
 * shown through the nested CustomAdapters. A tap on a row sends that item's id to the host
 * activity through FragmentInteractionListener. The listener is held only between onAttach and
 * onDetach. getView draws the first item in large text and position 1 as a grey, non-clickable
 * section header. It restores the height each row had when first inflated, so recycled rows do not
 * keep header styling.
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
import com.jalvotia.models.tos.MoreActionSupport;
import com.jalvotia.utils.Utility;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment MUST implement the {@link FragmentInteractionListener}
 * interface.
 */
public class MoreItemSupportFragment extends Fragment implements AbsListView.OnItemClickListener {

    /**
     * The adapter shows moreActionContent.ITEMS and onItemClick reads the same list, so click
     * positions match the rows drawn.
     */
    public final MoreActionSupport moreActionContent;

    public MoreItemSupportFragment() {
        moreActionContent = new MoreActionSupport();
    }

    public FragmentInteractionListener mListener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = null;
        CustomAdapters adapter;

        // getView inflates its own row layout, so the resource ids passed here do not decide how
        // the rows look.
        adapter = new CustomAdapters<>(getActivity(), android.R.layout.simple_list_item_1,
                android.R.id.text1, moreActionContent.ITEMS);

        view = inflater.inflate(R.layout.fragment_item, container, false);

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
            // Fails at attach time if the host activity does not implement
            // FragmentInteractionListener.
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
        // Sends the tapped item's id, not its position. Clicks after detach are dropped.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(moreActionContent.ITEMS.get(position).id);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("MoreItemSupportFragment");
        // Applied only while attached, because getActivity() is null otherwise.
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        }
    }

    /**
     * Reuses row views through ViewHolder tags and restyles each row on every bind, because
     * recycled rows keep their previous styling.
     */
    public class CustomAdapters<M> extends ArrayAdapter<MoreActionSupport.MoreActionItem> {

        public final Context context;
        public final int layoutResourceId;
        public List<MoreActionSupport.MoreActionItem> data;
        public final int textitem;

        public CustomAdapters(FragmentActivity context, int textitem,
                              int layoutResourceId, List<MoreActionSupport.MoreActionItem> objects) {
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
            /**
             * Height of the row layout when first inflated. It is restored for non-header rows so
             * a recycled header row loses its 70-pixel height.
             */
            public int rowHeight;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                row = inflater.inflate(R.layout.single_line_listview_item, parent, false);
                holder.txt1 = row.findViewById(R.id.sampleTextView);
                // Read right after inflation, before any styling, so it holds the layout's own
                // height and never the header height.
                holder.rowHeight = row.getLayoutParams().height;
                row.setTag(holder);
            } else
                holder = (ViewHolder) row.getTag();

            holder.txt1.setTypeface(null, Typeface.BOLD);
            holder.txt1.setText(data.get(position).content);
            holder.txt1.setTag(position);

            // The boxed position from setTag is compared with ==. This matches because small
            // Integer values are cached by autoboxing. The one-argument setTextSize uses scaled sp
            // units.
            if (holder.txt1.getTag() == (Integer) 0) {
                holder.txt1.setTextSize(24);
            }

            // Section header row
            if (holder.txt1.getTag() == (Integer) 1) {
                // Position 1 is the only section header. It is 70 pixels tall, grey and not
                // clickable.
                row.getLayoutParams().height = 70;
                row.setBackgroundColor(Color.parseColor("#DCDCDC"));
                holder.txt1.setTextColor(Color.parseColor("#A9A9A9"));
                row.setClickable(false);
            }
            else {
                // Header height and colors are undone here for recycled rows.
                row.getLayoutParams().height = holder.rowHeight;
                holder.txt1.setTextColor(Color.BLACK);
                row.setBackgroundColor(Color.WHITE);
            }
            return row;
        }
    }

}
