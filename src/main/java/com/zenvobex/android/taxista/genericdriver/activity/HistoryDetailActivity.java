/*
 * Shows one trip in detail and lets the driver act on it. The trip arrives as an intent extra,
 * either a queue item, which is handled as a HistoryItem, or a history item. setupDataTrip fills
 * the labels and decides which action buttons to show, while setupMapBox draws pickup and drop-off
 * markers once the Mapbox map is ready, and every activity lifecycle call is forwarded to the map
 * view. The accept button asks for confirmation and then accepts a scheduled trip through the data
 * service, or queues any other trip over the socket when it is connected. The resend button asks
 * for confirmation, calls rejectPendingScheduledOperation and returns a result code to the caller.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.HistoryItem;
import com.zenvobex.android.taxista.genericdriver.model.QueueItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class HistoryDetailActivity extends DriverFragmentActivity {

    @Inject.Content
    public TextView historyAddressTo;
    @Inject.Content
    public TextView historyAddressFrom;
    @Inject.Content
    public TextView historyType;
    @Inject.Content
    public TextView historyDate;
    @Inject.Content
    public TextView historyPrice;
    @Inject.Content
    public TextView historyPassenger;
    @Inject.Content
    public ImageView historyApply;
    @Inject.Content
    public ImageView historyTypeIcon;
    @Inject.Content
    public ImageView historyResend;
    /**
     * Intent extra keys. HistoryActivity passes its row under the same "historyItem" string.
     */
    public static String HISTORY_ITEM ="historyItem";
    public static String QUEUE_ITEM ="queueItem";
    @Inject.Content
    public MapView mapViewTechno;
    /**
     * Null until onMapReady assigns it, and addMarkerMapBox depends on it being set.
     */
    public MapboxMap mainMapBoxMap;

    private HistoryItem historyItem;
    private QueueItem queueItem;

    /**
     * Only initializeMap uses this Google Maps field.
     */
    GoogleMap googleMap =null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.history_detail);


        Intent intent = getIntent();
        // A queue item takes priority over a history item and always shows the accept button.
        // setupDataTrip only ever makes buttons visible, so that button stays shown whatever the
        // trip's type or assignment.
        if(intent.getSerializableExtra(QUEUE_ITEM)!=null){
            this.queueItem = (QueueItem) intent.getSerializableExtra(QUEUE_ITEM);
            // Assigning the queue item to historyItem lets the rest of the screen treat both kinds
            // the same way, while queueItem keeps the original.
            historyItem = queueItem;

            historyApply.setVisibility(View.VISIBLE);
        }else{
            historyItem = (HistoryItem) intent.getSerializableExtra(HISTORY_ITEM);
        }
        // The map is set up before the labels, but its markers are only drawn later, in the
        // asynchronous ready callback.
        setupMapBox(savedInstanceState);
        setupDataTrip();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);

        boolean res = super.onCreateOptionsMenu(menu);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        }

        return res;
    }

    public void setupDataTrip(){

        // Scheduled trips show the accept button only while no driver has taken them.
        if (historyItem.getType() == HistoryItem.TYPES.SCHEDULED && historyItem.getDriverAssigned().equals(""))
            historyApply.setVisibility(View.VISIBLE);

        int typeDrawable;
        int typeText;
        // Scheduled trips show their execution time as the date, and corporate and other types
        // show the creation date. An empty driverAssigned means nobody has taken the trip, so
        // accept is shown; a scheduled trip that is already assigned shows resend instead.
        switch (historyItem.getType()) {
            case CORPORATE:
                historyDate.setText(historyItem.getCreatedDate());
                typeDrawable = R.drawable.ic_history_regular;
                typeText = R.string.corporate;
                if (historyItem.getDriverAssigned().equals(""))
                    historyApply.setVisibility(View.VISIBLE);

                break;
            case SCHEDULED:
                historyDate.setText(historyItem.getExecutionTime());
                typeDrawable = R.drawable.ic_details_scheduled;
                typeText = R.string.scheduled;
                if (historyItem.getDriverAssigned().equals(""))
                    historyApply.setVisibility(View.VISIBLE);
                else
                    historyResend.setVisibility(View.VISIBLE);

                break;
            default:
                historyDate.setText(historyItem.getCreatedDate());
                typeDrawable = R.drawable.ic_details_regular;
                if (historyItem.getDriverAssigned().equals(""))
                    historyApply.setVisibility(View.VISIBLE);
                typeText = R.string.regular;
                break;
        }

        historyTypeIcon.setImageResource(typeDrawable);
        // The type label is upper-cased using the device's default locale.
        historyType.setText(getString(typeText).toUpperCase());

        // The pickup street gets the number appended whenever the number is non-null.
        StringBuilder txtTitle = new StringBuilder(historyItem.getPlaceFrom().getStreet());

        if (historyItem.getPlaceFrom().getStreetNumber() != null)
            txtTitle.append(" ").append(historyItem.getPlaceFrom().getStreetNumber());


        historyAddressFrom.setText(txtTitle);
        String placeTo = historyItem.getPlaceTo().getStreet();
        if (historyItem.getPlaceTo().getStreetNumber() != null && !historyItem.getPlaceTo().getStreetNumber().isEmpty())
            placeTo += " " + historyItem.getPlaceTo().getStreetNumber();
        // A destination with neither street nor number shows the dash placeholder. A street
        // without a number is shown with no trailing space, so "Oak" with "" gives "Oak".
        historyAddressTo.setText(placeTo.isEmpty() ? "--------------" : placeTo);
        // The amount is shown exactly as String.valueOf renders it, with no currency formatting.
        historyPrice.setText(String.valueOf(historyItem.getAmount()));
        // The passenger name is first and last name joined by one space.
        historyPassenger.setText(historyItem.getUser().getFirstName() + " " + historyItem.getUser().getLastName());
    }

    private void setupMapBox(final Bundle savedInstanceState) {

        try {

            // The MapView must receive onCreate with the saved state before the map is requested.
            // Later lifecycle calls are forwarded in the overrides further down.
            mapViewTechno.onCreate(savedInstanceState);

            mapViewTechno.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {


                    // Coordinates are read inside the callback, which runs after onCreate has
                    // already set historyItem.
                    double lat = historyItem.getPlaceFrom().getLat();
                    double lng = historyItem.getPlaceFrom().getLng();


                    mainMapBoxMap = mapboxMap;
                    mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
                    mainMapBoxMap.getUiSettings().setZoomControlsEnabled(false);

                    LatLng latLngOriginBox = new LatLng(lat, lng);

                    Marker markerFrom = addMarkerMapBox(latLngOriginBox, R.drawable.ic_details_pinpickup);


                    Marker markerTo = null;

                    lat = historyItem.getPlaceTo().getLat();
                    lng = historyItem.getPlaceTo().getLng();

                    // Either coordinate being exactly 0.0 counts as no destination, so only the
                    // pickup marker is drawn. For example, lat 40.4 with lng 0.0 is skipped,
                    // because one zero is enough.
                    if (lat != 0.0 && lng != 0.0) {
                        LatLng latLngDestinationBox = new LatLng(lat, lng);

                        markerTo = addMarkerMapBox(latLngDestinationBox, R.drawable.ic_details_pindropoff);
                    }

                    CameraUpdate cameraUpdate;
                    // With both markers, the camera jumps at once to a box that fits both, with a
                    // padding of 200. With only the pickup, it animates to the pickup at zoom 15.
                    if (markerTo != null) {
                        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                                .include(markerFrom.getPosition())
                                .include(markerTo.getPosition())
                                .build();

                         cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 200);

                        mainMapBoxMap.moveCamera(cameraUpdate);

                    } else {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(markerFrom.getPosition())
                                .zoom(15)
                                .build();

                        mainMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }

                }
            });
        } catch (Exception e) {
            // A failure while creating or requesting the map is only printed, so setupDataTrip
            // still runs and the text details appear without markers.
            e.printStackTrace();
        }

    }
    /**
     * Must only run after onMapReady, because mainMapBoxMap is null before that.
     */
    private Marker addMarkerMapBox(LatLng latLng, int markerIcon){

        return mainMapBoxMap.addMarker(new MarkerOptions()
                .icon(Utils.getCustomIcon(this, markerIcon))
                .position(latLng));
    }

    /**
     * This and the following overrides pass the activity lifecycle on to the MapView, which the
     * Mapbox view requires to run and release its resources.
     */
    @Override public void onResume() {
        super.onResume();
        mapViewTechno.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        mapViewTechno.onPause();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        mapViewTechno.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapViewTechno.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map store its own state in the same bundle that onCreate later hands back to
        // mapViewTechno.onCreate.
        mapViewTechno.onSaveInstanceState(outState);
    }







    /**
     * Google Maps version of the Mapbox setup. It uses the same pickup and drop-off markers and
     * the same zero-coordinate rule, but turns off zoom and scroll gestures and uses zoom 14 for
     * the pickup-only view.
     */
    private void initializeMap() {



        if (googleMap == null) {
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setZoomGesturesEnabled(false);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);


            double lat = historyItem.getPlaceFrom().getLat();
            double lng = historyItem.getPlaceFrom().getLng();


            com.google.android.gms.maps.model.MarkerOptions markerFrom = null;
            markerFrom = new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(lat, lng));
            markerFrom.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup));

            googleMap.addMarker(markerFrom);

            com.google.android.gms.maps.model.MarkerOptions markerTo = null;

            lat = historyItem.getPlaceTo().getLat();
            lng = historyItem.getPlaceTo().getLng();

            if(lat != 0.0 && lng != 0.0) {


                markerTo = new com.google.android.gms.maps.model.MarkerOptions().position(new com.google.android.gms.maps.model.LatLng(lat, lng));
                markerTo.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pindropoff));

                googleMap.addMarker(markerTo);
            }

            if (markerTo != null){
                final com.google.android.gms.maps.model.LatLngBounds bounds = new com.google.android.gms.maps.model.LatLngBounds.Builder()
                        .include(markerFrom.getPosition())
                        .include(markerTo.getPosition()).build();

                // The fit waits for the first camera change, and then the listener removes itself
                // so it runs only once. If a move throws, the padding drops from 200 to 100 and
                // finally to 50, and only that last attempt is animated.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(com.google.android.gms.maps.model.CameraPosition arg0) {
                        com.google.android.gms.maps.CameraUpdate cu;

                        try {
                            cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 200);
                            googleMap.moveCamera(cu);
                        } catch (Exception e) {

                            try {
                                cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 100);
                                googleMap.moveCamera(cu);
                            } catch (Exception e2) {
                                cu = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 50);
                                googleMap.animateCamera(cu);
                            }

                        }

                        googleMap.setOnCameraChangeListener(null);
                    }
                });

            } else {
                com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
                        .target(markerFrom.getPosition())
                        .zoom(14)
                        .build();

                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
            }


            // Returning true consumes every marker tap, so the map neither centers on the marker
            // nor opens an info window.
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(com.google.android.gms.maps.model.Marker arg0) {
                    return true;
                }
            });
        }
    }

    @Inject.Listener
    public void historyResend_OnClick(View v){

        // The dialog uses yes and no labels, and only a which value of 1 acts; any other value
        // closes without a request.
        showChoice(this.getString(R.string.resend_trip_confirmation), this.getString(R.string.do_you_want_to_exit_yes),
                this.getString(R.string.do_you_want_to_exit_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                showSpinner();
                                // On success, the result code tells the caller the trip was resent
                                // and the screen closes. On error, the spinner is removed and the
                                // screen stays open.
                                dS.rejectPendingScheduledOperation(historyItem.getId(), new Async.Observer<Void>() {
                                    @Override
                                    public void onResult(Void data) {
                                        hideSpinner();
                                        setResult(AvailableTripsActivity.RESEND_TRIP_RESULT_CODE);
                                        finish();
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Log.i("RESULT", "NOK");
                                        hideSpinner();
                                    }
                                });
                                break;
                        }
                    }
                });
    }



    @Inject.Listener
    public void historyApply_OnClick(View v){

        String message = this.getString(R.string.accept_queue_confirmation);

        // Scheduled trips get their own confirmation text, and every other type uses the queue
        // wording.
        if (historyItem.getType() == HistoryItem.TYPES.SCHEDULED)
            message = this.getString(R.string.accept_trip_confirmation);

        showChoice(message, this.getString(R.string.do_you_want_to_exit_yes),
                this.getString(R.string.do_you_want_to_exit_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                // Scheduled trips are accepted through the data service, and the
                                // screen closes only when that succeeds.
                                if (historyItem.getType() == HistoryItem.TYPES.SCHEDULED) {
                                    showSpinner();
                                    dS.acceptPendingScheduledOperation(historyItem.getId(), new Async.Observer<Void>() {
                                        @Override
                                        public void onResult(Void data) {
                                            hideSpinner();
                                            finish();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            hideSpinner();
                                            Log.i("RESULT", "NOK");
                                        }
                                    });
                                } else {
                                    // Non-scheduled trips go onto the socket sender's queue by id.
                                    // With no live connection the confirmation does nothing and
                                    // the screen stays open.
                                    if (DriverMessageHandler.mConnection.isConnected()) {
                                        hideSpinner();
                                        DriverSocketMessageSender.getInstance(dS).addToQueue(historyItem.getId());
                                        finish();
                                    }
                                }
                                break;
                        }
                    }
                });
    }



}
