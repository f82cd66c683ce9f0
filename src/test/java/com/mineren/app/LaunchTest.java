package com.mineren.app;

import android.content.Intent;

import com.mineren.app.activity.Main;
import com.mineren.app.activity.Splash;
import com.mineren.app.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Host.phone();
    }

    @Test
    public void firstLaunchRegistersAndReachesMain() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(Host.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(Prefs.hasUserData(RuntimeEnvironment.getApplication()));
    }
}
