/*
 * Stand-in for the BLE pickup device (a device, not rebuilt): it advertises under its name while
 * the app scans, accepts the app's GATT connection with the ESP, DLG or JIELI service, and answers
 * the app's frames the way BleService's parsing expects. Built on Robolectric's Bluetooth shadows:
 * its thread delivers scan results and connects, and it sits between the GATT client and the app's
 * callback to take each written frame and notify its answer.
 * ESP service (the MITONE and MSCORE boards): 0x01 gets 0x01 (still searching) the first time, then
 * the 0x02 list of the networks it sees; the 97-byte 0x04 (name, password) frame gets 0x04 with its MAC, then 0x03 0x01 when the
 * password is right, 0x03 0x00 when not; the 97-byte 0x06 frame gets [0x01][6][MAC] (result,
 * length, payload) when it could join, [0x02][0] when not; 0x05 + name gets 0x03 0x01 for a known
 * network, 0x05 for another; 0x06 gets 0x06 0x02; 0x07 gets 0x07; 0x08 gets 0x08 and a 3-byte delta.
 * DLG and JIELI services (the keyboard pickups): each 0xff … 0xfe or 0xfd … 0xfc frame is answered
 * with the same frame, which the app hands to the engine.
 */
package com.belnolia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PickupDevice {
	public static final String[] ESP = {"0be217e9-d3a5-428f-a009-31fa6831b9c5", "670b5b89-e5f0-464c-8d0f-2fd91d15f676", "3216f2a6-8522-4855-bf75-0ef063789ea0"};
	public static final String[] DLG = {"0783b03e-8535-b5a0-7140-a304d2495cb7", "0783b03e-8535-b5a0-7140-a304d2495cb8", "0783b03e-8535-b5a0-7140-a304d2495cba"};
	public static final String[] JIELI = {"0000ae00-0000-1000-8000-00805f9b34fb", "0000ae02-0000-1000-8000-00805f9b34fb", "0000ae01-0000-1000-8000-00805f9b34fb"};
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String name;
	public final String address;
	public final byte[] mac;
	private final String[] service;
	public int rssi = -50;
	/** the MTU it grants */
	public int mtu = 185;
	/** the Wi-Fi networks it sees, name to password */
	public final Map<String, String> networks = new LinkedHashMap<String, String>();
	/** every frame the app wrote, in order */
	public final List<byte[]> received = new ArrayList<byte[]>();
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic rx;
	private volatile boolean on = true;
	private boolean searched = false;

	public PickupDevice(String name, String address, String[] service) {
		this.name = name;
		this.address = address;
		this.service = service;
		String[] parts = address.split(":");
		mac = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			mac[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		Thread thread = new Thread(this::live, "pickup " + name);
		thread.setDaemon(true);
		thread.start();
	}

	public void off() {
		on = false;
	}

	private void live() {
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		while (on) {
			try {
				Thread.sleep(50);
				if (adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
					for (ScanCallback scan : new ArrayList<ScanCallback>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
						scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, System.nanoTime()));
					}
				}
				List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
				BluetoothGatt newest = gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
				if (newest != null && newest != gatt && !shadowOf(newest).isClosed()) {
					accept(newest);
				}
			} catch (Exception e) {
				if (on) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Offers the service to a new GATT client and reports the connection. */
	private void accept(BluetoothGatt client) {
		gatt = client;
		ShadowBluetoothGatt shadow = shadowOf(client);
		BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(UUID.fromString(service[1]), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		rx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(service[2]),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		gattService.addCharacteristic(rx);
		gattService.addCharacteristic(tx);
		shadow.addDiscoverableService(gattService);
		shadow.allowCharacteristicNotification(rx);
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onMtuChanged(BluetoothGatt g, int requested, int status) {
				app.onMtuChanged(g, Math.min(requested, mtu), status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] frame = c.getValue().clone();
				received.add(frame);
				app.onCharacteristicWrite(g, c, status);
				for (byte[] answer : answer(frame)) {
					notifyApp(answer);
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				app.onCharacteristicChanged(g, c);
			}
		});
		shadow.notifyConnection(address);
	}

	/** Sends a notification on rx, as the device does. */
	public void notifyApp(byte[] value) {
		rx.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
	}

	/** Drops the link, as a device going out of range does. */
	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(address);
	}

	private static String text(byte[] frame, int from, int length) {
		int end = from;
		while (end < from + length && end < frame.length && frame[end] != 0) {
			end++;
		}
		return new String(frame, from, end - from, StandardCharsets.UTF_8);
	}

	List<byte[]> answer(byte[] frame) {
		List<byte[]> answers = new ArrayList<byte[]>();
		if (service != ESP) {
			answers.add(frame);
			return answers;
		}
		switch (frame[0]) {
		case 0x01:
			if (!searched) {	// still looking for networks: the app asks again
				searched = true;
				answers.add(new byte[] {0x01});
				break;
			}
			byte[] list = new byte[2 + 32 * networks.size()];
			list[0] = 0x02;
			list[1] = (byte) networks.size();
			int slot = 0;
			for (String network : networks.keySet()) {
				byte[] bytes = network.getBytes(StandardCharsets.UTF_8);
				System.arraycopy(bytes, 0, list, 2 + 32 * slot++, Math.min(32, bytes.length));
			}
			answers.add(list);
			break;
		case 0x04: {
			boolean right = frame.length == 97 && text(frame, 33, 64).equals(networks.get(text(frame, 1, 32)));
			answers.add(withMac(0x04));
			answers.add(new byte[] {0x03, (byte) (right ? 0x01 : 0x00)});
			break;
		}
		case 0x05:
			answers.add(networks.containsKey(text(frame, 1, 32)) ? new byte[] {0x03, 0x01} : new byte[] {0x05});
			break;
		case 0x06:
			if (frame.length == 97) {
				boolean right = text(frame, 33, 64).equals(networks.get(text(frame, 1, 32)));
				answers.add(right ? withMac(0x01) : new byte[] {0x02, 0x00});
			} else {
				answers.add(new byte[] {0x06, 0x02});
			}
			break;
		case 0x07:
			answers.add(new byte[] {0x07});
			break;
		case 0x08:
			answers.add(new byte[] {0x08, 12, 0, 0});
			break;
		default:
			break;
		}
		return answers;
	}

	private byte[] withMac(int code) {
		byte[] answer = Arrays.copyOf(new byte[] {(byte) code, (byte) mac.length}, 2 + mac.length);
		System.arraycopy(mac, 0, answer, 2, mac.length);
		return answer;
	}
}
