/*
 * Shows the final fare, distance and duration of a trip, lets the driver add extra charges, and
 * sends the total over the driver socket. setup reads the trip figures from the launching intent's
 * extras. The extra-charge list appears only when the credentials define additionals. Sending adds
 * the adapter's extra cost to the price and attaches the filled-in items as JSON. Pressing back
 * asks for a choice before the screen closes.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.adapter.AdapterAdditionalList;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import me.android.tools.reflect.Inject;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripCostActivity extends DriverFragmentActivity {

	/**
	 * Extra keys that setup reads from the launching intent.
	 */
	public static String PRICE = "price";
	public static String TIME = "time";
	public static String DISTANCE = "distance";
	public static String OPID = "opid";
	@Inject.Content
	public TextView tvPrice;

	@Inject.Content
	public TextView tvDistance;

	@Inject.Content
	public TextView tvTime;

	@Inject.Content
	public ListView lvAdditional;

	@Inject.Content
	public LinearLayout layoutAdditional;

	@Inject.Content
	public Button btnAddNew;
	@Inject.Content
	public ScrollView scrollParent;
	/**
	 * Stays -1 until setup reads the OPID extra.
	 */
	private long opid = -1;
	private double time = 0;
	public double price = 0;
	private double distance = 0;
	private AdapterAdditionalList adapter;
	/**
	 * Refreshed from the adapter on each send; remains 0 when there is no adapter.
	 */
	private double amountAdditional = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_cost);
		// Views must be injected before configScrollParent and setup, which both use the injected
		// fields.
		Inject.into(this);
		configScrollParent();
		connectSocket();
		DriverMessageHandler.instance().setActivity(this);
		setup();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		menu.findItem(R.id.actionbar_send_trip_cost).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onSendTripCost() {
		try {
			dS.restoreSession();
			if (DriverMessageHandler.isConnected()) {
				if (adapter != null) {
					// For example, a price of 12.5 with 3.0 in extras sends 15.5 as the amount.
					amountAdditional = adapter.getCostAdditional();
				}
				DriverSocketMessageSender.getInstance(dS).setAmount(
						opid,
						price + amountAdditional,
						getAdditional().toString(),
						dS.getCredentials().getId());

			}
			else {
				// Nothing is sent while disconnected; the driver is told, and a reconnect is
				// started for a later try.
				connectSocket();
				showMessage(R.string.driver_without_connection);
			}
		}
		catch (Exception e) {
			// Any failure while sending is only printed, so the driver sees no error.
			e.printStackTrace();
		}
	}

	public void returnToMainActivity(JSONObject json) {
		// Sets the driver back to ONLINE before opening the main screen; finish removes this
		// screen from the back stack.
		dS.setState(FullDriverState.DriverState.ONLINE);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public void setup() {

		// The adapter is created only when additionals exist; otherwise it stays null and the
		// panel is hidden.
		if (dS.getCredentials().additionals.length != 0) {
			layoutAdditional.setVisibility(View.VISIBLE);
			adapter = new AdapterAdditionalList(this, dS.getCredentials().additionals);
			lvAdditional.setAdapter(adapter);

		}
		else {
			layoutAdditional.setVisibility(View.GONE);
		}
		// The intent must carry extras; a missing key reads as 0 by Bundle's defaults.
		Bundle bundle = getIntent().getExtras();
		opid = bundle.getLong(OPID);
		distance = bundle.getDouble(DISTANCE);
		price = bundle.getDouble(PRICE);
		time = bundle.getDouble(TIME);

		showPrice(price);
		tvDistance.setText(String.valueOf(distance) + " Km");
		// The time is truncated to whole seconds, for example 3725.9 becomes 3725 and shows
		// "01:02:05".
		tvTime.setText(formatDuration((int) time));
	}

	public void showPrice(double amount) {
		// A non-empty currency code of up to three characters is used as the prefix, for example
		// "EUR"; a longer one such as "Euro" falls back to "$ ".
		if (!dS.getCredentials().currency.equals("")
				&& dS.getCredentials().currency.length() <= 3) {
			tvPrice.setText(dS.getCredentials().currency + " " + Utils.decimalFormat.format(amount));
		}
		else {
			tvPrice.setText("$ " + Utils.decimalFormat.format(amount));
		}
	}

	public AdditionalItem getNewAdditionalItem() {
		// A blank row; getAdditional skips it until the driver enters both a type and an amount.
		return new AdditionalItem(0.0, "");
	}

	@Inject.Listener
	public void btnAddNew_OnClick(View v) {
		adapter.add(getNewAdditionalItem());
	}

	public JSONArray getAdditional() {
		// Builds the array from the adapter rows in order; on an exception it returns whatever
		// items were added before the failure.
		JSONArray arrayAdditional = new JSONArray();
		try {
			for (int i = 0; i < adapter.getCount(); i++) {
				AdditionalItem additionalItem = adapter.getItem(i);
				// Items with a zero amount or an empty type are left out. The amount is sent as a
				// two-decimal string, for example 3.5 becomes "3.50", with a point in any locale.
				if (additionalItem.getAmount() != 0 && !additionalItem.getType().equals("")) {
					JSONObject additional = new JSONObject();
					additional.put("type", additionalItem.getType());
					additional.put("amount", String.format(Locale.US, "%.2f", additionalItem.getAmount()));
					arrayAdditional.put(additional);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return arrayAdditional;
	}

	public void onBackPressed() {
		String message = getString(R.string.message_back_trip_cost);
		String accept = getString(R.string.on_back_pressed_message_yes);
		String cancel = getString(R.string.on_back_pressed_message_cancel);

		showChoice(message, accept, cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a click reported as which == 1 sends the cost; in every case the
						// screen then finishes.
						if (which == 1)
							onSendTripCost();
						finish();
					}
				});
	}

	public static String formatDuration(final int inputSeconds) {
		// For example, 3725 seconds gives 5 seconds, 2 minutes and 1 hour, shown as "01:02:05";
		// hours are not capped, so 360000 gives "100:00:00".
		int seconds = inputSeconds % 60;
		int minutes = (inputSeconds / 60) % 60;
		int hours = inputSeconds / 3600;
		return (hours < 10 ? ("0" + hours) : hours) + ":" + (minutes < 10 ? ("0" + minutes) : minutes) + ":"
				+ (seconds < 10 ? ("0" + seconds) : seconds);
	}

	private void configScrollParent() {
		// Touching the outer ScrollView lets its parent intercept again, undoing the request the
		// list makes below; returning false keeps normal touch handling.
		scrollParent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollParent.getParent().requestDisallowInterceptTouchEvent(false);

				return false;
			}
		});

		// Let the nested list scroll on its own instead of the parent ScrollView
		lvAdditional.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

	}

}
