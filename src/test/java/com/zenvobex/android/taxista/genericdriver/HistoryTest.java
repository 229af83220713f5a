/*
 * Drives the history and scheduled-trip screens through the app's own UI against BackendServer,
 * starting each test from a logged-in MainActivity obtained through CreateTripTest.main. Paging is
 * driven by selecting the list's last position, which makes the list ask for the next page, and
 * waitFor polls until the rows show up. The static helpers count real trip rows, confirm the
 * newest dialog and find an operation the server holds by id. Together they let a test scroll,
 * open a row's HistoryDetailActivity, act on it, and then check what the server recorded.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryDetailActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ScheduledActivity;
import com.zenvobex.android.taxista.genericdriver.model.HistoryItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

/** History and scheduled trips: paged lists whose rows open HistoryDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

    /**
     * Counts only HistoryItem entries, so a footer loader or any other wrapped view is not counted
     * as a trip; a null adapter, before the first page arrives, gives 0 instead of throwing.
     */
    static int rows(ListView l) {
        int n = 0;
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) if (l.getAdapter().getItem(i) instanceof HistoryItem) n++;
        return n;
    }

    /**
     * The cast needs the latest dialog to be an AlertDialog; idling afterwards lets the click's
     * handlers run before the test goes on.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Linear scan for the first operation whose "id" matches; returns null when none does, so a
     * test reading a field from it then fails with a NullPointerException.
     */
    static JsonObject op(BackendServer server, int id) {
        for (int i = 0; i < server.operations().size(); i++)
            if (server.operations().get(i).getAsJsonObject().get("id").getAsInt() == id) return server.operations().get(i).getAsJsonObject();
        return null;
    }

    static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }

    @Test
    public void historyPagesAsItScrollsAndARowShowsTheTrip() {
        MainActivity m = CreateTripTest.main(this, "driver1@fleet.example", "secret1");
        shadowOf(m).clickMenuItem(R.id.action_history);
        HistoryActivity h = next(HistoryActivity.class);
        // Waits for the first page of at least ten rows; selecting the last position then asks for
        // the next page.
        waitFor(() -> rows(h.list) >= 10);
        h.list.setSelection(h.list.getCount() - 1);
        // Ten rows from page one plus two from page two gives exactly 12, the full history of this
        // driver.
        waitFor(() -> rows(h.list) == 12);
        h.list.performItemClick(null, 0, 0);
        HistoryDetailActivity d = next(HistoryDetailActivity.class);
        assertEquals("Av. Alvear 210", text(d.historyAddressFrom));
        assertEquals("Calle Lavalle 911", text(d.historyAddressTo));
        assertEquals("2024-05-12 09:21", text(d.historyDate));
        assertEquals("1675.0", text(d.historyPrice));
        assertEquals("Pax12 Perez", text(d.historyPassenger));
        // The trip type label is the regular-trip string upper-cased.
        assertEquals(d.getString(R.string.regular).toUpperCase(), text(d.historyType));
        // A past trip offers no apply button.
        assertEquals(View.GONE, d.historyApply.getVisibility());
    }

    @Test
    public void aFailedLaterPageTakesTheLoaderDown() {
        MainActivity m = CreateTripTest.main(this, "driver1@fleet.example", "secret1");
        shadowOf(m).clickMenuItem(R.id.action_history);
        HistoryActivity h = next(HistoryActivity.class);
        waitFor(() -> rows(h.list) == 10);
        // The backend is stopped after page one, so the request for page two cannot succeed.
        BackendServer.stop();
        h.list.setSelection(h.list.getCount() - 1);
        // the footer loader was added for page 2 and is gone again
        waitFor(() -> h.list.getAdapter() instanceof HeaderViewListAdapter && h.list.getFooterViewsCount() == 0);
    }

    @Test
    public void emptyHistorySaysNoDataAndReloads() {
        // This driver has no trips, so the empty view is expected to show no_found_data with the
        // reload button visible.
        MainActivity m = CreateTripTest.main(this, "driver3@fleet.example", "secret3");
        shadowOf(m).clickMenuItem(R.id.action_history);
        HistoryActivity h = next(HistoryActivity.class);
        String none = h.getString(R.string.no_found_data);
        waitFor(() -> text(h.emptyList).equals(none) && h.reload.getVisibility() == View.VISIBLE);
        h.reload.performClick();
        // Asserted straight after the click, with no idle, so the searching text must be set
        // synchronously before the request goes out.
        assertEquals(h.getString(R.string.searching), text(h.emptyList));
        waitFor(() -> text(h.emptyList).equals(none));
    }

    @Test
    public void scheduledTripIsAcceptedAndAnotherResent() {
        MainActivity m = CreateTripTest.main(this, "driver1@fleet.example", "secret1");
        // The position passed is the enum ordinal, so this relies on the sidebar listing entries
        // in Sidebar.Item order.
        m.getSidebar().navigation.performItemClick(null, Sidebar.Item.SCHEDULED.ordinal(), 0);
        ScheduledActivity s = next(ScheduledActivity.class);
        // The test expects the second row to be operation 2001 and the first to be 2002, which the
        // assertions below check on the server.
        waitFor(() -> rows(s.list) == 2);
        s.list.performItemClick(null, 1, 0);
        HistoryDetailActivity d = next(HistoryDetailActivity.class);
        assertEquals("2030-06-10 07:30", text(d.historyDate));
        d.historyApply.performClick();
        yes();
        // The detail screen finishes itself once the confirmed accept is done; only then are the
        // server's fields checked.
        waitFor(d::isFinishing);
        assertEquals("driver1@fleet.example", op(server, 2001).get("driver").getAsString());
        assertEquals("ASSIGNEDTAXI", op(server, 2001).get("status").getAsString());

        s.list.performItemClick(null, 0, 0);
        HistoryDetailActivity r = next(HistoryDetailActivity.class);
        assertEquals(View.VISIBLE, r.historyResend.getVisibility());
        // Operation 2002 already belongs to this driver, so the screen offers only a resend.
        assertEquals(View.GONE, r.historyApply.getVisibility()); // already the driver's: resend only
        r.historyResend.performClick();
        yes();
        waitFor(r::isFinishing);
        // A resend hands the trip back: the driver field is emptied and the status returns to
        // PENDING.
        assertEquals("", op(server, 2002).get("driver").getAsString());
        assertEquals("PENDING", op(server, 2002).get("status").getAsString());
    }
}
