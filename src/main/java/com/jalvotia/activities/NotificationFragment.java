/*
 * Lists every stored GCMNotification in reverse storage order, with unread rows shaded grey.
 * Creating the view loads the list, then marks every stored notification seen and tells
 * HomeActivity through OnNotificationReceivedCount. A tapped row is marked seen and passed to the
 * host activity, which onAttach requires to implement onNotificationSelectedListener. The adapter
 * and onListItemClick both turn a row position into the index count - position - 1. The row icon
 * comes from matching the notification's action to a menuSelection name and using that constant's
 * ordinal as an index into images.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.orm.SugarRecord;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.GCMNotification;
import com.jalvotia.models.tos.menuSelection;
import com.jalvotia.utils.Utility;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class NotificationFragment extends ListFragment {

    public onNotificationSelectedListener mCallBacks;
    public List<GCMNotification> notificationsList;
    public MyNotificationAdapter adapter;
    /**
     * Indexed by menuSelection ordinal; only the first five entries differ and every later ordinal
     * gets the feedback icon.
     */
    public final int[] images = new int[]{
            R.drawable.home
            , R.drawable.ask_dietician
            , R.drawable.appointment
            , R.drawable.weight
            , R.drawable.diet_charts
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
            , R.drawable.feedback
    };

    /**
     * Must be implemented by the host activity; onAttach throws otherwise.
     */
    public interface onNotificationSelectedListener {

        void onNotificationSelected(GCMNotification notification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_notification_list, container, false);

        notificationsList = SugarRecord.listAll(GCMNotification.class);
        // The adapter is only built while an activity is attached; otherwise the list stays
        // without an adapter.
        if (getActivity() != null) {
            adapter = new MyNotificationAdapter(getActivity(), R.layout.rowlayout_notification, notificationsList);
            setListAdapter(adapter);
        }
        // Runs after the list above is loaded, on a separate load of the same records.
        readAllNotification();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Sets isSeen and saves each stored notification, skipping null records; HomeActivity is told
     * with a null push type only when at least one record exists.
     */
    public final void readAllNotification() {
        List<GCMNotification> notis = SugarRecord.listAll(GCMNotification.class);
        if (notis != null && notis.size() > 0) {
            for (GCMNotification not : notis) {
                if (not != null) {
                    not.isSeen = true;
                    not.save();
                }
            }

            if (getActivity() instanceof HomeActivity) {
                HomeActivity activity = (HomeActivity) getActivity();
                activity.OnNotificationReceivedCount(null);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // the list is shown newest first
        GCMNotification item = (GCMNotification) getListAdapter().getItem(
                notificationsList.size() - position - 1);
        // For 5 notifications, tapping position 0 reads index 4; mCallBacks is set in onAttach,
        // which runs before any click.
        if (item != null) {
            item.isSeen = true;
            item.save();
            mCallBacks.onNotificationSelected(item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // carrying a clearer message.
            mCallBacks = (onNotificationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement onNotificationSelectedListener.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("NotificationFragment");
    }

    /**
     * getItem returns items in stored order, so callers reverse the position first, as
     * onListItemClick does.
     */
    public class MyNotificationAdapter extends ArrayAdapter<GCMNotification> {

        public final Context mContext;
        public final int resId;
        public final List<GCMNotification> objects;

        public MyNotificationAdapter(Context context, int resource, List<GCMNotification> objects) {
            super(context, resource, objects);
            this.objects = objects;
            mContext = context;
            resId = resource;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public GCMNotification getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }


        @Override
        @SuppressLint("DefaultLocale")
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            try {
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(resId, null);
                    ViewHolder holder = new ViewHolder();

                    holder.tvMsg = row.findViewById(R.id.tvMessage);
                    holder.tvPeriod = row.findViewById(R.id.tvTimeElapsed);
                    holder.ivIcon = row.findViewById(R.id.ivIcon);
                    row.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) row.getTag();
                holder.tvMsg.setTextColor(Color.rgb(104, 57, 18));
                holder.tvPeriod.setTextColor(Color.rgb(104, 57, 18));
                // Row position 0 shows the last stored item; for a count of 3, positions 0, 1 and
                // 2 read indexes 2, 1 and 0.
                if (objects.get(this.getCount() - position - 1).isSeen) {
                    row.setBackgroundColor(Color.WHITE);
                    holder.tvMsg.setAlpha((float) 0.80);
                    holder.tvPeriod.setAlpha((float) 0.80);

                } else {
                    row.setBackgroundColor(Color.rgb(221, 221, 221));
                    holder.tvMsg.setAlpha((float) 1.0);
                    holder.tvPeriod.setAlpha((float) 1.0);
                }
                holder.tvMsg.setText(
                        objects.get(this.getCount() - position - 1).msg);

                try {
                    // PrettyTime turns the stored date into a relative phrase; a failure here is
                    // printed and the rest of the row is still bound.
                    PrettyTime p = new PrettyTime();
                    holder.tvPeriod.setText(p.format(objects.get(this.getCount() - position - 1).date));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The action is upper-cased and compared to each menuSelection name ignoring case;
                // the icon is set only on a match whose ordinal has an entry in images.
                String menuAction = objects.get(this.getCount() - position - 1).action.toUpperCase();
                if (menuAction != null && !menuAction.isEmpty()) {
                    for (menuSelection ms : menuSelection.values()) {
                        if (ms.name().equalsIgnoreCase(menuAction)) {
                            menuSelection type = menuSelection.valueOf(menuAction);
                            if (images.length > type.ordinal()) {
                                holder.ivIcon.setImageResource(images[type.ordinal()]);
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while binding is printed and the row is still returned.
                e.printStackTrace();
            }

            return row;
        }
    }

    /**
     * Holds a row's views in its tag so recycled rows skip the lookups.
     */
    public static class ViewHolder {
        public TextView tvMsg;
        public TextView tvPeriod;
        public ImageView ivIcon;
    }
}
