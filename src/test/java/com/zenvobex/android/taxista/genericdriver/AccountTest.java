package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.RegisterFormActivity;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/** Log in, apply as a driver, sign out / leave. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends DriverTest {
    private static final String D1 = "driver1@fleet.example", D3 = "driver3@fleet.example";

    /** The dialog the screen shows once the spinner is gone. */
    private static AlertDialog dialog() {
        // instanceof binds tighter than ==, so the first test reads as "is not a ProgressDialog".
        // Together, the three tests skip a spinner still on screen and a dialog that is already
        // closed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog == false
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String s(int id) {
        return app.getString(id);
    }

    /**
     * Fills both fields of a fresh, fully set-up login screen, clicks login and runs the main
     * looper once, so the local field checks have already run when it returns.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.mEmail.setText(email);
        a.mPassword.setText(password);
        a.login.performClick();
        idle();
        return a;
    }

    @Test
    public void logInWithGoodCredentialsOpensMainAndPrefillsNextTime() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh install prefills only the domain. After a good login, the next login screen has
        // both email and password filled from what was stored.
        assertEquals("@fleet.example", a.mEmail.getText().toString());
        a = login(D3, "secret3");
        assertEquals(s(R.string.welcome) + ", Carla Ruiz", next(MainActivity.class).welcome.getText().toString());
        assertTrue(a.isFinishing());
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(D3, a.mEmail.getText().toString());
        assertEquals("secret3", a.mPassword.getText().toString());
    }

    @Test
    public void loginFieldChecksAndForgotPassword() {
        // Each row holds the email, the password, whether the error belongs on the email field
        // (true) or on the password field, and the expected message id. The last two rows pass the
        // email check, so the password check is reached.
        Object[][] cases = {{"", "secret1", true, R.string.form_error_empty_email},
                {"driver1@fleet", "secret1", true, R.string.form_error_invalid_email},
                {D1, "", false, R.string.login_step2_passager_error_empty_password},
                {D1, "abcd", false, R.string.login_step2_passager_error_tooshort_password}};
        for (Object[] c : cases) {
            LoginActivity a = login((String) c[0], (String) c[1]);
            EditText f = (Boolean) c[2] ? a.mEmail : a.mPassword;
            assertEquals(s((Integer) c[3]), String.valueOf(f.getError()));
            assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no spinner: nothing was sent
        }
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.forgotPassword.performClick();
        idle();
        assertEquals(s(R.string.form_login_recover_password), message());
    }

    @Test
    public void wrongPasswordShowsTheStatusMessage() {
        login(D1, "secret9");
        assertEquals(s(DriverFragmentActivity.ERR_MESSAGES.get(104)), message());
        assertEquals(s(R.string.error_tittle), shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("email"));
    }

    @Test
    public void applyAsDriverMailsTheFormAndClearsIt() {
        Robolectric.buildActivity(LoginActivity.class).setup().get().register.performClick();
        RegisterFormActivity r = next(RegisterFormActivity.class);
        r.phone.setText("+5491100000000");
        r.send.performClick();
        idle();
        // Only the phone was filled, so each of the other three fields carries the required-field
        // error and nothing is mailed.
        for (EditText f : new EditText[]{r.name, r.email, r.address})
            assertEquals(s(R.string.field_must_be_filled), String.valueOf(f.getError()));
        assertNull(r.phone.getError());
        assertEquals(0, server.mails().size());
        r.name.setText("Juan Perez");
        r.email.setText("juan@mail.example");
        r.address.setText("Av. Rivadavia 100");
        r.send.performClick();
        assertEquals(s(R.string.thanks_for_registering), message());
        for (EditText f : new EditText[]{r.name, r.phone, r.email, r.address})
            assertEquals("", f.getText().toString());
        assertEquals(1, server.mails().size());
        JsonObject mail = server.mails().get(0).getAsJsonObject();
        assertEquals("juan@mail.example", mail.get("from").getAsString());
        assertEquals("company@fleet.example", mail.get("to").getAsString());
        assertEquals(s(R.string.driver_application) + " company@fleet.example", mail.get("subject").getAsString());
        // The body lists name, phone, e-mail and address, one "Label: value" line each, with every
        // line ending in a newline.
        assertEquals("Name: Juan Perez\nPhone number: +5491100000000\nE-mail: juan@mail.example\nAddress: Av. Rivadavia 100\n",
                mail.get("message").getAsString());
    }

    /** With the backend down, login and the application form say so, and the form keeps what was typed. */
    @Test
    public void backendDownShowsConnectionErrorAndKeepsTheForm() {
        BackendServer.stop();
        login(D1, "secret1");
        assertEquals(s(R.string.error_connection), message());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RegisterFormActivity r = Robolectric.buildActivity(RegisterFormActivity.class).setup().get();
        for (EditText f : new EditText[]{r.name, r.phone, r.email, r.address}) f.setText("x");
        r.send.performClick();
        assertEquals(s(R.string.error_connection), message());
        assertEquals("x", r.name.getText().toString());
    }

    @Test
    public void sidebarLogoutClearsSessionClosesSocketAndGoesToLogin() {
        MainActivity m = main(D3, "secret3");
        ListView nav = m.getSidebar().navigation;
        int pos = Sidebar.Item.LOGOUT.ordinal();
        // The logout row is found by its enum ordinal, so this works only while the sidebar lists
        // its rows in Sidebar.Item order. The row's own view is passed as the clicked view.
        nav.performItemClick(nav.getAdapter().getView(pos, null, nav), pos, pos);
        // peek leaves the intent in place for next() to take, while keeping a reference here to
        // check its flags.
        Intent login = shadowOf(app).peekNextStartedActivity();
        next(LoginActivity.class);
        // a new task cleared of every earlier screen
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags passes only when both are set, whatever other flags the intent
        // carries.
        assertEquals(task, login.getFlags() & task);
        assertTrue(m.isFinishing());
        assertFalse(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("email"));
        assertFalse(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("token"));
        waitFor(() -> !server.driver(D3).get("connected").getAsBoolean());
    }

    @Test
    public void backAsksAndThenClosesTheApp() {
        MainActivity m = main(D3, "secret3");
        m.onBackPressed();
        idle();
        assertEquals(s(R.string.on_back_pressed_message), message());
        // The negative button keeps the screen open. Only the positive one finishes it, stops the
        // location service and starts no other screen.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(m.isFinishing());
        m.onBackPressed();
        idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(m.isFinishing());
        assertEquals(PushLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        waitFor(() -> !server.driver(D3).get("connected").getAsBoolean());
    }
}
