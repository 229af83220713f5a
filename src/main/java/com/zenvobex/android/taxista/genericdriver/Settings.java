/*
 * Exposes company values, and getRtaxi reads the rtaxi string resource from the given context.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;

public interface Settings {

	public static class COMPANY {
		public static final String bugsense = "YOUR_BUGSENSE_API_KEY";

		public static String getRtaxi(Context context) {
			return context.getString(R.string.rtaxi);
		}
	}
}
