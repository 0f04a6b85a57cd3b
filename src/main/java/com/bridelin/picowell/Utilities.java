/*
 * Reports connectivity: networkStatus is true only when ConnectivityManager has an active network
 * and that network is connected; no active network gives false.
 */
package com.bridelin.picowell;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utilities {

	/**
	 * Whether the device has a connected network.
	 */
	public static boolean networkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
