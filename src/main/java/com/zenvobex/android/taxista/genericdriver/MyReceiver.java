/*
 * On each broadcast, starts MyAlarmService unless a message handler exists and its current
 * activity is a LoginActivity; with no handler the service is always started.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (DriverMessageHandler.instance() == null
				|| !(DriverMessageHandler.instance().getActivity() instanceof LoginActivity)) {
			Intent service1 = new Intent(context, MyAlarmService.class);
			context.startService(service1);
		}

	}
}
