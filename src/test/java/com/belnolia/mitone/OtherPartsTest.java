package com.belnolia.mitone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 8 and 28-31: the QR text, storage, battery and boot, and the helpers other code calls. */
@RunWith(RobolectricTestRunner.class)
public class OtherPartsTest {
	@Before
	public void setUp() throws Exception {
		Engine.reset("Jmsg2Cui.3=1", "getGLString.11=24:0A:C4:12:34:56");
		MusictsuHost.install();
	}

	@Test
	public void storageIsReportedAtStartAndOnMountUntilDestroyed() throws Exception {
		ActivityController<Musictsu> controller = StartupTest.launchReady();
		String storage = "DeviceAdd(" + android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + ")";
		assertEquals(1, Engine.count(storage));
		Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb"));
		controller.get().sendBroadcast(mounted);
		MusictsuHost.run(100);
		assertEquals(2, Engine.count("DeviceStart()"));
		assertEquals(2, Engine.count("DeviceEnd()"));
		controller.pause().stop().destroy();
		RuntimeEnvironment.getApplication().sendBroadcast(mounted);
		MusictsuHost.run(100);
		assertEquals(2, Engine.count("DeviceStart()"));
	}

	@Test
	public void lowBatteryWarnsUnlessCharging() throws Exception {
		ActivityController<Musictsu> controller = StartupTest.launchReady();
		ShadowToast.reset();
		Intent half = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100);
		controller.get().sendBroadcast(half);
		Intent charging = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100)
				.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
		controller.get().sendBroadcast(charging);
		MusictsuHost.run(100);
		assertFalse(ShadowToast.showedCustomToast("电量有点低了，休息一会儿，充个电吧~", R.id.text0));
		controller.get().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
		MusictsuHost.run(100);
		assertTrue(ShadowToast.showedCustomToast("电量有点低了，休息一会儿，充个电吧~", R.id.text0));
	}

	@Test
	public void bootBroadcastReachesTheBootReceiver() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(boot));
	}

	@Test
	public void qrTextIsOpensslCompatible() throws Exception {
		String secret = OpensslCrypt.encrypt("vendor_mitone<MAC>24:0A:C4:12:34:56");
		File in = File.createTempFile("qrtext", ".txt");
		Files.write(in.toPath(), secret.getBytes(StandardCharsets.US_ASCII));
		Process openssl = new ProcessBuilder("openssl", "enc", "-d", "-aes-256-cbc", "-a", "-A", "-pass", "pass:belnolia", "-in", in.getPath())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String text = new String(openssl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, openssl.waitFor());
		assertEquals("vendor_mitone<MAC>24:0A:C4:12:34:56", text);
	}

	@Test
	public void onlyTheLatestToastIsKept() {
		Toast first = BelnoliaToast.makeText(RuntimeEnvironment.getApplication(), "one", Toast.LENGTH_LONG);
		first.show();
		BelnoliaToast.makeText(RuntimeEnvironment.getApplication(), "two", Toast.LENGTH_LONG).show();
		assertTrue(shadowOf(first).isCancelled());
	}

	@Test
	public void statusBarTakesTheSavedUserColour() throws Exception {
		ActivityController<Musictsu> controller = StartupTest.launchReady();
		ChangeStyleColorUtils.setStatusColor(controller.get());
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorThemeDefault), controller.get().getWindow().getStatusBarColor());
	}

	@Test
	public void fileExtensions() {
		assertEquals("jpg", MiscUtil.getFileExtension("photo.JPG"));
		assertEquals("gz", MiscUtil.getFileExtension("a.tar.gz"));
		assertEquals("", MiscUtil.getFileExtension("README"));
	}
}
