/*
 * Runs the periodic location upload to the driver websocket. onStartCommand starts a single
 * repeating PushLocationRunnable on a shared Handler and makes the service foreground and sticky.
 * Each tick restores the session, opens the socket through connectSocket if needed, or else sends
 * the current coordinates, then reposts itself after the interval set in the credentials.
 * onDestroy removes the pending callback.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.service.QueryString;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import de.tavendo.autobahn.WebSocketOptions;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

public class PushLocationService extends Service {
	private static final String TAG = "PushLocationSvc";

	static Runnable mPusher;
	/**
	 * Static, so every instance of the service posts to the same handler and queue.
	 */
	static final Handler mHandler = new Handler();
	DriverService mDS;

	/**
	 * Given to the Async wrapper in onCreate; every runnable it receives is posted to mHandler.
	 */
	private Executor mHandlerExecutor = new Executor() {
		@Override
		public void execute(Runnable runnable) {
			mHandler.post(runnable);
		}
	};

	class PushLocationRunnable implements Runnable {
		@Override
		public void run() {
			mDS.restoreSession();
			// Without credentials, nothing is sent and the runnable retries after 5000 ms.
			if (mDS.getCredentials() == null) {
				mHandler.postDelayed(this, 5000);
				return;
			}
			int repostDelay;
			// Read before the push so that the finally block can still reschedule with this
			// interval when pushLocation throws.
			repostDelay = mDS.getCredentials().getPushLocationInterval();
			try {
				pushLocation();
				Log.d(TAG, "Pushed location");
			} catch (Exception e) {
				Log.e(TAG, "Failed to push location: " + e);
				Mint.logException(e);
			} finally {
				mHandler.postDelayed(this, repostDelay);
			}
		}
	}

	@Override
	public void onCreate() {
		// DriverService calls go through a wrapper built around mHandlerExecutor.
		mDS = new Async(getSyncdExecutor()).wrap(DriverService.class,
				DriverServiceImpl.getInstance(this));
		Log.i(TAG, "Created");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand: received start id " + startId + ": "
				+ intent);
		startPushing();
		startForeground(42, new Notification());
		// START_STICKY asks the system to recreate the service after it is killed, which starts
		// pushing again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopPushing();
		Log.i(TAG, "Destroyed");
	}

	/**
	 * mPusher is static, so repeated start commands do not queue a second runnable while one is
	 * active.
	 */
	private synchronized void startPushing() {
		if (mPusher == null) {
			mPusher = new PushLocationRunnable();
			mHandler.post(mPusher);
		}
	}

	private synchronized void stopPushing() {
		mHandler.removeCallbacks(mPusher);
		// Clearing the field lets a later startPushing create and post a new runnable.
		mPusher = null;
	}

	/**
	 * Opens the driver websocket, passing the session credentials, device
	 * data and the last known location as query parameters.
	 */
	private void connectSocket() {
		// The same check is repeated just before connect below.
		if (!DriverMessageHandler.mConnection.isConnected()) {
			Location currlocationGPS = DriverApplication.getInstance()
					.getLocation();

			mDS.restoreSession();

			String wsuri = CommonSettings.API.HOST_SOCKET;
			// The query carries the driver id, optional rtaxi, token, profile, model without
			// newlines, device key, app version, device id and a position.
			QueryString qs = new QueryString("id", mDS.getCredentials().getId());

			if (mDS.getCredentials().getRtaxiId() != null)
				qs.add("rtaxi", mDS.getCredentials().getRtaxiId());

			qs.add("token", mDS.session().token);
			qs.add("email", mDS.getCredentials().getEmail());
			qs.add("firstName", mDS.getCredentials().getFirstName());
			qs.add("lastName", mDS.getCredentials().getLastName());
			qs.add("brandCompany", mDS.getCredentials().brandCompany);
			String model = mDS.getCredentials().model.replaceAll("\n", "");
			qs.add("model", model);
			qs.add("device_key", Global.getRegistrationId(getApplicationContext()));

			try {
				String versionName = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
				qs.add("version", versionName);

				TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				// When the telephony service returns no device id, the literal "UNKNOWN" is sent
				// instead.
				if (tManager.getDeviceId() != null) {
					qs.add("serial_number", tManager.getDeviceId());
				} else {
					qs.add("serial_number", "UNKNOWN");
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				Mint.logException(ex);
			}

			// A latitude of exactly 0.0 or 1.0 is not sent; the location stored in the session is
			// used instead, and no position is added if that is missing too.
			if (currlocationGPS != null && currlocationGPS.getLatitude() != 0.0
					&& currlocationGPS.getLatitude() != 1.0) {

				qs.add("lat", "" + currlocationGPS.getLatitude());
				qs.add("lng", "" + currlocationGPS.getLongitude());
			} else {
				if (mDS.locationSp() != null
						&& !mDS.locationSp().equals("")) {
					qs.add("lat", "" + mDS.locationSp().getLat());
					qs.add("lng", "" + mDS.locationSp().getLng());
				}
			}

			try {
				WebSocketOptions ws_options = new WebSocketOptions();
				// 2 * 1048576 = 2097152 bytes, so frames and whole messages may each be up to 2
				// MiB; reads time out after 5000 ms and reconnects are tried every 500 ms.
				ws_options.setMaxFramePayloadSize(2 * 1048576);
				ws_options.setMaxMessagePayloadSize(2 * 1048576);
				ws_options.setSocketReceiveTimeout(5000);
				ws_options.setReconnectInterval(500);
				ws_options.setValidateIncomingUtf8(true);
				ws_options.setTcpNoDelay(true);

				if (!DriverMessageHandler.mConnection.isConnected()) {
					DriverMessageHandler.mConnection.connect(wsuri + "/driver?"
							+ qs + "", DriverMessageHandler.instance(),
							ws_options);

					Log.d("FIRST CONNECTION", wsuri);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Mint.logException(e);
			}
		}
	}

	private void pushLocation() {
		// A tick that has to connect returns without sending, so the first location goes out on a
		// later tick.
		if (!DriverMessageHandler.mConnection.isConnected()) {
			connectSocket();
			return;
		}

		Location currLocationGps = DriverApplication.getInstance()
				.getLocation();
		// Marked hot only while the driver is in a trip or searching for a passenger.
		boolean hot = mDS.getState() == FullDriverState.DriverState.INTRAVEL
				|| mDS.getState() == FullDriverState.DriverState.SEARCHINGPASSENGER;

		if (currLocationGps != null)
			socketLocation(currLocationGps.getLatitude(),
					currLocationGps.getLongitude(), hot);
		else
			fakeLocation(hot);
	}

	private void socketLocation(double latitude, double longitude, boolean hot) {
		if (DriverMessageHandler.mConnection.isConnected())
			DriverSocketMessageSender.getInstance(mDS).pushLocation(latitude,
					longitude, hot);
		else
			connectSocket();
	}

	/**
	 * Used when no GPS fix is available; it sends the push with the hot flag only and no
	 * coordinates.
	 */
	private void fakeLocation(boolean hot) {
		if (DriverMessageHandler.mConnection.isConnected())
			DriverSocketMessageSender.getInstance(mDS).pushLocation(hot);
		else
			connectSocket();
	}

	public Executor getSyncdExecutor() {
		return mHandlerExecutor;
	}

	private IBinder mBinder = new Binder() {
		PushLocationService getService( ){
			return PushLocationService.this;
		}
	};
}
