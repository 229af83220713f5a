/*
 * Lets a driver create a trip by speaking a pickup address. On creation it copies the
 * application's last location, reverse-geocodes it to show the current country and region, and
 * starts the Mapbox view centred there. On first start, or on a tap of the speak button, it opens
 * the platform speech recognizer. The spoken text comes back in onActivityResult, is
 * forward-geocoded inside a box around the current location, and is ranked against the current
 * address and the stored credentials. A chosen address gets a marker and becomes the addressFrom
 * JSON, which onSendTrip passes to dS.createTrip.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.ListAddressDialog;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTripActivity extends DriverFragmentActivity implements OnMapReadyCallback{

	/**
	 * These views are read only after Inject.into(this) runs in onCreate; setCurrentCountry uses
	 * them right after that call.
	 */
	@Inject.Content public LinearLayout viewCurrentCity;
	@Inject.Content public ImageButton ibtnSpeak, ibtnSendTrip;	
	@Inject.Content public TextView tvAddress;
	@Inject.Content public TextView tvAddressDescription;
	@Inject.Content public TextView currentCity;
	@Inject.Content public ProgressBar pbSearching;
	@Inject.Content public MapView mapViewTechno;

	/**
	 * Set in onCreateOptionsMenu. setAddressJSON shows it once a payload exists, and it is hidden
	 * again after a trip is created.
	 */
	private MenuItem actionBarSendTrip;
	/**
	 * Trip payload built by setAddressJSON. Null means no address has been chosen yet, or a send
	 * is in flight.
	 */
	private JSONObject addressFrom;

	/**
	 * Result of getCurrentAddress. getAddresses uses its locality and admin area to rank matches.
	 * It stays null when there is no location or reverse geocoding throws.
	 */
	public Address currentAddress;
	private final int REQ_CODE_SPEECH_INPUT = 100;
	/**
	 * Holds only the copied latitude and longitude, and reads 0,0 until setCurrentCountry finds a
	 * location. getAddresses builds its search box from it, and onMapReady centres the map on it.
	 */
	private Location currentLocation = new Location("current");
	/**
	 * Gates both speech entry points, onStart and ibtnSpeak_OnClick, so the recognizer is never
	 * opened without a location to search around.
	 */
	private boolean existsCurrentLocation = false;
	/**
	 * Lets onStart prompt only once, because returning from the recognizer starts this activity
	 * again.
	 */
	private boolean speechPrompted = false;

	private SupportMapFragment mapFragment;
	public GoogleMap googleMap;
	public MapboxMap mainMapBoxMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_trip);
		// Must run before setCurrentCountry, which writes to the injected views.
		Inject.into(this);
		// Passes the saved bundle on so the map view can restore the state stored by
		// onSaveInstanceState.
		setCurrentCountry(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		// Kept so setAddressJSON and the success path of onSendTrip can toggle the send action.
		actionBarSendTrip = menu.findItem(R.id.actionbar_send_trip);
		boolean res = super.onCreateOptionsMenu(menu);
		if (getSupportActionBar() != null)	
			getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}

	/**
	 * Copies the coordinates rather than keeping the application's Location object, so later
	 * updates there do not move the search area.
	 */
	public void setCurrentCountry(Bundle savedInstanceState){
		Location location = DriverApplication.getInstance().getLocation();
		if(location != null){
			currentLocation.setLatitude(location.getLatitude());
			currentLocation.setLongitude(location.getLongitude());
			// On an IOException the city row stays hidden and currentAddress is left unchanged,
			// but the map is still started below.
			try {
				currentAddress = getCurrentAddress();
				viewCurrentCity.setVisibility(View.VISIBLE);
				// getCurrentAddress fills absent parts from the credentials. The row reads country
				// name, code and admin area, for example "Spain, ES, Madrid".
				currentCity.setText(new StringBuilder(currentAddress.getCountryName()).append(", ").append(currentAddress.getCountryCode()).append(", ").append(currentAddress.getAdminArea()));
			} catch (IOException e) {
				e.printStackTrace();
			}

			existsCurrentLocation = true;
			// The map view is created only when a location exists. onMapReady then centres the map
			// on currentLocation.
			mapViewTechno.onCreate(savedInstanceState);
			mapViewTechno.getMapAsync(this);

		}else{
			showMessage(getResources().getString(R.string.gps_disabled));
		}
	}

	@Override
	public void onMapReady(MapboxMap  mapboxMap) {
		mainMapBoxMap = mapboxMap;
		mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
		if (mainMapBoxMap != null) {
			// If neither location permission is granted, it returns before enabling the
			// my-location layer and before the camera move, so the map keeps its default view.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			mainMapBoxMap.setMyLocationEnabled(true);
		}
		// Zoom 12 gives a city-wide view around the driver. showMarkerMapBox later zooms in to 15
		// on the chosen address.
		CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).zoom(12).build();//Creating a CameraPosition
		mainMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	@Override
	public void onResume() {
		super.onResume();
		// The Mapbox MapView needs each activity lifecycle call forwarded to it; these overrides
		// do that one for one.
		mapViewTechno.onResume();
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
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the map state in the same bundle that setCurrentCountry hands to
		// mapViewTechno.onCreate when the activity is recreated.
		mapViewTechno.onSaveInstanceState(outState);
	}

	@Inject.Listener
	public void ibtnSpeak_OnClick(View v){
		if(existsCurrentLocation){
			ibtnSpeak.setVisibility(View.GONE);
			pbSearching.setVisibility(View.VISIBLE);
			tvAddress.setTextColor(getResources().getColor(R.color.orange_dark));
			tvAddress.setText(getResources().getString(R.string.listening));
			tvAddressDescription.setVisibility(View.GONE);
			promptSpeechInput();
		}else{
			showMessage(getResources().getString(R.string.gps_disabled));
		}
	}


	@Inject.Listener
	public void ibtnSendTrip_OnClick(View v){
		onSendTrip();
	}
	/**
	 * Needs an address chosen through setLocation first. addressFrom is cleared while the request
	 * runs and put back if it fails, so a second tap cannot create a second trip; on success the
	 * send actions are hidden before finish.
	 */
	@Override
	protected void onSendTrip(){
		// The base class handler runs first, whether or not an address has been chosen.
		super.onSendTrip();
		if(addressFrom != null){
			final JSONObject trip = addressFrom;
			addressFrom = null;
			dS.createTrip(trip, new Async.Observer<JSONObject>() {
                                @Override
                                public void onResult(JSONObject result) {
                                    showMessage(getResources().getString(R.string.trip_created));
                                    actionBarSendTrip.setVisible(false);
                                    ibtnSendTrip.setVisibility(View.GONE);
                                    addressFrom = null;
                                    finish();
                                }
                                
                                @Override
                                public void onError(Throwable error) {
                                    // Puts back the same payload so the driver can tap send again
                                    // without searching again.
                                    addressFrom = trip;
                                    showMessage("Error in create trip");
                                }
                            });
		}else{
			showMessage(getResources().getString(R.string.first_find_address));
		}
	}
	/**
	 * Opens the recognizer on the first start only, not on return from the recognizer itself.
	 */
	@Override
	public void onStart(){
		super.onStart();
		if(existsCurrentLocation){
			if(!speechPrompted) promptSpeechInput();
			speechPrompted = true;
		}else{
			showMessage(getResources().getString(R.string.gps_disabled));
		}
	}

	/**
	 * Asks for free-form recognition in the device's default locale. The result arrives in
	 * onActivityResult under REQ_CODE_SPEECH_INPUT.
	 */
	private void promptSpeechInput() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.speech_prompt));
		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (ActivityNotFoundException a) {
			showMessage(getString(R.string.speech_not_supported));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_SPEECH_INPUT: 
		{
			// A cancelled recognizer or a missing intent goes to the else branch, which restores
			// the idle speak UI.
			if (resultCode == RESULT_OK && data != null) {
				tvAddress.setText(getResources().getString(R.string.searching));
				tvAddressDescription.setVisibility(View.GONE);          
				ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first entry of EXTRA_RESULTS, the recognizer's top guess, is searched.
				String textSpoken = result.get(0);
				try {
					List<Address> list = getAddresses(textSpoken);
					if(list != null && list.size() != 0){
						// Exactly one match is applied at once. Several matches open
						// ListAddressDialog, built from a second getAddresses call with the same
						// text.
						if(list.size() == 1){
							Address address = list.get(0);
							setLocation(address);
						}else{

							ListAddressDialog listAddressDialog = new ListAddressDialog(this, getAddresses(textSpoken));
							tvAddress.setText(getResources().getString(R.string.hoping_select));
							listAddressDialog.show(getSupportFragmentManager(), "tagListD");

						}
					}else{
						// Reached when getAddresses returns null or an empty list. Both mean no
						// usable address.
						tvAddress.setTextColor(getResources().getColor(R.color.darkGray));
						tvAddress.setText(getResources().getString(R.string.no_results));
						tvAddressDescription.setVisibility(View.VISIBLE);
						tvAddressDescription.setText(getResources().getString(R.string.Press_to_search));
						ibtnSpeak.setVisibility(View.VISIBLE);
						pbSearching.setVisibility(View.GONE);
					}
				} catch (IOException e) {
					e.printStackTrace();
					tvAddress.setText(getResources().getString(R.string.Press_to_search));
					ibtnSpeak.setVisibility(View.VISIBLE);
					pbSearching.setVisibility(View.GONE);
				}
			}else{
				tvAddress.setTextColor(getResources().getColor(R.color.orange_dark));
				tvAddress.setText(getResources().getString(R.string.Press_to_search));
				tvAddressDescription.setVisibility(View.GONE);
				ibtnSpeak.setVisibility(View.VISIBLE);
				pbSearching.setVisibility(View.GONE);
			}
		}
		}
	}

	/**
	 * Searches a box one degree each way around the driver and asks for up to 100 results. For a
	 * driver at 40.4, -3.7 the box spans latitude 39.4 to 41.4 and longitude -4.7 to -2.7.
	 */
	protected List<Address> getAddresses(String textSpoken) throws IOException {
		List<Address> listResult = new ArrayList<Address>();
		List<Address> listTempArea = new ArrayList<Address>();
		List<Address> listTempCountry = new ArrayList<Address>();		
		double lLat = currentLocation.getLatitude() - 1;
		double rLat = currentLocation.getLatitude() + 1;
		double lLong = currentLocation.getLongitude() - 1;
		double rLong = currentLocation.getLongitude() + 1;
		Geocoder gc = new Geocoder(this, Locale.getDefault());
		List<Address> listAddresses = gc.getFromLocationName(textSpoken, 100, lLat, lLong, rLat, rLong);
		if (listAddresses != null) {
			try{					
				// With useAdminCode, matches are ordered in three groups: same locality as the
				// current address, then same admin area (current or credential adminCode), then
				// same country name and code. Matches in none of these are dropped, and order
				// inside each group follows the geocoder.
				if(dS.getCredentials().useAdminCode){
					for(Address address : listAddresses){
						if(currentAddress != null && currentAddress.getLocality().equals(address.getLocality()))    
						{
							listResult.add(address);
						}
						else if((currentAddress != null && currentAddress.getAdminArea().equals(address.getAdminArea())) || dS.getCredentials().adminCode.equals(address.getAdminArea()))
						{
							listTempArea.add(address);
						}else if(dS.getCredentials().country.equals(address.getCountryName()) && dS.getCredentials().countryCode.equals(address.getCountryCode())){
							listTempCountry.add(address);
						}		
					}
					if(listTempArea.size() != 0)
						for(Address address : listTempArea)
							listResult.add(address);
					if(listTempCountry.size() != 0)
						for(Address address : listTempCountry)
							listResult.add(address);		
				}else{
					// Without useAdminCode, the geocoder's list is returned unfiltered.
					listResult = listAddresses;
				}  
				return listResult;
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		return null;
	}
	/**
	 * Sets up the Google map from mapFragment at zoom 13 on currentLocation with all gestures
	 * enabled. It shows "Error in map" when mapFragment is null.
	 */
	public void setupGoogleMap(){
		getSupportFragmentManager();
		if(mapFragment != null){
			com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			googleMap = mapFragment.getMap(); 
			googleMap.getUiSettings().setCompassEnabled(true); 
			googleMap.getUiSettings().setZoomControlsEnabled(true); 
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setAllGesturesEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setRotateGesturesEnabled(true);
			googleMap.getUiSettings().setTiltGesturesEnabled(true);
			googleMap.getUiSettings().setZoomGesturesEnabled(true);
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			CameraUpdate cam_update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLng, 13);
			googleMap.moveCamera(cam_update); 
		} else
			showMessage("Error in map");
	}

	/**
	 * Reverse-geocodes the current coordinates and keeps the first result. A missing locality
	 * becomes "", and a missing admin area, country name or country code is taken from the
	 * credentials. With no result at all, an Address is built entirely from the credentials, so
	 * the locality is never null.
	 */
	protected Address getCurrentAddress() throws IOException {
		Geocoder gc = new Geocoder(this, Locale.getDefault());
		List<Address> addresses = gc.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
		if (addresses != null && !addresses.isEmpty()) {
			Address address = addresses.get(0);
			if(address.getLocality() == null)
				address.setLocality("");
			if(address.getAdminArea() == null)
				address.setAdminArea(dS.getCredentials().adminCode);
			if(address.getCountryName() ==  null)
				address.setCountryName(dS.getCredentials().country);
			if(address.getCountryCode() ==  null)
				address.setCountryCode(dS.getCredentials().countryCode);
			return address;
		}else{
			Address address = new Address(Locale.getDefault());
			address.setCountryName(dS.getCredentials().country);
			address.setCountryCode(dS.getCredentials().countryCode);
			address.setLocality("");
			address.setAdminArea(dS.getCredentials().adminCode);
			return address;
		}
	}

	/**
	 * Shows the chosen address, puts the search controls back in the idle state, and reveals the
	 * send button. It then places the map marker and builds the trip payload.
	 */
	public void setLocation(Address address){
		tvAddress.setText(address.getAddressLine(0));
		tvAddressDescription.setVisibility(View.VISIBLE);
		pbSearching.setVisibility(View.GONE);
		ibtnSpeak.setVisibility(View.VISIBLE);
		ibtnSendTrip.setVisibility(View.VISIBLE);
		String description = "";
		// Joins the non-null parts with ", ". For example, locality Madrid, admin area Madrid,
		// country Spain and code ES give "Madrid, Madrid, Spain, ES".
		String data[] = {address.getLocality(), address.getAdminArea(),address.getCountryName(), address.getCountryCode()};
		for(int i = 0; i < data.length; i++){
			if(data[i] != null){
				description += data[i];
				if(i + 1 != data.length)
					description += ", ";
			}

		}
		tvAddressDescription.setText(description);
		showMarkerMapBox(address);
		setAddressJSON(address, description);
	}
	/**
	 * Uses mainMapBoxMap, which is assigned in onMapReady. Earlier markers are not removed, so
	 * each chosen address adds another pin.
	 */
	private void showMarkerMapBox(Address address){
			LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
			mainMapBoxMap.addMarker(new MarkerOptions()
				.position(latLng)
				.icon(Utils.getCustomIcon(this, R.drawable.ic_details_pinpickup))
				.title(address.getAddressLine(0))
				.snippet(address.getAdminArea()));	
			// Zoom 15 with a 45 degree tilt gives a street-level view of the pickup point.
			CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(latLng)
				.zoom(15)
				.tilt(45)
				.build();
			mainMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	/**
	 * Google Maps counterpart of showMarkerMapBox, at zoom 16 with a 60 degree tilt. It uses the
	 * googleMap set in setupGoogleMap.
	 */
	private void showMarker(Address address){
		com.google.android.gms.maps.model.LatLng position = new com.google.android.gms.maps.model.LatLng(address.getLatitude(), address.getLongitude());
		com.google.android.gms.maps.model.MarkerOptions marketOptions = new com.google.android.gms.maps.model.MarkerOptions();
		marketOptions.position(position);
		marketOptions.title(address.getAddressLine(0));
		marketOptions.snippet(address.getAdminArea());
		marketOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_details_pinpickup));
		googleMap.addMarker(marketOptions); 

		com.google.android.gms.maps.model.CameraPosition cameraPosition = new com.google.android.gms.maps.model.CameraPosition.Builder()
				.target(position)
				.zoom(16) 
				.tilt(60)  
				.build();  
		googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Builds the payload that onSendTrip submits. Number, apartment and floor are left empty.
	 * Street joins the first address line with the description, for example "Gran Via 1, Madrid,
	 * Madrid, Spain, ES". Coordinates are sent as strings.
	 */
	public void setAddressJSON(Address address, String description){
		try{
			addressFrom = new JSONObject();	
			addressFrom.put("number","")
			.put("apartment", "")
			.put("country",address.getCountryName())
			.put("ccode", address.getCountryCode())
			.put("city",address.getLocality())
			.put("street",address.getAddressLine(0)+ ", " + description)
			.put("floor","")
			.put("lat",String.valueOf(address.getLatitude()))
			.put("lng",String.valueOf(address.getLongitude()));		
			// The action-bar send item is shown only after every field has been put, so a
			// JSONException leaves it hidden.
			actionBarSendTrip.setVisible(true);
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
}
