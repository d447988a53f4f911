/*
 * Checks, under Robolectric, how the launched Musictsu activity finds simulated pickup devices
 * over BLE, connects to them and exchanges frames with them. Each test starts from a reset stub
 * engine with canned answers. It injects control messages through ControlUART and lets the host
 * loop run, then checks the frames each PickupDevice recorded and the calls the Engine stub
 * logged. The ESP_II tests share connectBoard, which creates a board and waits until it has been
 * queried. The PickupDevice kept in the field is switched off after every test.
 */
package com.belnolia.mitone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnolia.ble.BleService;
import com.belnolia.devices.PickupDevice;
import com.belnolia.esp_ii.espLoginActivity_ii;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Finding, connecting and talking to the pickup device over BLE. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	private Musictsu musictsu;
	private PickupDevice device;

	@Before
	public void setUp() throws Exception {
		// Each entry gives the stub engine a canned answer for one call. The GetDeviceAuth value
		// reappears as the middle six bytes of the first frame checked in the keyboard test.
		Engine.reset("Jmsg2Cui.3=1", "getGLString.11=24:0A:C4:12:34:56", "GetDeviceAuth=a1b2c3d4e5f6", "Jmsg2Cui.16=1");
		// The host must be installed before launchReady, which creates the resource marker so the
		// first-launch release path is skipped, then waits until the game view exists.
		MusictsuHost.install();
		musictsu = StartupTest.launchReady().get();
	}

	@After
	public void tearDown() {
		// Only the field device is switched off here, so tests that create further devices switch
		// those off themselves.
		if (device != null) {
			device.off();
		}
	}

	/**
	 * Delivers a control message as the engine would, then runs the host loop for 100 ms so the
	 * work posted in response has happened before the caller asserts.
	 */
	private void engineSends(int what, int arg) {
		musictsu.ControlUART(what, arg);
		MusictsuHost.run(100);
	}

	/**
	 * Takes ints so bytes above 0x7f can be written as plain literals; for example, 0xff is
	 * narrowed to (byte) -1. A frame counts only if it equals a received frame in length and
	 * content, and an empty received list gives false.
	 */
	static boolean got(PickupDevice device, int... frame) {
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			bytes[i] = (byte) frame[i];
		}
		for (byte[] received : device.received) {
			if (Arrays.equals(received, bytes)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void keyboardPickupIsFoundAuthenticatedAndStarted() throws Exception {
		engineSends(52, 0);
		device = new PickupDevice("MT_EPIANO_01", "AA:BB:CC:00:11:22", PickupDevice.JIELI);
		new PickupDevice("MITONE_02", "AA:BB:CC:00:11:33", PickupDevice.JIELI).off();
		engineSends(48, 0);
		// The connection has completed once the app reports this device's address through
		// setGLString. The wait is up to 15 s.
		Engine.await("setGLString(15, AA:BB:CC:00:11:22)", 15000);
		// The bytes a1 through f6 come from the GetDeviceAuth answer set in setUp, wrapped in a
		// fixed header and trailer. The next assertion shows the same frame handed to the engine
		// as hex.
		assertTrue(got(device, 0xff, 0x47, 0x54, 0x41, 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6, 0xfe));
		assertTrue(Engine.calls().contains("SetDeviceBtData(ff475441a1b2c3d4e5f6fe)"));
		assertTrue(got(device, 0xff, 0x47, 0x54, 0x56, 0xfe));
		assertTrue(got(device, 0xff, 0x47, 0x54, 0x4d, 0xfe));
		assertTrue(got(device, 0xff, 0x47, 0x54, 0x42, 0xfe));
		assertTrue(Engine.calls().contains("Jmsg2Cui(18, 0) = 0"));
	}

	/** Connects an ESP_II board through message 56 and waits until it listed its networks. */
	private void connectBoard(String... networks) throws Exception {
		device = new PickupDevice("MSCORE_01", "AA:BB:CC:00:22:33", PickupDevice.ESP);
		for (String network : networks) {
			device.networks.put(network, "secret1");
		}
		engineSends(56, 0);
		long end = System.currentTimeMillis() + 15000;
		// Polls in 50 ms steps until the board has received a one-byte 0x01 frame and at least two
		// frames in all, failing with the message once 15 s pass.
		while (!got(device, 0x01) || device.received.size() < 2) {
			assertTrue("the board was never asked for its networks twice", System.currentTimeMillis() < end);
			MusictsuHost.run(50);
		}
		// The extra 300 ms lets the app handle the board's replies before tests read wifiListData.
		MusictsuHost.run(300);
	}

	@Test
	public void boardListsItsNetworksAndJoinsTheKnownOne() throws Exception {
		connectBoard("HomeWifi", "Office");
		assertEquals(Arrays.asList("HomeWifi", "Office"), espLoginActivity_ii.wifiListData);
		assertTrue(Engine.calls().contains("Jmsg2Cui(27, 2) = 0"));
		// the app asked it to join the phone's network by name, which it knows
		byte[] join = new byte[33];
		// The join frame is 33 bytes: command 0x05 then the name in UTF-8, zero-padded; "HomeWifi"
		// fills bytes 1 to 8 and bytes 9 to 32 stay zero.
		join[0] = 0x05;
		System.arraycopy("HomeWifi".getBytes("UTF-8"), 0, join, 1, 8);
		assertTrue(device.received.stream().anyMatch(f -> Arrays.equals(f, join)));
		Engine.await("Jmsg2Cui(12, 1) = 0", 3000);
		assertTrue(Engine.calls().contains("SetDeviceWifiData(0301)"));
	}

	@Test
	public void boardSeeingOnlyItsOwnNetworkMakesThePhoneJoinIt() throws Exception {
		connectBoard("MITONE-A1B2C3");
		Engine.await("Jmsg2Cui(27, 1) = 0", 3000);
		MusictsuHost.run(200);
		// inMitoneWifiConnect is static, so it is visible here without a reference to the
		// activity.
		assertEquals(1, Musictsu.inMitoneWifiConnect);
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) musictsu.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
		// WifiConfiguration stores an SSID in double quotes, hence the escaped quotes.
		assertEquals("\"MITONE-A1B2C3\"", wifi.getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void boardSeeingNoNetworkSaysSo() throws Exception {
		connectBoard();
		// With no networks added, the board reports none and the list stays empty; the toast is
		// checked after a further 200 ms.
		assertTrue(espLoginActivity_ii.wifiListData.isEmpty());
		MusictsuHost.run(200);
		assertTrue(org.robolectric.shadows.ShadowToast.showedCustomToast("MITONE 设备未找到任何WIFI，请检查路由器!", R.id.text0));
	}

	@Test
	public void commandsWriteTheirFrames() throws Exception {
		connectBoard("HomeWifi");
		engineSends(50, 0);
		// got searches every frame received so far, so these checks prove each frame was written
		// but not the order.
		assertTrue(got(device, 0xff, 0x47, 0x54, 0x43, 0xfe));
		engineSends(53, 0);
		assertTrue(got(device, 0xfd, 'y', 0xfc));
		engineSends(54, 0);
		assertTrue(got(device, 0xff, 0x47, 0x54, 0x4d, 0xfe));
		engineSends(67, 0);
		assertTrue(got(device, 0x07));
		engineSends(66, 0);
		assertTrue(got(device, 0x06));
		// the board's record ACK makes the app ask for the delta time (70), which the board answers
		Engine.await("Jmsg2Cui(26, 12) = 0", 3000);
		assertTrue(got(device, 0x08));
		engineSends(55, 0);
		assertTrue(Engine.calls().contains("Jmsg2Cui(27, 0) = 0"));
		engineSends(49, 0);
		assertTrue(Engine.calls().contains("Jmsg2Cui(19, 0) = 0"));
		// After message 49 the service reports Bluetooth as closed.
		assertFalse(Musictsu.mBluetoothLeService.BluetoothIsOpened());
	}

	@Test
	public void wifiNameAndPasswordMustFitTheirSlotsInBytes() throws Exception {
		connectBoard("HomeWifi");
		BleService service = Musictsu.mBluetoothLeService;
		// Each name slot is 32 bytes, and these 11 CJK characters take 3 UTF-8 bytes each, 33 in
		// all; the 97-byte frame leaves bytes 33 to 96, 64 bytes, for the password, which 72 bytes
		// exceed.
		assertFalse(service.SetWifiNamePassword("一二三四五六七八九十甲", "secret1"));	// 11 characters, 33 bytes
		assertFalse(service.SetWifiNamePassword("HomeWifi", "密码密码密码密码密码密码密码密码密码密码密码密码"));	// 24 characters, 72 bytes
		// No 97-byte frame reached the board, so both calls refused before writing.
		assertFalse(device.received.stream().anyMatch(f -> f.length == 97));
	}

	@Test
	public void notificationsAreParsedByMode() throws Exception {
		connectBoard("HomeWifi");
		BleService service = Musictsu.mBluetoothLeService;
		// ESP_II: the list is capped by whole 32-byte slots, whatever the count says
		byte[] list = new byte[2 + 32 + 10];
		list[0] = 0x02;
		list[1] = 5;
		System.arraycopy("Cafe".getBytes("UTF-8"), 0, list, 2, 4);
		device.notifyApp(list);
		assertEquals(Arrays.asList("Cafe"), espLoginActivity_ii.wifiListData);
		device.notifyApp(new byte[] {0x04, 7, 1, 2});	// MAC frame longer than its payload
		// The declared length 7 exceeds the two bytes that follow, so no result is stored.
		assertNull(service.getWriteResultByte());
		device.notifyApp(new byte[] {0x04, 2, 0x0a, (byte) 0xb1});
		assertArrayEquals(new byte[] {0x0a, (byte) 0xb1}, service.getWriteResultByte());
		// ESP: [result][length][payload]
		service.setBleMode(0);
		device.notifyApp(new byte[] {0x01, 3, 9, 9});
		// Declared length 3 but only two payload bytes gives result 0; the next frame, whose
		// length matches, gives 1 and its payload.
		assertEquals(0, service.getWriteResultInt());
		device.notifyApp(new byte[] {0x01, 2, 9, 8});
		assertEquals(1, service.getWriteResultInt());
		assertArrayEquals(new byte[] {9, 8}, service.getWriteResultByte());
		// DLG: straight to the engine
		service.setBleMode(1);
		// The bytes reach the engine as the hex string "1122".
		device.notifyApp(new byte[] {0x11, 0x22});
		assertTrue(Engine.calls().contains("SetDeviceBtData(1122)"));
	}

	@Test
	public void scanKeepsOnlyThisModesNamesAboveTheRssiFloor() throws Exception {
		BleService service = Musictsu.mBluetoothLeService;
		service.openBluetooth();
		service.setBleMode(2);
		// The floor is strict: the device at -70 is dropped and the one at -69 is kept. The ESP
		// device at -40 is dropped despite its signal because its name does not belong to mode 2.
		service.setCheckRssi(-70);
		device = new PickupDevice("MT_EPIANO_A", "AA:BB:CC:00:00:01", PickupDevice.JIELI);
		device.rssi = -70;
		// weak stays in the device field, so tearDown switches it off; strong and other are
		// switched off in the test.
		PickupDevice weak = device;
		PickupDevice strong = new PickupDevice("MT_EPIANO_B", "AA:BB:CC:00:00:02", PickupDevice.JIELI);
		strong.rssi = -69;
		PickupDevice other = new PickupDevice("MITONE_C", "AA:BB:CC:00:00:03", PickupDevice.ESP);
		other.rssi = -40;
		service.SearchMitoneDevice();
		MusictsuHost.run(300);
		strong.off();
		other.off();
		assertEquals(1, service.getMitoneDevicesList().size());
		assertEquals("MT_EPIANO_B", service.getMitoneDevicesList().get(0).name);
	}

	@Test
	public void aBoardThatGrantsAnotherMtuNeverBecomesReadyAndIsSearchedAgain() throws Exception {
		engineSends(51, 0);
		device = new PickupDevice("MITONE_01", "AA:BB:CC:00:33:44", PickupDevice.ESP);
		device.mtu = 23;
		engineSends(48, 0);
		long end = System.currentTimeMillis() + 25000;
		// A second GATT connection recorded for the address shows the app searched and connected
		// again after the 23-byte MTU; the wait is up to 25 s.
		while (countGatts() < 2) {
			assertTrue("never searched again", System.currentTimeMillis() < end);
			MusictsuHost.run(100);
		}
		assertFalse(Musictsu.FLAG_AVAILABLE);
		// With the device never ready, writeBle refuses to send.
		assertFalse(BleService.writeBle(new byte[] {1}, false));
	}

	private int countGatts() {
		android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) musictsu.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
		// Counts the GATT connections Robolectric recorded for the field device's address.
		return org.robolectric.Shadows.shadowOf(adapter.getRemoteDevice(device.address)).getBluetoothGatts().size();
	}
}
