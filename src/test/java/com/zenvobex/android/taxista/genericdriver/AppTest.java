package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.BackendServer;

/** Base of the job tests: the backend stand-in in-process, fresh app state, and a host that runs the main looper. */
@Config(shadows = AppTest.DeviceDialogs.class)
public abstract class AppTest {
    /** Host fix: showDialog creates the dialog before onPrepareDialog, as a device does. */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @RealObject Activity activity;

        @Implementation @Override
        protected boolean showDialog(int id, Bundle args) {
            if (getDialogById(id) == null) {
                Dialog d = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", from(int.class, id), from(Bundle.class, args));
                d.create();
                ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", from(int.class, id), from(Dialog.class, d), from(Bundle.class, args));
                ReflectionHelpers.<Map<Integer, Dialog>>getField(this, "dialogForId").put(id, d);
            }
            return super.showDialog(id, args);
        }
    }

    protected BackendServer server;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        server.reset();
        // Frames are drawn as soon as they are asked for, as on a device where a frame comes long before a server's reply.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        app = RuntimeEnvironment.getApplication();
        Field f = DriverServiceImpl.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void closeSocket() throws Exception {
        DriverMessageHandler.instance().setActivity(null);
        DriverMessageHandler.mConnection.disconnect();
        idle();
        // The looper's queue dies with the test, so a retry loop left pending would never run again.
        Field f = DriverMessageHandler.class.getDeclaredField("reconnectHandler");
        f.setAccessible(true);
        f.set(DriverMessageHandler.instance(), null);
    }

    /** Runs the main looper for what is due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as a device would, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next activity the app starts and builds it from the recorded intent, as the host would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(type.getName()));
        // A device resumes the activity and attaches its window in one step, so the options menu is made before any
        // reply from a server is handled; here the window is attached first to keep that order.
        return Robolectric.buildActivity(type, started[0]).create().start().postCreate(null).visible().resume()
                .postResume().windowFocusChanged(true).get();
    }
}
