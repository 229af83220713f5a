/*
 * A variant of RecordButton that shows the microphone drawables; its constants hide the parent's,
 * so callers pass TripRecordButton values. It overrides init so the inherited constructors start
 * on the mic NORMAL image, and it repeats setState so the SUCCESS and ERROR check compares against
 * the mic ids.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvobex.android.taxista.genericdriver.R;

import pl.droidsonroids.gif.GifDrawable;

public class TripRecordButton extends RecordButton {

    public static final int NORMAL = R.drawable.btn_mic_normal;
    public static final int RECORDING = R.drawable.btn_mic_recording;
    public static final int SENDING = R.drawable.btn_mic_sending;
    public static final int SUCCESS = R.drawable.btn_mic_success;
    public static final int ERROR = R.drawable.btn_mic_error;

    public TripRecordButton(Context context) {
        super(context);
    }

    public TripRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TripRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void init() {
        // Runs from RecordButton's constructors through virtual dispatch.
        setState(NORMAL);
    }

    @Override
    public void setState(int state) {
        this.state = state;
        try {
            GifDrawable gif = new GifDrawable(getResources(), state);
            gif.reset();
            gif.setLoopCount(1);
            setImageDrawable(gif);
        }catch (Exception e){
            setImageDrawable(getResources().getDrawable(state));
            e.printStackTrace();
        }

        mResetHandler.removeCallbacksAndMessages(null);
        // The parent's version compares with its own radio ids and would never schedule the reset
        // for mic states; here the reset after RETURN_TO_NORMAL_DELAY goes back to the mic NORMAL.
        if(state == SUCCESS || state == ERROR) {
            mResetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setState(NORMAL);
                }
            }, RETURN_TO_NORMAL_DELAY);
        }
    }
}
