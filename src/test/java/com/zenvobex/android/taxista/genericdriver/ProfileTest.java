package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** J14: the profile screen, its edits, password change and photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    /** Logs in through the splash with a stored login, as the app does on start. */
    protected MainActivity main(String email, String password) {
        app.getSharedPreferences("com.zenvobex.android.service.DriverServiceImpl", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password)
                .putString("rtaxi", "company@fleet.example").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        return next(MainActivity.class);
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

    @Test
    public void profileShowsDataAndPhoto() {
        ProfileActivity p = open(main("driver1@fleet.example", "secret1"), Sidebar.Item.PROFILE, ProfileActivity.class);
        assertEquals("Ana Lopez", text(p, R.id.name));
        assertEquals("Ana Lopez", text(p, R.id.name2));
        assertEquals("+549115550001", text(p, R.id.phone));
        assertEquals("AB001CD", text(p, R.id.plate));
        assertEquals("Corolla", text(p, R.id.model));
        waitFor(() -> p.photo.getDrawable() != null);
        assertEquals(View.VISIBLE, p.editCar.getVisibility());
    }
}
