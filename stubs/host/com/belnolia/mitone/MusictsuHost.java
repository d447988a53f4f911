/*
 * Stand-in for the phone that hosts the app (the start): under Robolectric it does the host's part
 * only. It installs the app's APK (so getPackageCodePath() and getPackageArchiveInfo() see it), binds
 * the app's services, plays media, runs the main looper with real time passing, plays the GL
 * thread's part for the GameView on screen (surface created and sized, then a frame each tick),
 * launches Musictsu from its LAUNCHER intent and each activity the app starts (the running
 * singleTask Musictsu comes back for its intent), downloads for the DownloadManager, reads the
 * signing certificates of the installed APK and of archives, grants USB access to the devices the
 * manifest filters, confirms the first run's "please restart" dialog and launches again, and
 * prints what each screen shows (dialog texts, toasts; the engine stand-in prints its own calls)
 * and writes a PNG of the screen to target/screen.png.
 * Run by `mvn -Pstart test`; the tests use its helpers.
 */
package com.belnolia.mitone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.opengl.GLSurfaceView;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belnolia.ble.BleService;
import com.belnolia.vendor.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MusictsuHost {
	public static final String APK = System.getProperty("musictsu.apk", "target/musictsu.apk");
	private static final List<String> said = new ArrayList<String>();
	private static ActivityController<Musictsu> musictsu;	// the running one
	private static boolean musictsuStopped;
	private static GameView surface;	// the GameView whose surface is made, and its size
	private static int surfaceWidth, surfaceHeight;
	private static volatile boolean engineStarted;

	/** Installs the APK as the app's code path and binds the app's BLE service as the system would; the vendor server goes up. */
	public static void install() throws Exception {
		VendorServer.up();
		// a new process: nothing left of a BLE link from an earlier run in this JVM
		ReflectionHelpers.setStaticField(BleService.class, "mBluetoothGatt", null);
		Musictsu.isConnectedBleGatt = Musictsu.FLAG_DISCOVERED = Musictsu.FLAG_AVAILABLE = false;
		musictsu = null;
		surface = null;
		engineStarted = false;
		ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);	// a phone's first download is number 1
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures(new File(APK));
		String apk = new File(APK).getAbsolutePath();
		app.getApplicationInfo().sourceDir = apk;
		app.getApplicationInfo().publicSourceDir = apk;
		Object loadedApk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
		ReflectionHelpers.setField(loadedApk, "mAppDir", apk);
		BleService service = Robolectric.buildService(BleService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// the user allows what the app asks, the phone has its storage mounted and is on a home Wi-Fi
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("HomeWifi");
		shadowOf(wifi).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	/** Launches Musictsu from the LAUNCHER intent the package manager resolves. */
	public static ActivityController<Musictsu> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		say("launch " + intent.getComponent().getClassName());
		musictsuStopped = false;
		return musictsu = Robolectric.buildActivity(Musictsu.class, intent).setup();
	}

	/** Opens the activity an intent names, as the system does: Musictsu under it stops; Musictsu, singleTask, comes back with the intent if it runs. */
	public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		boolean running = musictsu != null && !musictsu.get().isDestroyed();
		if (running && info.name.equals(Musictsu.class.getName()) && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
			say("back to " + info.name);
			musictsu.newIntent(intent);
			if (musictsuStopped) {
				musictsuStopped = false;
				musictsu.restart().resume();
			}
			return musictsu;
		}
		say("launch " + info.name);
		if (running && !musictsuStopped) {
			musictsuStopped = true;
			musictsu.pause().stop();
		}
		return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
	}

	/** Runs the main looper for ms of real time, the clock going along. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			frame();
		}
	}

	/** The GL thread's part for the GameView on screen: its surface is created and sized (the renderer starts the engine), then a frame. */
	private static void frame() {
		GameView view = musictsu == null ? null : find(musictsu.get().getWindow().getDecorView(), GameView.class);
		if (view == null || !view.isShown() || view.getWidth() == 0) {
			return;
		}
		final GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
		final int width = view.getWidth(), height = view.getHeight();
		final boolean created = view == surface, sized = created && width == surfaceWidth && height == surfaceHeight;
		surface = view;
		surfaceWidth = width;
		surfaceHeight = height;
		view.queueEvent(() -> {
			if (!created) {
				renderer.onSurfaceCreated(null, null);
			}
			if (!sized) {
				renderer.onSurfaceChanged(null, width, height);
				engineStarted = true;
			}
			renderer.onDrawFrame(null);
		});
	}

	private static void say(String line) {
		if (!said.contains(line)) {
			said.add(line);
			System.out.println("[screen] " + line);
		}
	}

	/** What the activity shows now: views with text, the dialogs and the latest toast. */
	public static String show(Activity activity) {
		StringBuilder out = new StringBuilder();
		describe(activity.getWindow().getDecorView(), out);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			out.append("dialog: ").append(shadowOf(alert).getTitle()).append(" / ").append(shadowOf(alert).getMessage()).append('\n');
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast.getView() != null) {
			out.append("toast: ").append(((TextView) toast.getView().findViewById(R.id.text0)).getText()).append('\n');
		}
		for (String line : out.toString().split("\n")) {
			if (!line.isEmpty()) {
				say(line);
			}
		}
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof DialogButton) {
			DialogButton dialog = (DialogButton) view;
			out.append(dialog.buttonNum == 0 ? "start-up picture" : "dialog: " + dialog.dialogString
					+ (dialog.dialogString2.isEmpty() ? "" : " / " + dialog.dialogString2) + " [" + dialog.buttonName[0] + "]").append('\n');
		} else if (view instanceof Loading) {
			String info = ReflectionHelpers.getField(view, "infoString");
			out.append("loading: ").append(info == null ? "" : info).append('\n');
		} else if (view instanceof GameView) {
			out.append("game view\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("text: ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG. */
	public static void png(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The download manager's part: fetches each request not done yet to its destination and announces it. */
	public static int finishDownloads() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		int done = 0;
		for (long id = 1; id <= 64; id++) {
			DownloadManager.Request request = manager.getRequest(id);
			ShadowDownloadManager.ShadowRequest shadow = request == null ? null : shadowOf(request);
			if (shadow == null || shadow.getStatus() == DownloadManager.STATUS_SUCCESSFUL || shadow.getStatus() == DownloadManager.STATUS_FAILED) {
				continue;
			}
			File file = new File(shadow.getDestination().getPath());
			file.getParentFile().mkdirs();
			int status = DownloadManager.STATUS_SUCCESSFUL;
			try (InputStream in = new java.net.URL(shadow.getUri().toString()).openStream()) {
				java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			} catch (FileNotFoundException e) {	// the server has no such file
				status = DownloadManager.STATUS_FAILED;
			}
			shadow.setTotalSize(file.length());
			shadow.setBytesSoFar(file.length());
			shadow.setStatus(status);
			say((status == DownloadManager.STATUS_FAILED ? "download failed: " : "downloaded ") + shadow.getUri() + " to " + file);
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			done++;
		}
		return done;
	}

	/** The signing certificates of an APK as a phone reads them: every entry verified against them; none if an entry is unsigned or changed. */
	public static Signature[] signatures(File apk) {
		Set<Signature> found = new LinkedHashSet<Signature>();
		try (JarFile jar = new JarFile(apk, true)) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					in.readAllBytes();	// reading it through verifies it
				}
				Certificate[] certificates = entry.getCertificates();
				if (certificates == null) {
					return null;
				}
				found.add(new Signature(certificates[0].getEncoded()));
			}
		} catch (IOException | GeneralSecurityException | SecurityException e) {
			return null;
		}
		return found.isEmpty() ? null : found.toArray(new Signature[0]);
	}

	/** Plugs a USB device in: the system grants the app access when an activity of it filters USB_DEVICE_ATTACHED for the device. */
	public static void plugIn(UsbDevice device) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		boolean granted = false;
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
		for (ResolveInfo activity : pm.queryIntentActivities(attached, PackageManager.GET_META_DATA)) {
			XmlResourceParser filter = activity.activityInfo.loadXmlMetaData(pm, UsbManager.ACTION_USB_DEVICE_ATTACHED);
			for (int type = filter == null ? XmlPullParser.END_DOCUMENT : filter.next(); type != XmlPullParser.END_DOCUMENT; type = filter.next()) {
				granted |= type == XmlPullParser.START_TAG && filter.getName().equals("usb-device") && matches(filter, device);
			}
		}
		say("USB device " + device.getDeviceName() + (granted ? ", access granted" : ", no access"));
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
	}

	/** A usb-device filter's given ids match the device's; a class and subclass match the device's or one of its interfaces'. */
	private static boolean matches(XmlResourceParser filter, UsbDevice device) {
		int vendor = id(filter, "vendor-id"), product = id(filter, "product-id"), type = id(filter, "class"), subclass = id(filter, "subclass");
		if ((vendor != -1 && vendor != device.getVendorId()) || (product != -1 && product != device.getProductId())) {
			return false;
		}
		boolean matched = (type == -1 || type == device.getDeviceClass()) && (subclass == -1 || subclass == device.getDeviceSubclass());
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface in = device.getInterface(i);
			matched |= (type == -1 || type == in.getInterfaceClass()) && (subclass == -1 || subclass == in.getInterfaceSubclass());
		}
		return matched;
	}

	private static int id(XmlResourceParser filter, String name) {
		String value = filter.getAttributeValue(null, name);
		return value == null ? -1 : Integer.decode(value);
	}

	/** Taps the one button of the visible DialogButton, as a finger would. */
	public static boolean tapDialogButton(Activity activity) throws Exception {
		png(activity, new File("target/tap.png"));	// draws it, which places the button
		DialogButton dialog = find(activity.getWindow().getDecorView(), DialogButton.class);
		if (dialog == null || dialog.buttonNum != 1) {
			return false;
		}
		float x = (dialog.btnleft + dialog.btnright) / 2f, y = (dialog.btntop + dialog.btnbuttom) / 2f;
		long now = SystemClock.uptimeMillis();
		dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		dialog.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		return true;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void start() throws Exception {
		install();
		ActivityController<Musictsu> controller = launch();
		for (int second = 0; second < 10 && !controller.get().isFinishing(); second++) {
			run(1000);
			show(controller.get());
			if (ShadowDialog.getLatestDialog() == null && tapDialogButton(controller.get())) {
				say("tap [确定]");
			}
		}
		if (controller.get().isFinishing()) {
			controller.pause().stop().destroy();
			say("relaunch");
			controller = launch();
		}
		for (int second = 0; second < 10; second++) {
			run(1000);
			String screen = show(controller.get());
			if (engineStarted && screen.contains("game view") && !screen.contains("start-up picture")) {
				say("engine running");
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				open(next);
			}
		}
		png(controller.get(), new File("target/screen.png"));
		say("screen written to target/screen.png");
	}
}
