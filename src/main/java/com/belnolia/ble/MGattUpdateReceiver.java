/*
 * Translates broadcast actions about a BLE GATT link into integer codes for one registered
 * callback, and only logs the other actions. makeGattUpdateIntentFilter builds the filter this
 * receiver is registered with, and onReceive compares each incoming action string against fixed
 * names in turn. The connected, disconnected, discovered and available actions map to CONNECTED,
 * DISCONNECTED, DISCOVERED and AVAILABLE. Data-change and read-over actions only log the first
 * byte of their payload. setReceiverCallback must run before any mapped action arrives, because
 * onReceive calls the callback without a null check.
 */
package com.belnolia.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class MGattUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		byte[] tmp_byte;

		if ("com.belnolia.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
			callback.BlueLeServiceCallback(CONNECTED);
			Log.i(TAG, "get ACTION_GATT_CONNECTED ");
		} else if ("com.belnolia.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
			callback.BlueLeServiceCallback(DISCONNECTED);
			Log.i(TAG, "get ACTION_GATT_DISCONNECTED ");
		} else if ("com.belnolia.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
				.equals(action)) {
			callback.BlueLeServiceCallback(DISCOVERED);
			Log.i(TAG, "get ACTION_GATT_SERVICES_DISCOVERED ");
		} else if ("com.belnolia.bluetooth.le.ACTION_GATT_SERVICES_AVAILABLE"
				.equals(action)) {
			callback.BlueLeServiceCallback(AVAILABLE);
			Log.i(TAG, "get ACTION_GATT_SERVICES_AVAILABLE ");
		} else if ("com.belnolia.bluetooth.le.ACTION_DATA_CHANGE".equals(action)) {
			// Expects the "value" extra to hold at least one byte, since element 0 is read for the
			// log.
			tmp_byte = intent.getByteArrayExtra("value");
			Log.i(TAG, "get ACTION_DATA_CHANGE " + tmp_byte[0]);
		} else if ("com.belnolia.bluetooth.le.ACTION_READ_OVER".equals(action)) {
			tmp_byte = intent.getByteArrayExtra("value");
			Log.i(TAG, "get ACTION_READ_OVER " + tmp_byte[0]);
		} else if ("com.belnolia.bluetooth.le.ACTION_STATE_DISCONNECTED".equals(action)) {
			Log.i(TAG, "get ACTION_STATE_DISCONNECTED ");
			callback.BlueLeServiceCallback(DISCONNECTED);
		} else if ("com.belnolia.bluetooth.le.ACTION_READ_Descriptor_OVER".equals(action)) {
			Log.i(TAG, "get BLEService.ACTION_READ_Descriptor_OVER ");
		} else if ("com.belnolia.bluetooth.le.ACTION_ServicesDiscovered_OVER"
				.equals(action)) {
			Log.i(TAG, "get BLEService.ACTION_ServicesDiscovered_OVER ");
		} else if ("com.belnolia.bluetooth.le.ACTION_STATE_CONNECTED".equals(action)) {
			Log.i(TAG, "get BLEService.ACTION_STATE_CONNECTED ");
		} else if ("com.belnolia.bluetooth.le.ACTION_WRITE_OVER".equals(action)) {
			Log.i(TAG, "get BLEService.ACTION_WRITE_OVER ");
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			final BluetoothDevice mDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.i(TAG, "get BLEService.ACTION_BOND_STATE_CHANGED ");
			if (BluetoothDevice.BOND_BONDED != mDevice.getBondState())
				mDevice.getBondState();
		} else if ("com.belnolia.bluetooth.le.DEVICE_DOES_NOT_SUPPORT_UART".equals(action)) {
			Log.i(TAG, "get BLEService.DEVICE_DOES_NOT_SUPPORT_UART ");
		}
	}

	private static final String TAG = "mGattReceiver";
	/**
	 * Codes passed to BlueLeServiceCallback, numbered 1 to 4; onReceive never sends any other
	 * value.
	 */
	public static final int CONNECTED = 1;
	public static final int DISCONNECTED = 2;
	public static final int DISCOVERED = 3;
	public static final int AVAILABLE = 4;
	private ReceiverCallback callback;

	public interface ReceiverCallback {
		abstract void BlueLeServiceCallback(int code);
	}

	/**
	 * Holds a single callback, so a later call replaces the earlier one.
	 */
	public void setReceiverCallback(ReceiverCallback callback) {
		this.callback = callback;
	}

	public static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.belnolia.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter
				.addAction("com.belnolia.bluetooth.le.ACTION_GATT_SERVICES_AVAILABLE");

		intentFilter
				.addAction("com.belnolia.bluetooth.le.ACTION_ServicesDiscovered_OVER");
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_DATA_CHANGE");
		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_READ_OVER");
		// ACTION_RSSI_READ passes this filter but matches no branch in onReceive, so it is
		// received and ignored.
		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_RSSI_READ");
		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_STATE_CONNECTED");
		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_STATE_DISCONNECTED");
		intentFilter.addAction("com.belnolia.bluetooth.le.ACTION_WRITE_OVER");
		return intentFilter;
	}
}
