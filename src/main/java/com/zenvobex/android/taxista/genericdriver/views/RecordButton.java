/*
 * An image button whose picture shows a recording state, where each state is the drawable resource
 * id itself. setState stores the id, tries to show it as a GIF that plays once, falls back to an
 * ordinary drawable when that fails, and schedules the automatic return to NORMAL for SUCCESS and
 * ERROR. Every constructor ends in init, which a subclass may override to pick its own starting
 * state.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;

import com.zenvobex.android.taxista.genericdriver.R;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;

public class RecordButton extends GifImageButton {

    public static final int NORMAL = R.drawable.btn_radio;
    public static final int RECORDING = R.drawable.btn_radio_recording;
    public static final int SENDING = R.drawable.btn_radio_sending;
    public static final int SUCCESS = R.drawable.btn_radio_success;
    public static final int ERROR = R.drawable.btn_radio_error;
    protected static final long RETURN_TO_NORMAL_DELAY = 2000;

    /**
     * Holds the resource id last passed to setState.
     */
    protected int state;
    protected AnimationDrawable drawable;
    protected final Handler mResetHandler = new Handler();

    public RecordButton(Context context) {
        super(context);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Package-private and called from every constructor, so an override in a subclass runs instead
     * and decides the first image.
     */
    void init() {
        setState(NORMAL);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        try {
            // If decoding the resource as a GIF throws, the catch shows the same id as an ordinary
            // drawable, so the state still changes on screen.
            GifDrawable gif = new GifDrawable(getResources(), state);
            gif.reset();
            gif.setLoopCount(1);
            setImageDrawable(gif);
        }catch (Exception e){
            setImageDrawable(getResources().getDrawable(state));
            e.printStackTrace();
        }

        // SUCCESS and ERROR are transient: after 2000 ms the button returns to NORMAL, unless
        // some other state was set in the meantime.
        mResetHandler.removeCallbacksAndMessages(null);
        // For example, setState(SUCCESS) posts a reset due 2000 ms later; a setState(RECORDING) at
        // 500 ms clears it on the line above, so the button stays RECORDING.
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
