/*
 * Wraps a view so that touches set and clear the static TripActivity.mMapIsTouched flag. The flag
 * goes true on the first finger down and false on up, cancel or any pointer-up; the event is
 * always passed on to super, so child views still receive it.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;

public class MainTouchableWrapper extends FrameLayout {

	Context objcontext;

	public MainTouchableWrapper(Context context) {
		super(context);
		objcontext = context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			TripActivity.mMapIsTouched = true;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			TripActivity.mMapIsTouched = false;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			TripActivity.mMapIsTouched = false;
			break;
		}

		return super.dispatchTouchEvent(ev);
	}
}
