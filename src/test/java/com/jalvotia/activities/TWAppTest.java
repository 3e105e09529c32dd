/*
 * Checks, under the plain Robolectric runner, that the manifest's application is TWApp, that its
 * start stored its context in TWApp.appContext, and that start-up left the default questions.
 */
package com.jalvotia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalvotia.models.tos.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application that the manifest names is created, and its start-up seeds the default questions. */
@RunWith(RobolectricTestRunner.class)
public class TWAppTest {

    @Test
    public void manifestApplicationIsTWAppAndItsStartRuns() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TWApp);
        // assertSame checks identity, so appContext must be the very application context object.
        assertSame(RuntimeEnvironment.getApplication().getApplicationContext(), TWApp.appContext);
        assertEquals(3, Question.listAll().size());
    }
}
