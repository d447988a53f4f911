/*
 * Mutable record of a device's name, address and rssi, without behavior.
 */
package com.belnolia.ble;

public class MitoneBleDevice {
	public String name;
	public String address;
	public int rssi;
}
