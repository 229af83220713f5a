package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.HistoryDetailActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.PinnedSectionListView;
import com.zenvobex.android.taxista.genericdriver.model.QueueItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import com.google.gson.JsonObject;

import me.android.tools.reflect.Async;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.BackendServer;


/** A dispatcher driver follows the available trips from the badge and takes them from the list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real drawing, for the pull to refresh
public class AvailableTripsTest extends AppTest {
    static final String ME = "driver1@fleet.example";

    static boolean toast(String s) {
        return s.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The badge's number in the action bar. */
    static String counter(MainActivity m) {
        TextView t = m.findViewById(R.id.available_trips_badge_counter);
        return t == null ? "" : t.getText().toString();
    }

    /**
     * Reads the trip id at adapter position i. Header rows take positions as well, so the first
     * trip of the first section is at 1.
     */
    long item(AvailableTripsActivity a, int i) {
        return ((QueueItem) a.listAvailableTrips.getAdapter().getItem(i)).getId();
    }

    /** A new pending trip at the stand-in, like 3001. */
    void pending(int id) {
        synchronized (server) {
            // A deep copy, so changing the id here leaves 3001's own JSON untouched.
            JsonObject o = HistoryTest.op(server, 3001).deepCopy();
            o.addProperty("id", id);
            server.operations().add(o);
        }
    }

    JsonObject last(String action) {
        JsonObject r = null;
        for (JsonObject f : server.received(ME)) if (f.get("action").getAsString().equals(action)) r = f;
        return r;
    }

    /** Host fix: a refresh spinner calls onRefresh when its animation ends, which only a drawn frame sees; draws frames as a device does. */
    static void frames(Activity a) {
        View w = a.getWindow().getDecorView();
        Canvas c = new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            // Setting the attach info's drawing time to the current clock lets each draw see the
            // animation time move on. Thirty frames 16 ms apart cover about half a second.
            ReflectionHelpers.setField(ReflectionHelpers.getField(w, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            w.draw(c);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private ServiceController<PushLocationService> duty;

    @After
    public void offDuty() {
        if (duty != null) duty.destroy();
        TripsAvailableSeen.TripRegular = null;   // a device's fresh process has seen no trips
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void badgeFollowsNewTripsAndTheListTakesThem() {
        MainActivity m = CreateTripTest.main(this, ME, "secret1");
        duty = Robolectric.buildService(PushLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Two trips are pending at first, so the badge shows 2 before 3004 is added.
        waitFor(() -> counter(m).equals("2"));
        // onCreateOptionsMenu and onResume each ask the total: an answer read before 3004 came must not land after the socket's
        waitFor(() -> ((ThreadPoolExecutor) ReflectionHelpers.getStaticField(Async.class, "defaultBackground")).getActiveCount() == 0);
        pending(3004);
        ownSocket(ME);
        server.newOperations();
        waitFor(() -> counter(m).equals("3") && m.newService.getVisibility() == View.VISIBLE);
        synchronized (server) { // 3003 went to auction just now: the host is slower than a device
            HistoryTest.op(server, 3003).addProperty("queuedAt", System.currentTimeMillis());
        }
        m.newService.performClick();
        AvailableTripsActivity a = next(AvailableTripsActivity.class);
        // the queue section (3003 with its countdown), then the pending one (3004, 3002, 3001)
        waitFor(() -> a.listAvailableTrips.getCount() == 6);
        assertEquals(3003, item(a, 1));
        assertEquals(3001, item(a, 5));
        // The pattern matches 0 to 19, so the countdown is shown and still under 20.
        waitFor(() -> a.listAvailableTrips.getChildCount() > 1
                && ((TextView) a.listAvailableTrips.getChildAt(1).findViewById(R.id.timerCount)).getText().toString().matches("1?\\d"));

        a.listAvailableTrips.performItemClick(null, 1, 0);
        waitFor(() -> toast(a.getString(R.string.you_join_the_queue)));
        assertEquals("3003", last("driver/joinToQueue").get("operation_id").getAsString());

        // In the layout above, position 4 is 3002.
        a.listAvailableTrips.performItemClick(null, 4, 0);
        HistoryDetailActivity d = next(HistoryDetailActivity.class);
        d.historyApply.performClick();
        HistoryTest.yes();
        assertTrue(d.isFinishing());
        // the stand-in queues 3002 and answers AcceptQueue: a toast and a reload with 3002 now queued
        waitFor(() -> toast(a.getString(R.string.new_car_auction)));
        // The queue section now holds 3003 and 3002 and the pending section holds 3004 and 3001,
        // so the count stays at six.
        waitFor(() -> a.listAvailableTrips.getCount() == 6 && item(a, 2) == 3002);

        pending(3005); // shown once the list is pulled down
        ShadowView.setUseRealDrawTraversals(true);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 down to 400 at x 100, one event per 50 ms of looper time, pulls the
        // list far enough to start a refresh.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            a.swipyRefresh.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), e[0], 100, e[1], 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(a.swipyRefresh.isRefreshing());
        frames(a);
        // Seven rows, with 3005 at position 4: it comes first among the pending trips, right after
        // their header.
        waitFor(() -> a.listAvailableTrips.getCount() == 7 && item(a, 4) == 3005 && !a.swipyRefresh.isRefreshing());
    }

    static String timer(View row) {
        // A hidden timer reads as empty, so a row whose view carries no countdown compares equal
        // to "".
        return row.findViewById(R.id.timerCount).isShown() ? ((TextView) row.findViewById(R.id.timerCount)).getText().toString() : "";
    }

    @Test
    public void countdownGoesOnAfterScrollingAndAFailedLoadCanBeRetried() {
        for (int id = 3004; id < 3011; id++) pending(id);   // a page longer than the screen
        MainActivity m = CreateTripTest.main(this, ME, "secret1");
        synchronized (server) {
            HistoryTest.op(server, 3003).addProperty("queuedAt", System.currentTimeMillis());
        }
        m.getSidebar().navigation.performItemClick(null, Sidebar.Item.AVAILABLE.ordinal(), 0);
        AvailableTripsActivity a = next(AvailableTripsActivity.class);
        PinnedSectionListView l = a.listAvailableTrips;
        // Twelve rows: two headers, the queued 3003, and the nine pending trips from 3010 down to
        // 3001. The 1\d pattern needs 10 to 19 seconds left.
        waitFor(() -> l.getCount() == 12 && timer(l.getChildAt(1)).matches("1\\d"));
        // Five seconds of looper time let the countdown move on before its text is kept for
        // comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String left = timer(l.getChildAt(1));
        for (int i = 0; i < 10; i++) l.scrollListBy(100);   // the queued row's view now shows pending trips: no countdown
        for (int i = 0; i < l.getChildCount(); i++) assertEquals("", timer(l.getChildAt(i)));
        for (int i = 0; i < 10; i++) l.scrollListBy(-100);
        idle();
        // No looper time passed while scrolling, so the row shown again must give the same
        // remaining time as before.
        assertEquals(left, timer(l.getChildAt(1)));

        BackendServer.stop();
        m.getSidebar().navigation.performItemClick(null, Sidebar.Item.AVAILABLE.ordinal(), 0);
        AvailableTripsActivity b = next(AvailableTripsActivity.class);
        waitFor(() -> b.refresh.isShown());
        assertEquals(b.getString(R.string.error_no_connection), b.emptyList.getText().toString());
    }
}
