/*
 * Exercises booking, rescheduling and cancelling appointments through the app against the test
 * server. signedIn creates a client and opens HomeActivity, and it must run first because every
 * helper reads client and home. openSchedule reaches the booking or list screen from the chat
 * title, and book picks the first free slot and submits it. The results are checked on both sides:
 * the appointments array the server keeps for the client and the Sugar records stored on the
 * phone.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.Appointment;
import com.jalvotia.models.tos.Dietician;
import com.jalvotia.models.tos.DieticianSchedule;
import com.jalvotia.testing.AppTestCase;
import com.jalvotia.utils.AppPreference;
import com.jalvotia.utils.Utility;
import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Booking, rescheduling and cancelling an appointment, from the chat screen's title as the app does. */
public class AppointmentJobsTest extends AppTestCase {

    private JSONObject client;
    private HomeActivity home;

    private void signedIn() throws Exception {
        // The signed-up client's server record is kept in the field, because the later helpers
        // read its CLIENT_ID.
        client = signUp("9876500162", true);
        AppPreference.putInt("wizard_completed", 7, context);
        Utility.getDietPlan();
        home = startActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
    }

    private Fragment top() {
        // 300 ms of app time lets a just-committed fragment transaction take effect. Every check
        // of the current screen goes through here.
        runFor(300);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /** Opens the chat and taps its title, which asks the server for the appointment (137). */
    private Fragment openSchedule() {
        home.onFragmentInteraction("askDieticianFragment");
        top().getView().findViewById(R.id.toolbar_title).performClick();
        // The title's request is answered asynchronously, so the wait lasts until the chat
        // fragment is replaced, instead of reading the old one.
        waitUntil("schedule screen", () -> !(top() instanceof AskDieticianFragment));
        return top();
    }

    private JSONArray appointments() throws Exception {
        // This reads the server's stored record for the client, so assertions see what the app
        // actually sent.
        return server.client(client.getString("CLIENT_ID")).getJSONArray("appointments");
    }

    /** Picks the primary dietician, the first free slot shown and submits; returns the slot's text. */
    private String book(AppointmentFragment booking) throws Exception {
        booking.getView().findViewById(R.id.tvPrimaryDietician).performClick();
        waitUntil("dates shown", () -> booking.getChildFragmentManager().findFragmentByTag("appointment_date") != null);
        AppointmentDateFragment dates = (AppointmentDateFragment) booking.getChildFragmentManager().findFragmentByTag("appointment_date");
        runFor(300);
        SelectAppointmentTimeFragment page = (SelectAppointmentTimeFragment) dates.adapter.timeFragments.get(0);
        TextView slot = null;
        for (TextView tv : page.tvList) {
            // A slot is free when it is visible and untagged. The reschedule test finds the
            // client's own booked slot by its tag. The slot == null check keeps the first free
            // slot found.
            if (slot == null && tv.getVisibility() == View.VISIBLE && tv.getTag() == null) {
                slot = tv;
            }
        }
        assertNotNull("no free slot shown", slot);
        slot.performClick();
        screenshot(home, "appointment-slots");
        // The slot text is cut at the first " — " and the part before it is kept. For "10:00 —
        // 10:30" that is "10:00", which the time button must show after the tap.
        String time = slot.getText().toString().split(" \u2014 ")[0];
        assertEquals(time, booking.btnTime.getText().toString());
        booking.btnSubmit.performClick();
        waitUntil("booked", () -> top() instanceof ListAppointmentsFragment);
        return time;
    }

    @Test
    public void booksWithTheDieticiansSchedule() throws Exception {
        signedIn();
        AppointmentFragment booking = (AppointmentFragment) openSchedule();
        assertEquals("ASHA RAO", ((TextView) booking.getView().findViewById(R.id.tvPrimaryDietician)).getText().toString());
        String time = book(booking);
        // Choosing the dietician has stored schedule rows on the phone.
        assertTrue(SugarRecord.count(DieticianSchedule.class, null, null) > 0);

        JSONObject booked = appointments().getJSONObject(0);
        assertEquals("BOOKED", booked.getString("status"));
        assertEquals("21", booked.getString("DIETICIAN_ID"));
        // The server value holds more than the time, so only its ending is compared with the
        // chosen slot.
        assertTrue(booked.getString("APPOINTMENT_TIME").endsWith(time));
        Appointment kept = SugarRecord.first(Appointment.class);
        // The local Appointment and the server record must hold the same instant, to the
        // millisecond.
        assertEquals(booked.getLong("start"), kept.appointmentDate.getTime());
        View list = top().getView();
        assertEquals("ASHA RAO", ((TextView) list.findViewById(R.id.tvDieticianName)).getText().toString());
        assertEquals(time, ((TextView) list.findViewById(R.id.tvAppointmentTime)).getText().toString());
        screenshot(home, "appointment-booked");
    }

    @Test
    public void rescheduleReplacesAndCancelEndsTheAppointment() throws Exception {
        signedIn();
        book((AppointmentFragment) openSchedule());

        // The chat title now finds the booked appointment on the server
        SugarRecord.deleteAll(Appointment.class);
        ListAppointmentsFragment list = (ListAppointmentsFragment) openSchedule();
        long first = appointments().getJSONObject(0).getLong("start");
        // Local records were deleted just before, so the list shows the appointment loaded from
        // the server.
        assertEquals(first, list.appointment.appointmentDate.getTime());

        list.getView().findViewById(R.id.btnReschedule).performClick();
        AppointmentFragment again = (AppointmentFragment) top();
        again.getView().findViewById(R.id.tvPrimaryDietician).performClick();
        waitUntil("dates shown", () -> again.getChildFragmentManager().findFragmentByTag("appointment_date") != null);
        runFor(300);
        AppointmentDateFragment dates = (AppointmentDateFragment) again.getChildFragmentManager().findFragmentByTag("appointment_date");
        SelectAppointmentTimeFragment page = (SelectAppointmentTimeFragment) dates.adapter.timeFragments.get(0);
        TextView booked = null;
        TextView later = null;
        // One pass finds the first tagged slot, which is the client's own booking, and then the
        // first free slot after it in list order. later is only taken once booked is set, so it
        // never comes before the current booking.
        for (TextView tv : page.tvList) {
            if (tv.getVisibility() == View.VISIBLE && tv.getTag() == null && booked != null && later == null) {
                later = tv;
            }
            if (booked == null && tv.getTag() != null) {
                booked = tv;
            }
        }
        assertNotNull("own slot not shown as booked", booked);
        later.performClick();
        again.btnSubmit.performClick();
        waitUntil("rescheduled", () -> top() instanceof ListAppointmentsFragment);
        // After rescheduling, the server keeps the first record marked RESCHEDULED and adds a
        // second BOOKED one, while the phone holds a single Appointment.
        assertEquals("RESCHEDULED", appointments().getJSONObject(0).getString("status"));
        JSONObject second = appointments().getJSONObject(1);
        assertEquals("BOOKED", second.getString("status"));
        assertEquals(1, SugarRecord.count(Appointment.class, null, null));
        ListAppointmentsFragment shown = (ListAppointmentsFragment) top();
        assertEquals(second.getLong("start"), shown.appointment.appointmentDate.getTime());

        shown.getView().findViewById(R.id.btnCancel).performClick();
        // Cancelling asks for confirmation first; only the positive button sends the cancellation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The local record count dropping to zero shows that the cancellation has completed; the
        // server entry and the chat screen are checked after that.
        waitUntil("cancelled", () -> SugarRecord.count(Appointment.class, null, null) == 0);
        assertEquals("CANCELLED", appointments().getJSONObject(1).getString("status"));
        assertTrue(top() instanceof AskDieticianFragment);
    }

    @Test
    public void dieticianWithoutSlotsEndsTheBooking() throws Exception {
        signedIn();
        // The stored dieticians are replaced by one with a different server id. For this id, the
        // expected outcome is a schedule alert and no booking.
        SugarRecord.deleteAll(Dietician.class);
        Dietician onLeave = new Dietician();
        onLeave.name = "Meera Iyer";
        onLeave.serverId = "23";
        onLeave.save();
        AppointmentFragment booking = (AppointmentFragment) openSchedule();
        booking.getView().findViewById(R.id.tvPrimaryDietician).performClick();
        waitUntil("back on the chat", () -> top() instanceof AskDieticianFragment);
        boolean told = false;
        // Every dialog shown is searched, not only the latest, so the alert is found whatever
        // dialogs are shown after it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            told |= context.getString(R.string.dietician_schedule_is_not_available).equals(String.valueOf(shadowOf(dialog).getTitle()));
        }
        assertTrue("no schedule alert", told);
        assertEquals(0, SugarRecord.count(DieticianSchedule.class, null, null));
        // optJSONArray returns null when the client never got an appointments array, which shows
        // nothing was booked.
        assertTrue(server.client(client.getString("CLIENT_ID")).optJSONArray("appointments") == null);
    }

    @Test
    public void dieticianWithoutANameIsNotBooked() throws Exception {
        signedIn();
        SugarRecord.deleteAll(Dietician.class);
        Dietician unnamed = new Dietician();
        unnamed.serverId = "21";
        unnamed.save();
        AppointmentFragment booking = (AppointmentFragment) openSchedule();
        booking.getView().findViewById(R.id.tvPrimaryDietician).performClick();
        // With no name stored, the tap shows the message at once, with no wait, and nothing
        // reaches the server.
        assertEquals("Sorry, No Dietician assigned!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(server.client(client.getString("CLIENT_ID")).optJSONArray("appointments") == null);
    }
}
