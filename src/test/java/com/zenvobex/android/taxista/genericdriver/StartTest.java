/*
 * Exercises the routing SplashActivity performs once 2000 ms have passed on ShadowSystemClock.
 * With no stored login it goes to LoginActivity and push registration produces an id. A login the
 * server accepts leads to MainActivity, while a refused one is cleared and leads back to login.
 * Further cases check that a second intent yields a single start and that backing out before the
 * delay starts nothing. splash() sets the activity up and advances the clock, and next names the
 * activity expected to follow.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.global.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The app starts at SplashActivity and goes on to login or, with a stored login, to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    private void splash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the clock 2000 ms ahead so the splash screen's timed step becomes due; next or
        // idle then lets it run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
    }

    @Test
    public void noStoredLoginGoesToLoginAndRegistersForPush() {
        splash();
        next(LoginActivity.class);
        // Registration completes asynchronously, so the test polls until a non-empty registration
        // id is stored.
        waitFor(() -> !Global.getRegistrationId(app).isEmpty());
    }

    @Test
    public void storedLoginGoesToMain() {
        storeLogin("driver1@fleet.example", "secret1"); // a dispatcher: its badge needs the menu
        splash();
        next(MainActivity.class);
    }

    @Test
    public void aSecondIntentLeavesOnceAndBackingOutNotAtAll() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // A second launch is delivered to the same splash instance, yet only one activity may
        // follow.
        c.newIntent(new Intent(app, SplashActivity.class));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        next(LoginActivity.class);
        idle();
        // Null means the second intent queued no extra start.
        assertNull(shadowOf(app).getNextStartedActivity());
        c = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed and the activity is destroyed before the clock moves, so the pending
        // timed step must start nothing even after the delay passes.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedStoredLoginIsClearedAndGoesToLogin() {
        storeLogin("driver1@fleet.example", "wrong");
        splash();
        next(LoginActivity.class);
        // The refused credentials must be gone from PREFS, checked here through the email key.
        assertFalse(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("email"));
    }
}
