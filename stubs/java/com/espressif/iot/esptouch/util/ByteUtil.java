/* Stand-in for part of the ESP-TOUCH library (not served by any registry): only what the app calls. */
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

public class ByteUtil {
	public static byte[] getBytesByString(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
