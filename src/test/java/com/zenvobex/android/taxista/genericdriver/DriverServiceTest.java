/*
 * Tests DriverServiceImpl through the Async proxy that DriverFragmentActivity uses, with the
 * results posted to the main looper and collected by a Reply. The first test logs in, makes the
 * backend forget every token, and calls the operation history: the call must renew the session,
 * retry and succeed, and the renewed token must be what a new instance restores from storage. The
 * second test calls with no observer before any login and expects the service's own
 * NotLoggedInException to be thrown straight from the call.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.elvavo.Exceptions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import me.android.tools.reflect.Async;

/** A call with a token the backend no longer knows (status 1), through DriverServiceImpl wrapped by Async as DriverFragmentActivity wraps it. */
@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest extends AppTest {

    static class Reply<T> implements Async.Observer<T> {
        /**
         * volatile so that waitFor, reading on another thread than the one writing, sees the flag
         * once a callback sets it.
         */
        volatile boolean done;
        T value;
        Throwable error;

        @Override
        public void onResult(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(Throwable e) {
            error = e;
            done = true;
        }

        /**
         * Waits until onResult or onError has run; the caller then reads value or error.
         */
        Reply<T> await() {
            waitFor(() -> done);
            return this;
        }
    }

    private DriverService ds() {
        Handler main = new Handler(Looper.getMainLooper());
        // Async posts its callbacks to the main looper and wraps the shared DriverServiceImpl
        // instance as a DriverService.
        return new Async(main::post).wrap(DriverService.class, DriverServiceImpl.getInstance(app));
    }

    private Reply<DriverProtocol.SessionIDResponse> login(DriverService ds) {
        Reply<DriverProtocol.SessionIDResponse> r = new Reply<>();
        ds.login(new Credentials("driver1@fleet.example", "secret1", "company@fleet.example"), r);
        return r.await();
    }

    /** A fresh DriverServiceImpl, which restores the stored session as the app's next start does. */
    private DriverServiceImpl fresh() throws Exception {
        // The private static instance field is cleared by reflection, so the next getInstance
        // builds a new object instead of returning the cached one.
        Field f = DriverServiceImpl.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return DriverServiceImpl.getInstance(app);
    }

    @Test
    public void unknownTokenRenewsTheSessionAndRetries() throws Exception {
        DriverService ds = ds();
        String old = login(ds).value.token;
        // After the reset the backend answers the old token with status 1.
        server.reset(); // the stand-in forgets every token it gave out
        Reply<JSONObject> h = new Reply<>();
        ds.getOperationHistory("1", h);
        // The renewal and the retry happen inside the call, so the observer receives rows and no
        // error.
        assertNull(h.await().error);
        assertTrue(h.value.has("rows"));
        String renewed = ds.session().token;
        assertNotEquals(old, renewed);
        // The new instance reads the stored session, so the renewed token must have been saved as
        // well as kept in memory.
        assertEquals(renewed, fresh().session().token);
    }

    @Test
    public void callWithoutObserverThrowsTheServicesOwnError() {
        // With no observer the call runs without the Async callback, so the exception reaches the
        // caller as it is thrown.
        assertThrows(Exceptions.NotLoggedInException.class, () -> ds().pongDriverJson()); // no login stored yet
    }
}
