/*
 * Shows the client's Habits as a checkbox list and lets the user add a habit and save which habits
 * are on. The adapter stores its backing list in clientHabitsList, so checkbox changes and the
 * Done button both act on that one shared list. Done appends any new habit, saves every habit, and
 * then opens or closes a ClientHabits period for each habit name, starting from or ending at
 * today. Changes are refused when the session's working date is before today. After saving, the
 * fragment syncs "habitsAssign" when online and then either notifies the listener with "Habit" or
 * opens DietPhaseDetailsFragment through HomeActivity.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.models.tos.Habits;
import com.jalvotia.models.tos.LoggedHabits;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HabitsHomeFrag extends Fragment {
    /**
     * The adapter's getView inflates rows with this inflater, so the adapter depends on
     * onCreateView having run first.
     */
    public LayoutInflater mInflater;
    public FragmentInteractionListener mListener;
    public String clientId;
    /**
     * This is the same list object the adapter displays, because the CustomAdapters constructor
     * assigns it here.
     */
    public List<Habits> clientHabitsList;
    public EditText newHabitEdit;
    public Context context;
    /**
     * currentDate is today at day precision. habitsDate is the session's working date. Comparing
     * the two decides whether habits can be edited.
     */
    public Date currentDate;
    public Date habitsDate;
    public LinearLayout habits_listlayout;
    public RelativeLayout habitsNewLayout;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = mInflater.inflate(R.layout.habits_listview, container, false);
        SessionManager sessionManager = new SessionManager(getActivity());
        clientId = sessionManager.getClientId();

        this.mInflater = mInflater;
        newHabitEdit = view.findViewById(R.id.newHabitEdit);
        final Button doneButton  = (Button) view.findViewById(R.id.doneButtons);
        habitsNewLayout = view.findViewById(R.id.habit_image_layout);
        habits_listlayout = view.findViewById(R.id.list_linearLayout);
        Button goToNewButton = view.findViewById(R.id.goToNewBtn);
        final ListView listView=view.findViewById(R.id.habits_list_menu);
        context = getActivity();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Formatting and then parsing with a pattern that has no time fields drops the time of
        // day. A moment at 15:30 today becomes the start of today, so it compares as equal to a
        // working date of today, and editing is allowed.
        String cDate = sdf.format(new Date());
        currentDate = Utility.stringToDate("dd-MM-yyyy", cDate);
        habitsDate = Utility.stringToDate("dd-MM-yyyy", sessionManager.getWorkingDate());

        // Only this client's habits are loaded into the list.
        List<Habits> habitsList=Select.from(Habits.class).where(Condition.prop("CLIENT_ID").eq(clientId)).list();

        // Both counts cover every row of their table, not only this client's rows. The intro
        // layout shows only when both tables are empty.
        long clientHabitsCount = SugarRecord.count(ClientHabits.class, null, null);
        long loggedHabitsCount = SugarRecord.count(LoggedHabits.class, null, null);
        if ((clientHabitsCount <= 0L) && (loggedHabitsCount <= 0L)) {
            habits_listlayout.setVisibility(View.GONE);
            habitsNewLayout.setVisibility(View.VISIBLE);
        } else {
            habitsNewLayout.setVisibility(View.GONE);
            habits_listlayout.setVisibility(View.VISIBLE);
        }

        // This button only switches from the intro layout to the list and saves nothing.
        goToNewButton.setOnClickListener((View v)->{
            habitsNewLayout.setVisibility(View.GONE);
            habits_listlayout.setVisibility(View.VISIBLE);
        });

        // The adapter keeps this list as clientHabitsList
        CustomAdapters customAdapter= new CustomAdapters(TWApp.appContext, R.layout.habits_row, habitsList);
        listView.setAdapter(customAdapter);
        View divider = view.findViewById(R.id.llCompulsoryDivider);
        // The divider stays in the layout but is invisible when there are no habits.
        if(habitsList != null && !habitsList.isEmpty()){
            divider.setVisibility(View.VISIBLE);
        }else {
            divider.setVisibility(View.INVISIBLE);
        }

        doneButton.setOnClickListener((View v)->{
            try {
                // A result greater than zero means today is after the working date. A working date
                // of today or later allows the save.
                if(currentDate.compareTo(habitsDate) > 0) {
                    Toast.makeText(context, "You cannot change habits status for past date", Toast.LENGTH_SHORT).show();
                }else {
                    if (newHabitEdit != null && newHabitEdit.getText() != null) {
                        String newData = newHabitEdit.getText().toString();
                        // Empty text skips creating a habit, but the save and period logic below
                        // still runs for the checkbox changes.
                        if (!newData.isEmpty()) {
                            Habits newHabit = createHabitDetails(newData);
                            // A duplicate name returns here before the loop, so none of the
                            // checkbox changes are saved on this click.
                            if (newHabit == null) {
                                Toast.makeText(getContext(), "Habits already present in your list, please create different habits", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(TWApp.appContext, "Successfully saved", Toast.LENGTH_SHORT).show();
                            if (clientHabitsList == null) {
                                clientHabitsList = new ArrayList<>();
                            }
                            // A new habit starts checked, so the loop below gives it an active
                            // ClientHabits period from today. The text box is not cleared, so
                            // tapping Done again with the same text hits the duplicate check.
                            clientHabitsList.add(newHabit);
                        }
                    }
                    if (clientHabitsList != null && (clientHabitsList.size() > 0)) {
                        for (int i = 0; i < clientHabitsList.size(); i++) {
                            Habits habit = clientHabitsList.get(i);
                            // A Sugar ORM save inserts a record that has no id yet and updates one
                            // that has an id, so new and existing habits share this call.
                            habit.save();
                            boolean habitStatus = habit.getHabitStatus();

                            String habitName = habit.getHabitName();
                            // The period is looked up by client and habit name, and the first
                            // match is used.
                            ClientHabits clientHabits = Select.from(ClientHabits.class).where(Condition.prop("CLIENT_ID").eq(clientId), Condition.prop("HABITS_NAME").eq(habitName)).first();
                            if (habitStatus) {
                                // No period yet: a new active period starts today, and its sent
                                // flag is cleared.
                                if (clientHabits == null) {
                                    clientHabits = new ClientHabits();
                                    clientHabits.setHabitsName(habitName);
                                    clientHabits.setClientId(clientId);
                                    clientHabits.setHabitsFrom(currentDate.getTime());
                                    clientHabits.setActive(true);
                                    clientHabits.setSentFlag(false);
                                    clientHabits.save();
                                } else {
                                    // A null active flag counts as inactive. A closed period is
                                    // reopened from today with its end cleared, while an already
                                    // active period keeps its original start.
                                    if (clientHabits.getActive() == null || !clientHabits.getActive()) {
                                        clientHabits.setActive(true);
                                        clientHabits.setHabitsFrom(currentDate.getTime());
                                        clientHabits.setSentFlag(false);
                                        clientHabits.setHabitsTo(null);
                                        clientHabits.save();
                                    }
                                }
                            } else {
                                // Unchecking a habit that has no period records nothing.
                                if (clientHabits != null) {
                                    // Here a null active flag counts as active. The end date is
                                    // set only when the period has a start, but the period is
                                    // marked inactive either way.
                                    if (clientHabits.getActive() == null || clientHabits.getActive()) {
                                        if (clientHabits.getHabitsFrom() != null) {
                                            clientHabits.setHabitsTo(currentDate.getTime());
                                        }
                                        clientHabits.setActive(false);
                                        clientHabits.setSentFlag(false);
                                        clientHabits.save();
                                    }
                                }
                            }
                        }
                    }
                    // When offline, the saved rows stay local and no sync is started here.
                    if (!Utility.isOffline(getContext())) {
                        Utility.syncDataService("habitsAssign");
                    }
                    // The else branch casts the host to HomeActivity, so that path needs
                    // HomeActivity as the host.
                    if (Utility.isForFreeUser()) {
                        mListener.onFragmentInteraction("Habit");
                    } else {
                        DietPhaseDetailsFragment assignFrag = new DietPhaseDetailsFragment();
                        ((HomeActivity) getActivity()).startNewFragment(assignFrag, "meal_plan");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        return view;
    }

    // Returns a new unsaved habit, or null when the client already has one with this name
    public final Habits createHabitDetails(String newData) {
        // The lookup matches the client id and the exact habit name. An exception also returns
        // null, which the caller reports as a duplicate.
        try {
            Habits habits = Select.from(Habits.class).
                    where(Condition.prop("CLIENT_ID").eq(clientId),
                            Condition.prop("HABIT_NAME").eq(newData)).first();
            if (habits == null) {
                habits = new Habits();
                habits.setClientId(clientId);
                habits.setHabitName(newData);
                // New habits start checked and are created by the client themselves.
                habits.setHabitStatus(true);
                habits.setCreatedBy(clientId);
                habits.setSentFlag(false);
                return habits;
            }else {
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is an inner class because it writes the outer fields clientHabitsList, mInflater,
     * currentDate and habitsDate.
     */
    public class CustomAdapters extends ArrayAdapter<Habits> {
        public final int resId;

        public CustomAdapters(Context context, int resource, List<Habits> habits) {
            super(context, resource, habits);
            clientHabitsList = habits;
            resId = resource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder viewHolder = null;
            // Recycled rows reuse the views stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (rowView == null) {
                rowView = mInflater.inflate(resId, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.txtTitle = rowView.findViewById(R.id.txtTitle);
                viewHolder.checkBox = rowView.findViewById(R.id.valueSelected);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            Habits habits = clientHabitsList.get(position);
            String habitName = habits.getHabitName();
            viewHolder.txtTitle.setText(habitName);
            // The old listener is removed before setChecked, so filling a recycled row does not
            // write this row's state into another row's habit.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(habits.getHabitStatus());
            // The row's position is stored on the checkbox and read back when the box changes,
            // because the row view may since have been reused for another position.
            viewHolder.checkBox.setTag(position);
            viewHolder.checkBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                final Object positionObject = buttonView.getTag();
                if (positionObject instanceof Integer) {
                    if(currentDate.compareTo(habitsDate) > 0) {
                        // CompoundButton does not notify its listener again while a notification
                        // is already running, so this revert restores the box with only one toast.
                        buttonView.setChecked(!isChecked);
                        Toast.makeText(context, "You cannot change habits status for past date", Toast.LENGTH_SHORT).show();
                    }else {
                        // This changes the habit in memory only. The Done button saves it.
                        clientHabitsList.get((Integer) positionObject).setHabitStatus(isChecked);
                    }
                }
            });

            return rowView;
        }

        public class ViewHolder {
            public TextView txtTitle;
            public CheckBox checkBox;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement FragmentInteractionListener, or attaching fails
            // with a ClassCastException.
            mListener = (FragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener drops this fragment's reference to the activity once it is
        // detached.
        mListener = null;
    }
}
