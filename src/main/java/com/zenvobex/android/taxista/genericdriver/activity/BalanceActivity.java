/*
 * Shows the driver's corporate credit, debt and their difference under today's date, and lets the
 * driver open balance details or pay the debt. getBalance fetches the figures, keeps credit and
 * debit in the corporate and debt fields, and runs on create through loadBalance and again on
 * every resume. payBalance sends the payment, and on status 200 it updates those fields and their
 * views without fetching again.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PayDialog;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends DriverFragmentActivity {

    /**
     * Full weekday name followed by day/month/year, in the device's default locale.
     */
    private static final String DATE_FORMAT_CURRENT = "EEEE dd/MM/yyyy";
    @Inject.Content public TextView tvCorporateBalance;
    @Inject.Content public TextView tvDebtBalance;
    @Inject.Content public TextView tvDate;
    @Inject.Content public TextView tvTotal;
    @Inject.Content public Button btnDetails;
    @Inject.Content public Button btnPayment;

    protected Sidebar sidebar;

    /**
     * Last fetched credit and debt; payBalance uses them to work out the new credit without a
     * refetch.
     */
    public double corporate, debt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance);
        sidebar = getSidebar();
        setCurrentDate();
        loadBalance();
    }

    /**
     * When offline it shows the no-connection message and disables both buttons instead of sending
     * a request.
     */
    public void loadBalance() {
        if(Global.isInternetAvailable()) {
            getBalance();
        }else{
            showMessage(getResources().getString(R.string.error_no_connection));
            btnDetails.setEnabled(false);
            btnPayment.setEnabled(false);
        }
    }

    public void setCurrentDate(){
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_CURRENT);
        Date currentDate = new Date();
        tvDate.setText(formatter.format(currentDate));
    }

    /**
     * Shows the spinner, then fills the three figures from "credit" and "debit", where the total
     * is credit minus debit: 120.50 and 20.00 give 100.50, formatted by Utils.decimalFormat. A
     * parse error or a failed request still hides the spinner and leaves the earlier values on
     * screen.
     */
    protected void getBalance() {
        showSpinner();
        dS.getBalance(new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    corporate = result.getDouble("credit");
                    debt = result.getDouble("debit");
                    tvCorporateBalance.setText(Utils.decimalFormat.format(corporate));
                    tvDebtBalance.setText(Utils.decimalFormat.format(debt));
                    tvTotal.setText(Utils.decimalFormat.format(corporate-debt));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideSpinner();
            }
            @Override
            public void onError(Throwable error) {
                Log.i("RESULT", "NOK");
                hideSpinner();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        // Stores the menu in the inherited mainMenu field.
        mainMenu = menu;
        boolean res = super.onCreateOptionsMenu(menu);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return res;
    }

    @Override
    public void onBackPressed() {
        // An open sidebar is closed first instead of leaving the screen.
        if (sidebar.isVisible()) {
            sidebar.hide();
        } else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getBalance();
    }

    @Inject.Listener
    public void btnDetails_OnClick(View v) {
        if(Global.isInternetAvailable()) {
            Intent intent = new Intent(this, BalanceTabsActivity.class);
            startActivity(intent);
        }else {
            showMessage(getResources().getString(R.string.error_no_connection));
        }
    }

    @Inject.Listener
    public void btnPayment_OnClick(View v) {
        PayDialog payDialog = new PayDialog(BalanceActivity.this);
        payDialog.show(getSupportFragmentManager(), "tagPD");
    }

    /**
     * Handles status 200 and 403; any other status only hides the spinner, and a null result shows
     * the try-again-later message.
     */
    public void payBalance() {
        showSpinner();
        dS.balancePayment(new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    if(result != null){
                        Log.d("STATUS", String.valueOf(result.getInt("status")));
                        int status = result.getInt("status");
                        switch (status){
                            case 200:
                                showMessage(getResources().getString(R.string.successful_payment));
                                // After a successful payment the credit is credit minus debt,
                                // computed before debt is zeroed.
                                corporate = corporate - debt;
                                // With credit 50 and debt 20 this shows 30 as the credit, and the
                                // debt becomes 0.
                                tvCorporateBalance.setText(Utils.decimalFormat.format(corporate));
                                debt = 0;
                                tvDebtBalance.setText("0.00");
                                break;
                            case 403:
                                showMessage(getResources().getString(R.string.insufficient_credit));
                                break;
                        }
                    }else{
                        showMessage(getResources().getString(R.string.error_try_again_later));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideSpinner();
            }
            @Override
            public void onError(Throwable error) {
                Log.i("RESULT", error.toString());
                hideSpinner();
            }
        });
    }

}
