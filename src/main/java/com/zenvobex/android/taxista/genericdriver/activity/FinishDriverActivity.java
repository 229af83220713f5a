/*
 * Shows the splash layout for two seconds, or until the first touch, then goes to LoginActivity
 * with FLAG_ACTIVITY_CLEAR_TOP and finishes itself.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.zenvobex.android.taxista.genericdriver.R;

public class FinishDriverActivity extends DriverFragmentActivity {

    private static final int SPLASH_DURATION_MS = 2000;

    private final Handler mHandler = new Handler();
    private Runnable mEndSplash = new Runnable() {
        public void run() {
            // Once finishing, any further run does nothing, whether from the delayed post after a
            // touch or from repeated touches.
            if (FinishDriverActivity.this.isFinishing()) {
                return;
            }

            // Cancels the pending delayed run, so a touch does not lead to a second start of
            // LoginActivity.
            mHandler.removeCallbacks(this);

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            // If LoginActivity is already in the task, the activities above it are cleared and it
            // comes to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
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
        mEndSplash.run();
        return super.onTouchEvent(event);
    }

}
