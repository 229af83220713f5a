/*
 * Drives the driver's main screen. After the runtime permissions are granted, setup takes a screen
 * wake lock, starts the location push service, attaches to the message handler, creates the
 * controller and marks the driver online. Socket and push data enter through verifyExtra,
 * showNewTrip, updateAvailableTripsBadgeBySocket and onParkingNotification, which update views or
 * open the managed trip dialog. Accepting a trip sends it over the socket, or holds it in
 * mAcceptWhenConnected until onSocketConnectionOpened if the socket is down. The mic button turns
 * long presses into time-capped radio broadcasts through the controller, and the free toggle and
 * balance checks write the driver state to dS and echo the location. Static flags record whether
 * the next resume should end the session, whether a trip dialog is up and whether the screen is in
 * the foreground.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.PushLocationService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TripsAvailableSeen;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.sqlite.tracker.TrackDto;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mController is assigned only in setup, so getMainController returns null before setup has run or
 * after the permissions were refused.
 */
public class MainActivity extends DriverFragmentActivity implements TextToSpeech.OnInitListener {

    /**
     * Milliseconds; the delayed runnable in onLongPress ends a transmission that is still held
     * after this long.
     */
    private static final int STOP_RECORDING_DELAY = 10000;
    /**
     * Tag passed to newWakeLock in setup.
     */
    static final String WAKE_LOCK_TAG = "com.zenvobex.MainWakeLock";
    /**
     * Requested together in onCreate on API 23 and up; setup runs only when every entry is
     * granted, and READ_PHONE_STATE backs the getDeviceId call in showGPSStatus.
     */
    public static final String[] permissionsDriver = {
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.WAKE_LOCK,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to this request.
     */
    public static final int PERMISSION_REQUEST_DRIVER = 100;
    /**
     * Last balance read by checkBalance; a value below 1 puts a non-corporate driver offline.
     */
    private double currentBalance;

    /**
     * True from the start of a long press until the release or the timer ends it; both check and
     * clear it, so onEndPressBroadcast runs at most once per long press.
     */
    private boolean mMicButtonisDown;
    /**
     * Incremented on each long press; the delayed stop compares its captured value with this to
     * tell whether a newer press has begun.
     */
    private int mPressCount;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     */
    interface DIALOG {
        int TRIP = 1;
    }

    private DriverTrip mTrip;

    /**
     * Extra keys that verifyExtra reads from the launching intent.
     */
    public static String PUSH_ACTION = "action";
    public static String PUSH_MESSAGE = "message";

    /*
     * Trips the driver has rejected.
     */
    Set<Long> mTripBlacklist = Quick.set();
    /**
     * Set by onEnterParking and cleared by onExitParking; the delayed hide reads it so the
     * notification stays up if the driver entered a parking again within two seconds.
     */
    private boolean mIsInParking = false;
    // A trip accepted while the socket was down; sent once it opens again.
    private long mAcceptWhenConnected = 0;

    // Helper methods to interact with MainActivityController
    private MainActivityController getMainController() {
        // Casts the inherited mController, which is null until setup runs.
        return (MainActivityController) mController;
    }

    TextToSpeech tts;

    /**
     * When true, the next onResume ends the session with the finish screen and resets the flag.
     */
    public static boolean finishMain = false;

    public GestureDetector myDetector;

    /**
     * Rebuilt for each trip by displayTrip and read by onCreateDialog and onPrepareDialog, so the
     * dialog shows the latest trip's fields.
     */
    private Bundle operationBundle = new Bundle();

    private Sidebar sidebar;

    @Inject.Content public ImageButton help;
    @Inject.Content public ImageButton refresh;
    @Inject.Content public ImageView free;
    @Inject.Content public TextView welcome;
    @Inject.Content public ImageButton gps;
    @Inject.Content public TextView parkingName;
    @Inject.Content public TextView parkingPosition;
    @Inject.Content public LinearLayout parkingNotification;
    @Inject.Content public RecordButton mic;
    @Inject.Content public TextView free_busy_text;
    @Inject.Content
    public LinearLayout newService;

    /**
     * True from onPrepareDialog until the trip listener's accept or reject; showNewTrip drops
     * incoming trips while it is set.
     */
    public static boolean displayingTrip;
    /**
     * True between onResume and onPause; showNewTrip brings the app forward only when this is
     * false.
     */
    public static boolean showing;

    /**
     * Null until setup runs, which is why onDestroy checks it.
     */
    public PowerManager.WakeLock mWakeLock = null;

    /**
     * Set by setupBadge once the menu exists; they stay null when the dispatcher function is off
     * or the menu lacks the badge item.
     */
    View view;
    RelativeLayout badge;
    TextView counter;

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so the inherited onCreate already sees false.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        finishMain = false;
        setContentView(R.layout.main);
        Inject.into(this);
        // Runtime permission prompts exist only from Android 6.0 (API 23); on older versions
        // install-time grants apply and setup runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasPermission(permissionsDriver))setup();
            else requestPermissions(permissionsDriver, PERMISSION_REQUEST_DRIVER);
        }else setup();
    }

    /**
     * Counts the granted entries and returns true only when that count equals the array length, so
     * one missing grant makes it false.
     */
    private boolean hasPermission(String[] permissions) {
        int cont=0;
        for(int i=0;i<permissions.length;i++)
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), permissionsDriver[i])== PackageManager.PERMISSION_GRANTED)
                cont++;
        return cont==permissions.length;
    }

    /**
     * Same count-and-compare over the grant results; an empty array gives 0 == 0 and so returns
     * true.
     */
    private boolean resultPermission( int[] grantResults) {
        int cont=0;
        for(int i=0;i<grantResults.length;i++) if  (grantResults[i]== PackageManager.PERMISSION_GRANTED)  cont++;
        return cont==grantResults.length;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_DRIVER: {
                // Runs setup only if at least as many results came back as were asked for and all
                // of them are granted; otherwise the user is told why and signed out.
                if ( grantResults.length >= permissions.length && resultPermission(grantResults)) setup();
                else {
                    showMessage(getString(R.string.required_permissions));
                    signOut();
                }
                break;
            }
        }
    }

    /**
     * Order matters here. The controller must exist before changeState and verifyExtra, because
     * the push handling and the mic listeners reach it through getMainController. The wake lock is
     * released in onDestroy.
     */
    private void setup() {
        // Checks Play Services availability first, through the application context.
        Global.checkPlayServices(Global.getContext());
        // SCREEN_BRIGHT keeps the screen on at full brightness, ACQUIRE_CAUSES_WAKEUP turns it on
        // when the lock is acquired, and ON_AFTER_RELEASE resets the user activity timer on
        // release so the screen does not go dark at once.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, WAKE_LOCK_TAG);
        mWakeLock.acquire();
        // Starts the location push service; finishSession stops it.
        startService(new Intent(this, PushLocationService.class));
        setRadioAvailability();
        // Hands this activity to the message handler singleton; finishSession clears it and
        // onResume hands it over again.
        DriverMessageHandler.instance().setActivity(this);
        mController = new MainActivityController(this);
        // Going through changeState stores ONLINE in dS and, if the socket is connected, also
        // pushes the current location.
        changeState(FullDriverState.DriverState.ONLINE);
        sidebar = getSidebar();
        // Handles push data carried in the launching intent's extras.
        verifyExtra(getIntent().getExtras());
    }

    /**
     * Reads an action and a JSON message from the extras. For pushNewMessage the raw message goes
     * to ChatActivity; for pushOperationMessage the message's own "message" field holds a JSON
     * string that is parsed again, and its "action" picks either a new trip or the set-amount
     * screen. Null extras, a null or empty value, or any other action does nothing.
     */
    public void verifyExtra(Bundle extras){
        if (extras != null){
            String action = extras.getString(PUSH_ACTION);
            String msg = extras.getString(PUSH_MESSAGE);
            if (msg != null && action != null){
                try {
                    if (!msg.isEmpty() && !action.isEmpty()){
                        // msg is parsed before the action is checked, so a chat message that is
                        // not valid JSON throws here and ChatActivity is not opened.
                        JSONObject jsonGeneric = new JSONObject(msg);
                        if (action.equals("pushNewMessage")) {
                            Intent intent = new Intent(this, ChatActivity.class);
                            intent.putExtra("message", msg);
                            startActivity(intent);
                        } else if (action.equals("pushOperationMessage")) {
                            // Second level of nesting: for example msg
                            // {"message":"{\"action\":\"newTrip\"}"} yields an inner object whose
                            // action is newTrip.
                            JSONObject jsonObject = new JSONObject(jsonGeneric.getString("message"));
                            String actionSocket = jsonObject.getString("action");
                            if (actionSocket.equals("newTrip")) {
                                showNewTrip(jsonObject);
                            }else if (actionSocket.equals("company/SetAmount") || actionSocket.equals("company/FinishTrip") || actionSocket.equals("passenger/FinishTrip")) {
                                showSetAmountActivity(jsonObject);
                            }
                        }
                    }
                } catch (Exception e) {
                    Mint.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the fare calculator when it is active, otherwise asks for an amount only when payment
     * is required; with neither flag set nothing is shown.
     */
    private void showSetAmountActivity(JSONObject jsonObject){
        try {
            long operationId = jsonObject.getLong("opid");
            double amount = 0.0;
            double price;
            if (dS.getCredentials().isFareCalculatorActive) {
                price = 0.0;
                // PRICE must be present but its value is not read; the fare is DISTANCE plus TIME,
                // so 7.0 and 2.5 give 9.5. If any of the three keys is missing the fare stays 0.0.
                if (jsonObject.has("PRICE") && jsonObject.has("TIME") && jsonObject.has("DISTANCE")) {
                    double time_cost = jsonObject.getDouble("TIME");
                    double distance_cost = jsonObject.getDouble("DISTANCE");
                    price = (distance_cost + time_cost);
                }
                showTripCostFareCalculator(operationId, price);
            } else if (dS.getCredentials().hadPaymentRequired) {
                // Without an "amount" key the screen opens with 0.0.
                if (jsonObject.has("amount")) amount = jsonObject.getDouble("amount");
                showSetAmount(operationId, amount);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only with digital radio enabled do the mic button's touch events reach the gesture detector;
     * otherwise the button is hidden. Null credentials count as disabled.
     */
    private void setRadioAvailability() {
        if (dS.getCredentials() != null && dS.getCredentials().digitalRadio){
            myDetector = new GestureDetector(this, new MyGestureListener());
            mic.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event goes to the detector first, so its long-press, tap and
                    // double-tap callbacks run before the release handling below.
                    myDetector.onTouchEvent(event);
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                            // Ends the broadcast only if a long press started one and neither the
                            // timer nor an earlier release has ended it.
                            if(mMicButtonisDown){
                                mic.setState(RecordButton.SENDING);
                                getMainController().onEndPressBroadcast();
                                mMicButtonisDown = false;
                            }
                            // The release always restores the idle background, even after a short
                            // tap.
                            mic.setBackground(getResources().getDrawable(R.drawable.mic_custom2));
                        break;
                    }
                    // Returning false leaves the event to the view's own touch handling as well.
                    return  false;
                }
            });
        }else{
            mic.setVisibility(View.GONE);
        }
    }

    /**
     * Maps mic gestures: a long press starts a broadcast, a confirmed single tap cancels, and a
     * double tap opens trip creation for drivers with the dispatcher function.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            switch (e.getAction()){
                case MotionEvent.ACTION_UP:
                break;
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector confirms a single tap only after the double-tap timeout passes with no
            // second tap, and it passes the tap's down event, which the first case matches; the
            // button resets and any broadcast is cancelled.
            switch (e.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    mic.setState(RecordButton.NORMAL);
                    getMainController().onCancelBroadcast();
                break;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The detector passes the press's down event, so this case runs for every long press.
            switch (e.getAction()){
                case MotionEvent.ACTION_DOWN:
                    mic.setBackground(getResources().getDrawable(R.drawable.mic_custom));
                    Mint.logEvent("Radio recording");
                    mic.setState(RecordButton.RECORDING);
                    mMicButtonisDown = true;
                    getMainController().onStartPressBroadcast();
                    // Caps a transmission at STOP_RECORDING_DELAY (10 s). The flag check keeps
                    // this from ending a transmission a second time after an earlier release
                    // already ended it; the press count keeps it off a later press's recording.
                    final int press = ++mPressCount;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a press at 0 s released at 3 s and a new press at 5 s:
                            // the first timer fires at 10 s holding press 1 against a count of 2
                            // and does nothing.
                            if(mMicButtonisDown && press == mPressCount){
                                mic.setState(RecordButton.SENDING);
                                getMainController().onEndPressBroadcast();
                                mMicButtonisDown = false;
                            }
                        }
                    }, STOP_RECORDING_DELAY);
                break;
            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_UP:
                    // onDoubleTapEvent receives each event of the second tap; acting only on
                    // ACTION_UP opens CreateTripActivity once, when that tap lifts.
                    if (dS.getCredentials().hasDriverDispatcherFunction) {
                        Intent intent = new Intent(MainActivity.this, CreateTripActivity.class);
                        startActivity(intent);
                    }
                break;
            }
            return true; // Indica que el evento ha sido completamente gestionado.
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        // mainMenu must be assigned before setupBadge, which looks up the badge item in it.
        mainMenu=menu;
        mainMenu.findItem(R.id.actionbar_about).setVisible(true);
        setupBadge();
        boolean res = super.onCreateOptionsMenu(menu);
        // Turns off the default home-as-up arrow on this screen.
        if (getSupportActionBar() != null) getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return res;
    }

    /**
     * Replaces the badge item's action view with a custom layout whose click opens the trip list,
     * hides the counter, then asks the server for the current total. Does nothing for drivers
     * without the dispatcher function or when the menu lacks the item.
     */
    public void setupBadge(){
        if (dS.getCredentials().hasDriverDispatcherFunction){
            availableTripsBadge=mainMenu.findItem(R.id.available_trips_badge);
            if(availableTripsBadge!=null){
                MenuItemCompat.setActionView(availableTripsBadge, R.layout.available_trips_action_bar_badge);
                view = MenuItemCompat.getActionView(availableTripsBadge);
                badge = (RelativeLayout) view.findViewById(R.id.content_available_trips_badge);
                badge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAvailableTrips();
                    }
                });
                counter = (TextView) badge.findViewById(R.id.available_trips_badge_counter);
                availableTripsBadge.setVisible(true);
                badge.setVisibility(View.VISIBLE);
                counter.setVisibility(View.GONE);
                updateAvailableTripsBadge();
            }
        }
    }

    /**
     * Handles a socket push that lists pending trip ids as one comma-separated string. The counter
     * shows every id, while the banner and sound depend on ids missing from
     * TripsAvailableSeen.TripRegular; "12,15,20" with 15 already seen gives a counter of 3 and 2
     * unseen.
     */
    public void updateAvailableTripsBadgeBySocket(JSONObject message) {
        if (dS.getCredentials().hasDriverDispatcherFunction) {
            try {
                String operations = message.getString("operations");
                if (!operations.equals("")){
                    String[] splittedOperations = operations.split(",");
                    int totalWithoutSeeing =  0;
                    int total = splittedOperations.length;
                    // split on a non-empty string can still give an empty first item, as ",5"
                    // gives "" and "5"; that case counts as zero trips.
                    if (splittedOperations[0].equals("")) total = 0;
                    if (total > 0) {
                        // With no seen trips recorded every id counts as unseen; otherwise each id
                        // is looked up in the seen list.
                        if (TripsAvailableSeen.getCountTripsRegular() == 0) {
                            totalWithoutSeeing += total;
                        }
                        else {
                            for (int i = 0; i < total; i++) {
                                int idTripRegular = Integer.valueOf(splittedOperations[i]);
                                boolean exists = false;
                                for (int j = 0; j < TripsAvailableSeen.TripRegular.length; j++) {
                                    if (idTripRegular == TripsAvailableSeen.TripRegular[j]) {
                                        exists = true;
                                    }
                                }
                                if (!exists) totalWithoutSeeing++;
                            }
                        }
                    }
                    String totalString = total + "";
                    // The badge shows at most two digits, so 100 or more reads "99".
                    if (total >= 100) totalString = "99";
                    if (total >= 1){
                        if (counter !=null) {
                            counter.setText(totalString);
                            counter.setVisibility(View.VISIBLE);
                        }
                    }
                    if (totalWithoutSeeing >= 1) {
                        newService.setVisibility(View.VISIBLE);
                        newService.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showAvailableTrips();
                            }
                        });
                        // The sound plays only when the unseen count rises above the stored count,
                        // which is then saved; stored 2 and unseen 3 plays and stores 3, and a
                        // repeat push with 3 stays silent.
                        if (TripsAvailableSeen.getCountPending() < totalWithoutSeeing) {
                            playNewAvailableTripSoundNotification();
                            TripsAvailableSeen.setCount(totalWithoutSeeing);
                        }
                    } else {
                        newService.setVisibility(View.GONE);
                    }
                }else{
                    // counter is null when the badge was never set up, for example before the menu
                    // is created.
                    if (counter != null) counter.setVisibility(View.GONE);
                    // An empty string means no pending trips: badge and banner hide and the stored
                    // count resets to 0, so the next new trip sounds again.
                    newService.setVisibility(View.GONE);
                    TripsAvailableSeen.setCount(0);
                }
            } catch (JSONException e) {
                // A missing "operations" key hides both views and leaves the stored count as it
                // was.
                if (counter != null) counter.setVisibility(View.GONE);
                newService.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the pending trip ids from the server asynchronously and updates the same views as
     * the socket path when the result arrives. Unlike that path, the sound plays whenever at least
     * one trip is unseen, with no stored count compared or saved.
     */
    public void updateAvailableTripsBadge() {
        try {
            // badge is null until the menu has been created, so the click is bound only once it
            // exists.
            if(badge!=null) {
                badge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAvailableTrips();
                    }
                });
            }
            dS.getPendingOperationsTotal(new Async.Observer<JSONObject>() {
                @Override
                public void onResult(final JSONObject result) {
                    try {
                        // Expects "operations" to be a JSON array of ids, such as [12,15,20].
                        final JSONArray totalRegular = result.getJSONArray("operations");
                        final int totalOperations = totalRegular.length();
                        int total = 0;
                        int countRegular = 0;
                        if (totalOperations != 0) {
                            if (TripsAvailableSeen.getCountTripsRegular() == 0) total += totalOperations;
                            else{
                                for (int i = 0; i < totalRegular.length(); i++) {
                                    int idTripRegular = totalRegular.getInt(i);
                                    boolean exists = false;
                                    for (int j = 0; j < TripsAvailableSeen.TripRegular.length; j++) {
                                        if (idTripRegular == TripsAvailableSeen.TripRegular[j]) {
                                            exists = true;
                                        }
                                    }
                                    if (!exists) countRegular++;
                                }
                                total += countRegular;
                            }
                        }
                        // The counter shows all pending trips, capped at "99", and hides when
                        // there are none.
                        String totalOperationsString = Integer.toString(totalOperations);
                        if(totalOperations >= 100)totalOperationsString = "99";
                        if (totalOperations >= 1){
                            counter.setVisibility(View.VISIBLE);
                            counter.setText(totalOperationsString);
                        } else counter.setVisibility(View.GONE);
                        if (total >= 1) {
                            playNewAvailableTripSoundNotification();
                            newService.setVisibility(View.VISIBLE);
                            newService.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showAvailableTrips();
                                }
                            });
                        } else {
                            newService.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        counter.setVisibility(View.GONE);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    error.printStackTrace();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the trip list only with an internet connection; otherwise shows a no-connection
     * message.
     */
    public void showAvailableTrips(){
        if (Global.isInternetAvailable()) {
            Intent intent = new Intent(MainActivity.this, AvailableTripsActivity.class);
            startActivity(intent);
        } else {
            showMessage(R.string.error_no_connection);
        }
    }

    @Override
    public void onInit(int initStatus) {

    }

    /**
     * Stops any speech before shutting the engine down, and does nothing when no engine was
     * created.
     */
    private void shutdownTts() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    /**
     * Ends the session by disconnecting the socket, detaching from the message handler, stopping
     * the location service and finishing. isSleep true skips FinishDriverActivity, as the
     * back-button path does; false opens it with CLEAR_TOP, which removes activities above an
     * existing instance of it in the task.
     */
    public void finishSession(boolean isSleep){
        try {
            // A disconnect failure is logged and the rest of the teardown still runs.
            DriverMessageHandler.mConnection.disconnect();
        } catch (Exception e) {
            Mint.logException(e);
            e.printStackTrace();
        }
        DriverMessageHandler.instance().setActivity(null);
        if (!isSleep){
            Intent intent = new Intent(getApplicationContext(), FinishDriverActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        stopService(new Intent(this, PushLocationService.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // With finishMain true, !finishMain is false, so finishSession opens the finish
            // screen; the flag then resets.
            if (finishMain) {
                finishSession(!finishMain);
                finishMain = false;
            }else{
                // Re-attaches to the message handler on every resume.
                DriverMessageHandler.instance().setActivity(this);
                showing = true;
                // Passing false also pushes the location when the socket is connected.
                displayState(dS.getState(), false);
                // Joins the non-null name parts; a null first name leaves a leading space before
                // the last name, and null credentials leave the greeting unchanged.
                String completeName = "";
                if (dS.getCredentials() != null){
                    if (dS.getCredentials().getFirstName() != null)
                        completeName = completeName + dS.getCredentials().getFirstName();
                    if (dS.getCredentials().getLastName() != null)
                        completeName = completeName + " " + dS.getCredentials().getLastName();
                    String welcomeMessage = getString(R.string.welcome) + ", " + completeName;
                    welcome.setText(welcomeMessage);
                    // The badge total and prepaid balance are refreshed on each resume.
                    if (dS.getCredentials().hasDriverDispatcherFunction) updateAvailableTripsBadge();
                    if (dS.getCredentials().isPrePaidActive) checkBalance();

                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the prepaid balance; below 1, for example 0.99, a non-corporate driver
     * is set offline and shown a message, while a corporate driver only gets the message. Errors
     * are only printed.
     */
    private void checkBalance(){
        dS.checkBalance(new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try{
                    currentBalance = result.getDouble("balance");
                    if (currentBalance < 1) {
                        if (!dS.getCredentials().isCorporate) changeState(FullDriverState.DriverState.OFFLINE);
                        showMessage(R.string.no_balance);
                    }
                }catch (Exception e) {
                    Mint.logException(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared so that showNewTrip brings the app forward while this screen is in the
        // background.
        showing = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The controller and wake lock are null if setup never ran, for example after the
        // permissions were refused.
        if (getMainController() != null) getMainController().onDestroy();
        // The wake lock is released on every destroy; an instance recreated for a configuration
        // change takes its own in setup.
        if (mWakeLock != null) mWakeLock.release();
        shutdownTts();
        // Unregisters this activity from the application's location updates.
        DriverApplication.getInstance().removeLocationListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the sidebar, otherwise asks whether to leave; sidebar is assigned in
        // setup, so this relies on setup having run.
        if (sidebar.isVisible()) sidebar.hide();
        else {
            String message = getString(R.string.on_back_pressed_message);
            String accept = getString(R.string.on_back_pressed_message_yes);
            String cancel = getString(R.string.on_back_pressed_message_cancel);
            showChoice(message, accept, cancel, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On choice 1 the session ends with isSleep true, so FinishDriverActivity is
                    // not opened.
                    if (which == 1) finishSession(true);
                }
            });
        }
    }

    /**
     * Wraps the state in FullDriverState and stores the state read back from it.
     */
    private void changeState(FullDriverState.DriverState state){
        FullDriverState fullState = new FullDriverState(state);
        updateState(fullState.state);
    }

    /**
     * Stores the state in dS first, then redraws with isFirstPull false so a connected socket also
     * gets the current location.
     */
    void updateState(FullDriverState.DriverState state){
        dS.setState(state);
        displayState(state, false);
    }

    /**
     * Redraws without pushing the location, since true marks a first pull.
     */
    protected void displayState(FullDriverState.DriverState state) {
        displayState(state, true);
    }

    /**
     * Any state other than ONLINE shows the busy image and text. Unless isFirstPull is set, a
     * connected socket gets the current coordinates, or a push without coordinates when there is
     * no fix yet; failures are logged and leave the already changed image in place.
     */
    protected void displayState(FullDriverState.DriverState state, boolean isFirstPull) {
        try {
            if (state == FullDriverState.DriverState.ONLINE) {
                free.setImageDrawable(getResources().getDrawable(R.drawable.free_button));
                free_busy_text.setText(getString(R.string.free));
            } else {
                free.setImageDrawable(getResources().getDrawable(R.drawable.busy_button));
                free_busy_text.setText(getString(R.string.busy));
            }
            if (!isFirstPull && DriverMessageHandler.mConnection.isConnected()) {
                Location location = DriverApplication.getInstance().getLocation();
                if (location != null) {
                    try {
                        DriverSocketMessageSender.getInstance(dS).pushLocation(location.getLatitude(), location.getLongitude(), false);
                    } catch (Exception e) {
                        Mint.logException(e);
                    }
                } else {
                    DriverSocketMessageSender.getInstance(dS).pushLocation(false);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /**
     * Writes one line per track point as creationDate,latitude,longitude into a file at the
     * external storage root and returns it, or null if anything fails. FileWriter replaces any
     * existing content, and an empty list gives an empty file.
     */
    public File writeStringAsFile(final String fileName, List<TrackDto> pending) {
        File file = null;
        BufferedWriter out = null;
        try {
            file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter fstream = new FileWriter(file);
            out = new BufferedWriter(fstream);
            TrackDto trackDto;
            Iterator<TrackDto> iterator = pending.iterator();
            while (iterator.hasNext()) {
                trackDto = iterator.next();
                out.write(trackDto.getCreationDate() + "," + trackDto.getLatitude() + "," + trackDto.getLongitude());
                out.write("\n");
            }
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
            file = null;
            // Closes the writer when the failure came after it was opened; errors from that close
            // are ignored.
            if (out != null) try { out.close(); } catch (Exception ignored) { }
        }

        return file;
    }

    @Inject.Listener public void help_OnClick(View v){
    }

    @Inject.Listener public void refresh_OnClick(View v){
    }

    /**
     * Asks the controller for the current position.
     */
    @Inject.Listener public void gps_OnClick(View v){
        getMainController().onPositionRequested();
    }

    /**
     * Shows the app version, device ID, address, position and satellite count in a toast.
     */
    public void showGPSStatus(String address, LatLng position, int satellites){
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            TelephonyManager tManager = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs READ_PHONE_STATE, which is one of permissionsDriver.
            String serialNumber = tManager.getDeviceId();

            String message = "Version: " + pInfo.versionName + "\n\n" + "S/N: " + serialNumber;

            message += "\n\n" + getString(R.string.address) + ": " + address + "\n\n" + getString(R.string.location) + ": " + position.toString() + "\n\n" + getString(R.string.satellites_detected) + ": " + satellites;

            // Showing the same long toast twice queues them back to back, keeping the text on
            // screen for two toast lengths.
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
        }catch(PackageManager.NameNotFoundException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Copies the fields each preview flag allows into a fresh bundle and opens the managed trip
     * dialog with it. A JSON failure partway keeps what was added so far and the dialog still
     * opens; opId goes in first, so only a missing id leaves it at the Bundle default of 0.
     */
    private void displayTrip(JSONObject operation) {
        operationBundle = new Bundle();
        dS.restoreSession();
        JSONObject placeFrom;
        JSONObject placeTo;
        try {
            Log.d("NEW TRIP", operation.toString());
            operationBundle.putLong("opId", operation.getLong("id"));
            if (dS.getCredentials().previewAddressFrom) {
                placeFrom = operation.getJSONObject("placeFrom");
                String street = placeFrom.getString("street");
                String streetNumber = placeFrom.getString("streetNumber");
                // For example, street "Oak" and number "12" give "Oak 12".
                street += " " + streetNumber;
                operationBundle.putString("placeFrom", street);
            }
            if (dS.getCredentials().previewAddressTo) {
                placeTo = operation.getJSONObject("placeTo");
                String street = placeTo.getString("street");
                String streetNumber = placeTo.getString("streetNumber");
                street += " " + streetNumber;
                operationBundle.putString("placeTo", street);
            }
            if (dS.getCredentials().previewComment) {
                operationBundle.putString("comments", operation.getString("comments"));
            }
            // user is read whatever the flags are, so a trip without it stops the remaining fields
            // from being added.
            JSONObject user = operation.getJSONObject("user");
            if (dS.getCredentials().previewUserName) {
                operationBundle.putString("userName", user.getString("firstName") + " " + user.getString("lastName"));
            }
            if (dS.getCredentials().previewUserPhone) {
                operationBundle.putString("userPhone", user.getString("phone"));
            }
            if (dS.getCredentials().previewCorporate) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other text
                // gives false.
                operationBundle.putBoolean("isCC", Boolean.valueOf(user.getString("isCC")));
            }
            if (dS.getCredentials().previewShowOptions) {
                JSONObject options = operation.getJSONObject("options");
                operationBundle.putString("options", options.toString());
            }
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }
        // Passing the bundle as args lets onPrepareDialog read the operation id.
        showDialog(DIALOG.TRIP, operationBundle);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG.TRIP) {
            dialog = new TripDialog(this, operationBundle, ringtone);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog, for example with back, takes the reject path.
                    rejectTrip();
                }
            });
        } else dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == DIALOG.TRIP) {
            TripDialogListener listener = new TripDialogListener(args.getLong("opId"));
            ((TripDialog) dialog).prepare(listener, operationBundle);
            dialog.setOnDismissListener(listener);
            displayingTrip = true;
        } else super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Ties one showing of the trip dialog to its operation id.
     */
    class TripDialogListener implements TripDialog.Listener, DialogInterface.OnDismissListener {
        private long mOpId;

        public TripDialogListener(long opId) {
            mOpId = opId;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            onRejected();
            removeDialog(DIALOG.TRIP);
        }

        @Override
        public void onRejected() {
            displayingTrip = false;
            rejectTrip();
        }

        @Override
        public void onAccepted() {
            displayingTrip = false;
            dS.restoreSession();
            // When the socket is down, it reconnects and onSocketConnectionOpened sends the accept.
            if (DriverMessageHandler.mConnection.isConnected())
                DriverSocketMessageSender.getInstance(dS).acceptTrip(mOpId);
            else {
                // Holds the id until onSocketConnectionOpened; another accept before then
                // overwrites it, and 0 means none is pending.
                mAcceptWhenConnected = mOpId;
                connectSocket();
            }

        }
    }

    @Inject.Listener public void free_OnClick(View v){
        // Toggles between free and busy. Going online with prepaid active starts an asynchronous
        // balance check, whose result may set the driver offline again after the switch below.
        if (dS.getState() == FullDriverState.DriverState.ONLINE) {
            changeState(FullDriverState.DriverState.OFFLINE);
        } else{
            if (dS.getCredentials().isPrePaidActive) checkBalance();
            changeState(FullDriverState.DriverState.ONLINE);
        }
    }

    private void rejectTrip() {
        // Adds the current trip, if any, to the blacklist, then stops the ringtone.
        if (mTrip != null) mTripBlacklist.add(mTrip.id);
        mTrip = null;
        ringtone.stop();
    }

    /**
     * Handles a newTrip message: it is skipped while a trip dialog is on screen, the app is
     * brought forward when in the background, then the dialog opens and the sound plays.
     */
    public void showNewTrip(JSONObject respObject){
        Mint.logEvent("New operation displayed");
        try {
            JSONObject operation = respObject.getJSONObject("operation");
            if (operation == null || displayingTrip) return;
            if (!showing) {
                setAppToHighPriority();
                maximizeApp();
            }
            displayTrip(operation);
            playNewTripSoundNotification();
        }catch (JSONException e){
			e.printStackTrace();
            Mint.logException(e);
		}
    }

    public void anotherDriverAssigned(JSONObject respObject){
        // Treats the trip as rejected locally before telling the driver.
        rejectTrip();
        showInfo(getString(R.string.socket_driver_another_driver_assigned));
    }

    @Override
    public void onLocationChanged(LocationChangedEvent evt)
    {
        Location location = DriverApplication.getInstance().getLocation();
        TrackDto dto = new TrackDto();
        if(location != null) {
            dto.setLatitude(String.valueOf(location.getLatitude()));
            dto.setLongitude(String.valueOf(location.getLongitude()));
        }
    }

    @Override
    public void logout() {
        // Skipped while another alert is showing, so repeated logout messages do not stack
        // dialogs.
        if (!isShowingAlert()) {
            showInfo(getString(R.string.driver_logout_title), getString(R.string.driver_logout_message),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Mint.logEvent("Logout");
                            finishSession(false);
                        }
                    }
            );
        }
    }

    /**
     * Same flow as logout, with its own title and message and no Mint event.
     */
    public void logoutAttack() {
        if (!isShowingAlert()) {
            showInfo(getString(R.string.driver_attack_detected_title),
                    getString(R.string.driver_attack_detected_message),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishSession(false);
                        }
                    }
            );
        }
    }

    /**
     * A positive queue position means the driver is in the named parking; zero or below, or a
     * failed read, means exit. Names longer than 25 characters become the first 22 plus "...", 25
     * in all, so a 30-character name is cut to 25.
     */
    public void onParkingNotification(JSONObject respObject){
        int parkingPosition = 0;
        String parkingName = "";
        try {
            parkingPosition = respObject.getInt("queue_position");
            parkingName = respObject.getString("name");
        }catch (JSONException exception) {
            exception.printStackTrace();
            Mint.logException(exception);
        }
        if (parkingName.length() > 25) parkingName = parkingName.substring(0, 22) + "...";
        if (parkingPosition > 0) onEnterParking(parkingPosition, parkingName);
        else onExitParking(parkingName);
    }

    private void onEnterParking(int position, String name) {
        mIsInParking = true;
        parkingName.setText(name);
        parkingPosition.setText(Integer.toString(position));
        parkingNotification.setVisibility(View.VISIBLE);
    }

    private void onExitParking(String name) {
        mIsInParking = false;
        this.parkingName.setText(name);
        this.parkingPosition.setText("--");
        this.parkingNotification.setVisibility(View.VISIBLE);
        // Hide the notification after two seconds unless the driver entered a parking again
        ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
        final Runnable closeNotification = new Runnable() {
            public void run() {
                try {
                    if (mIsInParking == false) parkingNotification.setVisibility(View.GONE);
                }catch (Exception e) {
                    Mint.logException(e);
                    e.printStackTrace();
                }
            }
        };
        Runnable task = new Runnable() {
            public void run() {
                // Views may only be changed on the UI thread, so the hide is posted back to it.
                runOnUiThread(closeNotification);
            }
        };
        worker.schedule(task, 2, TimeUnit.SECONDS);
        // The scheduled task still runs; the worker thread ends after it.
        worker.shutdown();
    }

    /**
     * Posted to the UI thread so callers on other threads can switch the mic off; enableBroadcast
     * does the same to switch it on.
     */
    public void disableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mic.setEnabled(false);
            }
        });
    }

    public void enableBroadcast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mic.setEnabled(true);
            }
        });
    }

    @Override
    public void onSocketConnectionOpened() {
        super.onSocketConnectionOpened();
        // The one-argument form passes true, so a reconnect redraws the state without pushing the
        // location.
        displayState(dS.getState());
        // Sends an accept made while the socket was down, then clears it so it goes out only once.
        if (mAcceptWhenConnected != 0) {
            DriverSocketMessageSender.getInstance(dS).acceptTrip(mAcceptWhenConnected);
            mAcceptWhenConnected = 0;
        }
    }
}
