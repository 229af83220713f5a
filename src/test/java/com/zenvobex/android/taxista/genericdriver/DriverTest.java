package com.zenvobex.android.taxista.genericdriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Jobs that start from a logged-in MainActivity and its sidebar. */
public abstract class DriverTest extends AppTest {
    /**
     * Controller of the service main() built. It is kept so the After hook can destroy it, and
     * stays null when a test never calls main().
     */
    private ServiceController<PushLocationService> service;

    /** Logs in through the splash with a stored login, as the app does on start; MainActivity's service opens the socket. */
    protected MainActivity main(String email, String password) {
        storeLogin(email, password);
        shadowOf(app).grantPermissions(MainActivity.permissionsDriver); // granted by the user on first run
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the clock past the splash's 2 s wait so that the splash starts MainActivity.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        MainActivity m = next(MainActivity.class);
        // Robolectric records a started service but never runs it, so the test builds the service
        // from the recorded intent.
        service = Robolectric.buildService(PushLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> server.driver(email).get("connected").getAsBoolean());
        return m;
    }

    @After
    public void stopService() {
        // Destroying the service after each test closes its socket before the next test logs in.
        if (service != null) service.destroy();
    }

    /** Picks a sidebar entry and builds the screen it starts. */
    protected <T extends Activity> T open(DriverFragmentActivity from, Sidebar.Item item, Class<T> type) {
        // The sidebar's row index is the enum's ordinal, so the sidebar order must match
        // Sidebar.Item's order.
        from.getSidebar().navigation.performItemClick(null, item.ordinal(), 0);
        idle();
        return next(type);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
