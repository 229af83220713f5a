package com.zenvobex.android.taxista.genericdriver.pushNotification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands them to GcmIntentService, holding a wake lock until it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Naming the component explicitly delivers the push only to this app's GcmIntentService.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The wake lock lasts until the service calls completeWakefulIntent with this intent.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
