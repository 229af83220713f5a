/*
 * Robolectric tests open the balance screen from the sidebar, pay the debt through its
 * confirmation dialog, and check both the figures on screen and the driver profile the test
 * backend holds. balance() logs in, opens the screen and waits until the total is filled in,
 * because the figures arrive after the activity opens. pay() clicks the payment button, confirms
 * the dialog and waits for the toast that reports how the payment went. The successful case then
 * opens the details tabs and checks that each list loads a first page of ten rows and fetches the
 * rest when scrolled to its last row.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceTabsActivity;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The balance screen, paying the debt and the invoices and receipts tabs. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends DriverTest {

    private BalanceActivity balance(String email, String password) {
        BalanceActivity b = open(main(email, password), Sidebar.Item.BALANCE, BalanceActivity.class);
        // The total is set only once the backend answers, so reading the labels before this wait
        // would see empty text.
        waitFor(() -> b.tvTotal.getText().length() > 0);
        return b;
    }

    private void pay(BalanceActivity b) {
        b.btnPayment.performClick();
        // Idling lets the confirmation dialog be built before the latest dialog is read and its
        // positive button pressed.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is the only sign that the payment request finished, and both tests read its
        // text afterwards.
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void payWithEnoughCreditZeroesTheDebtAndDetailsPage() {
        BalanceActivity b = balance("driver1@fleet.example", "secret1");
        assertEquals("500.00", b.tvCorporateBalance.getText().toString());
        assertEquals("120.00", b.tvDebtBalance.getText().toString());
        // The total is the corporate balance less the debt: 500.00 − 120.00 = 380.00.
        assertEquals("380.00", b.tvTotal.getText().toString());
        pay(b);
        assertEquals(app.getString(R.string.successful_payment), ShadowToast.getTextOfLatestToast());
        // The debt is paid from the corporate credit: 500.00 − 120.00 leaves 380.00 of credit and
        // 0.00 of debt.
        assertEquals("380.00", b.tvCorporateBalance.getText().toString());
        assertEquals("0.00", b.tvDebtBalance.getText().toString());
        // The backend's copy of the profile must agree with the screen, so the payment was really
        // stored and not only redrawn.
        JsonObject held = server.driver("driver1@fleet.example").getAsJsonObject("profile");
        assertEquals(0, held.get("debit").getAsInt());
        assertEquals(380, held.get("credit").getAsInt());

        b.btnDetails.performClick();
        BalanceTabsActivity t = next(BalanceTabsActivity.class);
        scrollsToASecondPage(t, t.listCorporate, 11);
        // Only the current tab's content is visible, so the debt list stays hidden until tab 1 is
        // chosen.
        assertFalse(t.listDebt.isShown());
        ((TabHost) t.findViewById(R.id.tabhost)).setCurrentTab(1);
        scrollsToASecondPage(t, t.listDebt, 12);
    }

    private void scrollsToASecondPage(BalanceTabsActivity t, ListView list, int all) {
        // A first page holds ten rows; selecting row 9, the last one, asks for the next page,
        // which brings the count to `all` (11 for corporate, 12 for debt).
        waitFor(() -> list.getCount() == 10);
        idle();
        list.setSelection(9);
        waitFor(() -> list.getCount() == all);
    }

    @Test
    public void payWithoutEnoughCreditIsRefused() {
        BalanceActivity b = balance("driver2@fleet.example", "secret2");
        // A negative total means the debt is larger than the credit, so the payment must be
        // refused.
        assertEquals("-50.00", b.tvTotal.getText().toString());
        pay(b);
        assertEquals(app.getString(R.string.insufficient_credit), ShadowToast.getTextOfLatestToast());
        // After the refusal the debt stays at 80.00 on the screen and on the backend alike.
        assertEquals("80.00", b.tvDebtBalance.getText().toString());
        assertEquals(80, server.driver("driver2@fleet.example").getAsJsonObject("profile").get("debit").getAsInt());
    }
}
