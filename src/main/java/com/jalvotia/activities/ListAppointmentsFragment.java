/*
 * Shows the first locally stored appointment: its date and time, the dietician's name, a primary
 * or secondary label, and an icon for a phone or face-to-face visit. Appointments are read from
 * the Sugar ORM store once, when the fragment is constructed. The one picked is kept in the
 * appointment field, so the cancel button acts on the same record that is displayed. Reschedule
 * and cancel buttons show only when the session allows booking, and both need a network
 * connection; cancel also asks the user to confirm. The reschedule and cancellation work itself is
 * handed to the host activity through AppointmentCallbacks, which onAttach requires the activity
 * to implement.
 */
package com.jalvotia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.orm.SugarRecord;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Appointment;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.utils.AlertDialogManager;
import com.jalvotia.utils.SessionManager;
import com.jalvotia.utils.TrackedFragment;
import com.jalvotia.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.List;

public class ListAppointmentsFragment extends TrackedFragment implements View.OnClickListener {

    /**
     * Snapshot of every stored appointment, read once in the constructor; rows stored later are
     * not seen until a new fragment is created.
     */
    public final List<Appointment> appointmentList;
    /**
     * Appointment shown on screen and passed on by the cancel button; it stays null when the store
     * has no appointments.
     */
    public Appointment appointment;
    public final AlertDialogManager alert;
    /**
     * Built from TWApp's application context rather than getContext(), so the constructor does not
     * depend on the fragment being attached.
     */
    public final SessionManager session;
    /**
     * Host activity, set by the cast in onAttach; onClick and the confirmation dialog call it.
     */
    public AppointmentCallbacks mListener;

    public ListAppointmentsFragment(){
        appointmentList = SugarRecord.listAll(Appointment.class);
        appointment = null;
        alert = new AlertDialogManager();
        session = new SessionManager(TWApp.appContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_list_appointment, container, false);
        //Show the first stored appointment
        if(appointmentList != null && appointmentList.size() > 0){
            // Only index 0 is used, so with several stored appointments the rest are never shown
            // here.
            appointment = appointmentList.get(0);
        }
        //Rendering date & time at top of the screen
        TextView _tvAppDate = rootView.findViewById(R.id.tvAppointmentDate),
                _tvAppTime = rootView.findViewById(R.id.tvAppointmentTime);
            //Generate formatted date
            SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, MMM dd yyyy", Utility.getLocalTime());
            // Without an appointment or date both labels keep their layout text. The time uses a
            // 12-hour clock: 14:05 becomes "02:05 PM" after upper-casing.
            if(appointment != null && appointment.appointmentDate != null){
                //Set date value
                _tvAppDate.setText(sdfDate.format(appointment.appointmentDate).toUpperCase());
                //Generate formatted time
                SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Utility.getLocalTime());
                //Set time value
                _tvAppTime.setText(sdfTime.format(appointment.appointmentDate).toUpperCase());
            }
        //Rendering dietician details right below date and time
        TextView _tvDieticianName = rootView.findViewById(R.id.tvDieticianName),
                _tvDieticianType = rootView.findViewById(R.id.tvDieticianType);
        List<Dietician> dieticianList = SugarRecord.listAll(Dietician.class);
        if(dieticianList != null && !dieticianList.isEmpty()){
            // dieticianType doubles as an index into the stored dietician rows, so type 1 picks
            // the second row. The bounds check stops a negative or too-large type from throwing.
            if(appointment != null && appointment.dieticianType >= 0 && appointment.dieticianType < dieticianList.size()){
                String dieticianName = dieticianList.get(appointment.dieticianType).name;
                //Set dietician name value
                if(dieticianName != null && !dieticianName.isEmpty()){
                    _tvDieticianName.setText(dieticianName.toUpperCase());
                }
            }
        }
        //Set value for dietician type (primary or secondary)
        if(appointment != null){
            final int PRIMARY_DIETICIAN_ID = 0;
            final int SECONDARY_DIETICIAN_ID = 1;
            // Values other than 0 and 1 leave the type label as the layout defines it.
            if(appointment.dieticianType == PRIMARY_DIETICIAN_ID){
                _tvDieticianType.setText("PRIMARY");
            }else if(appointment.dieticianType == SECONDARY_DIETICIAN_ID){
                _tvDieticianType.setText("SECONDARY");
            }
        }
        //Render appropriate icon to indicate appointment type (phone or face to face)
        ImageView ivAppointmentType = rootView.findViewById(R.id.ivAppointmentType);
        if(appointment != null){
            final int PHONE_APPOINTMENT_ID = 0;
            final int FAE_TO_FACE_APPOINTMENT_ID = 1;
            // Any appointmentType other than 0 or 1 leaves the icon from the layout.
            if(appointment.appointmentType == PHONE_APPOINTMENT_ID){
                ivAppointmentType.setImageResource(R.drawable.phone_light);
            }else if(appointment.appointmentType == FAE_TO_FACE_APPOINTMENT_ID){
                ivAppointmentType.setImageResource(R.drawable.people_light);
            }
        }
        /*
           Cancel and Reschedule options are visible only when
           booking appointments is allowed for the user.
         */
        Button _btnReschedule = rootView.findViewById(R.id.btnReschedule);
        final Button _btnCancel = rootView.findViewById(R.id.btnCancel);
        if(session.getBookAppointmentAllowed()){
            _btnReschedule.setVisibility(View.VISIBLE);
            _btnCancel.setVisibility(View.VISIBLE);
        }else {
            //Hide the options but keep their space in the layout
            _btnReschedule.setVisibility(View.INVISIBLE);
            _btnCancel.setVisibility(View.INVISIBLE);
        }
        //Listen for clicks on cancel and reschedule buttons
        _btnReschedule.setOnClickListener(this);
        // Both listeners are attached whatever the visibility chosen above.
        _btnCancel.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnReschedule:
                // The connection is checked here, before the host is told; when offline an alert
                // is shown instead.
                if(!Utility.isOffline(getContext())){
                    //Reschedule currently selected appointment
                    mListener.OnAppointmentRescheduleRequested();
                }else {
                    alert.showAlertDialog(getContext(), "Alert!", getString(R.string.no_internet_connection_is_available), false);
                }
                break;
            case R.id.btnCancel:
                //If current appointment object is not null
                if(appointment != null){
                    if(!Utility.isOffline(getContext())){
                        //Cancel currently selected appointment
                        confirmCancelAction(appointment);
                    }else {
                        alert.showAlertDialog(getContext(), "Alert!", getString(R.string.no_internet_connection_is_available), false);
                    }
                }else {
                    alert.showAlertDialog(getContext(), "Alert!", getString(R.string.no_internet_connection_is_available), false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast when the host does not implement the callbacks; it is rethrown
            // with a message naming the activity.
            mListener = (AppointmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AppointmentCallbacks.");
        }
    }

    /*
       Confirm with user for the cancellation of chosen appointment
       of their selection. If they say "yes" cancel chosen appointment.
       Do nothing if they say "no".
     */
    public final void confirmCancelAction(final Appointment appointment) {
        // With no attached activity nothing is shown. Any exception while building the dialog is
        // printed and swallowed, so the caller never sees a failure.
        try{
            //Inquire user if they want to cancel the appointment
            if(getActivity() != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so neither back nor an outside tap can dismiss it. The user must
                // pick Yes, which passes the appointment given as the parameter to the host, or
                // No, which does nothing.
                builder.setMessage("Are you sure you want to cancel the appointment?")
                        .setCancelable(false)
                        .setPositiveButton(
                                "Yes", (dialog, which) -> mListener.OnAppointmentCancellationRequested(appointment))
                        .setNegativeButton("No", (dialog, which) -> {});
                AlertDialog alert = builder.create();
                alert.show();
            }
        }catch(Exception ex){
           ex.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity. Cancellation receives the chosen appointment, while
     * reschedule carries none.
     */
    public interface AppointmentCallbacks {
        void OnAppointmentCancellationRequested(Appointment selectedAppointment);
        void OnAppointmentRescheduleRequested();
    }

}
