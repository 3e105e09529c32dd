/*
 * Shows and saves one habit record for the current client and for a category taken from the
 * "action" argument. onCreateView loads the matching CLIENT_HABITS rows. From the first row it
 * fills two spinners using the JSON in its frequency field, and two date labels using its start
 * and end millis. It then wires both date rows to one shared DatePickerFragment and the done
 * button to a save. The nested picker writes its result straight into the static startTime and
 * endTime labels, which the save handler later parses back to millis. The session working date is
 * copied into a static field so the picker can open on it.
 */
package com.jalvotia.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.orm.SugarRecord;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.ClientHabits;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HabitsViewFrag extends TrackedFragment {

    public FragmentInteractionListener mListener;
    public String category;
    public List<ClientHabits> habitsOfTheDayList = null;
    public SessionManager session;
    /**
     * A single picker instance serves both date rows. Its "date" argument is replaced before every
     * show to tell it which label to fill.
     */
    public final DatePickerFragment newFragment = new DatePickerFragment();
    /**
     * These are static because the static nested DatePickerFragment has no outer instance and can
     * only reach the labels this way. Each onCreateView replaces them with the newest inflated
     * views.
     */
    public static TextView startTime;
    public static TextView endTime;
    /**
     * Holds the last start date picked, in d/M/yyyy form. It is reset to empty each time a picker
     * dialog is built.
     */
    public static String dtStringStart;

    /**
     * Holds the last end date picked, in the same form as dtStringStart, but it is never reset.
     */
    public static String dtStringEnd;

    /**
     * Holds the session working date in dd-MM-yyyy form; the picker reads it to choose the day it
     * opens on.
     */
    public static String workingDate;



    public HabitsViewFrag() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The "action" argument becomes category, which is the HABITS_NAME matched by the query
        // and stored on save. Without the argument, category stays null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey("action")) {
                category = bundle.getString("action");
            }
        }

        final SimpleDateFormat df = new SimpleDateFormat(
                "dd-MM-yyyy", Utility.getLocalTime());
        LayoutInflater li = (LayoutInflater) getActivity().getLayoutInflater();
        View v = li.inflate(R.layout.habit_add_page, container, false);

        final Spinner duration = v.findViewById(R.id.durationHabits);
        final Spinner frequency = v.findViewById(R.id.durationCycle);

        RelativeLayout startDate = v.findViewById(R.id.startDateLayout);
        RelativeLayout endDate = v.findViewById(R.id.endDateLayout);

        Button doneButton = v.findViewById(R.id.doneButtons);

        session = new SessionManager(getActivity());
        workingDate = session.getWorkingDate();
        Utility.stringToDate("dd-MM-yyyy", workingDate);

        String[] params = new String[]{session.getClientId(), category};
        // If the query throws, the exception is printed and the list stays null, so the form opens
        // blank and the done button builds a new record.
        try {
            habitsOfTheDayList = SugarRecord.findWithQuery(ClientHabits.class,
                    "Select * from CLIENT_HABITS where CLIENT_ID = ? and HABITS_NAME = ?",
                    params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView title = v.findViewById(R.id.titleHabit);
        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTime);
        EditText newHabitEdit = v.findViewById(R.id.newHabitEdit);
        // adapter holds frequency_type_array and goes on the duration spinner, while adapter1
        // holds duration_type_array and goes on the frequency spinner. The restore and save code
        // below keeps this same pairing.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.frequency_type_array, android.R.layout.simple_spinner_item);

        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(getActivity(),
                R.array.duration_type_array, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        duration.setAdapter(adapter);
        frequency.setAdapter(adapter1);
        if (habitsOfTheDayList != null && habitsOfTheDayList.size() > 0) {
            try {
                // The first row's frequency field holds JSON with "duration" and "frequency" keys,
                // in the form the done button writes. getString throws JSONException when a key is
                // absent, which skips any spinner restore that has not run yet.
                JSONObject habitsJsonObj = new JSONObject(habitsOfTheDayList
                        .get(0).getFrequency());
                if (Utility.isNotNull(habitsJsonObj.getString("duration"))) {
                    int position = adapter.getPosition(habitsJsonObj.getString("duration"));
                    duration.setSelection(position);
                }
                if (Utility.isNotNull(habitsJsonObj.getString("frequency"))) {
                    frequency.setSelection(adapter1.getPosition(habitsJsonObj.getString("frequency")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String startDateStr = "";
            String endDateStr = "";
            try {
                // The stored start and end are epoch millis. A stored 0 still formats as a date
                // rather than leaving the label empty.
                Date startDateObj = new Date(habitsOfTheDayList.get(0).getHabitsFrom());
                Date endDateObj = new Date(habitsOfTheDayList.get(0).getHabitsTo());
                startDateStr = df.format(startDateObj);
                endDateStr = df.format(endDateObj);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            startTime.setText(startDateStr);
            endTime.setText(endDateStr);

        }
        // Both rows show the same picker instance and differ only in the "date" argument and the
        // tag. The picker's listener reads that argument to choose between startTime and endTime.
        startDate.setOnClickListener(v12 -> {
            Bundle bundle1 = new Bundle();
            bundle1.putString("date", "startDatePicker");
            newFragment.setArguments(bundle1);
            newFragment.show(getChildFragmentManager(), "startDatePicker");
        });

        endDate.setOnClickListener(v1 -> {
            Bundle bundle12 = new Bundle();
            bundle12.putString("date", "endDatePicker");
            newFragment.setArguments(bundle12);
            newFragment.show(getChildFragmentManager(), "endDatePicker");
        });

        doneButton.setOnClickListener(v13 -> {

            JSONObject habitsJsonObj = new JSONObject();
            ClientHabits habits = null;
            // When rows were loaded, the first one is reused so saving updates it; otherwise a new
            // ClientHabits is created.
            if (habitsOfTheDayList != null && habitsOfTheDayList.size() > 0) {
                habits = habitsOfTheDayList.get(0);
            } else {
                habits = new ClientHabits();
            }
            try {
                // A spinner still on its "Select" entry is stored as an empty string, so an
                // untouched form saves {"duration":"","frequency":""}.
                habitsJsonObj.put("duration",
                        (duration != null && !duration.getSelectedItem().toString()
                                .equalsIgnoreCase("Select")) ? duration.getSelectedItem().toString() : "");

                habitsJsonObj.put("frequency",
                        (frequency != null && !frequency.getSelectedItem().toString()
                                .equalsIgnoreCase("Select")) ? frequency.getSelectedItem().toString() : "");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Date startDateObj = null;
            Date endDateObj = null;
            // The label can hold either format: dd-MM-yyyy when restored from a stored row, or
            // d/M/yyyy after a pick. Whether it contains '-' decides which pattern is used to
            // parse it.
            if (Utility.isNotNull(startTime.getText().toString())) {
                startDateObj = Utility.stringToDate(startTime.getText().toString().contains("-")
                        ? "dd-MM-yyyy" : "dd/MM/yyyy", startTime.getText().toString());
            }

            if (Utility.isNotNull(endTime.getText().toString())) {
                endDateObj = Utility.stringToDate(endTime.getText().toString().contains("-")
                        ? "dd-MM-yyyy" : "dd/MM/yyyy", endTime.getText().toString());
            }
            habits.setHabitId(null);
            habits.setClientId(session.getClientId());
            habits.setHabitsName(category);
            // An empty label leaves the date null, so 0 millis is stored for it.
            long startdate = startDateObj != null ? startDateObj.getTime() : 0l;
            long enddate = endDateObj != null ? endDateObj.getTime() : 0l;
            habits.setHabitsFrom(startdate);
            habits.setHabitsTo(enddate);
            habits.setActive(true);
            habits.setFrequency(habitsJsonObj.toString());
            habits.setSentFlag(false);

            // Success or failure is reported by a toast through the application context, so it
            // does not depend on this fragment's activity.
            try {
                habits.save();
                Toast.makeText(TWApp.appContext, "Successfully saved", Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception e) {
                Toast.makeText(TWApp.appContext, "Something went wroung", Toast.LENGTH_SHORT)
                        .show();
                e.printStackTrace();
            }


        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared on detach so the fragment keeps no reference to an activity it
        // has left.
        mListener = null;
    }

    /**
     * A date picker dialog whose "date" argument, either "startDatePicker" or "endDatePicker",
     * decides which static label receives the chosen day.
     */
    public static class DatePickerFragment extends DialogFragment {

        public DatePickerDialog datePickerDialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The dialog opens on today unless workingDate parses as dd-MM-yyyy, in which case it
            // opens on that day. A parse failure keeps today.
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            dtStringStart = "";
            if (workingDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "dd-MM-yyyy", Utility.getLocalTime());
                try {
                    Date date = sdf.parse(workingDate);
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(date);
                    year = c1.get(Calendar.YEAR);
                    month = c1.get(Calendar.MONTH);
                    day = c1.get(Calendar.DAY_OF_MONTH);
                } catch (Exception e1) {
                    // unparsable working date: keep today's date
                }
            }

            // Builds the d/M/yyyy string without zero padding. monthOfYear is zero-based, so
            // monthOfYear 0 becomes month "1". If there are no arguments, or the value matches
            // neither picker, no label is written.
            final DatePickerDialog.OnDateSetListener datePickLis = (view, year1, monthOfYear, dayOfMonth) -> {
                String datestring = dayOfMonth + "/" + (monthOfYear + 1) + "/"
                        + year1;
                if (getArguments() != null) {
                    if (getArguments().getString("date").equalsIgnoreCase("startDatePicker")) {
                        dtStringStart = datestring;
                        startTime.setText(dtStringStart);
                    } else if (getArguments().getString("date").equalsIgnoreCase("endDatePicker")) {
                        dtStringEnd = datestring;
                        endTime.setText(dtStringEnd);
                    }
                }

            };
            datePickerDialog = new DatePickerDialog(getActivity(), R.style.DialogTheme, datePickLis, year, month, day);

            // Limit selectable dates to between a week ago and 60 days ahead
            if (TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS) > 0) {
                if (new Date().getTime() - TimeUnit.MILLISECONDS.convert(7,
                        TimeUnit.DAYS) >= 7) {
                    // The earliest selectable moment is now minus 7 × 86,400,000 = 604,800,000 ms,
                    // which is exactly seven days back.
                    datePickerDialog.getDatePicker().setMinDate(new Date().getTime()
                            - TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS));
                }
            } else {
                datePickerDialog.getDatePicker().setMinDate(new Date().getTime()
                        - -1702967296L);
            }
            // The latest selectable moment is 60 × 86,400,000 = 5,184,000,000 ms after whatever
            // Utility.getEnd returns for the current time.
            datePickerDialog.getDatePicker().setMaxDate(Utility.getEnd(new Date())
                    .getTime()
                    + TimeUnit.MILLISECONDS.convert(60, TimeUnit.DAYS));

            return datePickerDialog;

        }


    }



}
