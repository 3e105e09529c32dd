/*
 * RecyclerView adapter that shows one fixed header view at position 0, followed by one row per
 * HDBalance entry. Adapter position p maps to list index p - 1, and getItemCount adds one for the
 * header. The constructor reads a budget value from preferences and the client id from the
 * session, and stores today's date with the time removed. Binding shows rounded spent, saved and
 * balance amounts. It strikes through saved amounts above 30 and turns the entry's date string
 * into a day-and-month label.
 */
package com.jalvotia.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvotia.activities.TWApp;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.HDBalance;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HealthDolorAdapter extends RecyclerView.Adapter<HealthDolorAdapter.HomeHolder> {
    /**
     * Single caller-supplied view used for every type-0 holder; it is never bound, since
     * onBindViewHolder returns early for the header.
     */
    public final View header;
    public List<HDBalance> dolorsBalanceList;
    public float balance = 0;
    public int budgetValue;
    public String clientId;
    public SimpleDateFormat sdf;
    /**
     * Today at midnight, as produced by setCurrentDate through the day-month-year format.
     */
    public Date currentDate_DDMMYYYY;

    public HealthDolorAdapter(Context context, View header_, List<HDBalance> dolorsBalanceList) {
        // Rejected early because onCreateViewHolder wraps this view directly in a holder.
        if (header_ == null) {
            throw new IllegalArgumentException("header may not be null");
        }
        header = header_;
        this.dolorsBalanceList = dolorsBalanceList;
        budgetValue = AppPreference.getInt("healthDollorBudget", context);
        clientId = new SessionManager(TWApp.appContext).getClientId();
        sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        // Must run after sdf is assigned, because setCurrentDate formats and parses with it.
        setCurrentDate();
    }

    @Override
    public HomeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView;
        // View types come from getItemViewType, which only yields 0 or 1; any other value gets a
        // null holder.
        if (viewType == 0) {
            return new HomeHolder(header);
        } else if (viewType == 1) {
            layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.balanced_healthdolor_items, parent, false);
            return new HomeHolder(layoutView);
        } else
            return null;
    }

    @Override
    public void onBindViewHolder(HomeHolder holder, int position) {
        if (isHeader(position)) {
            return;
        }
        try {
            // Shifted by one for the header, e.g. adapter position 1 binds the first list entry.
            HDBalance balance = dolorsBalanceList.get(position - 1);
            if (balance != null) {

                holder.tvDate.setTypeface(null, Typeface.BOLD);
                holder.tvSpent.setTypeface(null, Typeface.BOLD);
                holder.tvMaxSaved.setTypeface(null, Typeface.BOLD);
                holder.tvBalance.setTypeface(null, Typeface.BOLD);

                // Math.round on a double gives a long, so 12.5 shows as "13" and 12.4 as "12".
                holder.tvSpent.setText("" + Math.round(balance.getSpent()));
                holder.tvMaxSaved.setText("" + Math.round(balance.getSaved()));
                holder.tvBalance.setText("" + Math.round(balance.getBalance()));

                Double savedDollor = balance.getSaved();
                // The strike-through flag is set or cleared explicitly because holders are
                // recycled and may carry it from an earlier row. For example, 30.0 shows plainly,
                // while 30.4 is struck through yet displays as "30".
                if (savedDollor <= 30.0) {
                    holder.tvMaxSaved.setText("" + Math.round(savedDollor));
                    holder.tvMaxSaved.setPaintFlags(holder.tvMaxSaved.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.tvMaxSaved.setText("" + Math.round(savedDollor));
                    holder.tvMaxSaved.setPaintFlags(holder.tvMaxSaved.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                String dateStr = balance.getDate();
                if (dateStr != null && !dateStr.isEmpty()) {
                    Date actualDate;
                    // Two date forms are accepted. A string containing "IST" is parsed with IST as
                    // a quoted literal; anything else must match a numeric zone offset such as
                    // +0530. A parse failure jumps to the catch, leaving the date text unset.
                    if (dateStr.contains("IST")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'IST' yyyy", Utility.getLocalTime());
                        actualDate = sdf.parse(dateStr);
                    } else {
                        SimpleDateFormat sdf1 = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Utility.getLocalTime());
                        actualDate = sdf1.parse(dateStr);
                    }

                    Calendar dataCalendar = Calendar.getInstance();
                    dataCalendar.setTime(actualDate);
                    int day = dataCalendar.get(Calendar.DAY_OF_MONTH);
                    // Calendar.MONTH is zero-based (January is 0) and is passed to getDollarDate
                    // unchanged.
                    int month = dataCalendar.get(Calendar.MONTH);
                    holder.tvDate.setText(Utility.getDollarDate(day, month));
                }
            }
        } catch (Exception e) {
            // Any failure, including a date parse error, is only logged, so the row may stay
            // partially bound.
            e.printStackTrace();
        }
    }

    public final void setCurrentDate() {
        // Formatting and then re-parsing with the date-only pattern drops the time of day, so the
        // stored value is midnight of today.
        Date currentDate = new Date();
        String currentDateStr = sdf.format(currentDate);
        try {
            currentDate_DDMMYYYY = sdf.parse(currentDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // With an empty list the count is 1, so the header still shows.
        return dolorsBalanceList.size() + 1;
    }

    public final boolean isHeader(int position) {
        return position == 0;
    }

    /**
     * The same holder type serves the header and the rows; only row holders ever have their four
     * text views written.
     */
    public class HomeHolder extends RecyclerView.ViewHolder {
        public final TextView tvDate, tvSpent, tvMaxSaved, tvBalance;

        public HomeHolder(View view) {
            super(view);
            tvDate = view.findViewById(R.id.tv_date);
            tvSpent = view.findViewById(R.id.tv_spent);
            tvMaxSaved = view.findViewById(R.id.tv_max_saved);
            tvBalance = view.findViewById(R.id.tv_balance);
        }
    }
}
