/*
 * Tests the prepaid balance screen and the no-balance rule on top of DriverTest's logged-in
 * MainActivity. Before logging in, withNoBalance posts a JSON patch to the backend's control
 * endpoint. The app is then expected to toast no_balance and switch the driver to busy, which the
 * server holds as OFFLINE, unless the account is corporate. stateHeld reads the state the server
 * stores for the driver.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;

import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.PrepaidBalanceActivity;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The prepaid balance screen, and a driver with no balance left taken offline. */
@RunWith(RobolectricTestRunner.class)
public class PrepaidTest extends DriverTest {

    private String stateHeld() {
        // The state the server holds for driver1, ONLINE or OFFLINE, as set by the app's free or
        // busy switch.
        return server.driver("driver1@fleet.example").get("state").getAsString();
    }

    @Test
    public void prepaidBalanceIsShown() {
        MainActivity m = main("driver1@fleet.example", "secret1");
        PrepaidBalanceActivity p = open(m, Sidebar.Item.PREPAID_BALANCE, PrepaidBalanceActivity.class);
        // The balance is shown with two decimals.
        waitFor(() -> text(p, R.id.tvTotal).equals("380.00"));
        assertEquals("GENERIC DRIVER (Code 10) - Driver driver1", text(p, R.id.driverData));
        assertEquals(app.getString(R.string.free), m.free_busy_text.getText().toString());
        waitFor(() -> stateHeld().equals("ONLINE"));
    }

    /** The operator empties the driver's account before the driver logs in. */
    private MainActivity withNoBalance(String patch) throws Exception {
        // The patch must be accepted with status 200 before main() logs in, so the app's first
        // balance check already sees it.
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:18080/control/patch?driver=driver1@fleet.example").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(patch.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        MainActivity m = main("driver1@fleet.example", "secret1");
        // Every caller expects the no-balance toast right after login.
        waitFor(() -> app.getString(R.string.no_balance).equals(ShadowToast.getTextOfLatestToast()));
        return m;
    }

    @Test
    public void noBalanceTakesTheDriverOffline() throws Exception {
        MainActivity m = withNoBalance("{\"debit\":500}");
        assertEquals(app.getString(R.string.busy), m.free_busy_text.getText().toString());
        waitFor(() -> stateHeld().equals("OFFLINE"));
        ShadowToast.reset();
        // The tap shows free at once, and the balance check that follows turns it back to busy
        // with the toast again.
        m.free.performClick(); // going free checks the balance again
        assertEquals(app.getString(R.string.free), m.free_busy_text.getText().toString());
        waitFor(() -> app.getString(R.string.no_balance).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(app.getString(R.string.busy), m.free_busy_text.getText().toString());
    }

    @Test
    public void noBalanceLeavesACorporateDriverOnline() throws Exception {
        MainActivity m = withNoBalance("{\"debit\":500,\"isCorporate\":true}");
        // A corporate account stays free despite the same debit.
        assertEquals(app.getString(R.string.free), m.free_busy_text.getText().toString());
    }
}
