/*
 * Runs the app from its launcher intent and follows each activity that the current one starts, for
 * at most nine steps. The chat and SDK stubs are started here, and the finally block always stops
 * them. The app server comes from AppTestCase and is passed to the chat stub.
 */
package com.jalvotia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.jalvotia.testing.AppTestCase;

import org.junit.Test;

import java.io.File;

import stubserver.ChatServer;
import stubserver.SdkServer;

/**
 * The start run (README), not a test: the replacement servers up on this machine, the app pointed
 * at them, and the launcher activity of the manifest started as the phone would start it, then
 * each screen that it hands on to. Each screen reached is saved under target/screens and its file
 * printed. Its name keeps it out of the normal test run; `mvn -B test -Dtest=StartApp` runs it.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        ChatServer chat = ChatServer.start(server);
        SdkServer sdk = SdkServer.start();
        try {
            System.out.println("App server " + server.url() + ", chat server " + chat.getAddress()
                    + ", SDK server " + sdk.https.getAddress());
            Intent next = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // i starts at 1 and stops before 10, so at most nine screens are visited even if
            // screens keep starting each other; i also numbers the screenshot files.
            for (int i = 1; next != null && i < 10; i++) {
                String name = next.getComponent().getClassName();
                // The class named by the intent's component is loaded by name; asSubclass throws
                // if it is not an Activity.
                Activity screen = startActivity(Class.forName(name).asSubclass(Activity.class), next);
                String shown = screen.getClass().getSimpleName();
                // A screen that hands on at once (HomeActivity for a new user) shows nothing to save
                if (screen.getWindow().getDecorView().findViewById(android.R.id.content) != null
                        && !screen.isFinishing()) {
                    File file = screenshot(screen, "start-" + i + "-" + shown);
                    System.out.println(shown + ": " + file.getAbsolutePath());
                } else {
                    System.out.println(shown + ": hands on");
                }
                // The splash screen's delay
                runFor(2000);
                // Robolectric removes the started intent from its queue as it returns it, so each
                // screen is handled once; null ends the loop.
                next = shadowOf((Application) context).getNextStartedActivity();
            }
        } finally {
            chat.stop();
            sdk.stop();
        }
    }
}
