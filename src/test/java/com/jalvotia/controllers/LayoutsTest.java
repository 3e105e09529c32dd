package com.jalvotia.controllers;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates under the app theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(themed);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field f : R.layout.class.getFields()) {
            int id = f.getInt(null);
            // the app's own layouts: library layouts come with their libraries
            if (!isAppLayout(f.getName())) {
                continue;
            }
            count++;
            try {
                inflater.inflate(id, new FrameLayout(themed), true);
            } catch (RuntimeException e) {
                failed.add(f.getName() + ": " + e);
            }
        }
        assertTrue("layouts inflated: " + count, count >= 226);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    private static boolean isAppLayout(String name) {
        return new java.io.File("src/main/res/layout/" + name + ".xml").exists();
    }
}
