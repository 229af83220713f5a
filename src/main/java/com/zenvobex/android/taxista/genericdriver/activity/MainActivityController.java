/*
 * Drives the main driver screen, wiring push-to-talk radio recording, GPS status and trip
 * assignment to MainActivity. The constructor builds a RadioController from the application's
 * shared radio state machine and play queue, registers itself as that machine's observer and as a
 * location listener, and onDestroy must be called to undo both registrations. Button presses flow
 * to a Driver built on the same RadioController; on release the recording is handed to an
 * AudioBroadcaster, and upload results and state machine changes are reflected in the mic button
 * and broadcast controls. Trip messages are parsed into a DriverTrip and passed to the view as a
 * bundle.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;
import com.oblania.common.activity.ButtonBrodcastController;
import com.oblania.common.audio.AudioBroadcaster;
import com.oblania.common.audio.AudioPlayerWithCallback;
import com.oblania.common.audio.RadioController;
import com.oblania.common.audio.RadioStateMachine;
import com.oblania.common.audio.SpeechRecorder;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityController extends DriverActivityController
		implements ButtonBrodcastController, Observer, LocationEventListener {

	/**
	 * Upload callback given to prepareForUpload; it only switches the mic button to SUCCESS or
	 * ERROR, and onEndPressBroadcast also calls onError directly when preparation throws.
	 */
	final RadioController.UploadListener mAudioRecordListener = new RadioController.UploadListener() {

		@Override
		public void onSuccess() {
			getView().mic.setState(RecordButton.SUCCESS);
		}

		@Override
		public void onError() {
			getView().mic.setState(RecordButton.ERROR);
		}
	};
	private DriverApplication mApp = DriverApplication.getInstance();
	private RadioController mRadioController;
	private Driver mDriver;
	private Geocoder mGeocoder;

	public MainActivityController(DriverFragmentActivity v) {
		super(v);
		// Falls back to plain "driver" if reading the credentials throws, so construction does not
		// fail there; with an id of 42 the result is "driver42".
		String driverId = "driver";
		try {
			driverId = driverId + getView().getDS().getCredentials().getId();
		} catch (Exception e) {
		}
		SpeechRecorder recorder = new SpeechRecorder(mView, driverId);
		AudioPlayerWithCallback player = new AudioPlayerWithCallback(mView);
		mRadioController = new RadioController(mApp.getRadioStateMachine(),
				recorder, player, mApp.getPlayQueue());
		// The shared state machine is pointed at this controller's RadioController and observed,
		// so update runs on each state change until onDestroy deletes the observer.
		mApp.getRadioStateMachine().setController(mRadioController);
		mApp.getRadioStateMachine().addObserver(this);
		mDriver = new Driver(mRadioController);
		// Addresses are looked up in the device's current locale.
		mGeocoder = new Geocoder(mView,
				mView.getResources().getConfiguration().locale);
		mApp.addLocationListener(this);
	}

	private MainActivity getView() {
		return (MainActivity) mView;
	}

	/**
	 * Must be called when the view goes away; otherwise the application-wide state machine and
	 * location listener list keep referencing this controller and its activity.
	 */
	public void onDestroy() {
		mApp.getRadioStateMachine().deleteObserver(this);
		mApp.removeLocationListener(this);
	}

	@Override
	public void onStartPressBroadcast() {
		mDriver.startRecording();
	}

	@Override
	public void onEndPressBroadcast() {
		try {
			// If building the broadcaster or preparing the upload throws IllegalStateException, it
			// is logged and the mic shows ERROR instead of SENDING.
			AudioBroadcaster broadcaster = new AudioBroadcaster("",
					getView().getDS().getCredentials().getId(),
					"driver" + "/" + "AlertNewAudioBroadcast",
					getView().getDS().getCredentials().getRtaxiId(),
					DriverMessageHandler.mConnection);
			mRadioController.prepareForUpload(broadcaster, mAudioRecordListener);
			getView().mic.setState(RecordButton.SENDING);
		} catch (IllegalStateException e) {
			Mint.logException(e);
			mAudioRecordListener.onError();
		}
		// Recording is stopped whether or not the upload was prepared, so the recorder is not left
		// running after release.
		mDriver.stopRecording();
	}

	/**
	 * Resets the mic button before discarding the recording.
	 */
	public void onCancelBroadcast() {
		getView().mic.setState(RecordButton.NORMAL);
		mDriver.cancelRecording();
	}

	@Override
	public void update(Observable observable, Object data) {
		System.out.println("state: " + data);
		RadioStateMachine rsm = (RadioStateMachine) observable;
		// The broadcast control follows isRecordingEnabled on every state change; the data
		// argument is only printed.
		if (rsm.isRecordingEnabled()) {
			getView().enableBroadcast();
		} else {
			getView().disableBroadcast();
		}
	}

	@Override
	public void onConnectionStatusUpdated() {
		super.onConnectionStatusUpdated();
	}

	@Override
	public void onGPSAccuracyUpdate() {
		super.onGPSAccuracyUpdate();
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		// Each location change only refreshes the GPS accuracy display through the base class.
		onGPSAccuracyUpdate();
	}

	private String geocodeLocation(Location loc) {
		String geoAddress = getString(R.string.unknown);
		// With no location the "unknown" text is returned without calling the geocoder.
		if (loc != null) {
			try {
				List<Address> addrs = mGeocoder.getFromLocation(
						loc.getLatitude(), loc.getLongitude(), 1);
				// Only the first line of the closest match is used; a null or empty result or an
				// I/O error leaves the "unknown" text.
				if (addrs != null && addrs.size() != 0) {
					geoAddress = addrs.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				Mint.logException(e);
			}
		}
		return geoAddress;
	}

	public void onPositionRequested() {
		Location loc = mApp.getLocation();
		String geoAddress = geocodeLocation(loc);

		// Without a known location the view gets 0,0 together with the "unknown" address.
		LatLng latLngLoc = new LatLng(0, 0);
		if (loc != null) {
			latLngLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
		}
		// The satellite count comes from a static field on DriverApplication, not from the
		// Location.
		int satellites = DriverApplication.satelite;
		getView().showGPSStatus(geoAddress, latLngLoc, satellites);

	}

	@Override
	public void onAssignTrip(JSONObject mssg) {
		// Play sound
		getView().playTripStartSound();
		// The sound has already played here, even when parsing below fails and no trip is shown.
		try {
			// Parse the trip message.
			DriverTrip trip = parseMTrip(mssg);
			try {
				// Skip the trip if its operation is considered outdated.
				if (isOperationDeprecated(trip.operation.getString("createdDate"))) {
					return;
				}
			} catch (JSONException ex) {
				// A missing or unreadable createdDate is only logged; the trip still opens.
				Mint.logException(ex);
			}

			// Go to the trip activity, with the trip bundle.
			getView().goToTrip(trip.toBundle());
		} catch (JSONException ex) {
			// A message without an "operation" object is logged and dropped, with no trip screen.
			Mint.logException(ex);
		}
	}

	/**
	 * The age check is disabled; operations are never treated as outdated.
	 */
	private boolean isOperationDeprecated(String tripCreatedDate) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, -60);
		return false;
	}

	/**
	 * Throws JSONException when the message has no "operation" object; the DriverTrip is built
	 * from that object alone.
	 */
	private DriverTrip parseMTrip(JSONObject respObject) throws JSONException {
		JSONObject operation = respObject.getJSONObject("operation");
		return new DriverTrip(operation);
	}
}
