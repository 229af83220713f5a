/*
 * Keeps the driver's login state in one shared instance and talks to the driver backend through
 * DriverRequestMaker. Credentials, session token and last known position live in volatile fields.
 * They are loaded from a private SharedPreferences file on construction and written back in full
 * by saveSession after login, logout, renewal, settings edits and each coordinate update. Most
 * server calls pass their HttpResponse through handleResponse, which decodes the JSON, accepts
 * status 100 or 200 and throws ResponseStatusException otherwise. Most calls first run
 * requireSession, and on status 1 they renew the session and repeat the request once; the
 * getLocationJson and pongDriverJson methods only build JSON messages and send nothing.
 */
package com.zenvobex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.model.driver.LocationSp;
import com.zenvobex.android.service.DriverProtocol.BodyResponse;
import com.zenvobex.android.service.DriverProtocol.LoginRequest;
import com.zenvobex.android.service.DriverProtocol.Response;
import com.zenvobex.android.service.DriverProtocol.SessionIDResponse;
import com.zenvobex.android.service.DriverProtocol.SessionResponse;
import com.google.gson.JsonObject;
import com.elvavo.Exceptions;
import com.elvavo.Exceptions.ResponseStatusException;
import com.elvavo.Exceptions.ServiceException;
import com.elvavo.Format;
import com.oblania.common.users.Session;
import com.oblania.common.users.UserInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import me.android.tools.Quick;
import me.android.tools.reflect.Async.Observer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained through getInstance; the private constructor restores persisted state, so credentials,
 * token and position are in memory before any network call is made.
 */
public class DriverServiceImpl implements DriverService {

	private static final String TAG = "DriverSvc";

	/**
	 * Key names in the private preferences file, which is named after this class's fully qualified
	 * name. saveSession, restoreSession and clearSession must use each key with the same value
	 * type, since SharedPreferences getters throw ClassCastException when the stored type differs.
	 */
	interface STORAGE {
		String PREFS_ID = DriverServiceImpl.class.getName();
		String EMAIL = "email";
		String PASSWORD = "password";
		String ID = "id";
		String FIRST_NAME = "firstName";
		String LAST_NAME = "lastName";
		String PLATE = "plate";
		String MODEL = "model";
		String BRAND_COMPANY = "brandCompany";
		String POOLING_TRIP = "pooling_trip";
		String POOLING_TRIP_IN_TRANSACTION = "pooling_trip_in_transaction";
		String TOKEN = "token";
		String LAT = "lat";
		String LNG = "lng";
		String DIGITAL_RADIO_ENABLED = "radio";
		String HAD_PAYMENT_REQUIRED = "had_payment_required";
		String RTAXI = "rtaxi";
		String RTAXI_ID = "rtaxiId";
		String HAD_USER_NUMBER = "had_user_number";
		String PHONE = "phone";
		String CURRENCY = "currency";
		String PREVIEW_ADDRESS_FROM = "preview_address_from";
		String PREVIEW_ADDRESS_TO = "preview_address_to";
		String PREVIEW_USERNAME = "preview_username";
		String PREVIEW_PHONE = "preview_phone";
		String PREVIEW_COMMENTS = "preview_comments";
		String PREVIEW_CORPORATE = "preview_corporate";
		String PREVIEW_SHOW_OPTIONS = "preview_show_options";
	    String HAS_DRIVER_DISPATCHER_FUNCTION = "has_driver_dispatcher_function";
	    String IS_FARE_CALCULATOR_ACTIVE = "is_fare_calculator_active";
		String FARE_INITIAL_COST = "fare_initial_cost";
		String FARE_COST_PER_KM = "fare_cost_per_km";
		String FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE = "fare_config_activate_time_per_distance";
		String FARE_CONFIG_TIME_INITIAL_SEC_WAIT = "fare_config_time_initial_sec_wait";
		String FARE_CONFIG_TIME_SEC_WAIT = "fare_config_time_sec_wait";
		String FARE_COST_TIME_WAIT_PER_X_SEG = "fare_cost_time_wait_per_x_seg";
		String ADDITIONALS = "additionals";
        String IS_PROFILE_EDITABLE = "isProfileEditable";
        String COUNTRY = "country";
        String ADMIN_CODE = "adminCode";
        String COUNTRY_CODE = "countryCode";
        String USE_ADMIN_CODE = "use_admin_code";
	    String IS_CHAT_ENABLED = "is_chat_enabled";
		String DISPUTE_TIME_TRIP = "disputeTimeTrip";
        String DRIVER_SHOW_SCHUDULE_TRIPS = "driverShowScheduleTrips";
        String IS_PREPAID_ACTIVE = "isPrePaidActive";
        String IS_CORPORATE = "isCorporate";
        String IS_VIP = "isVip";
        String IS_REGULAR = "isRegular";
        String DRIVER_CANCELLATION_REASON = "driverCancellationReason";
	}

	/**
	 * Default for string preferences that are absent; a stored latitude equal to this value is
	 * treated as no known position by login.
	 */
	static final String UNDEFINED = "";
	/**
	 * Written only inside the synchronized getInstance, so two threads cannot each create an
	 * instance.
	 */
	static DriverServiceImpl instance;
	/**
	 * Kept as the application context, so the long-lived instance holds no reference to an
	 * Activity or other short-lived context.
	 */
	final Context ctx;

	/**
	 * Builds and runs the HTTP requests; its methods return the HttpResponse that is handed to
	 * handleResponse or read directly.
	 */
	final DriverRequestMaker wrm = new DriverRequestMaker();

	/**
	 * Volatile, so a reference set on one thread (for example by login on a worker thread) is seen
	 * by readers on other threads.
	 */
	volatile Credentials currentCredentials;
	volatile Session currentSession;
	volatile LocationSp location;
	/**
	 * Held in memory only and never written to preferences: login sets ONLINE, logout sets
	 * OFFLINE, and a new process starts OFFLINE.
	 */
	volatile FullDriverState.DriverState currentState = FullDriverState.DriverState.OFFLINE;
	/**
	 * Plain field with no persistence; it is read and written only through getOpId and setOpId.
	 */
	String opId = UNDEFINED;

	/**
	 * Reads preferences before returning, so session() and getCredentials() reflect the last saved
	 * state right after construction.
	 */
	private DriverServiceImpl(Context ctx) {
		this.ctx = ctx.getApplicationContext();
		restoreSession();
	}

	/**
	 * The first call's context is the one kept; later calls return the same object and ignore
	 * their ctx argument.
	 */
	public synchronized static DriverServiceImpl getInstance(Context ctx) {
		DriverServiceImpl drv = instance != null ? instance : new DriverServiceImpl(ctx);
		instance = drv;
		return drv;
	}

	/**
	 * Opens an editor on the shared preferences file and delegates to the package-level overload,
	 * which commits it.
	 */
	@Override
	public synchronized void clearSession() {
		clearSession(ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE).edit());
	}

	/**
	 * Clears only part of the stored data. The stored position and the in-memory driver state are
	 * left as they are, so a later login reuses the old position.
	 */
	synchronized void clearSession(SharedPreferences.Editor ed) {
		Credentials c = getCredentials();
		// Credential keys are removed only when credentials are in memory. If restoreSession found
		// no EMAIL key, the editor gets no credential removals here.
		if(c != null) {
			ed.remove(STORAGE.EMAIL)
	        .remove(STORAGE.PASSWORD)
	        .remove(STORAGE.RTAXI)
	        .remove(STORAGE.ID)
	        .remove(STORAGE.FIRST_NAME)
	        .remove(STORAGE.LAST_NAME)
	        .remove(STORAGE.PLATE)
	        .remove(STORAGE.BRAND_COMPANY)
	        .remove(STORAGE.MODEL)
	        .remove(STORAGE.POOLING_TRIP)
	        .remove(STORAGE.POOLING_TRIP_IN_TRANSACTION)
	        .remove(STORAGE.HAD_PAYMENT_REQUIRED)
	        .remove(STORAGE.DIGITAL_RADIO_ENABLED)
				.remove(STORAGE.HAD_USER_NUMBER)
				.remove(STORAGE.CURRENCY)
				.remove(STORAGE.PREVIEW_ADDRESS_FROM)
				.remove(STORAGE.PREVIEW_ADDRESS_TO)
				.remove(STORAGE.PREVIEW_USERNAME)
				.remove(STORAGE.PREVIEW_PHONE)
				.remove(STORAGE.PREVIEW_COMMENTS)
				.remove(STORAGE.PREVIEW_CORPORATE)
				.remove(STORAGE.PREVIEW_SHOW_OPTIONS);
		}

		// The token key is removed only when a session is in memory, mirroring the credential
		// check above.
		Session s = session();
		if(s != null)
			ed.remove(STORAGE.TOKEN);

		// Both fields are nulled before the commit, so a caller on another thread may see no
		// session while the preferences still hold the old values.
		this.currentCredentials = null;
		this.currentSession = null;
		// commit writes synchronously on the calling thread rather than in the background as apply
		// would.
		ed.commit();
	}

	/**
	 * Returns null until login, restoreSession with a stored token, or requireSession sets a
	 * session, and again after logout or clearSession.
	 */
	@Override
	public Session session() {
		return currentSession;
	}

	/**
	 * Never null after construction: restoreSession always assigns a LocationSp (an empty one when
	 * no latitude is stored), and no shown method sets it to null.
	 */
	@Override
	public LocationSp locationSp() {	return location; }

	@Override
	public Credentials getCredentials() { return currentCredentials; }

	/**
	 * Persists at once; passing null makes saveSession take its else branch and remove every
	 * credential key from the file.
	 */
	@Override
	public void setCredentials(Credentials credentials) {
		currentCredentials = credentials;
		saveSession();
	}

	/**
	 * Returns the same object as getCredentials, seen through its UserInfo type.
	 */
	@Override
	public UserInfo userInfo() {
		return currentCredentials;
	}

	@Override
	public FullDriverState.DriverState getState() {
		return currentState;
	}

	/**
	 * Logs the old and new state before switching; the value is not persisted.
	 */
	@Override
	public void setState(FullDriverState.DriverState state) {
		Log.d(TAG, "Changing state from "+this.currentState.toString()+" to "+state.toString());
		this.currentState = state;
	}

	/**
	 * Re-reads the preferences file and replaces credentials, location and session, discarding any
	 * unsaved in-memory changes.
	 */
	@Override
	public void restoreSession() {
		restoreSession(ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE));
	}

	/**
	 * Credentials are rebuilt only when the EMAIL key exists. Absent keys fall back to defaults:
	 * both pooling intervals to 10000, currency to "$", numbers to 0, flags to false, strings to
	 * UNDEFINED or "".
	 */
	synchronized void restoreSession(SharedPreferences sp) {
		// Arguments are positional, so a field added to Credentials must be read here at the same
		// position its constructor expects.
		currentCredentials = sp.contains(STORAGE.EMAIL)
                ? new Credentials(sp.getString(STORAGE.EMAIL, UNDEFINED), sp.getString(STORAGE.PASSWORD, UNDEFINED),
                sp.getString(STORAGE.RTAXI, UNDEFINED), sp.getString(STORAGE.ID, UNDEFINED),
                sp.getString(STORAGE.RTAXI_ID, UNDEFINED), sp.getString(STORAGE.FIRST_NAME, UNDEFINED),
                sp.getString(STORAGE.LAST_NAME, UNDEFINED), sp.getString(STORAGE.PLATE, UNDEFINED),
                sp.getString(STORAGE.BRAND_COMPANY, UNDEFINED), sp.getString(STORAGE.MODEL, UNDEFINED),
                sp.getInt(STORAGE.POOLING_TRIP, 10000), sp.getInt(STORAGE.POOLING_TRIP_IN_TRANSACTION, 10000),
                sp.getBoolean(STORAGE.HAD_PAYMENT_REQUIRED, false), sp.getBoolean(STORAGE.DIGITAL_RADIO_ENABLED, false),
                sp.getBoolean((STORAGE.HAD_USER_NUMBER), false), sp.getString(STORAGE.PHONE, UNDEFINED),
                sp.getString(STORAGE.CURRENCY, "$"),
                sp.getBoolean(STORAGE.PREVIEW_ADDRESS_FROM, false), sp.getBoolean(STORAGE.PREVIEW_ADDRESS_TO, false),
                sp.getBoolean(STORAGE.PREVIEW_CORPORATE, false), sp.getBoolean(STORAGE.PREVIEW_USERNAME, false),
                sp.getBoolean(STORAGE.PREVIEW_PHONE, false), sp.getBoolean(STORAGE.PREVIEW_COMMENTS, false),
                sp.getBoolean(STORAGE.PREVIEW_SHOW_OPTIONS, false),
                sp.getBoolean(STORAGE.HAS_DRIVER_DISPATCHER_FUNCTION, false),
                sp.getBoolean(STORAGE.IS_FARE_CALCULATOR_ACTIVE, false),
                sp.getFloat(STORAGE.FARE_INITIAL_COST, 0),
                sp.getFloat(STORAGE.FARE_COST_PER_KM, 0),
                sp.getInt(STORAGE.FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE, 0),
                sp.getInt(STORAGE.FARE_CONFIG_TIME_INITIAL_SEC_WAIT, 0),
                sp.getInt(STORAGE.FARE_CONFIG_TIME_SEC_WAIT, 0),
                sp.getFloat(STORAGE.FARE_COST_TIME_WAIT_PER_X_SEG, 0),
                sp.getString(STORAGE.ADDITIONALS, ""),
                sp.getBoolean(STORAGE.IS_PROFILE_EDITABLE, false),
                sp.getString(STORAGE.COUNTRY, ""),
                sp.getString(STORAGE.ADMIN_CODE, ""),
                sp.getString(STORAGE.COUNTRY_CODE, ""),
                sp.getBoolean(STORAGE.USE_ADMIN_CODE, false),
                sp.getBoolean(STORAGE.IS_CHAT_ENABLED, false),
                sp.getLong(STORAGE.DISPUTE_TIME_TRIP, 0),
                sp.getBoolean(STORAGE.DRIVER_SHOW_SCHUDULE_TRIPS, false),
                sp.getBoolean(STORAGE.IS_PREPAID_ACTIVE, false),
                sp.getBoolean(STORAGE.IS_CORPORATE, false),
                sp.getBoolean(STORAGE.IS_VIP, false),
                sp.getBoolean(STORAGE.IS_REGULAR, false),
                sp.getBoolean(STORAGE.DRIVER_CANCELLATION_REASON, false))
                : null;

		// A missing LAT key yields an empty LocationSp rather than null, so callers can test
		// getLat() without a null check.
		this.location = sp.contains(STORAGE.LAT) ?
				new LocationSp(sp.getString(STORAGE.LAT, UNDEFINED), sp.getString(STORAGE.LNG, UNDEFINED)) : new LocationSp();

		// The session is restored independently of the credentials, so a file holding TOKEN but no
		// EMAIL gives a session with null credentials.
		this.currentSession = sp.contains(STORAGE.TOKEN) ? new Session(sp.getString(STORAGE.TOKEN, UNDEFINED)) : null;

	}

	/**
	 * Opens an editor and delegates to the overload, which writes credentials, token and position
	 * in one commit.
	 */
	@Override
	public void saveSession() {
		saveSession(ctx.getSharedPreferences(STORAGE.PREFS_ID, Context.MODE_PRIVATE).edit());
	}

	/**
	 * Mirrors memory to disk: each of credentials, session and location is written when present
	 * and its keys removed when null. The file therefore matches the fields at the time of the
	 * call.
	 */
	synchronized void saveSession(SharedPreferences.Editor ed) {
		Credentials c = getCredentials();
		if(c != null) {
		    // Joins additionals with ", ". For ["a", "b", "c"] the loop yields "a", then "a, b",
		    // then "a, b, c". An empty item leaves the string empty, so the next item starts it
		    // without a separator.
		    String additionalStr = "";
		    for(String item : c.additionals) {
		        if(additionalStr.equals("")) {
		            additionalStr = item;
                } else {
		            additionalStr += ", "+item;
                }
            }
			// Every value read back in restoreSession is written here with the same type; EMAIL is
			// the key whose presence decides whether credentials are restored at all.
			ed.putString(STORAGE.EMAIL, c.getEmail())
			  .putString(STORAGE.PASSWORD, c.getPassword())
			  .putString(STORAGE.RTAXI, c.getRtaxi())
			  .putString(STORAGE.RTAXI_ID, c.getRtaxiId())
			  .putString(STORAGE.ID, c.getId())
			  .putString(STORAGE.FIRST_NAME, c.getFirstName())
			  .putString(STORAGE.LAST_NAME, c.getLastName())
			  .putString(STORAGE.PLATE, c.plate)
			  .putString(STORAGE.BRAND_COMPANY, c.brandCompany)
			  .putString(STORAGE.MODEL, c.model)
			  .putInt(STORAGE.POOLING_TRIP, c.pushLocationInterval)
				.putInt(STORAGE.POOLING_TRIP_IN_TRANSACTION, c.poolingTripInTransaction)
				.putBoolean(STORAGE.DIGITAL_RADIO_ENABLED, c.digitalRadio)
				.putBoolean(STORAGE.HAD_PAYMENT_REQUIRED, c.hadPaymentRequired)
				.putBoolean(STORAGE.HAD_USER_NUMBER, c.hadUserNumber)
				.putString(STORAGE.PHONE, c.getPhone())
				.putString(STORAGE.CURRENCY, c.currency)
				.putBoolean(STORAGE.PREVIEW_ADDRESS_FROM, c.previewAddressFrom)
				.putBoolean(STORAGE.PREVIEW_ADDRESS_TO, c.previewAddressTo)
				.putBoolean(STORAGE.PREVIEW_USERNAME, c.previewUserName)
				.putBoolean(STORAGE.PREVIEW_PHONE, c.previewUserPhone)
				.putBoolean(STORAGE.PREVIEW_COMMENTS, c.previewComment)
				.putBoolean(STORAGE.PREVIEW_CORPORATE, c.previewCorporate)
				.putBoolean(STORAGE.PREVIEW_SHOW_OPTIONS, c.previewShowOptions)
                .putBoolean(STORAGE.HAS_DRIVER_DISPATCHER_FUNCTION, c.hasDriverDispatcherFunction)
                .putBoolean(STORAGE.IS_FARE_CALCULATOR_ACTIVE, c.isFareCalculatorActive)
                .putFloat(STORAGE.FARE_INITIAL_COST, c.fareInitialCost)
                .putFloat(STORAGE.FARE_COST_PER_KM, c.fareCostPerKm)
                .putInt(STORAGE.FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE, c.fareConfigActivateTimePerDistance)
                .putInt(STORAGE.FARE_CONFIG_TIME_INITIAL_SEC_WAIT, c.fareConfigTimeInitialSecWait)
				.putInt(STORAGE.FARE_CONFIG_TIME_SEC_WAIT, c.fareConfigTimeSecWait)
				.putFloat(STORAGE.FARE_COST_TIME_WAIT_PER_X_SEG, c.fareCostTimeWaitPerXSeg)
				.putString(STORAGE.ADDITIONALS, additionalStr)
                .putBoolean(STORAGE.IS_PROFILE_EDITABLE, c.isProfileEditable)
                .putString(STORAGE.COUNTRY, c.country)
                .putString(STORAGE.ADMIN_CODE, c.adminCode)
                .putString(STORAGE.COUNTRY_CODE, c.countryCode)
                .putBoolean(STORAGE.USE_ADMIN_CODE, c.useAdminCode)
                .putBoolean(STORAGE.IS_CHAT_ENABLED, c.isChatEnabled)
                .putLong(STORAGE.DISPUTE_TIME_TRIP, c.disputeTimeTrip)
                .putBoolean(STORAGE.DRIVER_SHOW_SCHUDULE_TRIPS, c.driverShowScheduleTrips)
                .putBoolean(STORAGE.IS_PREPAID_ACTIVE, c.isPrePaidActive)
                .putBoolean(STORAGE.IS_CORPORATE, c.isCorporate)
                .putBoolean(STORAGE.IS_VIP, c.isVip)
                .putBoolean(STORAGE.IS_REGULAR, c.isRegular)
                    .putBoolean(STORAGE.DRIVER_CANCELLATION_REASON, c.driverCancellationReason);
		} else {
			// Removes every credential key, including RTAXI_ID and PHONE, so restoreSession finds
			// no EMAIL and yields null credentials.
			ed.remove(STORAGE.EMAIL)
			  .remove(STORAGE.PASSWORD)
			  .remove(STORAGE.RTAXI)
			  .remove(STORAGE.ID)
			  .remove(STORAGE.FIRST_NAME)
			  .remove(STORAGE.LAST_NAME)
			  .remove(STORAGE.PLATE)
			  .remove(STORAGE.BRAND_COMPANY)
			  .remove(STORAGE.MODEL)
			  .remove(STORAGE.POOLING_TRIP)
				.remove(STORAGE.RTAXI_ID)
				.remove(STORAGE.POOLING_TRIP_IN_TRANSACTION)
				.remove(STORAGE.DIGITAL_RADIO_ENABLED)
				.remove(STORAGE.HAD_PAYMENT_REQUIRED)
				.remove(STORAGE.HAD_USER_NUMBER)
				.remove(STORAGE.PHONE)
				.remove(STORAGE.CURRENCY)
				.remove(STORAGE.PREVIEW_ADDRESS_FROM)
				.remove(STORAGE.PREVIEW_ADDRESS_TO)
				.remove(STORAGE.PREVIEW_USERNAME)
				.remove(STORAGE.PREVIEW_PHONE)
				.remove(STORAGE.PREVIEW_COMMENTS)
				.remove(STORAGE.PREVIEW_CORPORATE)
				.remove(STORAGE.PREVIEW_SHOW_OPTIONS)
                .remove(STORAGE.HAS_DRIVER_DISPATCHER_FUNCTION)
                .remove(STORAGE.IS_FARE_CALCULATOR_ACTIVE)
                .remove(STORAGE.FARE_INITIAL_COST)
                .remove(STORAGE.FARE_COST_PER_KM)
                .remove(STORAGE.FARE_CONFIG_ACTIVATE_TIME_PER_DISTANCE)
                .remove(STORAGE.FARE_CONFIG_TIME_INITIAL_SEC_WAIT)
				.remove(STORAGE.FARE_CONFIG_TIME_SEC_WAIT)
				.remove(STORAGE.FARE_COST_TIME_WAIT_PER_X_SEG)
				.remove(STORAGE.ADDITIONALS)
                .remove(STORAGE.IS_PROFILE_EDITABLE)
                .remove(STORAGE.COUNTRY)
                .remove(STORAGE.ADMIN_CODE)
                .remove(STORAGE.COUNTRY_CODE)
                .remove(STORAGE.USE_ADMIN_CODE)
				.remove(STORAGE.IS_CHAT_ENABLED)
                .remove(STORAGE.DISPUTE_TIME_TRIP)
                .remove(STORAGE.DRIVER_SHOW_SCHUDULE_TRIPS)
                .remove(STORAGE.IS_PREPAID_ACTIVE)
                .remove(STORAGE.IS_CORPORATE)
                .remove(STORAGE.IS_VIP)
                .remove(STORAGE.IS_REGULAR)
                .remove(STORAGE.DRIVER_CANCELLATION_REASON);
		}

		// Storing the token lets restoreSession rebuild the session after a process restart
		// without a new login.
		Session s = session();
		if(s != null) {
			ed.putString(STORAGE.TOKEN, s.token);
		} else {
			ed.remove(STORAGE.TOKEN);
		}

		// Latitude and longitude are stored as the strings LocationSp holds; an empty LocationSp
		// writes empty strings, and restore still finds the LAT key.
		LocationSp loc = locationSp();
		if(loc != null) {
			ed.putString(STORAGE.LAT, loc.getLat());
			ed.putString(STORAGE.LNG, loc.getLng());
		} else {
			ed.remove(STORAGE.LAT);
			ed.remove(STORAGE.LNG);
		}

		// Synchronous write; called from getLocationJson on every coordinate update, so each
		// update blocks on disk I/O.
		ed.commit();
	}

	/**
	 * Sends email, password and rtaxi. handleResponse throws before any field is touched when the
	 * request fails, so a failed login leaves the previous session and credentials in place. On
	 * success the server's driver data is copied into creds, which becomes the current
	 * credentials, and the state becomes ONLINE.
	 */
	@Override
	public SessionIDResponse login(Credentials creds, Observer<SessionIDResponse> o) {
		LoginRequest info = new LoginRequest();
		info.email = creds.getEmail();
		info.password = creds.getPassword();
        info.rtaxi = creds.getRtaxi();

        SessionIDResponse response = handleResponse(wrm.login(info), SessionIDResponse.class);
        // The session is replaced before the credentials are updated, so requireSession callers
        // get the new token as soon as this line runs.
        currentSession = response.toSession();

        creds.setId(response.id);
        // Several fields are normalised on copy: null first name, model, country, admin code and
        // country code become "", and null Boolean flags become false.
        creds.setFirstName(response.firstName == null ? "" : response.firstName);
        creds.setLastName(response.lastName);
        creds.plate = response.plate;
        creds.brandCompany = response.brandCompany;
        creds.model = response.model == null ? "" : response.model;
        creds.pushLocationInterval = response.poolingTrip;
        creds.poolingTripInTransaction = response.poolingTripInTransaction;
		creds.digitalRadio = response.digitalRadio == null ? false : response.digitalRadio;
		creds.hadPaymentRequired = response.hadPaymentRequired == null ? false : response.hadPaymentRequired;
		creds.hadUserNumber = response.hadUserNumber == null ? false : response.hadUserNumber;
		creds.setPhone(response.phone);
		creds.currency = response.currency;
		creds.previewAddressFrom = response.newOpshowAddressFrom;
		creds.previewAddressTo = response.newOpshowAddressTo;
		creds.previewCorporate = response.newOpshowCorporate;
		creds.previewUserName = response.newOpshowUserName;
		creds.previewUserPhone = response.newOpshowUserPhone;
		creds.previewComment = response.newOpComment;
		creds.previewShowOptions = response.newOpshowOptions == null ? false : response.newOpshowOptions;
        creds.hasDriverDispatcherFunction = response.hasDriverDispatcherFunction;
        creds.isFareCalculatorActive = response.isFareCalculatorActive;
        creds.fareInitialCost = response.fareInitialCost;
        creds.fareCostPerKm = response.fareCostPerKm;
        creds.fareConfigActivateTimePerDistance = response.fareConfigActivateTimePerDistance;
        creds.fareConfigTimeInitialSecWait = response.fareConfigTimeInitialSecWait;
        creds.fareConfigTimeSecWait = response.fareConfigTimeSecWait;
        creds.fareCostTimeWaitPerXSeg = response.fareCostTimeWaitPerXSeg;
		creds.additionals = response.additionals;
        creds.isProfileEditable = response.isProfileEditable;
        creds.country = (response.country == null ? "" : response.country);
        creds.adminCode = (response.adminCode == null ? "" : response.adminCode);
        creds.countryCode = (response.countryCode == null ? "" : response.countryCode);
        creds.useAdminCode = (response.use_admin_code == null ? false : response.use_admin_code);
        creds.isChatEnabled = (response.is_chat_enabled == null ? false : response.is_chat_enabled);
        // A missing dispute time becomes 20000 here, while restoreSession defaults the same value
        // to 0 when its key is absent.
        creds.disputeTimeTrip = (response.disputeTimeTrip == null ? 20000L : response.disputeTimeTrip);
        creds.driverShowScheduleTrips = (response.driverShowScheduleTrips == null ? false : response.driverShowScheduleTrips);
        creds.isPrePaidActive = (response.isPrePaidActive == null ? false : response.isPrePaidActive);
        creds.isCorporate = (response.isCorporate == null ? false : response.isCorporate);
        creds.isVip = (response.isVip == null ? false : response.isVip);
        creds.isRegular = (response.isRegular == null ? false : response.isRegular);
        creds.driverCancellationReason = (response.driverCancellationReason == null ? false : response.driverCancellationReason);

        creds.setRtaxiId(response.rtaxiId);

		// The caller's object itself becomes the current credentials, so later changes to creds by
		// the caller also change the in-memory state.
		this.currentCredentials = creds;
		this.currentState = FullDriverState.DriverState.ONLINE;

		// The server position is used only when no position is known. For example, a lat of 12.5
		// becomes the string "12.5", while an already stored latitude is kept.
		if(this.location == null || this.location.getLat().equals(UNDEFINED)) {
			this.location = new LocationSp("" + response.lat, "" + response.lng);
		}

		// Persists the new token, credentials and any new position in one commit.
		saveSession();
		return response;
	}

	/**
	 * Requires a current session, since its token is read without a check. Credentials stay
	 * stored, so a later requireSession logs in again with them.
	 */
	@Override
	public void logout(Observer<Void> o) {
		// The server call runs first; if it throws, the session and state stay unchanged.
		handleResponse(wrm.logout(currentSession.token));
		this.currentSession = null;
		this.currentState = FullDriverState.DriverState.OFFLINE;
		saveSession();
	}

	/**
	 * Runs requireSession first, which itself logs in when no session exists, then logs in once
	 * more with the stored credentials. The reply is decoded as SessionResponse, so only the token
	 * is refreshed and the credential fields are left unchanged.
	 */
	public void renewSession() {
		requireSession();
		LoginRequest logi = new LoginRequest();
		logi.email = currentCredentials.getEmail();
        logi.password = currentCredentials.getPassword();
        logi.rtaxi = currentCredentials.getRtaxi();
		currentSession = handleResponse(wrm.login(logi), SessionResponse.class).toSession();
		saveSession();
	}

	/**
	 * Builds a polling message from the stored position. The action becomes
	 * driver/PullInTransaction when isInTransaction is true and driver/PullingTrips otherwise.
	 */
	@Override
	public String getLocationJson(boolean isInTransaction) {
        requireSession();
        JsonObject obj = new JsonObject();
        obj.addProperty("id", currentCredentials.getId());
        // The rtaxi id is omitted entirely when null, so the server sees no rtaxi key rather than
        // a null value.
        if(currentCredentials.getRtaxiId() != null) {
            obj.addProperty("rtaxi", currentCredentials.getRtaxiId());
        }
        obj.addProperty("state", this.currentState.toString());
        // Client time from getDateToServer, not a Unix timestamp.
        obj.addProperty("date_client", getDateToServer());
        obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");

        // The position is sent only when a latitude is stored; an empty LocationSp omits both lat
        // and lng.
        if(this.location != null && !this.location.getLat().equals("")) {
            obj.addProperty("lat", this.location.getLat());
            obj.addProperty("lng", this.location.getLng());
        }

		return obj.toString();
	}

    /**
     * Same fields as the stored-position getLocationJson but with the action Pong; it neither
     * changes nor saves any state.
     */
    @Override
    public String pongDriverJson() {
        requireSession();
        JsonObject obj = new JsonObject();
        obj.addProperty("id", currentCredentials.getId());
        if(currentCredentials.getRtaxiId() != null) {
            obj.addProperty("rtaxi", currentCredentials.getRtaxiId());
        }
        obj.addProperty("state", this.currentState.toString());
        obj.addProperty("date_client", getDateToServer());
        obj.addProperty("action", "Pong");

        if(this.location != null && !this.location.getLat().equals("")) {
            obj.addProperty("lat", this.location.getLat());
            obj.addProperty("lng", this.location.getLng());
        }

        return obj.toString();
    }

    /**
     * A new formatter per call means no SimpleDateFormat instance is shared between threads.
     * Locale.US keeps ASCII digits whatever the device locale, and the time is rendered in the
     * America/Buenos_Aires zone rather than the device zone.
     */
    private String getDateToServer(){
        SimpleDateFormat frm = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        frm.setTimeZone(TimeZone.getTimeZone("America/Buenos_Aires"));

        return frm.format(new Date());
    }

    /**
     * Parses the raw body kept by handleResponse. Any parse error is rethrown as an unchecked
     * ServiceException, so callers see one exception type for bad bodies.
     */
    private JSONObject getParseToJSON(BodyResponse response){
        JSONObject json;
        try {
            json = new JSONObject(response.body);
        } catch (Exception e){
            throw new Exceptions.ServiceException(e);
        }
        return json;
    }

	/**
	 * Same as the stored-position getLocationJson, plus an opid field with the given operation id
	 * (a null opId is added as JSON null by Gson).
	 */
	@Override
    public String getLocationJson(boolean isInTransaction, String opId) {
        requireSession();
        JsonObject obj = new JsonObject();
        obj.addProperty("id", currentCredentials.getId());
        if (currentCredentials.getRtaxiId() != null) {
            obj.addProperty("rtaxi", currentCredentials.getRtaxiId());
        }
        obj.addProperty("state", this.currentState.toString());
        obj.addProperty("opid", opId);
        obj.addProperty("date_client", getDateToServer());
        obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");

        if (this.location != null && !this.location.getLat().equals("")) {
            obj.addProperty("lat", this.location.getLat());
            obj.addProperty("lng", this.location.getLng());
        }

        return obj.toString();
    }

    /**
     * Sends the given coordinates as JSON numbers and also stores them as text. For example, lat
     * 12.5 is sent as 12.5 and stored as "12.5".
     */
    @Override
    public String getLocationJson(double lat, double lng, boolean isInTransaction) {
        requireSession();
        JsonObject obj = new JsonObject();
        obj.addProperty("id", currentCredentials.getId());
        if (currentCredentials.getRtaxiId() != null) {
            obj.addProperty("rtaxi", currentCredentials.getRtaxiId());
        }
        obj.addProperty("state", this.currentState.toString());
        obj.addProperty("lat", lat);
        obj.addProperty("lng", lng);
        obj.addProperty("date_client", getDateToServer());
        obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");

		// A latitude of exactly 0 or 1 is still sent above but is not stored. An existing position
		// is updated in place; otherwise a new LocationSp is created.
		if(lat != 0 && lat != 1) {
			if (this.location != null && !this.location.getLat().equals("")) {
				this.location.setLat("" + lat);
				this.location.setLng("" + lng);
			} else {
				this.location = new LocationSp("" + lat, "" + lng);
			}
		}
		// Saves on every call, including when the coordinates were not stored, so each poll
		// rewrites the whole preferences file.
		saveSession();

        return obj.toString();
    }

    /**
     * Same as the four-argument-free coordinate variant, plus the opid field; position storage and
     * the save follow the same rules.
     */
    @Override
    public String getLocationJson(double lat, double lng, boolean isInTransaction, String opId) {
        requireSession();
        JsonObject obj = new JsonObject();
        obj.addProperty("id", currentCredentials.getId());
        if (currentCredentials.getRtaxiId() != null) {
            obj.addProperty("rtaxi", currentCredentials.getRtaxiId());
        }
        obj.addProperty("state", this.currentState.toString());
        obj.addProperty("lat", lat);
        obj.addProperty("lng", lng);
        obj.addProperty("opid", opId);
        obj.addProperty("date_client", getDateToServer());
        obj.addProperty("action", isInTransaction ? "driver/PullInTransaction" : "driver/PullingTrips");

        if(lat != 0 && lat != 1) {
            if (this.location != null && !this.location.getLat().equals("")) {
                this.location.setLat("" + lat);
                this.location.setLng("" + lng);
            } else {
                this.location = new LocationSp("" + lat, "" + lng);
            }
        }
		saveSession();

        return obj.toString();
    }

    /**
     * Returns the current session; otherwise logs in again from the in-memory credentials, which
     * also saves the result. With neither session nor credentials it throws NotLoggedInException.
     */
    Session requireSession() {
		if (currentSession != null) return currentSession;
		if (currentCredentials != null) return login(currentCredentials, null).toSession();
		throw new Exceptions.NotLoggedInException();
	}

	/**
	 * For calls whose reply only needs a status check; the decoded body is discarded.
	 */
	void handleResponse(HttpResponse response) throws ResponseStatusException {
		handleResponse(response, Response.class);
	}

	/**
	 * Reads the body once and accepts only status 100 or 200. For BodyResponse it decodes the text
	 * as SessionResponse just to read the status, then keeps the raw text in a new BodyResponse
	 * for later parsing. For example, a body with status 1 throws ResponseStatusException(1); with
	 * status 200 it returns a BodyResponse holding that text and status 200.
	 */
	@SuppressWarnings("unchecked")
    <T extends Response> T handleResponse(HttpResponse response, Class<T> encodedType) throws ResponseStatusException {
		String rBody = readResponse(response);
		Response result;
		if (encodedType == BodyResponse.class) {
            T encodedObject = (T) Format.fromJSON(rBody, SessionResponse.class);

            if (encodedObject.status != 100 && encodedObject.status != 200) {
                throw new ResponseStatusException(encodedObject.status);
            } else {
                BodyResponse bodyResponse = new BodyResponse();
                bodyResponse.body = rBody;
                bodyResponse.status = encodedObject.status;

                result = bodyResponse;
            }

        } else {
            // Other types are decoded straight into encodedType, and the decoded object itself is
            // returned.
            T encodedObject = Format.fromJSON(rBody, encodedType);

            if (encodedObject.status != 100 && encodedObject.status != 200)
                throw new ResponseStatusException(encodedObject.status);
            else
                result = encodedObject;
        }
		return (T) result;
	}

	/**
	 * Reads the whole entity as UTF-8 text; any failure, including a missing entity, is rethrown
	 * as ServiceException.
	 */
	public String readResponse(HttpResponse response) {
		try {
			return Quick.readInputSream(response.getEntity().getContent(), "UTF-8");
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

    /**
     * The new settings become the in-memory and stored credentials before the server call, so they
     * stay local even if the server then rejects them.
     */
    @Override
    public void editSettings(Credentials cred, Observer<Void> o) {
		requireSession();


			currentCredentials = cred;
			saveSession();


		try {
			handleResponse(wrm.editSettings(currentSession.token, cred));
		} catch (Exceptions.ResponseStatusException ex) {
			// Status 1 is the only status answered with a fresh login and one repeat; a failure on
			// the repeat propagates. Any other status is rethrown as a new exception with the same
			// status.
			if (ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
			renewSession();
			handleResponse(wrm.editSettings(currentSession.token, cred));
		}
    }

	/**
	 * Fetches by the stored email rather than the session token, and checks the HTTP status code
	 * instead of a JSON status field.
	 */
	@Override
	public Bitmap getPhoto(Observer<Bitmap> o) {
		requireSession();
		HttpResponse response = wrm.getDriverPhoto(currentCredentials.getEmail());


		StatusLine statusLine = response.getStatusLine();

		if(statusLine.getStatusCode() != HttpStatus.SC_OK){
			// A non-200 HTTP reply and a failed body read both surface as ResponseStatusException
			// with status 5.
			throw new Exceptions.ResponseStatusException(5);
		}
		HttpEntity entity = response.getEntity();
		byte[] bytes = null;

		try {
			bytes = EntityUtils.toByteArray(entity);
		} catch (IOException e) {
			throw new Exceptions.ResponseStatusException(5);
		}

		// BitmapFactory returns null when the bytes are not a decodable image, so callers must
		// handle a null bitmap.
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0,bytes.length);

		return bmp;
	}

	/**
	 * Uploads with the current token; the reply is only status-checked, with one renewal and
	 * repeat on status 1.
	 */
	@Override
	public void uploadPhoto(Bitmap bitmapOrg, Observer<Void> o) {
		requireSession();

		try {
			handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
		} catch (Exceptions.ResponseStatusException ex) {
			if (ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
			renewSession();
			handleResponse(wrm.uploadPhoto(currentSession.token, bitmapOrg));
		}
	}

    /**
     * Returns the value last given to setOpId, or UNDEFINED if none was set.
     */
    @Override
    public String getOpId() {
        return this.opId;
    }

    @Override
    public void setOpId(String opId) {
        this.opId = opId;
    }

    /**
     * Calls the request maker directly without requireSession or handleResponse, so the renewal
     * and repeat happen only if sendEmail itself throws ResponseStatusException with status 1.
     */
    @Override
    public void sendMail(String from, String to, String subject, String message, Observer<JSONObject> o) {
        try {
            wrm.sendEmail(from, to, subject, message);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            wrm.sendEmail(from, to, subject, message);
        }

    }

    /**
     * The page value is passed to the request unchanged. The reply body is parsed into a
     * JSONObject and returned to the caller, with one renewal and repeat on status 1.
     */
    @Override
    public JSONObject getOperationHistory(String page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getOperationHistory(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getOperationHistory(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Same request, parse and single-retry flow as getOperationHistory, for the receipts listing.
     */
    @Override
    public JSONObject getReceiptsHistory(String page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getReceiptsHistory(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getReceiptsHistory(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Same flow again, for invoices; a body that is not valid JSON ends in ServiceException from
     * getParseToJSON.
     */
    @Override
    public JSONObject getInvoicesHistory(String page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getInvoicesHistory(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getInvoicesHistory(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Takes no page argument; the token alone identifies whose balance is returned.
     */
    @Override
    public JSONObject getBalance(Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getBalance(currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getBalance(currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Unlike its neighbours, this makes no renewal attempt: any non-accepted status, including 1,
     * is returned to the caller as data.
     */
    @Override
    public JSONObject balancePayment(Observer<JSONObject> o) {
        requireSession();
        // Stays null if building the status object fails below, so callers must allow a null
        // result.
        JSONObject responseBody = null;

        try {
            BodyResponse response = handleResponse(wrm.balancePayment(currentSession.token), BodyResponse.class);
						responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex){
						// Report the failing status to the caller instead of throwing
						try {
							responseBody = new JSONObject();
							responseBody.put("status", ex.status);
						} catch (JSONException e) {
							e.printStackTrace();
							responseBody = null;
						}
						return responseBody;
        }

    return responseBody;
    }

    /**
     * Token-only request parsed into a JSONObject, with one renewal and repeat on status 1.
     */
    @Override
    public JSONObject checkBalance(Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.checkBalance(currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.checkBalance(currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * The reply is status-checked but its body is discarded, so the caller learns only success or
     * an exception.
     */
    @Override
    public void createTrip(JSONObject addressFrom, Observer<JSONObject> o) {
        requireSession();

        try {
             handleResponse(wrm.createTrip(currentSession.token, addressFrom), BodyResponse.class);
        } catch (Exceptions.ResponseStatusException ex){
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            handleResponse(wrm.createTrip(currentSession.token, addressFrom), BodyResponse.class);
        }
    }

    /**
     * Paged listing; same parse and single-retry flow as the other history calls.
     */
    @Override
    public JSONObject getScheduledOperations(String page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getScheduledOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getScheduledOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Paged listing of pending operations with the same flow.
     */
    @Override
    public JSONObject getPendingOperations(String page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getPendingOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getPendingOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Paged listing of queued operations with the same flow.
     */
    @Override
    public JSONObject getQueueOperations(String page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getQueueOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getQueueOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Paged listing of pending scheduled operations with the same flow.
     */
    @Override
    public JSONObject getPendingScheduledOperations(String page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getPendingScheduledOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getPendingScheduledOperations(currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Token-only request returning the parsed body, with one renewal and repeat on status 1.
     */
    @Override
    public JSONObject getPendingOperationsTotal(Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getPendingOperationsTotal(currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getPendingOperationsTotal(currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * The operation id is sent with the token; only the status is checked, and the body is
     * discarded.
     */
    @Override
    public void acceptPendingScheduledOperation(long id, Observer<Void> o) {
        requireSession();

        try {
            handleResponse(wrm.acceptPendingScheduledOperation(currentSession.token, id), BodyResponse.class);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            handleResponse(wrm.acceptPendingScheduledOperation(currentSession.token, id), BodyResponse.class);
        }
    }

    /**
     * Mirror of acceptPendingScheduledOperation with the reject request; same checks and single
     * retry.
     */
    @Override
    public void rejectPendingScheduledOperation(long id, Observer<Void> o) {
        requireSession();

        try {
            handleResponse(wrm.rejectPendingScheduledOperation(currentSession.token, id), BodyResponse.class);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            handleResponse(wrm.rejectPendingScheduledOperation(currentSession.token, id), BodyResponse.class);
        }
    }

    /**
     * Sends the price as given; no rounding or range check is done here.
     */
    @Override
    public void setAmount(double price, Observer<Void> o) {
        requireSession();

        try {
            handleResponse(wrm.setAmount(currentSession.token, price), BodyResponse.class);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            handleResponse(wrm.setAmount(currentSession.token, price), BodyResponse.class);
        }
    }

    /**
     * Page, search text and type are passed through unchanged; the parsed body is returned after
     * at most one renewal.
     */
    @Override
    public JSONObject getContactList(int page, String searchField, String type, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getContactList(currentSession.token, page, searchField, type), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getContactList(currentSession.token, page, searchField, type), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Like getContactList without the type argument.
     */
    @Override
    public JSONObject getConversationList(int page, String searchField, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getConversationList(currentSession.token, page, searchField), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getConversationList(currentSession.token, page, searchField), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * The receiver id comes before the token in this request maker call, unlike most others.
     */
    @Override
    public JSONObject getConversation(String receiverId, int page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getConversation(receiverId, currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getConversation(receiverId, currentSession.token, page), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * The message id precedes the token in the request; the parsed body is returned.
     */
    @Override
    public JSONObject getAudioDetails(String messageId, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getAudioDetails(messageId, currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getAudioDetails(messageId, currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * The page number precedes the token; same parse and single-retry flow.
     */
    @Override
    public JSONObject getIrc(int page, Observer<JSONObject> o) {
        requireSession();

        JSONObject responseBody;
        try {
            BodyResponse response = handleResponse(wrm.getIrc(page, currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        } catch (Exceptions.ResponseStatusException ex) {
            if(ex.status != 1) throw new Exceptions.ResponseStatusException(ex.status);
            renewSession();
            BodyResponse response = handleResponse(wrm.getIrc(page, currentSession.token), BodyResponse.class);
            responseBody = getParseToJSON(response);
        }

        return responseBody;
    }

    /**
     * Reads the current session and credentials without requireSession, so both must already be
     * set. The reply's session replaces the current one, and the new password is stored so later
     * renewals log in with it.
     */
    @Override
    public SessionResponse changePassword(String newPassword, Observer<SessionResponse> o) {
        SessionResponse response = handleResponse(wrm.changePassword(currentSession.token, newPassword, currentCredentials), SessionResponse.class);
        currentSession = response.toSession();
        currentCredentials.password = newPassword;
         // Saved after both updates, so the stored token and password change together in one
         // commit.
         saveSession();

        return response;

    }

}
