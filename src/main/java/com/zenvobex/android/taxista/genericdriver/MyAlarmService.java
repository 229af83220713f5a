package com.zenvobex.android.taxista.genericdriver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenvobex.android.taxista.genericdriver.activity.SleepDriverActivity;

/**
 * Started by MyReceiver: brings the driver back to the app through the sleep screen, then ends.
 */
public class MyAlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent sleep = new Intent(getApplicationContext(), SleepDriverActivity.class);
        // Starting an activity from a service context needs NEW_TASK.
        sleep.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(sleep);
        // Ends as soon as the screen is started. START_NOT_STICKY means the system does not
        // restart it if it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }
}
