/*
 * Shows one page of up to eight appointment time slots for a single day, built from locally stored
 * DieticianSchedule rows, and reports the chosen start time to the parent fragment. newInstance
 * packs the page index, appointment type, day and an unavailable-slot count into the arguments,
 * and onCreate reads them back. onCreateView queries that day's rows, labels the slot TextViews
 * and enables or greys them out, then asks the listener for the current selection. Type 0 maps
 * each row to one slot, while any other type joins two consecutive rows into one slot. Clicks and
 * check() share the viewColored field to track which slot is highlighted.
 */
package com.jalvotia.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.DieticianSchedule;
import com.jalvotia.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SelectAppointmentTimeFragment extends Fragment implements View.OnClickListener {

    /**
     * Zero-based page index; it offsets into the day's schedule rows by 8 for type 0 and by 16 for
     * any other type.
     */
    public int frame_no;
    /**
     * 0 means one schedule row per slot; any other value pairs two consecutive rows per slot.
     */
    public int appointmentType;
    public List<TextView> tvList;
    public OnAppointmentTimeSelectedListener mListener;
    /**
     * Day in dd-MM-yyyy text, compared as text with today's date in onCreateView to choose between
     * the plain and the time-filtered layout.
     */
    public String date;
    /**
     * Slot last clicked or matched to the selection; onClick and check put it back to the light
     * background before another slot takes its place.
     */
    public View viewColored = null;

    /**
     * Number of leading rows skipped when today's slots are shown; it is rounded up to an even
     * number for paired slots.
     */
    public int numUnavailableSlots;

    public SelectAppointmentTimeFragment() {
        // Required empty public constructor
    }


    /**
     * The Date is stored as text, so only its day survives; onCreateView parses it back to
     * midnight of that day before querying.
     */
    public static Fragment newInstance(int count, Date date, int appointmentType, int numUnavailableSlots) {
        Fragment f = new SelectAppointmentTimeFragment();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
        Bundle args = new Bundle();
        args.putInt("chart_no", count);
        args.putInt("apt_type", appointmentType);
        args.putString("date", format.format(date));
        args.putInt("num_unavailable", numUnavailableSlots);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate and must have been set through newInstance,
        // since getArguments() is null otherwise.
        frame_no = getArguments().getInt("chart_no");
        appointmentType = getArguments().getInt("apt_type");
        date = getArguments().getString("date");
        numUnavailableSlots = getArguments().getInt("num_unavailable");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Exactly eight TextViews are collected, matching the eight-slot page size used by every
        // index calculation below.
        View view = inflater.inflate(R.layout.frag_appointment_chart, container, false);
        tvList = new ArrayList<>();
        tvList.add((TextView) view.findViewById(R.id.tv1));
        tvList.add((TextView) view.findViewById(R.id.tv2));
        tvList.add((TextView) view.findViewById(R.id.tv3));
        tvList.add((TextView) view.findViewById(R.id.tv4));
        tvList.add((TextView) view.findViewById(R.id.tv5));
        tvList.add((TextView) view.findViewById(R.id.tv6));
        tvList.add((TextView) view.findViewById(R.id.tv7));
        tvList.add((TextView) view.findViewById(R.id.tv8));

        SimpleDateFormat outputTimeFormat = new SimpleDateFormat("hh:mm a", Utility.getLocalTime());
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());

        Calendar c = Calendar.getInstance();
        try {
            // Parsing dd-MM-yyyy yields midnight of that day, and that value must equal the stored
            // DATE column for the query to return rows; on a parse failure the calendar keeps the
            // current instant instead.
            c.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long date_in_millis = c.getTimeInMillis();
        //Get all dieticianSchedule from this dateTime
        List<DieticianSchedule> dieticianScheduleList = Select.from(DieticianSchedule.class).where(
                Condition.prop("DATE").eq(date_in_millis)).list();
        // Collects only the unbooked rows shown on this page; checkPossible later tests the saved
        // selection against this list.
        List<DieticianSchedule> checkAvailableSlot = new ArrayList<>();
        Date now = new Date();

        //populate textView
        //logic for paint and bind
        // only populate those TextView that are valid
        if (!(format.format(now).equals(date))) {
            // Not today: slot positions map straight to row indexes with no time filtering, and
            // positions past the end of the list are left untouched.
            for (int i = 0; i < 8; i++) {
                if (appointmentType == 0) {
                    // Example: page 1, position 3 reads row 11.
                    if (frame_no * 8 + i < dieticianScheduleList.size()) {
                        tvList.get(i).setText(
                                outputTimeFormat.format(dieticianScheduleList.get(frame_no * 8 + i).fromTime) + " \u2014 " +
                                        outputTimeFormat.format(dieticianScheduleList.get(frame_no * 8 + i).toTime));
                        tvList.get(i).setVisibility(View.VISIBLE);
                        if (dieticianScheduleList.get(frame_no * 8 + i).isBooked == false) {
                            tvList.get(i).setOnClickListener(this);
                            checkAvailableSlot.add(dieticianScheduleList.get(frame_no * 8 + i));
                        } else {
                            // The tag marks the slot as unavailable so the later scans can
                            // recognise it; booked slots also never get a click listener.
                            tvList.get(i).setBackgroundResource(R.drawable.btn_unavailable);
                            tvList.get(i).setTag(R.drawable.btn_unavailable);
                            tvList.get(i).setTextColor(Color.parseColor("#b2b2b2"));
                        }
                    }

                } else {
                    // Each displayed slot spans two consecutive schedule entries
                    if (frame_no * 16 + i * 2 + 1 < dieticianScheduleList.size()) {
                        // Example: page 1, position 3 shows rows 22 and 23, taking the first row's
                        // start and the second row's end; only the first row's booked flag decides
                        // availability.
                        tvList.get(i).setText(
                                outputTimeFormat.format(dieticianScheduleList.get(frame_no * 16 + i * 2).fromTime) + " \u2014 " +
                                        outputTimeFormat.format(dieticianScheduleList.get(frame_no * 16 + i * 2 + 1).toTime));
                        tvList.get(i).setVisibility(View.VISIBLE);
                        if (dieticianScheduleList.get(frame_no * 16 + i * 2).isBooked == false) {
                            tvList.get(i).setOnClickListener(this);
                            checkAvailableSlot.add(dieticianScheduleList.get(frame_no * 16 + i * 2));
                        } else {
                            tvList.get(i).setBackgroundResource(R.drawable.btn_unavailable);
                            tvList.get(i).setTag(R.drawable.btn_unavailable);
                        }
                    }
                }
            }
        } else {
            //Calculate From a proper Timing
            if (appointmentType != 0) {
                // Rounding up keeps pairs aligned on even rows, e.g. 3 skipped rows become 4, so
                // the first pair is rows 4 and 5.
                if (numUnavailableSlots % 2 != 0) {
                    numUnavailableSlots++;
                }

                int count = 0;
                // Starts past the skipped rows plus the page offset; rows for which
                // Utility.differenceBetween(now, fromTime) is positive are passed over without
                // using a TextView.
                int ref = numUnavailableSlots + frame_no * 16;
                // ref + 1 must exist because each slot reads the second row's end time.
                while (count < 8 && ref + 1 < dieticianScheduleList.size()) {
                    if (Utility.differenceBetween(now, dieticianScheduleList.get(ref).fromTime) <= 0) {
                        tvList.get(count).setText(
                                outputTimeFormat.format(dieticianScheduleList.get(ref).fromTime) + " \u2014 " +
                                        outputTimeFormat.format(dieticianScheduleList.get(ref + 1).toTime));
                        tvList.get(count).setVisibility(View.VISIBLE);
                        if (dieticianScheduleList.get(ref).isBooked == false) {
                            tvList.get(count).setOnClickListener(this);
                            checkAvailableSlot.add(dieticianScheduleList.get(ref));
                        } else {
                            tvList.get(count).setBackgroundResource(R.drawable.btn_unavailable);
                            tvList.get(count).setTag(R.drawable.btn_unavailable);
                        }
                        // count advances only for shown slots, so visible slots stay packed from
                        // the first TextView.
                        count++;
                    }
                    ref += 2;
                }
            } else {
                int count = 0;
                // Same walk as above, with one row per slot and a step of 1.
                int ref = numUnavailableSlots + frame_no * 8;
                while (count < 8 && ref < dieticianScheduleList.size()) {
                    if (Utility.differenceBetween(now, dieticianScheduleList.get(ref).fromTime) <= 0) {
                        tvList.get(count).setText(
                                outputTimeFormat.format(dieticianScheduleList.get(ref).fromTime) + " \u2014 " +
                                        outputTimeFormat.format(dieticianScheduleList.get(ref).toTime));
                        tvList.get(count).setVisibility(View.VISIBLE);
                        if (dieticianScheduleList.get(ref).isBooked == false) {
                            tvList.get(count).setOnClickListener(this);
                            checkAvailableSlot.add(dieticianScheduleList.get(ref));
                        } else {
                            tvList.get(count).setBackgroundResource(R.drawable.btn_unavailable);
                            tvList.get(count).setTag(R.drawable.btn_unavailable);
                        }
                        count++;
                    }
                    ref += 1;
                }
            }
        }

        //Get selectedAppointmentDate
        Date selectedDate = mListener.getSelectedAppointmentDate();
        //Select the proper selected appointment if not disabled;
        if (frame_no == 0) {
            // Only the first page checks that the saved selection is still among its free slots
            // before matching it; later pages match any non-null selection directly.
            if (selectedDate != null) {
                if (checkPossible(checkAvailableSlot, outputTimeFormat.format(selectedDate))) {
                    setProperTimeSlot(tvList, selectedDate);
                } else {
                    for (TextView view1 : tvList) {
                        Object tag = view1.getTag();
                        if (tag != null && (int) tag == R.drawable.btn_unavailable) {
                            continue;
                        }
                        break;
                    }
                }

            } else {
                for (TextView view1 : tvList) {
                    Object tag = view1.getTag();
                    if (tag != null && (int) tag == R.drawable.btn_unavailable) {
                        continue;
                    }
                    break;
                }
            }
        } else {
            if (selectedDate != null) {
                setProperTimeSlot(tvList, selectedDate);
            }
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Only one slot is highlighted at a time, so the previous one returns to the light
        // background first.
        if (viewColored != null) {
            viewColored.setBackgroundResource(R.drawable.btn_light_yellow);
        }
        view.setBackgroundResource(R.drawable.btn_yellow);
        viewColored = view;

        // The label text before the dash is the start time; parsing only hh:mm a gives a Date
        // whose day part is the formatter default, so the listener receives just the time of day,
        // or null if parsing fails.
        String time = ((TextView) viewColored).getText().toString().split(" \u2014 ")[0];
        // Get time from the button and send it back to the listener
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Utility.getLocalTime());
        Date date = null;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mListener.OnAppointmentTimeSelected(date);
    }

    /**
     * Implemented by the parent fragment, which receives clicked times and also supplies the
     * current selection whenever a page is built.
     */
    public interface OnAppointmentTimeSelectedListener {
        void OnAppointmentTimeSelected(Date date);
        Date getSelectedAppointmentDate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The listener is taken from the parent fragment, not the activity, so this fragment
            // must be hosted as a child fragment.
            mListener = (OnAppointmentTimeSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnAppointmentTimeSelectedListener.");
        }
    }

    /**
     * Records in viewColored the slot whose start time formats the same as selectedTime, without
     * changing any background; labels that fail to parse leave textViewTime null and are skipped,
     * and if several match, the last one wins.
     */
    public final void setProperTimeSlot(List<TextView> tvList, Date selectedTime) {
        for (TextView view : tvList) {
            String time = view.getText().toString().split(" \u2014 ")[0];
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Utility.getLocalTime());
            Date textViewTime = null;
            try {
                textViewTime = format.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (selectedTime != null && textViewTime != null && format.format(textViewTime).equalsIgnoreCase(format.format(selectedTime))) {
                viewColored = view;
            }

        }
    }

    /**
     * Called when the selection changes: clears the old highlight, then re-matches the new date
     * against this page's labels.
     */
    public void check(Date selectedDate) {
        if (viewColored != null)
            viewColored.setBackgroundResource(R.drawable.btn_light_yellow);
        setProperTimeSlot(tvList, selectedDate);
    }

    /**
     * Returns true as soon as any row's start time formats to the same text, ignoring case; an
     * empty list returns false.
     */
    public final Boolean checkPossible(List<DieticianSchedule> dieticianScheduleList, String text) {
        SimpleDateFormat outputTimeFormat = new SimpleDateFormat("hh:mm a", Utility.getLocalTime());
        for (int i = 0; i < dieticianScheduleList.size(); i++) {
            Log.d("SelectAppointment:", outputTimeFormat.format(dieticianScheduleList.get(i).fromTime));
            if (text.equalsIgnoreCase(outputTimeFormat.format(dieticianScheduleList.get(i).fromTime))) {
                return true;
            }
        }
        return false;
    }
}
