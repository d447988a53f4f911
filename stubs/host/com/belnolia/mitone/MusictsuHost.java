/*
 * Stand-in for the phone that hosts the app (the start): under Robolectric it does the host's part
 * only. It installs the app's APK (so getPackageCodePath() and getPackageArchiveInfo() see it), binds
 * the app's services, plays media, runs the main looper with real time passing, launches Musictsu
 * from its LAUNCHER intent and each activity the app starts, confirms the first run's "please
 * restart" dialog and launches again, and prints what each screen shows (dialog texts, toasts;
 * the engine stand-in prints its own calls) and writes a PNG of the screen to target/screen.png.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MusictsuHost {
	public static final String APK = System.getProperty("musictsu.apk", "target/musictsu.apk");
	private static final List<String> said = new ArrayList<String>();

	/** Installs the APK as the app's code path and binds the app's BLE service as the system would; the vendor server goes up. */
	public static void install() throws Exception {
		VendorServer.up();
		// a new process: nothing left of a BLE link from an earlier run in this JVM
		ReflectionHelpers.setStaticField(BleService.class, "mBluetoothGatt", null);
		Musictsu.isConnectedBleGatt = Musictsu.FLAG_DISCOVERED = Musictsu.FLAG_AVAILABLE = false;
		Application app = RuntimeEnvironment.getApplication();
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
		return Robolectric.buildActivity(Musictsu.class, intent).setup();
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
		}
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
		for (long id = 0; id <= 64; id++) {
			DownloadManager.Request request = manager.getRequest(id);
			if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
				continue;
			}
			ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
			File file = new File(shadow.getDestination().getPath());
			file.getParentFile().mkdirs();
			try (java.io.InputStream in = new java.net.URL(shadow.getUri().toString()).openStream()) {
				java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			shadow.setTotalSize(file.length());
			shadow.setBytesSoFar(file.length());
			shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			say("downloaded " + shadow.getUri() + " to " + file);
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			done++;
		}
		return done;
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
			if (screen.contains("game view") && !screen.contains("start-up picture")) {
				say("engine running");
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				say("launch " + next.getComponent().getClassName());
				Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			}
		}
		png(controller.get(), new File("target/screen.png"));
		say("screen written to target/screen.png");
	}
}
