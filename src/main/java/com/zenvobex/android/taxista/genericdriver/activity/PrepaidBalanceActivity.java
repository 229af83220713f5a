/*
 * Shows the driver's prepaid balance: a header with the app name, rtaxi id and the email's local
 * part, today's date, and the balance fetched through dS.checkBalance. Loading starts from
 * onCreate and again from onResume, and is replaced by a no-connection message when the internet
 * is unavailable. showLoading and hideLoading swap a loading layout with the total text, and both
 * request callbacks end with hideLoading. Back first closes the sidebar if it is open.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import java.text.SimpleDateFormat;

import me.android.tools.reflect.Async;

import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidBalanceActivity extends DriverFragmentActivity {

	protected Sidebar sidebar;
	private LinearLayout lyLoading;
	private TextView tvDate;
	private TextView tvTotal;
	
	/**
	 * Full weekday name followed by day/month/year, formatted in the default locale because no
	 * Locale is passed.
	 */
	private static final String DATE_FORMAT_CURRENT = "EEEE dd/MM/yyyy"; 
	
	public double debt;
	public double corporate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the value is already in place during the base class's
		// creation.
		GO_TO_SPLASH_ON_RESTART = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_prepaid);
		setup();
		// onBackPressed relies on sidebar being set here.
		sidebar = getSidebar();

		setCurrentDate();
		loadPrePaidBalance();
	}

	private void setup() {
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		tvDate = (TextView) findViewById(R.id.tvDate);
		lyLoading = (LinearLayout) findViewById(R.id.lyLoading);
		TextView driverData = (TextView) findViewById(R.id.driverData);
		// With app name "taxi", rtaxi id 7, driver string "Driver" and email local part "ana", the
		// header reads "TAXI (Code 7) - Driver ana"; only the text before the first "@" is shown.
		StringBuilder sb = new StringBuilder(getString(R.string.app_name).toUpperCase()).append(" (Code ").append(dS.getCredentials().getRtaxiId()).append(") - ").append(getString(R.string.driver)).append(" ").append(dS.getCredentials().getEmail().split("@")[0]);
		driverData.setText(sb);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the balance each time the activity returns to the foreground.
		loadPrePaidBalance();
	}

	public void loadPrePaidBalance() {
		// Without a connection no request is made; hideLoading shows the total text again with
		// whatever it last held.
		if (Global.isInternetAvailable()) {
			getPrepaidBalance();
		} else {
			showMessage(getResources().getString(R.string.error_no_connection));
			hideLoading();
		}
	}
	
	public void setCurrentDate(){
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_CURRENT);
		tvDate.setText(formatter.format(Utils.getCurrentDate()));
	}
	
	
	protected void getPrepaidBalance() {
		showLoading();
		dS.checkBalance(new Async.Observer<JSONObject>() {
			@Override
			public void onResult(JSONObject result) {
				try {
					Log.d("CHECK BALANCE ", result.toString());					
					
					double balance;
					// getDouble throws when "balance" is missing or not numeric; the catch then
					// keeps the old total text, and hideLoading still runs after it.
					balance = result.getDouble("balance");					
				
					tvTotal.setText( Utils.decimalFormat.format(balance) );
					
			} catch (JSONException e) {
				e.printStackTrace();				
			}	         
					
				hideLoading();
			}
			
			@Override
			public void onError(Throwable error) {
				// Errors are only logged; the total reappears unchanged and no message is shown.
				Log.i("RESULT", "NOK");
				hideLoading();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		// The inflated menu is kept in mainMenu before the base class handles it, and the
		// home-as-up default is turned off afterwards.
		mainMenu = menu;
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open sidebar first and leaves the screen only when the sidebar is already
		// hidden.
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}

	private void showLoading() {
		lyLoading.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps both views' space in the layout, so swapping them does
		// not shift the screen.
		tvTotal.setVisibility(View.INVISIBLE);
	}

	private void hideLoading() {
		lyLoading.setVisibility(View.INVISIBLE);
		tvTotal.setVisibility(View.VISIBLE);
	}

}
