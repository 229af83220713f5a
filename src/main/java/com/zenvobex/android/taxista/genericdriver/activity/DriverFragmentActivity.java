/*
 * Base activity for the driver app's screens. onCreate builds the DriverService, registers for
 * location updates and loads the notification ringtone, and onResume checks for updates, mirrors
 * the socket state and starts a five-second internet poll. connectSocket builds the driver socket
 * URL from the stored credentials, session, location and device data, asking for runtime
 * permissions first when needed. The class also opens the amount, trip and trip-cost screens,
 * plays alert sounds, routes action-bar and sidebar items, and signs out. Subclasses override the
 * empty hooks and rely on the layout containing the sidebar and dropdown alert views.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.service.QueryString;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.DropdownAlertView;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.elvavo.Exceptions;
import com.splunk.mint.Mint;
import com.oblania.common.activity.DTFragmentActivity;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.payment.PaymentMethods;
import com.winsontan520.wversionmanager.library.WVersionManager;

import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverFragmentActivity extends DTFragmentActivity implements LocationEventListener {

    /**
     * Instance field, so every subclass logs under its own simple class name in connect().
     */
    public final String TAG = DriverFragmentActivity.class.getSimpleName();

    /**
     * Maps server error status codes to message resources for showError; a status with no entry
     * falls back to the generic unexpected-error text there.
     */
    public static final Map<Integer, Integer> ERR_MESSAGES = Quick.<Integer, Integer>map(

            109, R.string.error_create_user_minimal_email_empty,
            101, R.string.error_create_user_minimal_save_user,
            108, R.string.error_is_aviable_null_mail,
            144, R.string.error_geocode_unexpected,
            1, R.string.error_gen_invalid_user,
            2, R.string.error_phone_size,
            3, R.string.error_gen_invalid_token,
            16, R.string.error_geocode_place_empty,
            9, R.string.error_create_trip_invalid_address,
            123, R.string.error_create_trip_city_disable,
            126, R.string.error_create_trip_online_taxi,
            122, R.string.error_create_trip_operation_not_exist,
            120, R.string.error_create_trip_operation_id_not_exist,
            119, R.string.error_create_trip_unexpected,
            121, R.string.error_create_trip_empty_address_from,
            125, R.string.error_cancel_trip_empty_operation,
            125, R.string.error_cancel_trip_invalid_user_for_operation,
            104, R.string.error_login_invalid_user,
            105, R.string.error_login_user_disable,
            106, R.string.error_login_expired_account,
            107, R.string.error_login_block_account,
            116, R.string.error_login_expired_pass,
            103, R.string.error_login_user_incorrect_role,
            14, R.string.error_forgot_pass_empty_mail,
            15, R.string.error_forgot_pass_invalid_user,
            3, R.string.error_change_pass_size_min_invalid,
            4, R.string.error_change_pass_current_pass,
            5, R.string.error_edit_settings_empty,
            113, R.string.error_login_email_empty,

            410, R.string.invalid_user_or_password_error,
            411, R.string.invalid_user_or_password_error,
            412, R.string.user_disabled_error,
            413, R.string.Account_expired,
            414, R.string.Account_blocked,
            415, R.string.Password_expired,
            416, R.string.Insufficient_privileges
    );
    /**
     * Default notification ringtone loaded by initTripPendingAlarm; it stays null if the system
     * has none, which is why each play method checks it first.
     */
    public Ringtone ringtone;
    /**
     * Holds only the latest clip; playSound releases the previous player before it creates the
     * next one.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Set in onCreate, so any method that reads it before onCreate runs gets null.
     */
    protected DriverService dS;
    /**
     * Read by onRestart, onSocketConnectionOpened/Closed and the About item through its mView;
     * those paths guard against null or catch the exception.
     */
    protected DriverActivityController mController;
    protected Menu mainMenu;

    public MenuItem availableTripsBadge;
    private Sidebar mSidebar = null;
    /**
     * Static, so it is shared by every instance and survives switching screens; it starts false,
     * so the first poll cannot count as a loss of connection.
     */
    private static boolean lastIsInternetAvailable;

    /**
     * Subclasses can set this false to stay on screen after a restart instead of going back to
     * SplashActivity.
     */
    protected boolean GO_TO_SPLASH_ON_RESTART = true;
    /**
     * Created once here and given its payload limits in setupSocket, which connect calls before
     * each connection attempt.
     */
    private final WebSocketOptions webSocketOptions;
    /**
     * Created during construction on the main thread, so the internet poll in
     * checkInternetConnection runs on the main thread.
     */
    private final Handler connectionHandler = new Handler();
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    public DriverFragmentActivity() {
        super();
        webSocketOptions = new WebSocketOptions();
    }

    public DriverService getDS() {
        return dS;
    }

    public DriverActivityController getController() {
        return mController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service calls run through Async on the synced executor, so callbacks like the photo
        // Observer in setupConnection come back through that wrapper.
        this.dS = new Async(getSyncdExecutor())
                .wrap(DriverService.class, DriverServiceImpl.getInstance(this));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts StrictMode thread checks, so disk and network calls on the main
            // thread are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        initTripPendingAlarm();
        // Paired with removeLocationListener in onDestroy; onLocationChanged here does nothing, so
        // only subclasses that override it react.
        DriverApplication.getInstance().addLocationListener(this);

        Global.setContext(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        mainMenu = menu;
        // Must be looked up before setMenu runs, since setMenu hides this item for drivers without
        // the dispatcher function.
        availableTripsBadge = mainMenu.findItem(R.id.available_trips_badge);
        setMenu();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the sidebar entries the credentials do not enable. It acts only when the sidebar has
     * already been found (the field, not getSidebar); null credentials or a missing view throw,
     * and the catch logs the error and leaves the menu as it is.
     */
    public void setMenu() {
        try {
            Credentials cred = dS.getCredentials();
            if (mSidebar != null) {
                if (!cred.hasDriverDispatcherFunction) {
                    availableTripsBadge.setVisible(false);
                    findViewById(R.id.available_trips_sidebar).setVisibility(View.GONE);
                }
                if (!cred.driverShowScheduleTrips) {
                    findViewById(R.id.scheduled_trips_sidebar).setVisibility(View.GONE);
                }
                if (!cred.isChatEnabled) {
                    findViewById(R.id.chat_sidebar).setVisibility(View.GONE);
                }
                if (!cred.isPrePaidActive) {
                    findViewById(R.id.prepaid_balance).setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getSidebar() != null) {
            getSidebar().onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSidebar() != null) {
            getSidebar().syncState();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background sends any screen other than the splash through
        // SplashActivity, which restarts the flow; a null controller throws here and is only
        // logged.
        if (GO_TO_SPLASH_ON_RESTART) {
            try {
                if (mController.mView.getClass() != SplashActivity.class) {
                    Intent newActivity = new Intent(this, SplashActivity.class);
                    startActivity(newActivity);
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logException(e);
            }
        }
    }

    @Override
    protected void onResume() {
        // The update check runs before super.onResume; setupConnection then mirrors the socket
        // state, and checkInternetConnection restarts the poll that onDestroy stops.
        checkUpdates();
        super.onResume();
        setupConnection();
        checkInternetConnection();
    }

    /**
     * Mirrors the current socket state in the dropdown alert, then fills the sidebar with the
     * credentials and loads the profile photo asynchronously.
     */
    protected void setupConnection() {
        if (DriverMessageHandler.instance().isConnected()) {
            onSocketConnectionOpened();
        } else {
            onSocketConnectionClosed();
        }
        try {
            if (dS.getCredentials() != null && getSidebar() != null) {
                getSidebar().setCredentials(dS.getCredentials());
                dS.getPhoto(new Async.Observer<Bitmap>() {
                    @Override
                    public void onResult(Bitmap result) {
                        // Runs later on the Async observer; a null bitmap keeps the current
                        // picture, and errors are ignored.
                        if (result != null) getSidebar().setPicture(result);
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is set, so the views Inject looks up already exist.
        Inject.into(this);
    }

    protected SharedPreferences getSettings() {
        return getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
    }

    /**
     * Example: a ResponseStatusException with status 104 shows the invalid-user login text. For a
     * status with no map entry, get returns null and unboxing it for getString throws; the catch
     * logs "message_missing" with the status and keeps the generic unexpected-error message. Any
     * other throwable is shown as a connection error.
     */
    protected void showError(Throwable err) {
        if (err instanceof Exceptions.ResponseStatusException) {
            String message = getString(R.string.error_unexpected);
            try {
                message = getString(ERR_MESSAGES.get(((Exceptions.ResponseStatusException) err).status));
            } catch (Exception e) {
                e.printStackTrace();
                Mint.logExceptionMessage("message_missing", Integer.toString(((Exceptions.ResponseStatusException) err).status), e);
            }
            showInfo(getString(R.string.error_tittle), message);
        } else {
            showInfo(getString(R.string.error_connection));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DriverApplication.getInstance().removeLocationListener(this);
        connectionHandler.removeCallbacksAndMessages(null);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (keyguardLock != null) keyguardLock.reenableKeyguard();
    }

    /**
     * Returns "@" plus the segment after the first '@' in the company rtaxi value; a value without
     * '@' throws ArrayIndexOutOfBoundsException.
     */
    public String getOwnerEmail() {
        return "@" + Settings.COMPANY.getRtaxi(this).split("@")[1];
    }

    @Override
    public void onLocationChanged(LocationChangedEvent event) {
    }

    /**
     * Only the credit-card and cash constants show a message; any other method shows nothing, and
     * a null argument throws.
     */
    public void showPaymentStarted(String paymentMethod) {
        if (paymentMethod.equals(PaymentMethods.CREDIT_CARD))
            showInfo(getText(R.string.user_paying_credit).toString());
        if (paymentMethod.equals(PaymentMethods.CASH))
            showInfo(getText(R.string.user_paying_cash).toString());
    }


    /**
     * valueStr holds the amount in minor units. With 2 decimals, "1250" gets a point inserted 2
     * characters from the end and becomes "12.50". A string shorter than the decimal count gives a
     * negative offset and throws StringIndexOutOfBoundsException.
     */
    public void showCreditTransactionFinished(String result, String valueStr) {
        StringBuilder newValue = new StringBuilder(valueStr).insert(valueStr.length()
                - getDecimalsAmount(), ".");
        switch (result) {
            case "authorised":
                showInfo(getString(R.string.credit_payment_authorised).replace("{0}", newValue.toString()));
                break;
            case "refused":
                showInfo(getString(R.string.credit_payment_refused).replace("{0}", newValue.toString()));
                break;
            default:
                showInfo(getString(R.string.credit_payment_error));
                break;
        }
    }


    protected int getDecimalsAmount() {
        // The currency decimals come from a string resource; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getString(R.string.decimals_in_currency));
    }

    /**
     * Only phone-state permission is checked, but all four are requested together with code 100;
     * the answer continues in onRequestPermissionsResult. Below Android M the permissions are
     * granted at install, so it connects at once.
     */
    public void connectSocket() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{
                                android.Manifest.permission.READ_PHONE_STATE,
                                android.Manifest.permission.INTERNET,
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 100);
            } else {
                connect();
            }
        } else {
            connect();
        }
    }

    private void connect() {
        // Payload limits must be set before the connect call further down reads webSocketOptions.
        setupSocket();
        // Without a DriverService or credentials nothing connects; the else branch only logs the
        // failed attempt.
        if (dS != null && dS.getCredentials() != null) {

            Location location = DriverApplication.getInstance().getLocation();

            // Restores the session first so the token read below is set.
            dS.restoreSession();

            String wsuri = CommonSettings.API.HOST_SOCKET;

            QueryString qs = new QueryString("id", dS.getCredentials().getId());
            if (dS.getCredentials().getRtaxiId() != null) {
                qs.add("rtaxi", dS.getCredentials().getRtaxiId());
            }

            qs.add("token", dS.session().token);
            qs.add("email", dS.getCredentials().getEmail());
            qs.add("firstName", dS.getCredentials().getFirstName());
            qs.add("lastName", dS.getCredentials().getLastName());
            qs.add("plate", dS.getCredentials().plate);
            qs.add("brandCompany", dS.getCredentials().brandCompany);

            // Strip newline characters from the model
            String model = dS.getCredentials().model.replaceAll("\n", "");
            qs.add("model", model);
            qs.add("device_key", Global.getRegistrationId(getApplicationContext()));
            // Live coordinates are used unless the fix is missing or its latitude is exactly 0 or
            // 1; otherwise the stored location from the service is sent, and with neither, no
            // lat/lng is added.
            if (location != null && location.getLatitude() != 0 && location.getLatitude() != 1) {
                qs.add("lat", location.getLatitude() + "");
                qs.add("lng", location.getLongitude() + "");
            } else if (dS.locationSp() != null && !dS.locationSp().equals("")) {
                qs.add("lat", dS.locationSp().getLat() + "");
                qs.add("lng", dS.locationSp().getLng() + "");
            }
            // The package lookup and the serial number share this try, so if getPackageInfo
            // throws, neither version nor serial_number is added.
            try {

                qs.add("version", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);

                TelephonyManager tManager = (TelephonyManager) this
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (tManager.getDeviceId() != null) {
                    qs.add("serial_number", tManager.getDeviceId());
                } else {
                    qs.add("serial_number", "UNKNOWN");
                }


            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Mint.logException(e);
            }
            try {
                // Skips connecting when already connected; the URL is HOST_SOCKET + "/driver?" +
                // the query string built above.
                if (!DriverMessageHandler.mConnection.isConnected())
                    DriverMessageHandler.mConnection.connect(wsuri + "/driver?" + qs, DriverMessageHandler.instance(), webSocketOptions);

            } catch (WebSocketException e) {
                Log.d(TAG, e.toString());
                e.printStackTrace();
                Mint.logException(e);
            }
        } else {
            Mint.logExceptionMessage("TripActivity", "fail to connect websocket " + dS, new Exception());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, which is READ_PHONE_STATE given the order
            // requested in connectSocket. If it is granted the socket connects; if it is denied or
            // the request is cancelled, the driver is signed out.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connect();
                } else {
                    logout();
                }
            }
            break;
        }
    }

    public void setupSocket() {
        // 2 * 1024 * 1024 = 2,097,152 bytes for both a single frame and a whole message.
        webSocketOptions.setMaxFramePayloadSize(2 * 1024 * 1024);
        webSocketOptions.setMaxMessagePayloadSize(2 * 1024 * 1024);
    }

    public void showSetAmount(DriverTrip trip) {
        // A trip with no amount opens the amount screen with 0.
        showSetAmount(trip.id, (trip.amount != null) ? trip.amount : 0);
    }

    public void showSetAmount(JSONObject data) {
        try {
            // A message without a numeric "opid" throws JSONException, which is logged, and no
            // screen opens.
            showSetAmount(data.getLong("opid"));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Invalid showSetAmount message (no opid)");
            Mint.logException(e);
        }
    }

    public void showSetAmount(final long operationId) {
        showSetAmount(operationId, 0);
    }

    /**
     * Only the price comes from the caller; distance and time are always sent as 0.
     */
    public void showTripCostFareCalculator(final long operationId, final double amount) {
        Bundle bundle = new Bundle();
        bundle.putLong(TripCostActivity.OPID, operationId);

        bundle.putDouble(TripCostActivity.DISTANCE, 0);
        bundle.putDouble(TripCostActivity.PRICE, amount);
        bundle.putDouble(TripCostActivity.TIME, 0);

        Intent intent = new Intent(this, TripCostActivity.class);

        // Add the bundle to the intent
        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Every showSetAmount overload ends here; the result comes back to onActivityResult with
     * request code GET_INPUT.
     */
    public void showSetAmount(final long operationId, final double amount) {
        Intent intent = new Intent(this, SetAmountActivity.class);
        intent.putExtra(SetAmountActivity.OP_ID, operationId);
        intent.putExtra(SetAmountActivity.OP_AMOUNT, amount);
        startActivityForResult(intent, SetAmountActivity.GET_INPUT);
    }

    private void checkUpdates() {
        WVersionManager version = new WVersionManager(this);
        String txtRTaxi = "";
        // The rtaxi parameter is added only once credentials exist, so before login the bare
        // update URL is checked.
        if (dS.getCredentials() != null) {
            txtRTaxi = "&rtaxi=" + dS.getCredentials().rtaxi;
        }
        version.setVersionContentUrl(CommonSettings.API.CHECK_FOR_UPDATES_DRIVER_URL + txtRTaxi);
        // Not cancelable, so the user has to answer any update prompt.
        version.setDialogCancelable(false);
        version.checkVersion();
    }

    public void showSms(String sms, String customerName) {
        showInfo(customerName + ":", sms);
    }

    /**
     * Caches the view once found, but calls init(this) every time it returns a sidebar, not only
     * the first time; it returns null when the layout has no sidebar.
     */
    public Sidebar getSidebar() {
        if (mSidebar == null)
            mSidebar = (Sidebar) findViewById(R.id.sidebar);
        if (mSidebar != null)
            mSidebar.init(this);
        return mSidebar;
    }

    public void logout() {
        signOut();
    }

    /**
     * Clears the session before dropping the socket, disconnects a second time if the first call
     * left it connected, then sets MainActivity.finishMain and starts the login screen.
     */
    public void signOut() {
        dS.clearSession();
        DriverMessageHandler.mConnection.disconnect();

        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverMessageHandler.mConnection.disconnect();
        }

        MainActivity.finishMain = true;
        Intent intent = new Intent(this, LoginActivity.class);
        // close all the activities
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NEW_TASK with CLEAR_TASK clears the existing task, so back cannot return to screens from
        // the signed-out session.
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean status = false;

        // The sidebar gets the item first; if it handles it, the switch below is skipped and the
        // item counts as handled.
        if (getSidebar() == null || !getSidebar().onOptionsItemSelected(item)) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_profile) {
                if (getClass() != ProfileActivity.class) {
                    startActivity(new Intent(this, ProfileActivity.class));
                    // Any screen other than MainActivity finishes after opening another, so
                    // MainActivity stays the single screen underneath.
                    if (getClass() != MainActivity.class)
                        finish();
                }
                status = true;
            } else if (itemId == R.id.action_history) {
                if (getClass() != HistoryActivity.class) {
                    startActivity(new Intent(this, HistoryActivity.class));
                    if (getClass() != MainActivity.class)
                        finish();
                }
                status = true;
            } else if (itemId == R.id.actionbar_submit) {
                onSubmit();
                status = true;
            } else if (itemId == R.id.actionbar_send_trip) {
                onSendTrip();
                status = true;
            } else if (itemId == R.id.actionbar_cancel_trip) {
                onCancelTrip();
                status = true;
            } else if (itemId == R.id.actionbar_send_trip_cost) {
                onSendTripCost();
                status = true;
            } else if (itemId == R.id.action_new_chat) {
                // Consumed without any action.
                status = true;
            } else if (itemId == R.id.actionbar_about) {
                Mint.logEvent("About displayed");
                ((MainActivityController) mController).onPositionRequested();
                status = true;
            } else {
                status = super.onOptionsItemSelected(item);
            }
        } else {
            status = true;
        }

        return status;
    }

    /**
     * Empty hooks for subclasses; the matching action-bar items call them.
     */
    protected void onSubmit() {
    }

    protected void onSendTrip() {
    }

    protected void onCancelTrip() {
    }

    protected void onSendTripCost() {
    }

    /**
     * Wakes the screen and lifts the keyguard; both are held once per activity and given back in
     * onDestroy.
     */
    protected void setAppToHighPriority() {
        PowerManager pm = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardLock == null) keyguardLock = keyguardManager.newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
    }

    /**
     * setComponent replaces the MainActivity target, so the intent brings the current activity
     * class to the front. NEW_TASK is needed because it is started from the application context,
     * and CLEAR_TOP with SINGLE_TOP reuses an existing instance.
     */
    protected void maximizeApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ComponentName cn = new ComponentName(this, getClass());
        i.setComponent(cn);
        getApplicationContext().startActivity(i);
    }

    /**
     * Shows the dialog before returning it, so the caller only wires up its views and dismisses
     * it.
     */
    public Dialog openDialog(Context context, int dialogLayout, int title) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(dialogLayout);
        dialog.setTitle(title);
        dialog.show();

        return dialog;
    }

    /**
     * For the main and trip screens this hides the no-connection alert, and the main screen also
     * redraws its state. It then asks the server for the current operation, whatever the screen.
     */
    public void onSocketConnectionOpened() {
        try {
            if (mController != null) {
                if (getController().mView.getClass() == MainActivity.class) {
                    hideDropdownAlert();
                    ((MainActivity) getController().mView).displayState(dS.getState(), false);
                } else if (getController().mView.getClass() == TripActivity.class) {
                    hideDropdownAlert();
                }
            }
            DriverSocketMessageSender.getInstance(dS).getOperation();
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * Shows the alert only on the main and trip screens, whose layouts contain the dropdown view;
     * anything thrown is printed but not logged to Mint.
     */
    public void onSocketConnectionClosed() {
        try {
            if (mController != null && (getController().mView.getClass() == MainActivity.class ||
                    getController().mView.getClass() == TripActivity.class)) {
                showDropdownAlert(getResources().getString(R.string.error_no_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both show and hide need R.id.dropdownAlert in the current layout; otherwise
     * findDropdownAlertView throws.
     */
    public void showDropdownAlert(String message) {
        DropdownAlertView dav = findDropdownAlertView();
        dav.setVisibility(View.VISIBLE);
        dav.setText(message);
    }

    public void hideDropdownAlert() {
        findDropdownAlertView().setVisibility(View.GONE);
    }

    private DropdownAlertView findDropdownAlertView() {
        DropdownAlertView dav = (DropdownAlertView) findViewById(R.id.dropdownAlert);
        if (dav == null) {
            throw new RuntimeException(
                    "showDropdownAlert() was called, but this Activity (" + this
                            + ") has no DropdownAlertView in its layout");
        }
        return dav;
    }

    /**
     * Polls every CHECK_INTERNET_CONNECTION_TIMER ms (5000, five seconds) and reschedules itself;
     * each call replaces the pending poll, and onDestroy ends the loop.
     */
    protected void checkInternetConnection() {
        // Removing the pending callbacks keeps a single poll scheduled even when onResume calls
        // this again.
        connectionHandler.removeCallbacksAndMessages(null);
        connectionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isInternetAvailable = Global.isInternetAvailable();

                // Drop the socket when the connection has just been lost
                if (!isInternetAvailable && lastIsInternetAvailable) {
                    try {
                        DriverMessageHandler.instance().mConnection.forceDisconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Mint.logException(e);
                    }
                }

                lastIsInternetAvailable = isInternetAvailable;
                checkInternetConnection();

            }
        }, CHECK_INTERNET_CONNECTION_TIMER);
    }


    final static private int CHECK_INTERNET_CONNECTION_TIMER = 5000;

    /**
     * Loads the default notification ringtone; its name does not change what it does, which is
     * only to load the sound.
     */
    public void initTripPendingAlarm() {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
    }

    /**
     * Stops a ringtone that is still playing and starts it from the beginning.
     */
    public void playNewSmsSound() {
        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone.play();
        }
    }

    public void playTripStartSound() {
        // Silences the SMS ringtone before the new-trip clip, so the two do not overlap.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        playNewTripSoundNotification();
    }

    public void playNewTripSoundNotification() {
        playSound(R.raw.new_trip);
    }

    public void playNewAvailableTripSoundNotification() {
        playSound(R.raw.game_sound_correct);
    }

    /**
     * A new player per call; if MediaPlayer.create fails and returns null, start throws and the
     * catch only prints it.
     */
    private void playSound(int audio) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = MediaPlayer.create(this, audio);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goToTrip(Bundle bundle) {
        // Wakes the screen and lifts the keyguard before opening the trip; this screen then
        // finishes, so back does not return to it.
        setAppToHighPriority();
        Intent intent = new Intent(this, TripActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Empty here; subclasses that need to return to the main screen override it.
     */
    public void returnToMainActivity(JSONObject data) {

    }
}
