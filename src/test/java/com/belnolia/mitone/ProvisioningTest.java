/*
 * Drives the ESP and ESP_II Wi-Fi provisioning screens and the Wi-Fi state receiver through
 * Robolectric, against the stub engine and simulated boards. setUp fakes three scan results, sets
 * a short esptouch timeout and launches the app ready. Screens are opened from the intents the app
 * fires. started records each one so tearDown can pause, stop and destroy it, then close the
 * simulated device and board. Tests also read and set static state, such as
 * espLoginActivity_ii.wifiListData and Musictsu.inMitoneWifiConnect, so that state carries from
 * the app into the checks.
 */
package com.belnolia.mitone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolia.devices.EspBoard;
import com.belnolia.devices.PickupDevice;
import com.belnolia.esp.espLoginActivity;
import com.belnolia.esp_ii.espLoginActivity_ii;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two Wi-Fi provisioning screens and the Wi-Fi change receiver. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
	private Musictsu musictsu;
	private PickupDevice device;
	private EspBoard board;

	@Before
	public void setUp() throws Exception {
		Engine.reset("Jmsg2Cui.3=1", "getGLString.11=24:0A:C4:12:34:56", "Jmsg2Cui.20=1");
		MusictsuHost.install();
		// The property is set before the app is launched below.
		System.setProperty("esptouch.timeout", "4000");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Two networks are at 2.4 GHz (2437 and 2412 MHz) and one at 5 GHz (5180 MHz). The ESP
		// screen is expected to list only HomeWifi, leaving out the 5 GHz network and the open
		// MITONE one.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("HomeWifi", "24:0a:c4:00:00:01", "[WPA2-PSK]", -40, 2437),
				ShadowScanResult.newInstance("Home5G", "24:0a:c4:00:00:02", "[WPA2-PSK]", -40, 5180),
				ShadowScanResult.newInstance("MITONE-A1B2C3", "24:0a:c4:00:00:03", "", -40, 2412)));
		musictsu = StartupTest.launchReady().get();
	}

	@After
	public void tearDown() {
		// Destroying each screen ends its BLE thread before the simulated device is switched off
		// and the board closed.
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();	// ends the screen's BLE thread
		}
		if (device != null) {
			device.off();
		}
		if (board != null) {
			board.close();
		}
	}

	private void engineSends(int what, int arg) {
		musictsu.ControlUART(what, arg);
		MusictsuHost.run(100);
	}

	/**
	 * Musictsu is never added, since it is the activity launchReady started and it outlives each
	 * test's screens.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Opens the activity the app started last, as the system does. */
	private <T extends Activity> T started(Class<T> type) throws Exception {
		Intent intent;
		// Drains the queue of started intents and drops those for other classes, so a later call
		// cannot see them; if none match, an AssertionError names the missing screen.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				ActivityController<? extends Activity> screen = MusictsuHost.open(intent);
				if (type != Musictsu.class) {
					screens.add(screen);
				}
				return type.cast(screen.get());
			}
		}
		throw new AssertionError("the app did not start " + type.getSimpleName());
	}

	/**
	 * Polls in 50 ms steps and fails once the deadline passes with the view still not visible.
	 */
	private static void awaitVisible(View view, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (view.getVisibility() != View.VISIBLE) {
			assertTrue(System.currentTimeMillis() < end);
			MusictsuHost.run(50);
		}
	}

	private void espBoard() throws Exception {
		// The last three MAC bytes, aa bb cc, reappear in the saved device name "MITONE-AABBCC".
		// The address is loopback.
		board = new EspBoard(new byte[] {0x24, 0x0a, (byte) 0xc4, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc}, new byte[] {127, 0, 0, 1});
		board.networks.put("HomeWifi", "secret1");
	}

	private espLoginActivity openEspScreenAndConfirm(String password) throws Exception {
		engineSends(51, 0);
		engineSends(229, 0);
		// Message 229 makes the app start the ESP screen, which is opened here from its intent.
		espLoginActivity screen = started(espLoginActivity.class);
		assertEquals("HomeWifi", ((EditText) screen.findViewById(R.id.edit_wifiName)).getText().toString());
		assertEquals(Arrays.asList("HomeWifi"), ReflectionHelpers.getField(screen, "wifiListData"));
		screen.findViewById(R.id.login_next).performClick();
		// Clicking next with no password is refused with the Login1_NoInput toast.
		assertEquals(screen.getString(R.string.Login1_NoInput), ShadowToast.getTextOfLatestToast());
		EditText pwd = screen.findViewById(R.id.edit_wifiPwd);
		screen.findViewById(R.id.image_pwdIn).performClick();
		// After one click on the eye icon, the field is a password-type text field.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
		pwd.setText(password);
		screen.findViewById(R.id.login_next).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout2).getVisibility());
		screen.findViewById(R.id.tv_next2).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.Login2_sure), String.valueOf(shadowOf(confirm).getMessage()));
		// Confirming the dialog moves to layout3, where pairing runs.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MusictsuHost.run(100);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout3).getVisibility());
		return screen;
	}

	@Test
	public void espTouchPairsTheBoardSavesItAndReturnsToMusictsu() throws Exception {
		espBoard();
		espLoginActivity screen = openEspScreenAndConfirm("secret1");
		TextView result = screen.findViewById(R.id.tvSuccess);
		awaitVisible(result, 12000);
		assertEquals(screen.getString(R.string.Login3_return), result.getText().toString());
		// The board's name is saved under KeepDeviceName, and the QR picture must be a non-empty
		// file.
		assertEquals("MITONE-AABBCC", SharedPreferencesUtils.getParamUserMessage(screen, "KeepDeviceName"));
		assertTrue(new File(screen.getExternalFilesDir(null), "QR.png").length() > 0);
		result.performClick();
		// assertSame shows the running Musictsu is brought back rather than a new one.
		assertSame(musictsu, started(Musictsu.class));	// the running one comes back
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedPairingOffersAnotherTry() throws Exception {
		espBoard();
		// The board knows HomeWifi only with "secret1", so "wrong" makes the pairing fail and
		// offers another try.
		espLoginActivity screen = openEspScreenAndConfirm("wrong");
		TextView result = screen.findViewById(R.id.tvSuccess);
		awaitVisible(result, 15000);
		assertEquals(screen.getString(R.string.Login3_tryagain), result.getText().toString());
		result.performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout1).getVisibility());
		// the first try's BLE search still runs; another try stops it
		Thread first = ReflectionHelpers.getField(screen, "BleConnectThread");
		assertTrue(first.isAlive());
		// The password is still in the field, so the retry clicks straight through to the confirm
		// dialog.
		screen.findViewById(R.id.login_next).performClick();
		screen.findViewById(R.id.tv_next2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 3 s for the first thread to end.
		for (long end = System.currentTimeMillis() + 3000; first.isAlive() && System.currentTimeMillis() < end; ) {
			MusictsuHost.run(50);
		}
		assertFalse(first.isAlive());
	}

	@Test
	public void blePathSendsNameAndPasswordAndSavesTheDevice() throws Exception {
		// A PickupDevice with no EspBoard makes the pairing go over BLE.
		device = new PickupDevice("MITONE_01", "AA:BB:CC:00:33:44", PickupDevice.ESP);
		device.networks.put("HomeWifi", "secret1");
		espLoginActivity screen = openEspScreenAndConfirm("secret1");
		awaitVisible(screen.findViewById(R.id.tvSuccess), 20000);
		// The saved name is MITONE- followed by the device's address without colons.
		assertEquals("MITONE-AABBCC003344", SharedPreferencesUtils.getParamUserMessage(screen, "KeepDeviceName"));
		// In the 97-byte frame, byte 0 is 0x06, bytes 1 to 32 hold the zero-padded name (so byte 9
		// is 0 after an 8-byte name), and the password starts at byte 33.
		byte[] frame = device.received.stream().filter(f -> f.length == 97).findFirst().get();
		assertEquals(0x06, frame[0]);
		assertEquals("HomeWifi", new String(frame, 1, 8, "UTF-8"));
		assertEquals(0, frame[9]);
		assertEquals("secret1", new String(frame, 33, 7, "UTF-8"));
		assertTrue(Engine.calls().contains("Jmsg2Cui(12, 1) = 0"));
	}

	/** Connects an ESP_II board through message 56, then opens its screen through message 229. */
	private espLoginActivity_ii openBoardScreen() throws Exception {
		device = new PickupDevice("MSCORE_01", "AA:BB:CC:00:22:33", PickupDevice.ESP);
		device.networks.put("HomeWifi", "secret1");
		device.networks.put("Office", "pw");
		engineSends(56, 0);
		Engine.await("SetDeviceWifiData(0301)", 15000);	// listed its networks and joined the phone's
		engineSends(229, 0);
		return started(espLoginActivity_ii.class);
	}

	/**
	 * Checks each refusal in order: next with no row chosen gives Login4_NoInput; after the row
	 * click, layout1 shows a visible-password field; next with it empty gives Login5_NoInput. The
	 * typed password is then submitted. Row 0 is HomeWifi and row 1 is Office, which this board
	 * knows under "pw".
	 */
	private static void choose(espLoginActivity_ii screen, int row, String password) {
		screen.findViewById(R.id.tv_next2).performClick();
		assertEquals(screen.getString(R.string.Login4_NoInput), ShadowToast.getTextOfLatestToast());
		ListView list = screen.findViewById(R.id.wifilist);
		list.performItemClick(null, row, row);
		screen.findViewById(R.id.tv_next2).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout1).getVisibility());
		EditText pwd = screen.findViewById(R.id.edit_wifiPwd);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		screen.findViewById(R.id.login_next).performClick();
		assertEquals(screen.getString(R.string.Login5_NoInput), ShadowToast.getTextOfLatestToast());
		pwd.setText(password);
		screen.findViewById(R.id.login_next).performClick();
	}

	private static void awaitStatus(espLoginActivity_ii screen, int text) {
		TextView status = screen.findViewById(R.id.text_status);
		long end = System.currentTimeMillis() + 12000;
		// Compares against the resource text and, after 12 s, fails showing the status it stuck
		// on.
		while (!status.getText().toString().equals(screen.getString(text))) {
			assertTrue("status stays " + status.getText(), System.currentTimeMillis() < end);
			MusictsuHost.run(50);
		}
	}

	@Test
	public void boardScreenSendsTheChosenNetworkAndReportsSuccess() throws Exception {
		espLoginActivity_ii screen = openBoardScreen();
		choose(screen, 0, "secret1");
		awaitStatus(screen, R.string.Login5_TitleSucc);
		byte[] frame = device.received.stream().filter(f -> f.length == 97).findFirst().get();
		// On this screen the frame's command byte is 0x04, where the ESP screen's BLE path uses
		// 0x06.
		assertEquals(0x04, frame[0]);
		assertEquals("secret1", new String(frame, 33, 7, "UTF-8"));
		TextView next = screen.findViewById(R.id.login_next);
		assertEquals(screen.getString(R.string.Login5_Return), next.getText().toString());
		next.performClick();
		assertSame(musictsu, started(Musictsu.class));
	}

	@Test
	public void boardScreenReportsAWrongPasswordAndATimeout() throws Exception {
		espLoginActivity_ii screen = openBoardScreen();
		choose(screen, 1, "nope");
		awaitStatus(screen, R.string.Login5_Failed);
		// After a failure, next returns to the list in layout2.
		screen.findViewById(R.id.login_next).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout2).getVisibility());
		// Message 68 makes the screen show the timeout status.
		engineSends(68, 0);
		awaitStatus(screen, R.string.Login5_TimeOut);
		screen.findViewById(R.id.image_back2).performClick();
		assertTrue(screen.isFinishing());
	}

	private static Intent networkState(NetworkInfo.State state) {
		// Only the CONNECTED state gets the CONNECTED detailed state; every other state is given
		// DISCONNECTED.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void wifiChangesReachTheEngineAndTheDevicesNetworkIsBound() throws Exception {
		// Only calls logged after this point are searched, so earlier start-up calls cannot
		// satisfy the check.
		int before = Engine.calls().size();
		musictsu.sendBroadcast(networkState(NetworkInfo.State.DISCONNECTED));
		MusictsuHost.run(100);
		assertTrue(Engine.calls().subList(before, Engine.calls().size()).contains("Jmsg2Cui(13, 0) = 0"));

		espLoginActivity_ii.wifiListData.clear();
		// Sets up the state left after a board saw only its own network, as in the pairing test.
		espLoginActivity_ii.wifiListData.add("MITONE-A1B2C3");
		Musictsu.inMitoneWifiConnect = 1;
		musictsu.sendBroadcast(networkState(NetworkInfo.State.CONNECTED));	// still on HomeWifi
		MusictsuHost.run(100);
		WifiManager wifi = (WifiManager) musictsu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// While still on HomeWifi, the receiver adds a configuration for the device's network.
		assertEquals("\"MITONE-A1B2C3\"", wifi.getConfiguredNetworks().get(0).SSID);

		WifiInfo onDevice = ShadowWifiInfo.newInstance();
		shadowOf(onDevice).setSSID("MITONE-A1B2C3");
		// Now the phone reports being on the device's network, so the next broadcast registers a
		// network callback.
		shadowOf(wifi).setConnectionInfo(onDevice);
		musictsu.sendBroadcast(networkState(NetworkInfo.State.CONNECTED));
		MusictsuHost.run(100);
		ConnectivityManager cm = (ConnectivityManager) musictsu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Takes the first callback registered with the connectivity manager.
		ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
		callback.onAvailable(ShadowNetwork.newInstance(7));	// the system brings the device's network up
		assertEquals(0, Musictsu.inMitoneWifiConnect);
		// Once the network is available, the flag is cleared and the process is bound to that
		// network.
		assertEquals(ShadowNetwork.newInstance(7), cm.getBoundNetworkForProcess());
	}
}
