package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.zenvobex.android.taxista.genericdriver.R;

/**
 * Brief interstitial screen. Unless the driver leaves it through the timer or a touch, coming back
 * to it restarts the app at SplashActivity.
 */
public class SleepDriverActivity extends DriverFragmentActivity {

    private final static int SPLASH_DURATION_MS = 2000;
    private final Handler mHandler = new Handler();
    private Boolean shouldRedirect = true;
    private boolean shown = false;
    private Runnable mEndSplash = new Runnable() {
        public void run() {
            // The timer and a touch can both call this; the isFinishing check makes sure only the
            // first call has any effect.
            if (!isFinishing()) {
                mHandler.removeCallbacks(this);
                // Cleared before finish so that onResume does not also redirect to SplashActivity.
                shouldRedirect = false;
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        mHandler.postDelayed(mEndSplash, SPLASH_DURATION_MS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Skip immediately to original activity when touching the screen
        mEndSplash.run();
        return super.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Catches the case where this screen resumes without having been dismissed. The first
        // resume only shows it.
        if (shown && shouldRedirect && !isFinishing()) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        shown = true;
    }
}
