/*
 * Entry screen that starts a Mint session, registers with GCM when no registration id is stored,
 * and leaves after 2000 ms through leaveSplash. If DriverMessageHandler holds a last activity,
 * leaveSplash goes to Login or Main depending on its type. Otherwise it logs in with stored
 * credentials and goes to Main, or goes to Login on failure or when there are no credentials. The
 * extras of the newest intent are passed on to MainActivity.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvavo.Exceptions;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;

public class SplashActivity extends DriverFragmentActivity
{
    private final static long LEAVE_SPLASH_DELAY = 2000;
    /**
     * Compared with R.string.rtaxi to pick a different splash background.
     */
    public final static String RTAXI_ESETAXI = "admin@radiocab.example";
    private String regId;
    private final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private GoogleCloudMessaging gcm = null;
    private FrameLayout splashContainer;
    private final Handler leaveHandler = new Handler();

    @Override
    public void onCreate(Bundle savedOnInstanceState)
    {
        super.onCreate(savedOnInstanceState);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        setContentView(R.layout.splash);
        register();
        // Passes the launch intent through onNewIntent so the first leaveSplash is scheduled the
        // same way as later ones.
        onNewIntent(getIntent());

        splashContainer = (FrameLayout) findViewById(R.id.splashContainer);
        {
            if(getString(R.string.rtaxi).equals(RTAXI_ESETAXI)) // Set good splash image
                splashContainer.setBackgroundResource(R.drawable.esetaxi_bg);
        }
    }

    @Override
    public void onNewIntent (Intent intent) {
        Mint.logEvent("Splash displayed");
        // The newest intent's extras go on to MainActivity. Each new intent replaces the pending
        // leaveSplash with one 2000 ms later; onDestroy cancels it.
        setIntent(intent);
        leaveHandler.removeCallbacksAndMessages(null);
        leaveHandler.postDelayed(new Runnable() {
            public void run() {
                leaveSplash();
            }
        }, LEAVE_SPLASH_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending leaveSplash so it cannot start another activity after this one is
        // destroyed.
        leaveHandler.removeCallbacksAndMessages(null);
    }

    public void leaveSplash () {

        if (DriverMessageHandler.instance().getActivity() != null) {
            // Remember last visited
            if (DriverMessageHandler.instance().getActivity() instanceof LoginActivity) {
                showLoginActivity();
            } else {
                // onNewIntent keeps the activity's current intent up to date.
                showMainActivity(getIntent().getExtras());
            }
        } else {
            // No "last visited" activity. If there are stored credentials, log in and continue to MainActivity
            Credentials storedCreds = dS.getCredentials();

            // Automatic login needs both an email and a password stored.
            if (storedCreds != null && storedCreds.getEmail() != null && storedCreds.getPassword() != null) {
                dS.login(storedCreds, new Async.Observer<DriverProtocol.SessionIDResponse>() {
                    @Override
                    public void onResult(DriverProtocol.SessionIDResponse result) {
                        showMainActivity(getIntent().getExtras());
                    }

                    @Override
                    public void onError(Throwable ex) {
                        if (ex instanceof Exceptions.ResponseStatusException) {
                            // Only status 104 clears the session before going to Login. Every
                            // other error goes to Login without clearing.
                            if (((Exceptions.ResponseStatusException) ex).status == 104) {
                                dS.clearSession();
                                showLoginActivity();
                            } else {
                                showLoginActivity();
                            }
                        } else {
                            showLoginActivity();
                        }
                    }
                });
            } else {
                dS.clearSession();
                // No stored credentials. Go directly to LoginActivity
                showLoginActivity();
            }
        }
    }

    public void showMainActivity (Bundle extras) {
        Intent keptIntent = new Intent(this, MainActivity.class);

        // With no extras, MainActivity starts with an empty intent.
        if (extras != null) {
            keptIntent.putExtras(extras);
        }

        startActivity(keptIntent);
        finish();
    }

    public void showLoginActivity () {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * ** GCM **
     * If Google Play Services are available, registers the device with GCM
     * unless a registration ID is already stored.
     */
    public void register() {
        if (Global.checkPlayServices(this)) {
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            try {
                // If this throws, regId keeps its earlier value.
                regId = Global.getRegistrationId(Global.getContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // An empty stored id starts a new registration in the background.
            if (regId.isEmpty()) {
                Log.d(DriverFragmentActivity.class.getSimpleName(), "No exists ID GCM");
                registerInBackground();
            } else {
                Log.d(DriverFragmentActivity.class.getSimpleName(),
                        "Registration ID already exists");
            }
        } else {
            Log.e(DriverFragmentActivity.class.getSimpleName(),
                    "No valid Google Play Services APK found.");
        }
    }

    /**
     * Runs off the UI thread because gcm.register makes a blocking network call. gcm is created
     * here if register skipped that step. Failures are logged to Mint and not retried.
     */
    public void registerInBackground() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            private String msg;

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }

                    regId = gcm.register(SENDER_ID);
                    msg = "Movil registrado";

                    // The new id is stored so the next register call finds it and skips
                    // registration.
                    Global.storeRegistrationID(getApplicationContext(), regId);

                    Log.d(DriverFragmentActivity.class.getSimpleName(), " OK >>>>>>>>>>>>>>>> " + msg);
                } catch (Exception ex) {
                    Mint.logException(ex);
                    ex.printStackTrace();
                }

                return null;
            }
        };
        task.execute();
    }
}
