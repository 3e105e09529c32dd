/*
 * Calls Utility's helpers directly on Robolectric's application, with no server, and checks the
 * results the job tests depend on: the server address, the input validators, date arithmetic,
 * weight loss and the daily budget. Each test first sets the preferences or saves the records it
 * needs, then calls the helper.
 */
package com.jalvotia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvotia.models.tos.HDBalance;
import com.jalvotia.models.tos.WeightRecord;
import com.jalvotia.shared.client.ClientConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** The rules of Utility that the jobs rest on, called as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverAddressComesFromTheSettingElseTheBuiltInOne() {
        // Writes through SessionManager's editor, to the same setting AppTestCase points at its
        // server.
        SessionManager session = new SessionManager(context);
        // An empty setting falls back to ClientConstants.SERVER_URI.
        session.editor.putString("server_uri", "").commit();
        assertEquals(ClientConstants.SERVER_URI, Utility.getServerURI());
        session.editor.putString("server_uri", "http://127.0.0.1:8080/").commit();
        // The setting's trailing slash is dropped from the returned address.
        assertEquals("http://127.0.0.1:8080", Utility.getServerURI());
    }

    @Test
    public void validators() {
        assertTrue(Utility.isValidEmail("asha@mail.example"));
        assertFalse(Utility.isValidEmail("asha@"));
        // Spaces and a +91 prefix are accepted; 98765 fails, and 1234567890 is refused even though
        // it has ten digits.
        assertTrue(Utility.isValidMobile("+91 9876543210"));
        assertFalse(Utility.isValidMobile("98765"));
        assertFalse(Utility.isValidMobile("1234567890"));
        assertTrue(Utility.isValidUrl("https://company.example/blog"));
        assertFalse(Utility.isValidUrl("company blog"));
        // The watch?v= form and the short-host form give the same id.
        assertEquals("dQw4w9WgXcQ", Utility.getYoutubeVideoId("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", Utility.getYoutubeVideoId("https://youtu.be/dQw4w9WgXcQ"));
    }

    @Test
    public void dateArithmetic() {
        Date start = Utility.stringToDate("dd-MM-yyyy HH:mm", "30-12-2025 23:30");
        Date end = Utility.stringToDate("dd-MM-yyyy HH:mm", "02-01-2026 00:10");
        // The span is 2 days 40 minutes of elapsed time, yet the expected difference is 3: one for
        // each calendar-day boundary crossed, including the turn of the year.
        assertEquals(3, Utility.getDateDifferenceInDays(start, end));
        Calendar last = Calendar.getInstance();
        // getEnd moves the date to the last moment of its day, at hour 23 and millisecond 999.
        last.setTime(Utility.getEnd(start));
        assertEquals(23, last.get(Calendar.HOUR_OF_DAY));
        assertEquals(999, last.get(Calendar.MILLISECOND));
        assertEquals(30, Utility.getDayofMonth(start));
        // An unparseable string gives null, not an exception.
        assertNull(Utility.stringToDate("dd-MM-yyyy", "not a date"));
    }

    @Test
    public void weightLossIsFirstLessLastRecordAndOutOfRangeWeightIsRefused() {
        // With no weight records yet, the loss is 0.
        assertEquals(0f, Utility.calculateWeightLoss(), 0f);
        WeightRecord first = new WeightRecord();
        first.date = Utility.stringToDate("dd-MM-yyyy", "01-03-2026");
        first.weight = 82.5f;
        first.save();
        WeightRecord last = new WeightRecord();
        last.date = Utility.stringToDate("dd-MM-yyyy", "20-03-2026");
        last.weight = 79f;
        last.save();
        // The first record's 82.5 less the last record's 79 gives 3.5, with first and last taken
        // by date.
        assertEquals(3.5f, Utility.calculateWeightLoss(), 0.001f);

        // A stored quick answer of 250 under "anwerfield" must be refused by isWeightCorrect.
        AppPreference.putString("WEIGHT_QUICK", "{\"anwerfield\":\"250\"}", context);
        assertFalse(Utility.isWeightCorrect(context));
    }

    @Test
    public void dayBudgetIsThatDaysBalanceElseTheClientsBudget() {
        // The client's budget stored in preferences is the fallback for days that have no balance.
        AppPreference.putInt("healthDollorBudget", 40, context);
        HDBalance balance = new HDBalance();
        balance.setDate("2026-03-05");
        balance.setEarned(55.0);
        balance.save();
        // The saved balance's year-first date matches the same day given day-first, so that day's
        // earned 55 is returned. The next day has no balance and falls back to 40.
        assertEquals(55, Utility.getBudgetValueBasedOnWorkingDate("05-03-2026"));
        assertEquals(40, Utility.getBudgetValueBasedOnWorkingDate("06-03-2026"));
    }
}
