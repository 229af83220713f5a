/*
 * Drives the trip screen's controls: push-to-talk radio recording and upload, driving directions,
 * and handling of passenger messages. The constructor builds a RadioController from the
 * application's shared state machine, play queue, a recorder and a player, and hands it to both
 * the state machine and a Driver. The constructor also subscribes this object to radio state
 * changes, which enable or disable the broadcast control, and to location changes, which refresh
 * the GPS accuracy display. These subscriptions last until onDestroy removes them. setTripState
 * must run before showDirections, which picks the pickup point or the destination from the current
 * trip state.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.splunk.mint.Mint;
import com.oblania.common.activity.ButtonBrodcastController;
import com.oblania.common.audio.AudioBroadcaster;
import com.oblania.common.audio.AudioPlayerWithCallback;
import com.oblania.common.audio.RadioController;
import com.oblania.common.audio.RadioStateMachine;
import com.oblania.common.audio.SpeechRecorder;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.TypeOperation;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TripActivityController extends DriverActivityController implements ButtonBrodcastController, Observer,
		LocationEventListener {

	/**
	 * Built once in the constructor and shared with the state machine and with mDriver; uploads
	 * also go through it.
	 */
	private RadioController mRadioController;

	private Driver mDriver;
	/**
	 * Null until setTripState is first called; showDirections switches on it, so it must be set
	 * before then.
	 */
	private TypeOperation mTripState;
	private DriverApplication mApp;

	private DriverTrip mTrip;

	/**
	 * Reports the end of an upload on the record button; onEndPressBroadcast also calls onError
	 * directly when the upload cannot be prepared.
	 */
	final RadioController.UploadListener mAudioRecordListener = new RadioController.UploadListener() {
		public void onSuccess() {
			getView().mapmic.setState(TripRecordButton.SUCCESS);
		}

		public void onError() {
			getView().mapmic.setState(TripRecordButton.ERROR);
		}
	};

	public TripActivityController(TripActivity activity, DriverTrip trip) {
		super(activity);
		this.mTrip = trip;

		mApp = DriverApplication.getInstance();
		// The recorder is named "driver" followed by the credential id, for example "driver42" for
		// id 42.
		SpeechRecorder recorder = new SpeechRecorder(mView, "driver" + getView().getDS().getCredentials().getId());
		AudioPlayerWithCallback player = new AudioPlayerWithCallback(mView);
		this.mRadioController = new RadioController(mApp.getRadioStateMachine(),
				recorder,
				player,
				mApp.getPlayQueue());
		mApp.getRadioStateMachine().setController(this.mRadioController);
		// From here on, every change in the shared state machine reaches update() until onDestroy
		// deletes this observer.
		mApp.getRadioStateMachine().addObserver(this);

		mDriver = new Driver(mRadioController);

		// The application keeps calling onLocationChanged on this controller until onDestroy
		// removes it.
		mApp.addLocationListener(this);

	}

	private TripActivity getView() {
		return (TripActivity) this.mView;
	}

	public void onDestroy() {
		// The radio observer and the location listener added in the constructor are removed here.
		mApp.getRadioStateMachine().deleteObserver(this);
		mApp.removeLocationListener(this);
	}

	public void onStartPressBroadcast() {
		mDriver.startRecording();
	}

	public void onEndPressBroadcast() {
		try {
			// The broadcaster carries this driver's id and rtaxi id, the
			// "driver/AlertNewAudioBroadcast" target and the handler's shared connection; the
			// button shows SENDING only if preparation did not throw.
			AudioBroadcaster broadcaster = new AudioBroadcaster(
					"",
					getView().getDS().getCredentials().getId(),
					"driver/AlertNewAudioBroadcast",
					getView().getDS().getCredentials().getRtaxiId(), DriverMessageHandler.mConnection);
			mRadioController.prepareForUpload(broadcaster, mAudioRecordListener);
			getView().mapmic.setState(TripRecordButton.SENDING);
		}
		catch (IllegalStateException e) {
			Mint.logException(e);
			mAudioRecordListener.onError();
		}
		// Runs after the try in both outcomes, so the recording ends whether or not the upload was
		// prepared.
		mDriver.stopRecording();
	}

	public void onCancelBroadcast() {
		// Resets the button before discarding the recording, so no upload state stays visible.
		getView().mapmic.setState(TripRecordButton.NORMAL);
		mDriver.cancelRecording();
	}

	public void update(Observable observable, Object state) {
		System.out.println("state: " + state);
		RadioStateMachine stateMachine = (RadioStateMachine) observable;
		// The broadcast control follows isRecordingEnabled on the observed machine; the state
		// argument is only printed.
		if (stateMachine.isRecordingEnabled())
			getView().enableBroadcast();
		else
			getView().disableBroadcast();
	}

	public void sendSms(long opid, SmsType sms) {
		// The status sent is always HOLDINGUSER, whatever mTripState currently holds.
		TypeOperation operationStatus = TypeOperation.HOLDINGUSER;

		DriverSocketMessageSender.getInstance(getView().getDS()).sendSms(opid, operationStatus, sms);
	}

	public void setTripState(TypeOperation newState) {
		mTripState = newState;
		getView().show(newState);
	}

	public TypeOperation getTripState() {
		return mTripState;
	}

	public void showDirections() {
		// ASSIGNEDTAXI routes to the pickup address; every other state routes to the destination.
		switch (mTripState) {
			case ASSIGNEDTAXI:
				showDirectionsToPassenger();
				break;
			default:
				showDirectionsToDestination();
		}
	}

	private void showDirectionsToPassenger() {
		showDirectionsTo(
				mTrip.addressFromLat.floatValue(),
				mTrip.addressFromLng.floatValue()
				);
	}

	private void showDirectionsToDestination() {
		// A zero in either coordinate counts as no destination; for example, lat 0.0 with any lng
		// shows the message instead of directions.
		if (mTrip.addressToLat.floatValue() != 0.0f &&
				mTrip.addressToLng.floatValue() != 0.0f) {
			showDirectionsTo(
					mTrip.addressToLat.floatValue(),
					mTrip.addressToLng.floatValue()
					);
		}
		else {
			getView().showMessage(R.string.user_didnt_set_destination);
		}
	}

	private void showDirectionsTo(double lat, double lng) {
		Location location = DriverApplication.getInstance().getLocation();
		// Without a current fix, nothing is opened and no message is shown.
		if (location != null) {
			String from = location.getLatitude() + "," + location.getLongitude();
			String to = lat + "," + lng;
			// Both ends are written as "lat,lng", the start from the device's current location and
			// the end from the given point.
			String uri = "http://ditu.google.cn/maps?f=d&source=s_d" +
							"&saddr=" + from +
							"&daddr=" + to +
							"&hl=zh&t=m&dirflg=d";
			Uri url = Uri.parse(uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, url);
			intent.addFlags(0);
			intent.setClassName("com.google.android.apps.maps",	"com.google.android.maps.MapsActivity");
			// First tries the maps app by its explicit class, then any app that can view the URL,
			// and finally offers to install the maps app.
			try {
				mView.startActivity(intent);
			} catch (ActivityNotFoundException innerEx) {
				// Fall back to any app that can handle the directions URL
				try {
					Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, url);
					mView.startActivity(unrestrictedIntent);
				} catch (ActivityNotFoundException innerEx2) {
					showInstallMaps();
				}
			}
		}
	}

	public void onConnectionStatusUpdated() {
		super.onConnectionStatusUpdated();
	}

	public void onGPSAccuracyUpdate() {
		Location location = mApp.getLocation();
		// The base accuracy update runs only when the application has a location.
		if (location != null) {
			super.onGPSAccuracyUpdate();
		}
	}

	public void onLocationChanged(LocationChangedEvent evt) {
		onGPSAccuracyUpdate();
	}

	public void onCancelTripPassenger(JSONObject jsonObject) {
		try {
			// The sound plays for every cancel message, before the opid is read, even one for
			// another trip.
			getView().playNewSmsSound();
			// Only a message whose opid equals this trip's id cancels the shown trip; a missing or
			// non-numeric opid lands in the catch and nothing is cancelled.
			if (mTrip.id == jsonObject.getLong("opid")) {
				getView().cancelTripPassenger(jsonObject);
			}
		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}
	}

	private void showInstallMaps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mView);
		builder.setMessage("Install Google Maps");
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// "Yes" opens the store page for the maps app through a market URI; "No" only dismisses
		// the dialog.
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.google.android.apps.maps"));
				mView.startActivity(intent);
			}
		});
		builder.create().show();
	}

	public void showSms(JSONObject jsonObject) {
		super.showSms(jsonObject);
		getView().playNewSmsSound();
	}

}
