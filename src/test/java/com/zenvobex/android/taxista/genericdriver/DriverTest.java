package com.zenvobex.android.taxista.genericdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Jobs that start from a logged-in MainActivity and its sidebar. */
public abstract class DriverTest extends AppTest {

    /** Logs in through the splash with a stored login, as the app does on start. */
    protected MainActivity main(String email, String password) {
        app.getSharedPreferences("com.zenvobex.android.service.DriverServiceImpl", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password)
                .putString("rtaxi", "company@fleet.example").commit();
        shadowOf(app).grantPermissions(MainActivity.permissionsDriver); // granted by the user on first run
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Replies wait until the first frame is drawn, as on a device; a slow host could let them overtake it.
        synchronized (server) {
            return next(MainActivity.class);
        }
    }

    /** Picks a sidebar entry and builds the screen it starts. */
    protected <T extends Activity> T open(DriverFragmentActivity from, Sidebar.Item item, Class<T> type) {
        from.getSidebar().navigation.performItemClick(null, item.ordinal(), 0);
        idle();
        return next(type);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
