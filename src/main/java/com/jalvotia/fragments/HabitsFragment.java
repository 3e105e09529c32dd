/*
 * Shows a client's habits for one chosen day, under a horizontally scrolling strip of dates. On
 * creation, the working date kept by SessionManager drives everything. setDateBarAdapter builds
 * week-sized groups of dates for the strip and scrolls the strip to the working date.
 * getHabitsDetails fills the checkbox list from the Sugar ORM tables with the habits active on
 * that date and those already logged for it. Tapping a date goes through dateBarSelection, which
 * moves the highlight, stores the new working date and reloads the list. Ticking or unticking a
 * habit saves a LoggedHabits row for that date and starts an upload when the device is online.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.activities.HabitsHomeFrag;
import com.jalvotia.activities.HomeActivity;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.models.tos.DateBar;
import com.jalvotia.models.tos.LoggedHabits;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;
import com.jalvotia.utils.slice.Slice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.lucasr.twowayview.TwoWayView;

public class HabitsFragment extends Fragment {

    public Typeface amaticBold;
    public Typeface exoMedium;
    public Context context;
    public LayoutInflater mInflater;
    /**
     * Today at midnight, made by formatting and reparsing with sdf; showIconOnTopOfDate compares
     * strip dates against it so that only strictly earlier days get an icon.
     */
    public Date currentDate_DDMMYYYY;
    public SessionManager session;
    /**
     * Selected day as a dd-MM-yyyy string, read from the session on creation and replaced by
     * dateBarSelection; habitsDate and the strip's highlight are both derived from it.
     */
    public String workingDate;
    public TwoWayView dateView;
    public int screenWidth;
    public SimpleDateFormat sdf;
    /**
     * Parsed form of workingDate, set by each getHabitsDetails call and read later by the checkbox
     * listeners, so a tick always logs against the date the list was last loaded for.
     */
    public Date habitsDate;
    public String clientId;
    public ListView habitListView;
    /**
     * Today at midnight, built through Utility.stringToDate in the default locale; the checkbox
     * listener measures the future and the too-old limits from it.
     */
    public Date currentDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_habits, container, false);

        dateView = v.findViewById(R.id.date_view);
        ImageView addBtn = v.findViewById(R.id.add_habitsBtn);

        context = getActivity();
        mInflater = inflater;

        // Formatting and reparsing a date with this pattern drops its time of day, which lets
        // dates built from a Calendar be compared with equals against parsed working dates.
        sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        Date current_Date = new Date();
        String str = sdf.format(current_Date);
        try {
            currentDate_DDMMYYYY = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        session = new SessionManager(context);
        workingDate = session.getWorkingDate();

        amaticBold = Typeface.createFromAsset(context.getAssets(), "fonts/Amatic-Bold.ttf");
        exoMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Exo2.0-Medium.otf");
        // The strip is built before clientId is assigned below; the habit queries in
        // showIconOnTopOfDate read clientId when the strip's item views are bound.
        setDateBarAdapter();
        LinearLayout habitTopLayout = v.findViewById(R.id.habits_layout);
        TextView habitsHeaderTextView  = (TextView) v.findViewById(R.id.habits_title_view);
        // setHeaderStyle returns the Slice so its background colour can be set here.
        setHeaderStyle(habitTopLayout, habitsHeaderTextView).setColor(context.getResources().getColor(R.color.yellow));

        String todayDateString = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new java.util.Date());
        currentDate = Utility.stringToDate("dd-MM-yyyy", todayDateString);
        clientId = session.getClientId();

        habitListView = v.findViewById(R.id.habits_list_view);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(context instanceof HomeActivity){
                    Fragment habitsFragmentHome = new HabitsHomeFrag();
                    ((HomeActivity) context).startNewFragment(habitsFragmentHome, "habit");
                }
            }
        });
        getHabitsDetails();
        return v;
    }

    /**
     * Loaded habits for the working date become rows: every non-removed LoggedHabits entry stored
     * under the exact midnight timestamp as a ticked row, then every ClientHabits entry whose
     * HABITS_FROM to HABITS_TO range covers that timestamp, or which has no end, as an unticked
     * row. A client habit is skipped when a logged row already has the same name, ignoring case,
     * so a habit done that day shows once, ticked. Logged rows take getHabitsId and client rows
     * take getServerId as their id.
     */
    public final void getHabitsDetails() {
        habitsDate = Utility.stringToDate("dd-MM-yyyy",workingDate);
        List<ClientHabits> clientHabitsList;
        List<LoggedHabits> loggedHabitsList;
        clientHabitsList = SugarRecord.findWithQuery(ClientHabits.class,
                "Select * from CLIENT_HABITS where CLIENT_ID = ? and ((HABITS_FROM <= ? and HABITS_TO >= ?) OR " +
                        "(HABITS_FROM <= ? and HABITS_TO is null))",
                clientId, Long.toString(habitsDate.getTime()), Long.toString(habitsDate.getTime()), Long.toString(habitsDate.getTime()));
        loggedHabitsList = Select.from(LoggedHabits.class).where(Condition.prop("CLIENT_ID").eq(clientId), Condition.prop("IS_REMOVED").eq(0),
                Condition.prop("HABITS_DONE_ON").eq(habitsDate.getTime())).list();
        List<HabitList> habitsCompleteList = new ArrayList<>();
        // Logged habits go in first, so ticked rows are listed above unticked ones.
        for (LoggedHabits rest : loggedHabitsList) {
            habitsCompleteList.add(new HabitList(rest.getHabitsName(), true, rest.getHabitsId()));
        }
        for (ClientHabits rest1 : clientHabitsList) {
            Boolean ifpresent = false;
            for (HabitList temp : habitsCompleteList) {
                if (rest1.getHabitsName().equalsIgnoreCase(temp.name)) {
                    ifpresent = true;
                }
            }
            if(ifpresent == false){
                habitsCompleteList.add(new HabitList(rest1.getHabitsName(), false, rest1.getServerId()));
            }
        }
        CustomAdapters adaptersub = new CustomAdapters(getActivity(), R.layout.habits_listview_item_layout, habitsCompleteList);
        habitListView.setAdapter(adaptersub);
    }

    /**
     * Days from today minus 29 to today plus 7 are split into bars of up to seven days for the
     * strip, and the strip then scrolls to the working date. The calendar starts 30 days back, and
     * each of the 37 passes moves it forward one day before using it. Groups close after seven
     * dates, so the bars hold 7, 7, 7, 7, 7 and 2 days.
     */
    public final void setDateBarAdapter() {
        screenWidth = Utility.findScreenWidth(getActivity());
        List<DateBar> datePhases = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        String phase1 = "temp";
        String sbDate = "dummy";
        List<Date> weekDates = new ArrayList<>();
        for (int i = 0; i < 37; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            boolean phase0Indicator = true;
            // Only the first pass sees phase1 still at its starting value, so only the first bar
            // gets a true phase indicator, which shows its vertical divider.
            if ("".equals(phase1)) {
                phase0Indicator = false;
            }

            // a DateBar is added only when a new group of dates is started
            boolean isAdd = true;
            // sbDate is non-empty exactly when the previous group has just been closed (or on the
            // first pass), so this branch opens a fresh list and marks the pass as the one that
            // creates the DateBar.
            if (!("".equals(sbDate))) {
                weekDates = new ArrayList<>();
                weekDates.add(calendar.getTime());
                sbDate = "";
                phase1 = "";

            }else {
                // Later days of a group are appended to the list already handed to the group's
                // DateBar, which is why the bar is created on the group's first day.
                weekDates.add(calendar.getTime());
                isAdd = false;
            }

            // Seven dates close the group: resetting sbDate makes the next pass start a new list.
            // For example, pass 6 fills the first list to seven, and pass 7 opens the second bar.
            if (weekDates.size() % 7 == 0) {
                phase1 = sbDate;
                sbDate = "dummy";

            } else if(isAdd){
                datePhases.add(new DateBar(sbDate, weekDates, phase0Indicator));
            }
        }

        DateViewAdapter adapter = new DateViewAdapter(getActivity(), R.layout.date_bar_view, datePhases);
        dateView.setAdapter(adapter);

        setWorkingDateInDateBar(datePhases);
    }

    /**
     * Scrolls the strip so the working date sits in the middle of the seven visible day columns.
     * It finds bar i and day j whose normalised date equals the working date and sets the offset
     * to (3 - j) day widths. For example, j = 5 gives an offset of -2 × screenWidth/7, which puts
     * bar i two columns off the left edge and day 5 in column 3. The break ends only the inner
     * loop, and any exception is printed and ignored.
     */
    public final void setWorkingDateInDateBar(List<DateBar> datePhases) {
        try {
            for (int i = 0; i < datePhases.size(); i++) {
                List<Date> datesForView = datePhases.get(i).getPhaseDateList();
                for (int j = 0; j < datesForView.size(); j++) {
                    Date formattedDate = sdf.parse(sdf.format(datesForView.get(j)));
                    if (formattedDate != null && formattedDate.equals(Utility.stringToDate("dd-MM-yyyy", workingDate))) {
                        int position = 0;
                        switch (j) {
                            case 0:
                                position = 3;
                                break;
                            case 1:
                                position = 2;
                                break;
                            case 2:
                                position = 1;
                                break;
                            case 3:
                                position = 0;
                                break;
                            case 4:
                                position = -1;
                                break;
                            case 5:
                                position = -2;
                                break;
                            case 6:
                                position = -3;
                                break;
                        }
                        dateView.setSelectionFromOffset(i, (screenWidth / 7) * position);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the views of one date-strip bar: the label above it, its divider and the row that
     * DateViewAdapter fills with day cells.
     */
    public static class ViewHolder {
        public final LinearLayout phaseLinearLayout;
        public final View verticalDivider;
        public final TextView phaseTextView;

        public ViewHolder(View v) {
            phaseTextView = v.findViewById(R.id.text1);
            verticalDivider = v.findViewById(R.id.divider_view);
            phaseLinearLayout = v.findViewById(R.id.layout2);
        }
    }


    /**
     * Binds HabitList rows to checkboxes, and each tick writes straight to the LoggedHabits table.
     * Rows are never edited in place: a tick swaps in a new HabitList at the same position so that
     * rebinding shows the new state.
     */
    public class CustomAdapters<M> extends ArrayAdapter<HabitList> {
        public final List<HabitList> habitList;
        public final int resourceId;

        public CustomAdapters(FragmentActivity activity, int resourceId, List<HabitList> habitsItems) {
            super(activity, resourceId, habitsItems);
            this.habitList = habitsItems;
            this.resourceId = resourceId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflater.inflate(resourceId, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.contentTextView = view.findViewById(R.id.content_text_view);
                viewHolder.checkBox = view.findViewById(R.id.check_box);
                viewHolder.divider = view.findViewById(R.id.llCompulsoryDivider);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            HabitList phase = habitList.get(i);
            final String habits = phase.name;
            if (habits != null && !habits.isEmpty()) {
                viewHolder.contentTextView.setText(habits);
            }

            // The listener is removed before setChecked, so that restoring a recycled row's state
            // does not run the save logic for the wrong habit.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(phase.isChecked);
            // The position stored in the tag lets the listener find which row it belongs to after
            // the view is recycled.
            viewHolder.checkBox.setTag(i);
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A working date later than today is refused, and the box is cleared again.
                    if (currentDate.compareTo(habitsDate) < 0) {
                        buttonView.setChecked(false);
                        Toast.makeText(context, "You cannot log habits for future date", Toast.LENGTH_SHORT).show();
                    } else if((currentDate.getTime() - habitsDate.getTime()) > TimeUnit.MILLISECONDS.convert(8, TimeUnit.DAYS)) {
                        buttonView.setChecked(false);
                        Toast.makeText(context, "You can log habits only for last 7 days", Toast.LENGTH_SHORT).show();
                    } else {
                        String habitsName = "";
                        Long habitsId = null;
                        Object object = buttonView.getTag();
                        if (object instanceof Integer) {
                            habitsName = habitList.get((int) object).name;
                            habitsId = habitList.get((int) object).id;
                            habitList.set((int) object, new HabitList(habitsName, isChecked, habitsId));
                        }
                        // The lookup ignores IS_REMOVED, so ticking a habit that was unticked
                        // earlier on the same day reuses its row rather than adding a second one.
                        LoggedHabits l = Select.from(LoggedHabits.class).where(
                                Condition.prop("CLIENT_ID").eq(clientId),
                                Condition.prop("HABITS_NAME").eq(habitsName),
                                Condition.prop("HABITS_DONE_ON").eq(habitsDate.getTime())).first();
                        if (l == null) {
                            l = new LoggedHabits();
                        }
                        // Unticking marks the row removed instead of deleting it, and clearing the
                        // sent flag leaves the change for the upload sync to pick up.
                        l.setRemoved(!isChecked);
                        l.setSentFlag(false);
                        l.setClientId(clientId);
                        l.setHabitsId(habitsId);
                        l.setHabitsName(habitsName);
                        l.setHabitsDoneOn(habitsDate.getTime());
                        l.save();
                        if(!Utility.isOffline(context)) {
                            Utility.syncDataService("habitsUpload");
                        }
                    }
                }
            });

            // Every row is drawn as a white Slice with its divider hidden. The last row gets the
            // corner flags and bottom shadow that close the card below the header.
            Slice slice1 = new Slice(view);
            slice1.setColor(context.getResources().getColor(R.color.white));
            viewHolder.divider.setVisibility(View.INVISIBLE);

            if (i == habitList.size() - 1) {
                setChildLastRowRounded(slice1);
            } else {
                setChildMiddleRow(slice1);
            }

            return view;
        }

        public class ViewHolder {
            public TextView contentTextView;
            public CheckBox checkBox;
            public View divider;
        }

    }

    /**
     * Styles the list header. Its corner flags are the mirror image of setChildLastRowRounded's,
     * and it shows a top edge shadow instead of a bottom one.
     */
    public final Slice setHeaderStyle(View parentView, TextView labelView) {
        Slice s = new Slice(parentView);
        s.setElevation(2);
        s.setRadius(8);
        s.showLeftTopRect(false);
        s.showRightTopRect(false);
        s.showRightBottomRect(true);
        s.showLeftBottomRect(true);
        s.showTopEdgeShadow(true);
        s.showBottomEdgeShadow(false);
        if (labelView != null) {
            labelView.setTypeface(amaticBold);
        }
        return s;
    }

    public final void setChildLastRowRounded(Slice slice) {
        slice.setElevation(2);
        slice.setRadius(8);
        slice.showLeftTopRect(true);
        slice.showRightTopRect(true);
        slice.showRightBottomRect(false);
        slice.showLeftBottomRect(false);
        slice.showTopEdgeShadow(false);
        slice.showBottomEdgeShadow(true);
    }

    /**
     * Middle rows get radius 0 and no edge shadows, so consecutive rows join into one block.
     */
    public final void setChildMiddleRow(Slice slice) {
        slice.setElevation(2);
        slice.setRadius(0);
        slice.showTopEdgeShadow(false);
        slice.showBottomEdgeShadow(false);
    }

    /**
     * Draws each DateBar as a label over a row of day cells. Every cell is one seventh of the
     * screen width, so a bar is as wide as its number of days.
     */
    public class DateViewAdapter extends ArrayAdapter<DateBar> {
        public final List<DateBar> items;
        public final int resId;

        public DateViewAdapter(Context ctx, int layoutresourceId, List<DateBar> data) {
            super(ctx, layoutresourceId, data);
            this.resId = layoutresourceId;
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DateBar getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Each position has its own view type, so a recycled convertView always comes from the
         * same bar.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HabitsFragment.ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(resId, null);
                viewHolder = new HabitsFragment.ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                viewHolder = (HabitsFragment.ViewHolder) convertView.getTag();
            }

            // Day cells are rebuilt on each bind, so the old ones are removed first to avoid
            // duplicates.
            viewHolder.phaseLinearLayout.removeAllViews();

            List<Date> datesForView = items.get(position).getPhaseDateList();
            String phase = items.get(position).getPhase();
            int viewSize = datesForView.size();

            if(!phase.isEmpty() && viewSize > 1){
                phase += " PHASE";
            }
            // With screenWidth 1080, for example, each day is 1080/7 = 154 px, giving 1078 px for
            // a seven-day bar and 308 px for the two-day bar.
            int width = screenWidth / 7 * viewSize;

            viewHolder.phaseTextView.setTypeface(exoMedium);
            viewHolder.phaseTextView.setWidth(width);
            viewHolder.phaseTextView.setGravity(Gravity.CENTER);
            viewHolder.phaseTextView.setText(phase);

            if (items.get(position).getPhaseIndicator()) {
                viewHolder.verticalDivider.setVisibility(View.VISIBLE);
            } else {
                viewHolder.verticalDivider.setVisibility(View.GONE);
            }

            viewHolder.phaseLinearLayout.getLayoutParams().width = width;

            int weidth = screenWidth / 7;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(weidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // Status icons take a full day width and a quarter of it in height, 38 px when a day
            // is 154 px.
            LinearLayout.LayoutParams params_dot = new LinearLayout.LayoutParams(weidth, weidth/4);
            for (int j = 0; j < datesForView.size(); j++) {
                FrameLayout frame_layout = new FrameLayout(context);
                frame_layout.setLayoutParams(params);
                TextView textView = new TextView(context);
                textView.setLayoutParams(params);
                textView.setGravity(Gravity.CENTER);
                textView.setTypeface(exoMedium);
                frame_layout.addView(textView);
                Date dateToCompare = datesForView.get(j);
                try {
                    dateToCompare = sdf.parse(sdf.format(dateToCompare));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                frame_layout = showIconOnTopOfDate(frame_layout, dateToCompare, weidth, params_dot);
                // The working date's cell shows the day and month on a yellow background and
                // becomes lastColored, so dateBarSelection can clear it later.
                if(dateToCompare.equals(Utility.stringToDate("dd-MM-yyyy", workingDate))){
                    textView.setTextColor(getResources().getColor(R.color.date_slider_text_color_highlighted));
                    textView.setBackgroundResource(R.drawable.btn_yellow);
                    textView.setText(Utility.getDayofMonth(dateToCompare)+"\n"+Utility.montharr[Utility.getMonth(dateToCompare)]);
                    lastColored = textView;
                } else {
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    textView.setText(""+Utility.getDayofMonth(datesForView.get(j)));
                    textView.setTextColor(getResources().getColor(R.color.date_slider_text_color_normal));
                }
                viewHolder.phaseLinearLayout.addView(frame_layout);
                // The tag keeps the raw calendar date, with its time of day; dateBarSelection
                // formats it back into a dd-MM-yyyy working date.
                textView.setTag(datesForView.get(j));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dateBarSelection((Date) v.getTag(), v);
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Adds a logging status icon to a cell for a day strictly before today. It runs two queries,
     * the same ones getHabitsDetails uses for that date, and picks an icon by counts: none logged,
     * fewer logged than active, or at least as many logged as active. A day with no active and no
     * logged habits gets no icon, and the frame is returned either way.
     */
    public final FrameLayout showIconOnTopOfDate(FrameLayout frame_layout, Date dateToCompare, int weidth, LinearLayout.LayoutParams params) {
        if (currentDate_DDMMYYYY != null && dateToCompare != null && dateToCompare.compareTo(currentDate_DDMMYYYY) < 0) {

            ImageView imgview = new ImageView(context);
            int habits = 0;
            int logged = 0;

            List<ClientHabits> clientHabitsList;
            List<LoggedHabits> loggedHabitsList;
            clientHabitsList = SugarRecord.findWithQuery(ClientHabits.class,
                    "Select * from CLIENT_HABITS where CLIENT_ID = ? and ((HABITS_FROM <= ? and HABITS_TO >= ?) OR " +
                            "(HABITS_FROM <= ? and HABITS_TO is null))",
                    clientId, Long.toString(dateToCompare.getTime()), Long.toString(dateToCompare.getTime()), Long.toString(dateToCompare.getTime()));
            loggedHabitsList = Select.from(LoggedHabits.class).where(Condition.prop("CLIENT_ID").eq(clientId), Condition.prop("IS_REMOVED").eq(0),
                    Condition.prop("HABITS_DONE_ON").eq(dateToCompare.getTime())).list();
            if(clientHabitsList != null){
                habits = clientHabitsList.size();
            }
            if(loggedHabitsList != null){
                logged = loggedHabitsList.size();
            }

            if(habits == 0 && logged == 0){ return frame_layout; }

            // The padding pushes the image toward the cell's right side. For a 154 px cell, 102 px
            // go on the left and 25 px on the right.
            imgview.setPadding(weidth*2/3, 0, weidth/6, 0);
            if(logged == 0){
                imgview.setImageResource(R.drawable.a1_13);
            }else if(logged < habits){
                imgview.setImageResource(R.drawable.a1_14);
            }else {
                imgview.setImageResource(R.drawable.a1_15);
            }


            imgview.setLayoutParams(params);
            if(frame_layout != null){
                frame_layout.addView(imgview);
            }

        }
        return frame_layout;
    }

    /**
     * The day cell currently shown as selected. It is set by DateViewAdapter when it binds the
     * working date and by dateBarSelection.
     */
    public View lastColored;

    /**
     * Moves the selection to the tapped day and reloads the habit list for it. The old cell is
     * reset before workingDate changes, because its plain day number is read from the old working
     * date. workingDate is updated before getHabitsDetails, because that method parses it to
     * choose the rows.
     */
    public final void dateBarSelection(Date tag, View v) {
        String dateForDetails = sdf.format(tag);

        if(lastColored != null){
            lastColored.setBackgroundColor(Color.TRANSPARENT);
            ((TextView) lastColored).setTextColor(getResources().getColor(R.color.date_slider_text_color_normal));
            ((TextView) lastColored).setText(""+Utility.getDayofMonth(Utility.stringToDate("dd-MM-yyyy",workingDate)));
            lastColored.invalidate();
        }

        ((TextView)v).setTextColor(getResources().getColor(R.color.date_slider_text_color_highlighted));
        ((TextView)v).setText(Utility.getDayofMonth(tag)+"\n"+ Utility.montharr[Utility.getMonth(tag)]);
        v.setBackgroundResource(R.drawable.btn_yellow);

        workingDate = dateForDetails;
        if(session!=null)
            session.setWorkingDate(dateForDetails);
        lastColored = v;
        getHabitsDetails();
    }

    /**
     * One checkbox row: the habit name, whether it is logged for the working date, and the id
     * saved with a new log entry.
     */
    public class HabitList {
        public final String name;
        public final boolean isChecked;
        public final Long id;

        public HabitList(String name, boolean isChecked, Long id) {
            this.name = name;
            this.isChecked = isChecked;
            this.id = id;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setScreenName("HabitsFragment");
    }
}
