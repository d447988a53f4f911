/* Stand-in for part of the ESP-TOUCH library (not served by any registry): only what the app calls. */
package com.espressif.iot.esptouch.util;

public class EspNetUtil {
	/** "aa:bb:cc:dd:ee:ff" to its 6 bytes. */
	public static byte[] parseBssid2bytes(String bssid) {
		String[] parts = bssid.split(":");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}
}
