/*
 * Drives a driver through one assigned trip, from pickup to drop-off. onCreate reads the trip and
 * an operation JSON from the intent extras and hands the trip to a TripActivityController, which
 * holds the trip state. Driver actions such as arriving at the origin, passenger on board,
 * arriving at the destination, cancelling or ringing are sent through DriverSocketMessageSender.
 * Server replies come back through DriverMessageHandler, which has this activity registered, into
 * holdingUser, inTransactionTrip, finishTrip and the cancel callbacks, which advance the
 * controller state or leave for MainActivity. A Mapbox map shows pickup and drop-off markers, the
 * address panel toggles between them, and a long press on the mic button records a radio
 * broadcast.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.ReasonDialog;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.splunk.mint.Mint;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.TypeOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class TripActivity extends DriverFragmentActivity implements OnMapReadyCallback, ReasonDialog.OnReasonDialogListener {
    /**
     * Milliseconds after a long press starts before recording is ended automatically if the finger
     * is still down; onLongPress schedules the check.
     */
    private static final int STOP_RECORDING_DELAY = 10000;
    @Inject.Content
    public Button arrivedAtOrigin;
    @Inject.Content
    public Button passengerOnBoard;
    @Inject.Content
    public ProgressBar waiting;
    @Inject.Content
    public LinearLayout actionContact;
    @Inject.Content
    public ImageButton viewMarker;
    @Inject.Content
    public TextView tvAddress;
    @Inject.Content
    public Button arrivedAtDestination;
    @Inject.Content
    public TextView tvFloorApartment;
    @Inject.Content
    public TripRecordButton mapmic;
    @Inject.Content
    public ImageButton directionsButton;
    @Inject.Content
    public TextView detailTextView;
    @Inject.Content
    public TextView tvCostTrip;
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)         // 5 seconds
            .setFastestInterval(16)    // 16ms = 60fps
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    @Inject.Content
    public TextView tvNamePassenger;
    @Inject.Content
    public TextView tvCostCenterPassenger;
    @Inject.Content
    public View divider2;
    @Inject.Content
    public TextView tvCompanyPassenger;
    @Inject.Content
    public LinearLayout lyViewPassenger;
    @Inject.Content
    public LinearLayout lyViewFareCalc;
    /**
     * The trip being served; its id tags every socket message and is what isOpidValid compares
     * replies against. Constructing an mTripDialogListener replaces it.
     */
    public DriverTrip mTrip;
    public static boolean mMapIsTouched;
    public MapboxMap mainMapBoxMap;
    /**
     * Pairs each trip state with the view show() makes visible. PENDING and COMPLETED get views
     * that are not in the layout, so for those states show() reveals nothing on screen.
     */
    private Map<TypeOperation, View> buttonSets;
    private GestureDetector myGesture;
    /**
     * True from the start of a long-press recording until it ends, either on finger release or by
     * the delayed timer; whichever comes first clears it so the broadcast is not ended twice.
     */
    private boolean mPushButtonDown;
    /**
     * Incremented on each long press so a pending auto-stop can tell whether it still belongs to
     * the current press.
     */
    private int mPressCount;
    /**
     * Parsed from the OPERATION extra in onCreate; stays null if that JSON cannot be parsed.
     */
    private JSONObject operation;
    private String operationStatus;
    private BottomSheet.Builder bottomSheet;
    /**
     * Fare parts from the last fare-calculator message; price is their sum and stays 0 until the
     * first message arrives.
     */
    private double time_cost =0;
    private double price =0;
    private double distance_cost =0;
    /**
     * Set in onCreate only when both destination coordinates are non-zero; it decides whether a
     * drop-off marker is added and whether the destination panel shows an address.
     */
    private boolean existsDestination = false;
    /**
     * Which address panel is showing: true after setDataOriginTrip, false after
     * setDataDestinationTrip. viewMarker_OnClick uses it to switch to the other one.
     */
    private boolean isVisibilityOrigin =false;
    @Inject.Content
    public MapView mapViewTechno;
    /**
     * Google Maps counterparts of the Mapbox fields below; only setUpMapIfNeeded and showMarkerMap
     * use them.
     */
    private GoogleMap mMap;
    private LatLng latLngOrigin;
    private LatLng latLngDestination;
    private com.google.android.gms.maps.model.Marker markerOrigin;
    private com.google.android.gms.maps.model.Marker markerDestination;
    /**
     * Filled in onMapReady, so they stay null until the map is ready or if marker creation throws.
     */
    private com.mapbox.mapboxsdk.geometry.LatLng latLngOriginBox;
    private com.mapbox.mapboxsdk.geometry.LatLng latLngDestinationBox;
    private com.mapbox.mapboxsdk.annotations.Marker markerBoxOrigin;
    private com.mapbox.mapboxsdk.annotations.Marker markerBoxDestination;

    /**
     * The cast holds because onCreate assigns a TripActivityController to mController. Any call
     * before that assignment has no controller to return.
     */
    private TripActivityController getMyController() {
        return (TripActivityController) mController;
    }

    /**
     * Returns the trip id as text, or an empty string when there is no trip; isOpidValid compares
     * server reply ids against this.
     */
    private String getOperation() {
        String opId;
        if (mTrip != null) {
            opId = String.valueOf(mTrip.id);
        } else {
            opId = "";
        }

        return opId;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectSocket();
        dS.restoreSession();
        setContentView(R.layout.trip);

        buttonSets = Quick.map(
                TypeOperation.PENDING, new View(this),
                TypeOperation.ASSIGNEDTAXI, arrivedAtOrigin,
                TypeOperation.HOLDINGUSER, passengerOnBoard,
                TypeOperation.INTRANSACTION, arrivedAtDestination,
                TypeOperation.COMPLETED, new View(this)
        );
        // Both the trip and the operation JSON come from the extras of the intent that started
        // this activity.
        Bundle extras = getIntent().getExtras();
        mTrip = DriverTrip.fromBundle(extras);
        // The driver's session state is switched here and tied to this trip's id before any view
        // or controller work begins.
        dS.setState(FullDriverState.DriverState.SEARCHINGPASSENGER);
        dS.setOpId(String.valueOf(mTrip.id));
        setupGoogleVoice();
        setRadioAvailability();

        // The controller always starts in ASSIGNEDTAXI; updateViewOperationStatusBased below can
        // move it on when the activity is reopened for a trip that is further along.
        mController = new TripActivityController(this, mTrip);
        getMyController().setTripState(TypeOperation.ASSIGNEDTAXI);
        // Registering makes server replies for trip steps reach this activity's callbacks;
        // onResume registers again on every return.
        DriverMessageHandler.instance().setActivity(this);
        // If parsing fails, operation and operationStatus keep what was read so far. With a null
        // status, updateViewOperationStatusBased does nothing and the trip stays in ASSIGNEDTAXI.
        try {
            operation = new JSONObject(extras.getString("OPERATION"));
            operationStatus = operation.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateViewOperationStatusBased(operation, operationStatus);
        // Both coordinates must be non-zero. For example, lat -34.6 with lng 0 counts as no
        // destination. This is set before getMapAsync so onMapReady can decide on the drop-off
        // marker.
        if(mTrip.addressToLat != 0 && mTrip.addressToLng != 0)
        existsDestination = true;

            // The MapView needs its lifecycle forwarded: onCreate here, and the onResume, onPause,
            // onLowMemory, onDestroy and onSaveInstanceState overrides below each pass the
            // matching call on.
            mapViewTechno.onCreate(savedInstanceState);
            mapViewTechno.getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        mapViewTechno.onResume();
        // The address panel is refreshed on every resume from the controller's current state.
        // Before the map is ready, the camera move inside it is skipped.
        setDataTrip();
        DriverMessageHandler.instance().setActivity(this);
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap){
        mainMapBoxMap = mapboxMap;
        mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
        if (mainMapBoxMap != null) {
            // The driver's own position is shown only with a location permission; the camera move
            // and the markers below come either way.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mainMapBoxMap.setMyLocationEnabled(true);
            }
        }

        // moveCamera jumps straight to the pickup point; showMarkerMapBox animates instead for
        // later panel switches.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new com.mapbox.mapboxsdk.geometry.LatLng(mTrip.addressFromLat, mTrip.addressFromLng))
                .zoom(14)
                .tilt(45)
                .build();
        mainMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        try{

            // The pickup position is saved so setDataOriginTrip, and setDataDestinationTrip when
            // there is no destination, can centre on it later.
            latLngOriginBox = new com.mapbox.mapboxsdk.geometry.LatLng(mTrip.addressFromLat, mTrip.addressFromLng);
            markerBoxOrigin = addMarkerMapBox(latLngOriginBox, getResources().getString(R.string.origin), mTrip.getFullAddressFrom(), R.drawable.ic_details_pinpickup);
            // The drop-off marker is added only when onCreate found both destination coordinates
            // non-zero.
            if(existsDestination){
                latLngDestinationBox = new com.mapbox.mapboxsdk.geometry.LatLng(mTrip.addressToLat, mTrip.addressToLng);
                markerBoxDestination = addMarkerMapBox(latLngDestinationBox, getResources().getString(R.string.destination), mTrip.getFullAddressTo(), R.drawable.ic_details_pindropoff);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapViewTechno.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapViewTechno.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapViewTechno.onDestroy();
        // The controller gets its own onDestroy call after the map has been torn down.
        getMyController().onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapViewTechno.onSaveInstanceState(outState);
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    /**
     * Needs mainMapBoxMap, so it is only called from onMapReady. The icon resource goes through
     * Utils.getCustomIcon, and the returned marker is kept by the caller.
     */
    private Marker addMarkerMapBox(com.mapbox.mapboxsdk.geometry.LatLng latLng, String title, String snippet, int icon){
        return mainMapBoxMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(title)
                .icon(Utils.getCustomIcon(this, icon))
                .snippet(snippet));

    }

    /**
     * Animates to zoom 14 with 45° tilt at the given point. While the map is not ready,
     * mainMapBoxMap is null and nothing happens.
     */
    private void showMarkerMapBox(com.mapbox.mapboxsdk.geometry.LatLng latLng){
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(14)
                .tilt(45)
                .build();
        if (mainMapBoxMap != null) {
            mainMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }



    private void setUpMapIfNeeded() {
        if (mMap == null) {
            if (mMap != null && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mMap.setMyLocationEnabled(true);
            assert mMap != null;
            mMap.getUiSettings().setZoomControlsEnabled(false);
        }

        // Each tooltip is the localized label, a space, and the full address. If reading an
        // address throws JSONException, that tooltip and any after it keep only the label and the
        // trailing space.
        String markerTooltipOrigin =  getResources().getString(R.string.origin)+ " ";
        String markerTooltipDestiny =  getResources().getString(R.string.destination) + " ";
        try {
            markerTooltipOrigin = markerTooltipOrigin + mTrip.getFullAddressFrom();
            markerTooltipDestiny = markerTooltipDestiny + mTrip.getFullAddressTo();
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }

        try {

            latLngOrigin = new LatLng(mTrip.addressFromLat, mTrip.addressFromLng);
            markerOrigin = mMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                    .position(latLngOrigin)
                    .title(markerTooltipOrigin)
                    .snippet("")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup)));
            // As on the Mapbox map, the drop-off marker is only added when a destination exists.
            if(existsDestination){
                latLngDestination = new LatLng(mTrip.addressToLat, mTrip.addressToLng);
                markerDestination = mMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                        .position(latLngDestination)
                        .title(markerTooltipDestiny)
                        .snippet("")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pindropoff)));
            }
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Fills the panel with the pickup address and its floor and apartment line, centres the map on
     * pickup, and marks the origin as showing. Any exception skips the remaining steps, leaving
     * isVisibilityOrigin unchanged.
     */
    public void setDataOriginTrip() {
        try {

            tvAddress.setText(mTrip.getFullAddressFrom());
            String floorAptFrom = "";
            // Example: floor "3" and apartment "" give " | <floor label> 3". When both are empty
            // the result is "" and the line is hidden.
            floorAptFrom = mTrip.addressFromFloor.equals("") ? "" : " | " +getResources().getString(R.string.floor)+" " +mTrip.addressFromFloor  ;
            floorAptFrom = floorAptFrom + (mTrip.addressFromApartment.equals("") ? "" : " | " + getResources().getString(R.string.dept) +" " +mTrip.addressFromApartment );
            if (!floorAptFrom.equals("")) {
                tvFloorApartment.setText(floorAptFrom);
                tvFloorApartment.setVisibility(View.VISIBLE);
            } else {
                tvFloorApartment.setVisibility(View.GONE);
            }
            showMarkerMapBox(latLngOriginBox);
            viewMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_details_pinpickup));
            isVisibilityOrigin = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors setDataOriginTrip for drop-off. Without a destination, the map stays on pickup and
     * an "unspecified destination" text is shown. The drop-off icon and isVisibilityOrigin = false
     * are still set, so the toggle keeps alternating.
     */
    public void setDataDestinationTrip() {
        try {
            if (existsDestination) {
                String floorAptTo = "";
                tvAddress.setText(mTrip.getFullAddressTo());
                floorAptTo = mTrip.addressToFloor.equals("") ? "" : " | " + getResources().getString(R.string.floor) + " " + mTrip.addressToFloor;
                floorAptTo = floorAptTo + (mTrip.addressToApartment.equals("") ? "" : " | " + getResources().getString(R.string.dept) + " " + mTrip.addressToApartment);
                if (!floorAptTo.equals("")) {
                    tvFloorApartment.setText(floorAptTo);
                    tvFloorApartment.setVisibility(View.VISIBLE);
                } else {
                    tvFloorApartment.setVisibility(View.GONE);
                }
                showMarkerMapBox(latLngDestinationBox);
            } else {
                showMarkerMapBox(latLngOriginBox);
                tvAddress.setText(getResources().getString(R.string.unspecified_destination));
                tvFloorApartment.setVisibility(View.GONE) ;
            }
            viewMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_details_pindropoff));
            isVisibilityOrigin = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Google Maps version of the camera move, at zoom 13 with 60° tilt; it needs mMap to be set.
     */
    public void showMarkerMap(LatLng latLng) {

        com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder().target(latLng).zoom(13.0f).tilt(60.0f).build();
        mMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Every touch on the mic first goes through the gesture detector, which starts recording on a
     * long press. The release is caught here because the detector has no release callback after a
     * long press. Returning false lets the button's own touch handling run too.
     */
    private void setupGoogleVoice() {
        myGesture = new GestureDetector(this, new TripGestureListener());
        mapmic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                myGesture.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The release only ends the broadcast while a long-press recording is active;
                    // after a plain tap, or after the 10 s timer has already ended it,
                    // mPushButtonDown is false.
                    if (mPushButtonDown) {
                        mapmic.setState(TripRecordButton.SENDING);
                        getMyController().onEndPressBroadcast();
                        mPushButtonDown = false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The panel follows the controller state: INTRANSACTION shows the drop-off address and hides
     * the contact button, and every other state shows pickup.
     */
    public void setDataTrip() {
        setDataPassenger();
        if (getMyController().getTripState() == TypeOperation.INTRANSACTION) {
            setDataDestinationTrip();
            actionContact.setVisibility(View.GONE);
        } else {
            setDataOriginTrip();
        }
    }

    /**
     * Views are only made visible here, never hidden, so anything shown stays for the life of the
     * activity.
     */
    public void setDataPassenger() {
        tvNamePassenger.setText(mTrip.client);
        // A company name holding the text "null", as can come from JSON, is treated as absent.
        if (mTrip.companyName != null && !mTrip.companyName.contains("null")) {
            tvCompanyPassenger.setVisibility(View.VISIBLE);
            tvCompanyPassenger.setText(mTrip.companyName);
        }
        if (mTrip.costCenter != null && !mTrip.costCenter.isEmpty()) {
            // The divider appears only when both company and cost centre are shown.
            if (tvCompanyPassenger.getVisibility() == View.VISIBLE) {
                divider2.setVisibility(View.VISIBLE);
            }
            tvCostCenterPassenger.setVisibility(View.VISIBLE);
            tvCostCenterPassenger.setText("Dept. " + mTrip.costCenter);
        }
    }

    @Inject.Listener
    public void viewMarker_OnClick(View v){
        if(isVisibilityOrigin)
            setDataDestinationTrip();
        else
            setDataOriginTrip();
    }

    /**
     * Uses substring checks in a fixed order, and the first match wins. For example,
     * "INTRANSACTIONRADIOTAXI" contains "INTRANSACTION" and goes to inTransactionTrip. Statuses
     * matching none of the four, and null, leave the state as it is.
     */
    public void updateViewOperationStatusBased(JSONObject operation, String status) {
        if (status != null) {
            if (status.contains("INTRANSACTION")) {
                inTransactionTrip(operation);
            } else if (status.contains("HOLDINGUSER")) {
                holdingUser(operation);
            } else if (status.contains("CANCELED")) {
                cancelTrip(operation);
            } else if (status.contains("COMPLETED")) {
                finishTrip(operation);
            }
        }
    }

    private void setRadioAvailability() {
        // The mic button is hidden when the credentials do not enable the digital radio.
        if (!dS.getCredentials().digitalRadio) {
            mapmic.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the three step buttons, then reveals the one buttonSets pairs with currentState; every
     * other entry keeps its visibility. For states without a step button, such as PENDING,
     * COMPLETED or any state missing from the map, all three stay hidden.
     */
    void show(TypeOperation currentState) {
        // Hiding
        ArrayList<View> views = new ArrayList<View>() {{
            add(arrivedAtOrigin);
            add(passengerOnBoard);
            add(arrivedAtDestination);
        }};
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
        // Showing the current state interface
        for (Map.Entry<TypeOperation, View> entry : buttonSets.entrySet()) {
            TypeOperation state = entry.getKey();
            View view = entry.getValue();
            view.setVisibility(state == currentState ? View.VISIBLE : view.getVisibility());
        }
    }

    @Override
    public void onBackPressed() {
        cancelTrip();
    }

    /**
     * Treats which == 1 from showChoice as the confirming answer. If the credentials require a
     * cancellation reason, ReasonDialog collects one and onSendReasonClick sends it; otherwise the
     * cancel goes out with an empty reason.
     */
    void cancelTrip() {
       showChoice(getString(R.string.operation_list_cancel_popup_message), getString(R.string.operation_list_cancel_popup_success), getString(R.string.operation_list_cancel_popup_cancel), new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
               if (which == 1) {
                   if (dS.getCredentials().driverCancellationReason) {
                       ReasonDialog reasonDialog = ReasonDialog.newInstance(TripActivity.this);
                       reasonDialog.show(getSupportFragmentManager(), "REASON_DIALOG");
                   } else {
                       cancelTripSocket("");
                   }
               }
           }
       });
    }

    @Override
    public void onSendReasonClick(String data) {
        showMessage("Reason cancel" + data);
        cancelTripSocket(data);
    }

    /**
     * Shared pattern for socket actions: restore the session, send when connected, otherwise
     * reconnect and tell the driver. Nothing is queued, so the driver has to repeat the action
     * once connected.
     */
    private void cancelTripSocket(String reason) {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).cancelTrip(mTrip.id, reason);
        } else {
            connectSocket();
            withoutConnection();
        }
    }

    private void ringUserSocket() {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).ringUser(mTrip.id);
        } else {
            connectSocket();
            withoutConnection();
        }
    }

    @Inject.Listener
    public void arrivedAtOrigin_OnClick(View view) {
        waiting.setVisibility(View.VISIBLE);
        atOriginSocket();
    }

    private void atOriginSocket() {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).atTripOrigin(mTrip.id);
        } else {
            connectSocket();
            withoutConnection();
        }
    }

    private void withoutConnection() {
        showMessage(R.string.driver_without_connection);
    }

    /**
     * The server confirmed the cancellation; the payload is not read.
     */
    public void cancelTrip(JSONObject respObject) {
        returnToMain();
    }

    @Override
    public void returnToMainActivity(JSONObject jsonObject) {
        String txtAmount = " $0";
        try {
            if (jsonObject.has("amount")) {
                txtAmount = " $" + jsonObject.getString("amount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.trip_was_completed_from_panel) + txtAmount);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                returnToMain();
            }
        });
        dialog.create().show();
    }

    /**
     * The driver goes back online, MainActivity is started, and this activity finishes.
     */
    private void returnToMain(){
        dS.setState(FullDriverState.DriverState.ONLINE);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Server reply to the arrived-at-origin message: stops the spinner, moves the state to
     * HOLDINGUSER and shows the fare calculator if it applies.
     */
    public void holdingUser(JSONObject respObject) {
        waiting.setVisibility(View.GONE);
        getMyController().setTripState(TypeOperation.HOLDINGUSER);
        showFareCalculatorAnimation();
    }

    /**
     * Reply to a ring request; it also moves the trip into HOLDINGUSER.
     */
    public void ringUser(JSONObject respObject) {
        showMessage(R.string.socket_driver_ring_user);
        getMyController().setTripState(TypeOperation.HOLDINGUSER);
    }

    @Inject.Listener
    public void passengerOnBoard_OnClick(View view) {
        waiting.setVisibility(View.VISIBLE);
        passengerOnBoardSocket();
    }

    /**
     * When connected, the panel switches to the drop-off address right away rather than waiting
     * for the server's reply.
     */
    private void passengerOnBoardSocket() {
        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).passengerOnBoard(mTrip.id);
            setDataDestinationTrip();
            actionContact.setVisibility(View.GONE);
        } else {
            connectSocket();
            withoutConnection();
        }
        dS.setState(FullDriverState.DriverState.INTRAVEL);
    }

    /**
     * The contact button and spinner are always hidden. The state only advances when the reply's
     * id matches this trip. The fare animation is skipped if that panel is already showing, so a
     * repeated reply does not run it again.
     */
    public void inTransactionTrip(JSONObject respObject) {
        actionContact.setVisibility(View.GONE);
        waiting.setVisibility(View.GONE);
        if (isOpidValid(respObject)) {
            getMyController().setTripState(TypeOperation.INTRANSACTION);
            if (lyViewFareCalc.getVisibility() != View.VISIBLE)
                showFareCalculatorAnimation();
        }
    }

    @Inject.Listener
    public void arrivedAtDestination_OnClick(View view) {
        waiting.setVisibility(View.VISIBLE);
        atDestinationSocket();
    }

    /**
     * Checked in priority order: an active fare calculator shows the cost from the last computed
     * price (0 if no fare message has arrived); otherwise a required payment opens amount entry;
     * otherwise the finish message is sent over the socket.
     */
    private void atDestinationSocket() {
        dS.restoreSession();
        if (dS.getCredentials().isFareCalculatorActive) {
            showTripCostFareCalculator(mTrip.id, price);
        } else if (dS.getCredentials().hadPaymentRequired) {
            setAmount();
        } else if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).finishTrip(mTrip.id);
        } else {
            connectSocket();
            withoutConnection();
        }
    }

    private void setAmount() {
        showSetAmount(mTrip);
    }

    /**
     * Server-side completion: with the same priority as atDestinationSocket, shows the fare cost
     * or amount entry, and otherwise goes straight back to MainActivity. It only acts when the
     * reply's id matches this trip.
     */
    public void finishTrip(JSONObject respObject) {
        waiting.setVisibility(View.GONE);
        if (isOpidValid(respObject)) {
            dS.restoreSession();
            if (dS.getCredentials().isFareCalculatorActive) {
                showTripCostFareCalculator(mTrip.id, price);
            } else if (dS.getCredentials().hadPaymentRequired) {
                setAmount();
            } else  {
                returnToMain();
            }
        }
    }

    /**
     * Reads "id", falling back to "opid" when that read throws, and compares the text with the
     * current trip id. Example: {"opid":42} with trip id 42 gives "42" from getString and matches.
     * With neither key, the exception is logged and the result is false.
     */
    private boolean isOpidValid(JSONObject respObject) {
        boolean integrity = false;
        try {
            String id;
            try {
                id = respObject.getString("id");
            } catch (Exception e) {
                id = respObject.getString("opid");
            }

            if (id != null && id.equals(getOperation())) {
                integrity = true;
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }

        return integrity;
    }

    /**
     * The passenger cancelled; the driver acknowledges the alert and is sent back to MainActivity.
     */
    public void cancelTripPassenger(JSONObject respObject) {
        showInfo(getString(R.string.in_transaction_alert), getString(R.string.in_transaction_alert_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnToMain();
            }
        });
    }

    @Inject.Listener
    public void detailTextView_OnClick(View view) {
        displayTrip(mTrip);
    }

    @Inject.Listener
    public void actionContact_OnClick(View view) {
        showBottomSheet();
    }

    /**
     * Dialog id 1 is shared with onCreateDialog, which builds the InTransactionDialog once, and
     * onPrepareDialog, which refreshes it with the trip bundle each time it is shown.
     */
    private void displayTrip(DriverTrip trip) {
        showDialog(1, trip.toBundle());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == 1 ? new InTransactionDialog(this, mTrip, dS) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 1) {
            ((InTransactionDialog) dialog).prepare(args, new mTripDialogListener(DriverTrip.fromBundle(args)));
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    /**
     * Constructing this listener overwrites the activity's mTrip with the trip it is given;
     * onPrepareDialog passes one rebuilt from the bundle that displayTrip made from mTrip.
     */
    class mTripDialogListener implements InTransactionDialog.Listener, DialogInterface.OnDismissListener {
        public mTripDialogListener(DriverTrip trip) {
            mTrip = trip;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    }

    @Override
    public void onLocationChanged(LocationChangedEvent evt) {
        super.onLocationChanged(evt);
    }

    @Override
    public void logout() {
        if (!isShowingAlert())
            showInfo(getString(R.string.driver_logout_title), getString(R.string.driver_logout_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogo1, final int id) {
                    DriverMessageHandler.mConnection.disconnect();
                    Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    if (DriverMessageHandler.mConnection.isConnected()) {
                        DriverMessageHandler.mConnection.disconnect();
                    }
                    // closing
                    MainActivity.finishMain = true;
                    finish();
                }
            });
    }

    /**
     * Same flow as logout, with its own title and message strings.
     */
    public void logoutAttack() {
        if (!isShowingAlert())
            showInfo(getString(R.string.driver_attack_detected_title), getString(R.string.driver_attack_detected_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogo1, final int id) {
                    DriverMessageHandler.mConnection.disconnect();
                    Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    if (DriverMessageHandler.mConnection.isConnected()) {
                        DriverMessageHandler.mConnection.disconnect();
                    }
                    // closing
                    MainActivity.finishMain = true;
                    finish();
                }
            });
    }

    /**
     * Each of the four buttons sends a fixed SmsType for this trip through the controller and
     * closes the dialog. The button lookups come after show() because the dialog's views are only
     * in place once it has been shown.
     */
    private void showSmsSelector() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater factory = getLayoutInflater();
        alert.setView(factory.inflate(R.layout.send_message_dialog, null));
        final Dialog dialog = alert.create();
        dialog.show();
        dialog.findViewById(R.id.smsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.OK);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.WAIT);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsOnMyWay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.ON_MY_WAY);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWaiting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyController().sendSms(mTrip.id, SmsType.WAITING);
                dialog.cancel();
            }
        });
    }

    @Inject.Listener
    public void directionsButton_OnClick(View view) {
        // Directions are delegated to the controller only when the Maps app can be launched;
        // otherwise the driver is offered its store page.
        if (isGoogleMapsInstalled()) {
            getMyController().showDirections();
        } else {
            showInstallMaps();
        }
    }

    /**
     * Three checks must all pass: the package exists (otherwise NameNotFoundException leaves
     * false), it has a launch intent, and that intent resolves to at least one activity.
     */
    public boolean isGoogleMapsInstalled() {
        boolean appInstalled = false;
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo("com.google.android.apps.maps", PackageManager.GET_ACTIVITIES);
            Intent mIntent = pm.getLaunchIntentForPackage("com.google.android.apps.maps");
            if (mIntent != null) {
                List<ResolveInfo> list = pm.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    appInstalled = true;
                }


            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        return appInstalled;
    }

    /**
     * Posted to the UI thread so callers on other threads can enable or disable the mic;
     * disableBroadcast does the same.
     */
    public void enableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapmic.setEnabled(true);
            }
        });
    }

    public void disableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapmic.setEnabled(false);
            }
        });
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the driver still places the
     * call. The number must be non-empty and the credentials must allow it, otherwise a message
     * explains that calling is not available.
     */
    public void callUserSocket() {
        dS.restoreSession();
        assert mTrip.phone != null;
        if (mTrip.phone != null && dS.getCredentials().hadUserNumber && !mTrip.phone.isEmpty()){
            try{
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTrip.phone));
                startActivity(callIntent);
            }catch (Exception e){
                showMessage(R.string.call_company_error);
            }
        }else{
            showMessage(R.string.provider_call_user);
        }
    }

    @Override
    public void showSms(String message, String senderName) {
        if (senderName != null) {
            super.showSms(message, senderName);
        } else {
            setAppToHighPriority();
            maximizeApp();
            String title = getString(R.string.passenger_says);
            String answer = getString(R.string.answer);
            String cancel = getString(R.string.close);
            showChoice(title, message, answer, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 1) {
                        showSmsSelector();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        // The cancel-trip item is shown on this screen; selecting it reaches onCancelTrip. The
        // menu is kept in mainMenu.
        menu.findItem(R.id.actionbar_cancel_trip).setVisible(true);
        mainMenu = menu;
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCancelTrip() {
        cancelTrip();
    }

    @Inject.Listener
    public void lyViewPassenger_OnClick(View v) {
        showFareCalculatorAnimation();
    }

    /**
     * Runs only when the fare calculator is active and the trip is in HOLDINGUSER, INTRANSACTION
     * or INTRANSACTIONRADIOTAXI. lyViewFareCalc_OnClick calls the same helper with the two panels
     * in the opposite order.
     */
    private void showFareCalculatorAnimation()
    {
        if(dS.getCredentials().isFareCalculatorActive && (getMyController().getTripState() == TypeOperation.HOLDINGUSER || getMyController().getTripState() == TypeOperation.INTRANSACTION || getMyController().getTripState() == TypeOperation.INTRANSACTIONRADIOTAXI))
            Utils.startScaleAnimationView(getApplicationContext(), lyViewFareCalc, lyViewPassenger);
    }

    @Inject.Listener
    public void lyViewFareCalc_OnClick(View v)
    {
        Utils.startScaleAnimationView(getApplicationContext(), lyViewPassenger, lyViewFareCalc);
    }

   /**
    * Does nothing while the trip is INTRANSACTION. The sheet is built on first use and the same
    * builder is shown again later, so its listener reads mTrip and credentials at click time.
    */
   public void showBottomSheet(){
        if(getMyController().getTripState() != TypeOperation.INTRANSACTION) {
            if (bottomSheet == null) {
                bottomSheet = new BottomSheet.Builder(this)
                        .title(getResources().getString(R.string.contact_passenger))
                        .grid()
                        .sheet(R.menu.menu_bottom_sheet)
                        .listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == R.id.action_quick_message) {
                                    showSmsSelector();
                                } else if (which == R.id.action_ring) {
                                    ringUserSocket();
                                } else if (which == R.id.action_call) {
                                    // The call option checks the number and the permission here,
                                    // so the driver sees the "not now" message instead of
                                    // callUserSocket's provider message.
                                    if (dS.getCredentials().hadUserNumber && mTrip.phone != null && !mTrip.phone.equals("")) {
                                        callUserSocket();
                                    } else {
                                        showMessage(R.string.not_now);
                                    }
                                }
                            }
                        });
                bottomSheet.show();
            } else {
                bottomSheet.show();
            }
        }
    }

   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                showBottomSheet();
                handled=true;
                break;
            default:handled=super.onKeyDown(keyCode, event);
            break;
        }
        return handled;
    }

    /**
     * price is DISTANCE plus TIME. For example, 120.5 + 30 = 150.5, shown through
     * Utils.decimalFormat. If a key is missing, the fields read before it keep their new values
     * and price stays at its previous value.
     */
    public void onFareCalculator(JSONObject json){
        try{
            time_cost = json.getDouble("TIME");
            distance_cost = json.getDouble("DISTANCE");
            price = distance_cost + time_cost;
            Log.d("TIME ----------->> ", String.valueOf(time_cost));
            Log.d("PRICE ---------->> ", String.valueOf(price));
            Log.d("DISTANCE ------->> ", String.valueOf(distance_cost));
            tvCostTrip.setText(Utils.decimalFormat.format(price));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gesture handling for the mic button: a single tap cancels the broadcast, a long press starts
     * recording, and a double tap can open trip creation.
     */
    class TripGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            switch (e.getAction()) {
                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    mapmic.setState(TripRecordButton.NORMAL);
                    getMyController().onCancelBroadcast();
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mapmic.setState(TripRecordButton.RECORDING);
                    getMyController().onStartPressBroadcast();
                    mPushButtonDown = true;
                    // The press number is captured here so the delayed check can tell whether it
                    // still belongs to this press.
                    final int press = ++mPressCount;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checking the flag here stops a second end-of-broadcast after the
                            // release handler has already ended it. For example, if the finger
                            // lifts at 4 s, the 10 s callback finds the flag false and does
                            // nothing; the press count keeps it off a later press's recording.
                            if (mPushButtonDown && press == mPressCount) {
                                mapmic.setState(TripRecordButton.SENDING);
                                getMyController().onEndPressBroadcast();
                                mPushButtonDown = false;
                            }
                        }
                    }, STOP_RECORDING_DELAY);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_UP:
                    if(dS.getCredentials().hasDriverDispatcherFunction) {
                        Intent intent = new Intent(TripActivity.this, CreateTripActivity.class);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

    }

    /**
     * "Yes" opens the Maps app's store listing through a market link; "no" just closes the dialog.
     */
    private void showInstallMaps(){


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.install_maps));
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.maps"));
                startActivity(intent);
            }
        });
        builder.create().show();
    }
}
