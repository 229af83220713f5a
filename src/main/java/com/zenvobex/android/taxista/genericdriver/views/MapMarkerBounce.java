package com.zenvobex.android.taxista.genericdriver.views;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Returns false from the click so the map still shows the info window and centers on the marker.
 */
public class MapMarkerBounce implements GoogleMap.OnMarkerClickListener {

    private final Handler handler = new Handler();
    private Runnable mAnimation;

    @Override
    public boolean onMarkerClick(final Marker marker) {

        // Makes the clicked marker bounce into position.
        final long start = SystemClock.uptimeMillis();

        // Cancels any bounce already running, so a fast second click restarts the animation rather
        // than running two at once; the cancelled marker is set back on its point.
        handler.removeCallbacks(mAnimation);
        if (mAnimation != null) ((BounceAnimation) mAnimation).marker.setAnchor(0.5f, 1.0f);
        mAnimation = new BounceAnimation(start, 1500, marker, handler);
        handler.post(mAnimation);
        return false;
    }

    /**
     * Moves the marker's vertical anchor from 2.2 down to 1.0 over the duration, following a
     * bounce curve.
     */
    private static class BounceAnimation implements Runnable {
        private Handler handler;
        private final long duration;
        private final long start;
        private final Interpolator interpolator;
        private final Marker marker;

        private BounceAnimation(long start, long duration, Marker marker, Handler h) {
            this.start = start;
            this.duration = duration;
            this.marker = marker;
            this.handler = h;
            interpolator = new BounceInterpolator();
        }

        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - start;
            // t falls from 1 to 0 as elapsed reaches duration; the clamp keeps it from going
            // negative, and once it hits 0 the animation stops.
            float t = Math.max(
                    1 - interpolator.getInterpolation((float) elapsed / duration), 0);
            // An anchor above 1.0 draws the marker above its point; with t = 1 it is 1.0 + 1.2 =
            // 2.2 marker heights.
            marker.setAnchor(0.5f, 1.0f + 1.2f * t);

            // Post again 16ms later.
            if (t > 0.0) {
                handler.postDelayed(this, 16);
            }
        }
    }
}
