/*
 * Runs a step-by-step appointment request inside a child container. It fixes the type as a
 * 15-minute phone call and shows a dietician picker. It then fetches that dietician's schedule
 * from the server into the local database and shows a date picker. The child fragments report back
 * through OnDieticianChosen and OnAppointmentDateSelected, which fill the shared appointment
 * object, and OnDieticianChosen also brightens the dimmed step indicators. The submit button is
 * rewired at each step, and only the handler set after a date is picked saves the appointment and
 * passes it to the host activity, which onAttach requires to implement
 * OnAppointmentRequestedListener.
 */
package com.jalvotia.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.orm.SugarRecord;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Appointment;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.models.tos.DieticianSchedule;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own child fragments, whose views are placed in containerAppointment
 * by startNewFragment.
 */
public class AppointmentFragment extends TrackedFragment implements AppointmentDietician.OnDieticianChosenListener,
        AppointmentDateFragment.OnAppointmentDateSelectedListener{

    /**
     * Host activity, set in onAttach; it is told when a submitted appointment has been saved, or
     * when the fetched schedule leaves no usable slots.
     */
    public OnAppointmentRequestedListener mListener;

    /**
     * Callbacks the host activity must implement to receive the outcome of the request flow.
     */
    public interface OnAppointmentRequestedListener {
        void OnAppointmentRequested(Appointment appointment);
        void OnScheduleNotAvailable();
    }

    public Button btnTime ;
    public Button btnSubmit;

    public TextView tvDate;
    public LinearLayout llDate;

    public SessionManager session;
    public String locale;

    public FrameLayout containerLayout ;

    /**
     * One appointment built up across the steps: phoneAppointment sets type and duration,
     * OnDieticianChosen sets dieticianType, and OnAppointmentDateSelected sets the date; it is
     * saved only from the final submit handler.
     */
    public final Appointment appointment = new Appointment();

    public LinearLayout appointmentBottomLayout ;
    public ImageView ivAppointmentType ;
    public ImageView ivDietician ;
    public ImageView ivLine1 ;
    public ImageView ivLine2 ;
    public ImageView ivLine3 ;

    /**
     * Shared dialog helper used by the submit handlers and the request timeout.
     */
    public final AlertDialogManager alert = new AlertDialogManager();

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment, container, false);

        containerLayout = view.findViewById(R.id.containerAppointment);
        appointmentBottomLayout = view.findViewById(R.id.appointment_bottom_layout);

        session = new SessionManager(getActivity());
        locale = AppPreference.getString("selectedLocale",getContext());

        ivAppointmentType = view.findViewById(R.id.ivAppointmentType);

        ivLine1 = view.findViewById(R.id.ivline1);
        ivLine2 = view.findViewById(R.id.ivline2);
        ivLine3 = view.findViewById(R.id.ivline3);
        ivDietician = view.findViewById(R.id.ivDietician);

        // ImageView alpha here takes 0 to 255, so 51 is 20% opacity, matching the 0.2f given to
        // llDate and btnSubmit; these marks stay dim until a dietician is chosen.
        ivAppointmentType.setAlpha(51);
        ivLine1.setAlpha(51);
        ivLine2.setAlpha(51);
        ivLine3.setAlpha(51);
        ivDietician.setAlpha(51);

        llDate = view.findViewById(R.id.llDateBox);
        llDate.setAlpha(0.2f);

        tvDate = view.findViewById(R.id.tvAppointmentDate);
        // Shows today's date until the date picker reports a choice.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Utility.getLocalTime());
        Date currentDate = new Date();
        tvDate.setText(sdf.format(currentDate));
        btnTime = view.findViewById(R.id.btnTime);

        // Must come after ivAppointmentType is looked up, since phoneAppointment sets its image;
        // it also places the dietician picker as the first child fragment.
        phoneAppointment();
        btnSubmit = view.findViewById(R.id.btnSubmit);
        btnSubmit.setAlpha(0.2f);

        return view;
    }

    /**
     * Shows the given fragment in containerAppointment through the child fragment manager, doing
     * nothing when the activity is gone or finishing.
     */
    public final void startNewFragment(Fragment newFragment, String tag) {
        try {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The first fragment is added without a back-stack entry; later ones replace it
                // and are pushed, so Back returns to the previous step, e.g. from the date picker
                // to the dietician picker.
                if (getChildFragmentManager().findFragmentById(R.id.containerAppointment) != null) {
                    transaction.replace(R.id.containerAppointment, newFragment, tag);
                    transaction.addToBackStack(null);
                }
                else{
                    transaction.add(R.id.containerAppointment, newFragment, tag);
                }
                // commitAllowingStateLoss lets the commit go ahead after the activity has saved
                // its state, where commit() would throw, at the cost of the change not being
                // restored.
                transaction.commitAllowingStateLoss();
            }
        }
        catch (Exception ex){
            // Any failure in the transaction is reported to Crashlytics instead of crashing the
            // screen.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Called by the dietician picker; records the choice, unlocks the date step and loads that
     * dietician's free slots from the server before the date picker can be shown.
     */
    @SuppressLint("NewApi")
    @Override
    public void OnDieticianChosen(final int dieticianId) {

        appointment.dieticianType = dieticianId;
        ivDietician.setAlpha(255);

        ivLine1.setAlpha(255);
        ivLine2.setAlpha(255);
        ivLine3.setAlpha(255);
        llDate.setAlpha(1.0f);
        btnSubmit.setAlpha(1.0f);
        // Until a date is picked, submit only asks for a time when online or warns when offline;
        // OnAppointmentDateSelected replaces this listener.
        btnSubmit.setOnClickListener(v -> {
            boolean isOffline = Utility.isOffline(getContext());
            if (!isOffline) {
                Toast.makeText(getActivity(), R.string.please_select_a_time_to_continue, Toast.LENGTH_SHORT).show();
            } else {
                alert.showAlertDialog(getContext(), "Alert!", getString(R.string.no_internet_connection_is_available), Boolean.FALSE);
            }
        });
        //Request the list of available appointment times
        final List<Dietician> diets = SugarRecord.listAll(Dietician.class);
        if (diets != null && !diets.isEmpty()) {
            // dieticianId is used as a position in the locally stored Dietician list, and that
            // entry's serverId becomes the last path segment of the request.
            String dieticianServerId = diets.get(dieticianId).serverId;
            final ProgressDialog prgDialog = new ProgressDialog(getActivity());
            prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prgDialog.setProgress(0);
            prgDialog.setMax(100);
            // Shows an error if the request is still pending after the timeout
            Handler handler = new Handler() {

                @Override

                public void handleMessage(Message msg) {

                    if (prgDialog != null && prgDialog.isShowing()) {
                        prgDialog.dismiss();
                        try {

                            alert.showAlertDialog(getActivity(), "Error", getString(R.string.please_try_after_some_time), Boolean.FALSE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // After 40000 ms (40 s) the handler fires once; if the dialog is still showing, the
            // request is treated as stalled, the dialog is closed and an error is shown. If the
            // request ended first, the dialog is already gone and the message does nothing.
            // Handler() binds to the calling thread's looper.
            handler.sendMessageDelayed(new Message(), 40000);
            //Execute get list of available appointment slots
            boolean isOffline = Utility.isOffline(getActivity());
            if (!isOffline) {
                prgDialog.setCancelable(false);
                prgDialog.setMessage(getString(R.string.fetching_dietician_schedule));
                prgDialog.show();

                // Arguments: no NoHttpResponseException workaround, HTTP port 80, HTTPS port 443.
                AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
                String sessionCookie = session.getSessionCookie();
                // The session cookie is sent only when one is stored, so a request with no session
                // goes out without a Cookie header.
                if (sessionCookie != null && !sessionCookie.isEmpty()) {
                    client.addHeader("Cookie", sessionCookie);
                }
                client.setTimeout(Utility.SERVER_TIMEOUT);
                // Builds the server URI followed by /m/getappointmentdata/ and the dietician's
                // serverId.
                Uri appointmentURI = Uri.parse(Utility.getServerURI())
                        .buildUpon()
                        .appendPath("m")
                        .appendPath("getappointmentdata")
                        .appendPath(dieticianServerId)
                        .build();

                // A JSON array body reaches onSuccess; any other outcome lands in one of the
                // onFailure overloads below, each of which closes the dialog.
                client.get(appointmentURI.toString(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // if any schedules exist in the database
                        if (SugarRecord.count(DieticianSchedule.class, null, null) > 0) {
                            // remove them all
                            SugarRecord.deleteAll(DieticianSchedule.class);
                        }
                            // store the list of schedules into database
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Utility.getLocalTime());
                            // The stored slots were cleared just above, so only this response's
                            // rows remain. The server gives dates as dd-MM-yyyy and times on a
                            // 12-hour clock with an AM/PM marker, e.g. 09:30 AM.
                            SimpleDateFormat stf = new SimpleDateFormat("hh:mm aa", Utility.getLocalTime());
                            // A null body saves nothing, which leads to the schedule-not-available
                            // branch below.
                            if (response != null) {
                                int count = response.length();
                                JSONObject appointmentObject = null;
                                for (int index = 0; index < count; index++) {
                                    try {
                                        appointmentObject = new JSONObject(response.getString(index));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    DieticianSchedule schedule = new DieticianSchedule();
                                    List<Dietician> diets = SugarRecord.listAll(Dietician.class);
                                    if (diets != null && diets.size() > 0) {
                                        // Each slot is linked to the first Dietician in the local
                                        // table.
                                        schedule.dietician = diets.get(0);
                                    }
                                    try {
                                        String date = appointmentObject.getString("DATE");
                                        String fromTime = appointmentObject.getString("FROM_TIME");
                                        String toTime = appointmentObject.getString("TO_TIME");
                                        // Rows with an empty DATE, FROM_TIME or TO_TIME are
                                        // skipped. A missing key makes getString throw
                                        // JSONException, which is caught below, so that row is
                                        // skipped too.
                                        if (date != null && !date.isEmpty() &&
                                                fromTime != null && !fromTime.isEmpty() &&
                                                toTime != null && !toTime.isEmpty()) {
                                            schedule.date = sdf.parse(date);
                                            schedule.fromTime = stf.parse(fromTime);
                                            schedule.toTime = stf.parse(toTime);
                                            // save runs last, so a missing IS_BOOKED or a time
                                            // that fails to parse leaves the row unsaved.
                                            schedule.isBooked = appointmentObject.getBoolean("IS_BOOKED");
                                            schedule.save();
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        // show the appropriate calendar
                        if (SugarRecord.count(DieticianSchedule.class, null, null) <= 0) {
                            // Zero saved rows, from an empty array, a null body or every row
                            // rejected, alerts the user and tells the host. Otherwise the date
                            // picker replaces the dietician picker and receives the appointment
                            // type, which is 0 for phone.
                            AlertDialogManager alert = new AlertDialogManager();
                            if (getActivity() != null) {
                                alert.showAlertDialog(getActivity(), getString(R.string.dietician_schedule_is_not_available), getString(R.string.please_try_again_later), Boolean.FALSE);
                            }
                            mListener.OnScheduleNotAvailable();
                        } else {
                            startNewFragment(AppointmentDateFragment.newInstance(appointment.appointmentType), "appointment_date");
                        }
                        //Hide Progress Dialog
                        if (prgDialog != null && prgDialog.isShowing()) {
                            // Closing the dialog here also disarms the 40 s timeout, since its
                            // handler checks isShowing.
                            prgDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        // Hide Progress Dialog
                        if (prgDialog != null && prgDialog.isShowing()) {
                            // Failure with a plain-text body closes the dialog and shows a general
                            // server error.
                            prgDialog.dismiss();
                        }
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Failure with a JSON object body shows its toast only while the dialog
                        // was still up, so no second message follows the timeout error.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Hide Progress Dialog
                        if (prgDialog != null && prgDialog.isShowing()) {
                            prgDialog.dismiss();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getString(R.string.failed_to_fetch_schedule_please_try_again), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                        // Failure with a JSON array body only closes the dialog.
                        super.onFailure(statusCode, headers, e, errorResponse);
                        // Hide Progress Dialog
                        if (prgDialog != null && prgDialog.isShowing()) {
                            prgDialog.dismiss();
                        }
                    }
                });
            } else {
                //No Internet - Show Alert
                ((HomeActivity) getActivity()).alert.showAlertDialog(getActivity(), "Alert!", getString(R.string.no_internet_connection_is_available), Boolean.FALSE);
            }
        } else {
            // No dieticians are stored locally, so no request is made.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.dietician_is_not_avaliable, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Called by the date picker with the chosen date and time; shows both, stores the date and
     * arms the real submit handler.
     */
    @Override
    public void OnAppointmentDateSelected(Date selectedDateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Utility.getLocalTime());
        SimpleDateFormat stf = new SimpleDateFormat("hh:mm a", Utility.getLocalTime());
        tvDate.setText(sdf.format(selectedDateTime));
        btnTime.setText(stf.format(selectedDateTime));
        //To Fix the appointment default time and display in the screen.
        if(btnTime.getText().toString().equalsIgnoreCase("12:00 am")){
            // stf formats midnight as 12:00 am (or AM, hence equalsIgnoreCase); a midnight value
            // is treated as no time chosen and shown as blank.
            btnTime.setText(" ");
        }
        // The full Date, including its time of day, is stored regardless of what the button shows.
        appointment.appointmentDate = selectedDateTime;
        // Replaces the listener set in OnDieticianChosen; the appointment is only saved from here.
        btnSubmit.setOnClickListener(v -> {
            boolean isOffline = Utility.isOffline(getContext());
            if (!isOffline) {
                // A blank or midnight time blocks submission with a prompt to pick a time.
                if (btnTime.getText().toString().equalsIgnoreCase(" ") || btnTime.getText().toString().equals(null)||btnTime.getText().toString().equalsIgnoreCase("12:00 am")) {
                    Toast.makeText(getActivity(), getString(R.string.please_select_a_time_to_continue), Toast.LENGTH_SHORT).show();
                } else {
                    // The appointment is saved through SugarRecord before the host is notified, so
                    // the host receives an already stored record.
                    appointment.save();
                    mListener.OnAppointmentRequested(appointment);
                }
            } else {
                ((HomeActivity) getActivity()).alert.showAlertDialog(getContext(), "Alert!", getString(R.string.no_internet_connection_is_available), Boolean.FALSE);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnAppointmentRequestedListener; otherwise attaching
            // fails at once with a ClassCastException naming the activity.
            mListener = (OnAppointmentRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAppointmentRequestedListener.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen's name each time it becomes visible.
        Utility.setScreenName("AppointmentFragment");
    }

    /**
     * Sets the appointment type to 0 with a 15-minute duration, shows the phone icon at full
     * opacity and opens the dietician picker. On the first call the container is empty, so the
     * picker is added without a back-stack entry.
     */
    public final void phoneAppointment() {
        appointment.appointmentType = 0;
        appointment.appointmentDuration = 15;
        Bitmap emoji = BitmapFactory.decodeResource(getResources(), R.drawable.phone);
        ivAppointmentType.setImageBitmap(emoji);
        ivAppointmentType.setAlpha(255);
        startNewFragment(new AppointmentDietician(), "dietician_choice");
    }

}
