/* Stand-in for part of the ESP-TOUCH library (not served by any registry): only what the app calls. */
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
	boolean isSuc();

	boolean isCancelled();

	/** The device's BSSID as 12 hex digits. */
	String getBssid();

	InetAddress getInetAddress();
}
