/*
 * Tests of creating a trip by voice. The Geo shadow replaces Geocoder so the driver's own place
 * and the matches for a spoken address come from two static lists; setting either list to null
 * makes that lookup throw IOException, as a failed network lookup would. open() sets a last known
 * GPS fix, logs in, and double-taps the mic on MainActivity to reach CreateTripActivity. speak()
 * answers the recognizer request that activity started with the given text. The tests check which
 * address is shown, that a trip is sent to the backend only once, that no match and several
 * matches are handled, and that failed lookups leave the search usable.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.CreateTripActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** A dispatcher driver double-taps the mic, speaks an address and sends it as a new trip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreateTripTest.Geo.class)
public class CreateTripTest extends AppTest {

    /** The device's geocoder: the driver's own place, and the matches for what was spoken. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * These lists are static, so every Geocoder instance returns them, and they keep their
         * values from one test to the next; each test sets them before the lookup they affect.
         */
        static List<Address> here = new ArrayList<>(), found = new ArrayList<>();

        /**
         * Reports a geocoder as present, so the app goes ahead with its lookups.
         */
        @Implementation protected static boolean isPresent() { return true; }
        @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            if (here == null) throw new IOException("no network");
            // The coordinates and the maximum are ignored, so the same list is returned for any
            // place.
            return here;
        }

        @Implementation protected List<Address> getFromLocationName(String s, int max, double a, double b, double c, double d) throws IOException {
            if (found == null) throw new IOException("no network");
            // The query, maximum and bounds are ignored, so `found` is returned whatever was
            // spoken.
            return found;
        }
    }

    /**
     * The admin area, country and country code are always the same; only the first address line,
     * the city and the coordinates vary.
     */
    static Address address(String line, String city, double lat, double lng) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, line);
        a.setLocality(city);
        a.setAdminArea("Buenos Aires");
        a.setCountryName("Argentina");
        a.setCountryCode("AR");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /**
     * Static so that other tests can reach MainActivity the same way with their own AppTest. It
     * stores the login, grants the driver's permissions, runs the splash, and advances 2000 ms
     * past its delay.
     */
    static MainActivity main(AppTest t, String email, String password) {
        t.storeLogin(email, password);
        shadowOf(t.app).grantPermissions(MainActivity.permissionsDriver);
        shadowOf(t.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        return t.next(MainActivity.class);
    }

    /** Opens the screen, the driver's own place looked up (or its lookup failing). */
    private CreateTripActivity open(boolean placeFound) {
        // The GPS fix is set before MainActivity opens, so the new screen has a position to look
        // up in the geocoder.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-34.6);
        l.setLongitude(-58.38);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // With placeFound false the reverse lookup throws, and the current city is left unchecked.
        Geo.here = placeFound ? Arrays.asList(address("Av. de Mayo 500", "CABA", -34.6, -58.38)) : null;
        MainActivity m = main(this, "driver1@fleet.example", "secret1");
        View mic = m.findViewById(R.id.mic);
        long t = SystemClock.uptimeMillis();
        // Events at 0, 50, 150 and 200 ms, all at (5, 5); each up shares the down time of its own
        // press, t for the first pair and t + 150 for the second, which makes two separate taps.
        for (long[] e : new long[][]{{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}})
            mic.dispatchTouchEvent(MotionEvent.obtain(e[0] < 150 ? t : t + 150, t + e[0], (int) e[1], 5, 5, 0));
        CreateTripActivity c = next(CreateTripActivity.class);
        if (placeFound) assertEquals("Argentina, AR, Buenos Aires", ((TextView) c.findViewById(R.id.currentCity)).getText().toString());
        return c;
    }

    /** The recognizer hands back what the driver said. */
    private void speak(CreateTripActivity c, String text) {
        // The screen asks the speech recognizer for a result as soon as it opens, or when the
        // speak button is pressed.
        Intent asked = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Instrumentation device = InstrumentationRegistry.getInstrumentation();   // the recognizer covered the screen
        // Stop, restart and start are what the screen goes through while the recognizer covers it;
        // the check at the end shows that this does not start a second recognizer.
        device.callActivityOnStop(c);
        device.callActivityOnRestart(c);
        device.callActivityOnStart(c);
        shadowOf(c).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text))));
        idle();
        // Peeking leaves the queue as it is; the next started activity, if any, must not be a
        // recognize-speech request.
        Intent again = shadowOf(c).peekNextStartedActivityForResult().intent;
        assertNull(again.getAction());   // no other recognizer on top
    }

    @Test
    public void spokenAddressBecomesAPendingTrip() throws InterruptedException {
        CreateTripActivity c = open(true);
        // The number of trips before sending, so exactly one new trip can be counted.
        int trips = server.operations().size();
        Geo.found = Arrays.asList(address("Av. Corrientes 1234", "CABA", -34.603, -58.381));
        speak(c, "corrientes 1234");
        assertEquals("Av. Corrientes 1234", c.tvAddress.getText().toString());
        c.ibtnSendTrip.performClick();
        c.ibtnSendTrip.performClick();   // tapped twice before the answer
        waitFor(c::isFinishing);
        // The extra wait gives a second request time to arrive, if the double tap had sent one.
        Thread.sleep(500);
        assertEquals(trips + 1, server.operations().size());
        assertEquals(c.getString(R.string.trip_created), ShadowToast.getTextOfLatestToast());
        // The stored address joins the line, city, province, country and country code.
        assertTrue(server.operations().toString(), server.operations().toString().contains("Av. Corrientes 1234, CABA, Buenos Aires, Argentina, AR"));
    }

    @Test
    public void sendNeedsAnAddressNoMatchIsSaidAndSeveralArePicked() {
        CreateTripActivity c = open(true);
        // Sending with no address found yet only shows first_find_address.
        shadowOf(c).clickMenuItem(R.id.actionbar_send_trip);
        assertEquals(c.getString(R.string.first_find_address), ShadowToast.getTextOfLatestToast());
        // An empty list of matches makes the address field show no_results.
        Geo.found = new ArrayList<>();
        speak(c, "nowhere");
        assertEquals(c.getString(R.string.no_results), c.tvAddress.getText().toString());
        // Two matches with the same line lead to a dialog from which the driver picks one.
        Geo.found = Arrays.asList(address("San Martin 100", "CABA", -34.6, -58.37), address("San Martin 100", "Tigre", -34.42, -58.58));
        c.ibtnSpeak.performClick();
        speak(c, "san martin 100");
        // Each choice shows the line, then on a second line the city, province and country.
        assertEquals("San Martin 100\nTigre, Buenos Aires, Argentina", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[1].toString());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals("Tigre, Buenos Aires, Argentina, AR", c.tvAddressDescription.getText().toString());
    }

    @Test
    public void failedLookupsLeaveTheSearchUsable() {
        // Set on the backend's profile before login, so the app reads it when the driver logs in.
        server.driver("driver1@fleet.example").getAsJsonObject("profile").addProperty("use_admin_code", true);   // matches ranked by place
        CreateTripActivity c = open(false);
        Geo.found = Arrays.asList(address("Av. Corrientes 1234", "CABA", -34.603, -58.381));
        speak(c, "corrientes 1234");
        assertEquals("Av. Corrientes 1234", c.tvAddress.getText().toString());
        // The second search fails; the speak button must then be visible again and the progress
        // spinner hidden.
        Geo.found = null;
        c.ibtnSpeak.performClick();
        speak(c, "corrientes 1234");
        assertTrue(c.ibtnSpeak.isShown() && !c.pbSearching.isShown());
    }
}
