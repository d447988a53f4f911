package com.belnolia.mitone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The QR text, storage, battery and boot, and the helpers other code calls. */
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
	public void bootReceiverAndMonitorServiceAreDeclared() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(boot));
		Intent monitor = new Intent(RuntimeEnvironment.getApplication(), Monitor.class);
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveService(monitor, 0) != null);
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
	public void statusBarTakesTheSavedUserColourOrTheGivenOne() throws Exception {
		ActivityController<Musictsu> controller = StartupTest.launchReady();
		ChangeStyleColorUtils.setStatusColor(controller.get());
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.colorThemeDefault), controller.get().getWindow().getStatusBarColor());
		ChangeStyleColorUtils.setStatusColor(controller.get(), 0xFF336699);
		assertEquals(0xFF336699, controller.get().getWindow().getStatusBarColor());
	}

	@Test
	public void fileSizeCountsPastTwoGigabytes() throws Exception {
		File video = File.createTempFile("video", ".mp4");
		try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
			file.setLength(3L << 30);	// sparse: takes no room on disk
		}
		assertEquals(String.format("%.2fGB", 3.0), MiscUtil.GetFileSize(video));
		video.delete();
	}

	@Test
	public void openingAPackageThatIsNotInstalledStartsNothing() throws Exception {
		Musictsu musictsu = StartupTest.launchReady().get();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		Musictsu.OpenAPK(musictsu, "com.example.absent", "", 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(musictsu.isFinishing());
	}

	@Test
	public void fileExtensions() {
		assertEquals("jpg", MiscUtil.getFileExtension("photo.JPG"));
		assertEquals("gz", MiscUtil.getFileExtension("a.tar.gz"));
		assertEquals("", MiscUtil.getFileExtension("README"));
	}

	/** A USB device with one interface of the given class and subclass and two endpoints of the given type and packet size. */
	private static UsbDevice usbDevice(int vendor, int product, int type, int subclass, int transfer, int packetSize) {
		UsbEndpoint in = new UsbEndpoint(0x81, transfer, packetSize, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, transfer, packetSize, 0);
		UsbInterface midi = new UsbInterface(0, 0, "MIDI", type, subclass, 0);
		midi.setEndpoints(new Parcelable[] {in, out});
		UsbConfiguration config = new UsbConfiguration(1, "MIDI", 0, 50);
		config.setInterfaces(new Parcelable[] {midi});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "Maker", "Keys", "1.0",
				new UsbConfiguration[] {config}, "1", false, false, true, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
	}

	@Test
	public void usbMidiKeyboardIsOpenedReadWrittenAndFreed() throws Exception {
		// a high-speed device: 512-byte bulk packets
		MusictsuHost.plugIn(usbDevice(0x1234, 0x5678, 1, 3, UsbConstants.USB_ENDPOINT_XFER_BULK, 512));	// the manifest's USB filter gets the app access
		ActivityController<Musictsu> controller = StartupTest.launchReady();
		assertTrue(Engine.calls().contains("setMidi(3)"));
		assertTrue(BelnoliaHID.isConnected());

		byte[] packet = new byte[512];
		System.arraycopy(new byte[] {0x09, (byte) 0x90, 60, 100, 0x08, (byte) 0x80, 60, 0}, 0, packet, 0, 8);
		shadowOf(BelnoliaHID.m_UsbConnection).writeIncomingData(packet);
		byte[] read = new byte[64];
		int n = 0;
		for (long end = System.currentTimeMillis() + 2000; n == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			n = BelnoliaHID.ReadMidiProc(read, 6);
		}
		assertEquals(6, n);
		assertEquals(2, BelnoliaHID.ReadMidiProc(read, 64));	// the rest of the second group
		assertEquals(0, read[1]);

		assertEquals(4, BelnoliaHID.WriteMidiProc(new byte[] {0x09, (byte) 0x90, 64, 90}, 4));
		byte[] sent = new byte[512];
		shadowOf(BelnoliaHID.m_UsbConnection).readOutgoingData(sent);
		assertEquals(64, sent[2]);
		assertEquals(0, sent[4]);

		controller.pause().stop().destroy();
		assertFalse(BelnoliaHID.isConnected());
		// Robolectric's USB request reads a pipe, which turns the free's interrupt into an
		// exception and clears it; on a phone the flag stays set and the read thread ends.
		Thread reader = ReflectionHelpers.getStaticField(BelnoliaHID.class, "mThreadReadMidi");
		reader.interrupt();
		reader.join(2000);
		assertFalse(reader.isAlive());
	}

	/** The HID keyboard's side: answers the app's version request with reply once the app has opened it. */
	private static void hidAnswers(byte[] reply) {
		android.hardware.usb.UsbRequest before = BelnoliaHID.m_UsbRequest_in;
		new Thread(() -> {
			for (long end = System.currentTimeMillis() + 5000; BelnoliaHID.m_UsbRequest_in == before && System.currentTimeMillis() < end; ) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
			shadowOf(BelnoliaHID.m_UsbConnection).writeIncomingData(reply);
		}).start();
	}

	@Test
	public void hidKeyboardOpensOnItsVersionReplyAndNotWithout() throws Exception {
		MusictsuHost.plugIn(usbDevice(0xF814, 0xD101, 3, 0, UsbConstants.USB_ENDPOINT_XFER_INT, 64));
		byte[] version = new byte[64];
		System.arraycopy(new byte[] {0x13, '2', '.', '1'}, 0, version, 0, 4);
		hidAnswers(version);
		ActivityController<Musictsu> controller = StartupTest.launchReady();
		assertEquals(1, Engine.count("setMidi(16)"));
		assertTrue(BelnoliaHID.isConnected());
		controller.pause().stop().destroy();
		hidAnswers(new byte[64 * 10]);	// ten replies, none a version
		StartupTest.launchReady();
		assertEquals(1, Engine.count("setMidi(16)"));
		assertFalse(BelnoliaHID.isConnected());
	}

	@Test
	public void audioTheEngineAsksFor() throws Exception {
		StartupTest.launchReady();
		BelnoliaGameLib.StopAuioTrack();
		BelnoliaGameLib.InitAudioTrack();
		assertEquals(4096, BelnoliaGameLib.audioCB(new byte[4096], 0, 4096));
		BelnoliaGameLib.InitAudioRecordThread();
		BelnoliaGameLib.Recordthread.join(2000);
		assertTrue(BelnoliaGameLib.audioRecordJava != null);
		File sound = new File(Musictsu.ASSETS_DEST, "click.mp3");
		Files.write(sound.toPath(), new byte[] {0});
		int first = BelnoliaGameLib.jmpAdd(sound.getPath());
		assertEquals(first + 1, BelnoliaGameLib.jmpAdd(sound.getPath()));
		BelnoliaGameLib.jmpPlay(first);
		assertTrue(BelnoliaGameLib.s_jmplayer.getPlayer(first).isPlaying());
		BelnoliaGameLib.jmpRemove(first);
		assertEquals(null, BelnoliaGameLib.s_jmplayer.getPlayer(first));
		assertTrue(BelnoliaGameLib.s_jmplayer.getPlayer(first + 1) != null);
	}
}
