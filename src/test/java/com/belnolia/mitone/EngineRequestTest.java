package com.belnolia.mitone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** Keys, pause and resume, and what the running engine asks of Musictsu. */
@RunWith(RobolectricTestRunner.class)
public class EngineRequestTest {
	private ActivityController<Musictsu> controller;
	private Musictsu musictsu;

	@Before
	public void setUp() throws Exception {
		Engine.reset("Jmsg2Cui.3=1", "getGLString.11=24:0A:C4:12:34:56");
		MusictsuHost.install();
		controller = StartupTest.launchReady();
		musictsu = controller.get();
		Engine.await("Jmsg2Cui(3, 0) = 1", 3000);
	}

	private void engineSends(int what, int arg) {
		musictsu.ControlUART(what, arg);
		MusictsuHost.run(100);
	}

	private static String lastToast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text0)).getText().toString();
	}

	@Test
	public void keysGoToTheEngineAndDoubleBackExits() throws Exception {
		musictsu.onKeyDown(KeyEvent.KEYCODE_5, null);
		Engine.await("queueIMEEvent(5)", 2000);
		musictsu.onKeyDown(KeyEvent.KEYCODE_DEL, null);
		Engine.await("queueKeyEvent(8, 0)", 2000);
		musictsu.onKeyDown(KeyEvent.KEYCODE_ENTER, null);
		Engine.await("queueKeyEvent(66, 0)", 2000);
		musictsu.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		Engine.await("queueKeyEvent(4, 0)", 2000);
		int volumes = Engine.count("Jmsg2Cui(8, ");
		assertTrue(musictsu.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		assertEquals(volumes + 1, Engine.count("Jmsg2Cui(8, "));

		engineSends(187, 0);
		assertEquals("连续按两次可以退出陪练精灵！", lastToast());
		Engine.answer("Jmsg2Cui.4", "1");
		assertTrue(musictsu.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertTrue(musictsu.isFinishing());
	}

	@Test
	public void pauseStopsAudioAndResumeGreetsByTheHour() {
		controller.pause();
		assertTrue(Engine.calls().contains("Jmsg2Cui(12, 0) = 0"));
		assertNull(BelnoliaGameLib.audioTrackJava);
		controller.resume();
		assertTrue(Engine.calls().contains("Jmsg2Cui(0, 1) = 0"));
		assertNotNull(BelnoliaGameLib.audioTrackJava);
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		String greeting = h < 4 ? "晚上好" : h < 11 ? "早上好" : h < 14 ? "中午好" : h < 18 ? "下午好" : "晚上好";
		assertEquals(greeting + "，一天愉快，欢迎使用<陪练精灵>！", lastToast());
	}

	@Test
	public void hintsTuningAndTeacherToasts() {
		engineSends(170, 3);
		assertEquals("购买成功!", lastToast());
		engineSends(171, -12);
		assertEquals("音准偏差： -12 音分", lastToast());
		engineSends(171, 0);
		assertEquals("音准准确", lastToast());
		engineSends(171, 51);
		assertEquals("音准准确", lastToast());
		engineSends(172, 7);
		assertEquals("7", lastToast());
	}

	@Test
	public void softKeyboardUrlSpinnerAndPickupHint() throws Exception {
		engineSends(10, 1);
		assertTrue(musictsu.mView.imeFlag);
		Engine.answer("getUrl", "http://api.vendor.example/help");
		engineSends(11, 0);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (browser != null && !Intent.ACTION_VIEW.equals(browser.getAction())) {
			browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals("http://api.vendor.example/help", browser.getDataString());
		engineSends(24, 0);
		assertTrue(musictsu_aloading().popupWindowLoading.isShowing());
		engineSends(21, 0);
		assertFalse(musictsu_aloading().popupWindowLoading.isShowing());
		engineSends(40, 0);
		assertEquals("请连接拾音设备！", lastToast());
		assertTrue(MusictsuHost.show(musictsu).contains("loading: "));
		MusictsuHost.run(3500);
		assertFalse(MusictsuHost.show(musictsu).contains("loading: "));
	}

	private AnimLoading musictsu_aloading() {
		return org.robolectric.util.ReflectionHelpers.getField(musictsu, "aloading");
	}

	@Test
	public void connectAndErrorDialogs() {
		engineSends(230, 0);
		AlertDialog connect = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未找到拾音夹，请返回上一页重新插入!", shadowOf(connect).getMessage().toString());
		connect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MusictsuHost.run(100);
		assertTrue(Engine.calls().contains("Jmsg2Cui(14, 1) = 0"));
		engineSends(255, 0);
		assertTrue(MusictsuHost.show(musictsu).contains("dialog: 初始化出错，请联系经销商 [确定]"));
		engineSends(189, 0);
		assertTrue(musictsu.isFinishing());
	}

	@Test
	public void audioRequests() throws Exception {
		engineSends(177, 0);
		assertNull(BelnoliaGameLib.audioTrackJava);
		engineSends(178, 0);
		assertNotNull(BelnoliaGameLib.audioTrackJava);
		AudioManager audio = (AudioManager) musictsu.getSystemService(Context.AUDIO_SERVICE);
		engineSends(179, 0);
		assertTrue(audio.isSpeakerphoneOn());
		musictsu.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		MusictsuHost.run(100);
		engineSends(180, 0);
		assertFalse(audio.isSpeakerphoneOn());
		engineSends(184, 32000);
		assertEquals("32000", SharedPreferencesUtils.getParamUserMessage(musictsu, "mSampleRate"));
		assertEquals(320, Musictsu.LocalSampleRate);
		assertTrue(Engine.calls().contains("Jmsg2Cui(22, 0) = 0"));
		engineSends(194, 0);
		assertEquals(1, BelnoliaGameLib.Recording);
		engineSends(195, 0);
		assertEquals(0, BelnoliaGameLib.Recording);
	}

	@Test
	public void wifiAndNetworkStateReachTheEngine() {
		engineSends(12, 0);
		assertTrue(Engine.calls().contains("setGLString(22, \"HomeWifi\")"));
		((WifiManager) musictsu.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		engineSends(12, 0);
		assertTrue(Engine.calls().contains("Jmsg2Cui(13, 0) = 0"));
		ConnectivityManager cm = (ConnectivityManager) musictsu.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		engineSends(190, 0);
		assertTrue(Engine.calls().contains("Jmsg2Cui(6, 1) = 0"));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		engineSends(190, 0);
		assertTrue(Engine.calls().contains("Jmsg2Cui(6, 0) = 0"));
	}

	@Test
	public void aQrScanResultIsKeptWithoutCheckingForUpdatesOrClosing() {
		musictsu.onActivityResult(Musictsu.REQUEST_SCAN_QRCODE, Activity.RESULT_OK, new Intent().putExtra("result", "MITONE-AABBCC"));
		MusictsuHost.run(100);
		assertEquals("MITONE-AABBCC", Musictsu.scanResult);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog == null || !"正在检测新版本...".equals(String.valueOf(shadowOf(dialog).getMessage())));
		musictsu.onActivityResult(Musictsu.REQUEST_SCAN_QRCODE, Activity.RESULT_CANCELED, null);
		assertFalse(musictsu.isFinishing());
	}

	@Test
	public void qrFileOfTheDevice() {
		engineSends(210, 0);
		File qr = new File(musictsu.getExternalFilesDir(null), "QR.png");
		assertTrue(qr.length() > 0);
	}
}
