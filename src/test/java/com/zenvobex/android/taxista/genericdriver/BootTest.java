/*
 * A single test replays a device boot with a stored login and the driver permissions already
 * granted. boot() sends BOOT_COMPLETED, lets the looper run, and returns the service intent the
 * receiver started. The test then runs that MyAlarmService and follows the activities it leads to,
 * SleepDriverActivity, then SplashActivity, then MainActivity, advancing the clock past the splash
 * delay so MainActivity opens with the stored driver's name.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SleepDriverActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** After boot MyReceiver starts MyAlarmService, which brings the driver back through SleepDriverActivity. */
@RunWith(RobolectricTestRunner.class)
public class BootTest extends AppTest {

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Returns null if nothing was started, so the assertion on the component below would then
        // fail with a NullPointerException.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootBringsTheDriverBackToMain() {
        // The login and permissions are set before the broadcast, because the chain of screens
        // that follows reads them.
        storeLogin("driver1@fleet.example", "secret1");
        shadowOf(app).grantPermissions(MainActivity.permissionsDriver);
        Intent service = boot();
        assertEquals(MyAlarmService.class.getName(), service.getComponent().getClassName());
        // Creates the service and runs its start command once, with flags 0 and start id 1.
        ServiceController<MyAlarmService> alarm = Robolectric.buildService(MyAlarmService.class, service).create().startCommand(0, 1);
        // The service stops itself after handling this single start.
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
        // SleepDriverActivity finishes itself once it has passed the driver on to the splash
        // screen.
        assertTrue(next(SleepDriverActivity.class).isFinishing());
        next(SplashActivity.class);
        // The splash screen waits on the system clock; moving it 2000 ms ahead lets it go on to
        // MainActivity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        assertTrue(next(MainActivity.class).welcome.getText().toString().endsWith(", Ana Lopez"));
    }
}
