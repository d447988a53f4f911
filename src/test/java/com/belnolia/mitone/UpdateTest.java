/*
 * Robolectric tests that drive the app's update check through ControlUART messages and an
 * UpdateManager, then assert the dialogs, toasts, Engine calls, installer intent and downloaded
 * archive that follow. They also cover the numbered version XML and HttpPostRequest's return codes
 * and retry counts. setUp resets the Engine with preset answers, installs the host and launches a
 * ready activity. Every wait polls by running the host in 50 ms steps until the expected dialog or
 * toast shows, and fails after 8 seconds. A background check that finds no newer app offers books
 * instead.
 */
package com.belnolia.mitone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

/** The update check and the rules it rests on: HttpPostRequest's codes and retries. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private Musictsu musictsu;

	@Before
	public void setUp() throws Exception {
		// Preset answers use the same key=value form as Engine.answer, so getGLString(11) yields
		// the device MAC.
		Engine.reset("Jmsg2Cui.3=1", "getGLString.11=24:0A:C4:12:34:56");
		MusictsuHost.install();
		musictsu = StartupTest.launchReady().get();
	}

	/**
	 * Matches only the newest dialog, only while it is showing, and only on an exact message, so
	 * an earlier dialog with other text never satisfies the wait.
	 */
	private static AlertDialog awaitDialog(String message) {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
				return dialog;
			}
			// Running the host between checks lets the check's background work and posted
			// callbacks reach the dialog.
			MusictsuHost.run(50);
		}
		throw new AssertionError("no dialog " + message);
	}

	private static void awaitToast(String text) {
		long end = System.currentTimeMillis() + 8000;
		// Looks for a custom toast whose R.id.text0 view holds the text. Plain toasts never match.
		while (!ShadowToast.showedCustomToast(text, R.id.text0)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no toast " + text);
			}
			MusictsuHost.run(50);
		}
	}

	private void installedVersion(int code) {
		// Sets the installed versionCode that the check compares against. At 200 the test expects
		// "no update". At 101 it expects no app offer and a fall-through to books.
		shadowOf(musictsu.getPackageManager()).getInternalMutablePackageInfo(musictsu.getPackageName()).versionCode = code;
	}

	/** 226, OK on the newer version, the download: then the installer, if any, and the downloaded file. */
	private Intent updateAndInstall() {
		musictsu.ControlUART(226, 0);
		MusictsuHost.run(100);
		// Read after only 100 ms, so this is the checking dialog, shown before any result arrives.
		assertEquals("正在检测新版本...", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog update = awaitDialog("检测到新版本1.0.1, 是否更新?");
		// The change log for the offered version goes into the dialog's text_view_log view.
		assertEquals("修正录音回放", ((TextView) shadowOf(update).getView().findViewById(R.id.text_view_log)).getText().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long end = System.currentTimeMillis() + 8000;
		// Waits for the newest dialog to close or for 8 seconds to pass. After that, the newest
		// dialog is expected to carry the updating title.
		while (ShadowAlertDialog.getLatestAlertDialog().isShowing() && System.currentTimeMillis() < end) {
			MusictsuHost.run(50);
		}
		assertEquals("版本更新中...", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		Intent started;
		// Drains every started activity and keeps only one with the APK MIME type. The null result
		// lets the signature test show that no installer was started.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if ("application/vnd.android.package-archive".equals(started.getType())) {
				return started;
			}
		}
		return null;
	}

	@Test
	public void checkListsTheNewerVersionAndInstallsItWhenSignedLikeTheApp() throws Exception {
		// Without the permission to request installs, no installer intent is expected.
		shadowOf(musictsu.getPackageManager()).setCanRequestPackageInstalls(true);
		Intent install = updateAndInstall();
		File apk = new File(musictsu.getExternalFilesDir(null), "musictsu_update.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The archive is handed over as a content URI from the app's FileProvider authority.
		assertEquals(FileProvider.getUriForFile(musictsu, "com.belnolia.mitone.fileprovider", apk), install.getData());
		assertTrue(apk.isFile());
	}

	@Test
	public void anUpdateSignedWithAnotherKeyIsRefused() throws Exception {
		// Gives the installed app a certificate from the server keystore. The downloaded archive's
		// certificate, read through HostPackageManager, then differs, so the test expects no
		// installer and no archive left behind.
		KeyStore other = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
			other.load(in, "changeit".toCharArray());
		}
		shadowOf(musictsu.getPackageManager()).getInternalMutablePackageInfo(musictsu.getPackageName()).signatures =
				new Signature[] {new Signature(other.getCertificate(other.aliases().nextElement()).getEncoded())};
		assertNull(updateAndInstall());
		assertFalse(new File(musictsu.getExternalFilesDir(null), "musictsu_update.apk").exists());
	}

	@Test
	public void nothingNewerSaysSo() {
		// 200 is not below any offered version, so only a toast follows and no dialog.
		installedVersion(200);
		musictsu.ControlUART(226, 0);
		awaitToast("没有可用的更新");
	}

	@Test
	public void noNetworkSaysSoAndTellsTheEngine() {
		// A null active network makes the check stop before any request.
		shadowOf((ConnectivityManager) musictsu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		musictsu.ControlUART(226, 0);
		MusictsuHost.run(100);
		assertTrue(ShadowToast.showedCustomToast("未连接网络，请打开WIFI并连接", R.id.text0));
		// The Engine is told about the missing network with Jmsg2Cui(11, 0).
		assertTrue(Engine.calls().contains("Jmsg2Cui(11, 0) = 0"));
	}

	@Test
	public void backgroundCheckFallsThroughToBooksAndHandsThemToTheEngine() throws Exception {
		installedVersion(101);
		musictsu.ControlUART(225, 0);
		AlertDialog books = awaitDialog("检测到新书本2026.12, 是否更新?");
		// Jmsg2Cui(15, 1) is expected as soon as the book prompt shows, before the user answers.
		assertTrue(Engine.calls().contains("Jmsg2Cui(15, 1) = 0"));
		books.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitToast("完成数据更新！");
		assertTrue(Engine.calls().contains("Jmsg2Cui(10, 0) = 0"));
	}

	@Test
	public void aManagerChecksAndDownloadsAgainAfterACancelOrAFinishedDownload() throws Exception {
		// Built directly, with the app's and the books' version URLs, so one manager is reused
		// across several checks.
		UpdateManager manager = new UpdateManager(musictsu, "http://api.vendor.example/1504/apk/mu/version.xml", "http://api.vendor.example/1504/book/mu/version.xml");
		installedVersion(200);
		manager.checkUpdate();
		// After the checking dialog is cancelled, the test expects a second check on the same
		// manager to run to its toast.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		MusictsuHost.run(100);
		manager.checkUpdate();
		awaitToast("没有可用的更新");
		installedVersion(101);
		// Two rounds show that a finished book download does not stop the next check. Resetting
		// the toasts makes each await need a fresh one.
		for (int time = 0; time < 2; time++) {
			ShadowToast.reset();
			manager.checkUpdateInBackground();
			awaitDialog("检测到新书本2026.12, 是否更新?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			awaitToast("完成数据更新！");
		}
	}

	@Test
	public void versionXmlNeedsNumberedVersions() {
		// Versions sit under numbered tags. version2 carries only VerCode and still counts.
		String xml = "<update><version1><VerCode>7</VerCode><VerString>0.7</VerString><URL>u</URL></version1>"
				+ "<version2><VerCode>8</VerCode></version2></update>";
		UpdateManager.VersionInfo[] info = UpdateManager.XMLParserUtil.getUpdateInfo(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, info.length);
		assertEquals(7, info[0].verCode);
		assertEquals("u", info[0].downloadURL);
		assertEquals(8, info[1].verCode);
		String old = "<version><VerCode>7</VerCode></version>";
		// An un-numbered version tag yields null, not an empty array.
		assertNull(UpdateManager.XMLParserUtil.getUpdateInfo(new ByteArrayInputStream(old.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void httpPostCodesAndRetries() throws Exception {
		String[] keys = {"date", "signature"};
		HttpPostRequest post = new HttpPostRequest();
		// A signature that is the MD5 of the date returns 1 and leaves the JSON body in
		// getWebContext. A wrong signature returns 4.
		assertEquals(1, post.requestHttp("http://api.vendor.example/wechat/index.php?m=Main&a=GetAllBook", keys,
				new String[] {"2026-12-17", MD5.md5string("2026-12-17")}));
		assertTrue(post.getWebContext().startsWith("[\"book_a.bin\""));
		assertEquals(4, post.requestHttp("http://api.vendor.example/wechat/index.php?m=Main&a=GetAllBook", keys,
				new String[] {"2026-12-17", "bad"}));

		AtomicInteger attempts = new AtomicInteger();
		// A server on a free local port answers every request with HTTP 500 and counts each
		// connection.
		try (ServerSocket failing = new ServerSocket(0)) {
			Thread server = new Thread(() -> {
				while (true) {
					try (Socket s = failing.accept()) {
						attempts.incrementAndGet();
						InputStream in = s.getInputStream();
						byte[] buf = new byte[4096];
						in.read(buf);
						OutputStream out = s.getOutputStream();
						out.write("HTTP/1.1 500 Failed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					} catch (Exception e) {
						// accept throws once the try-with-resources closes the socket, which ends
						// the thread.
						return;
					}
				}
			});
			server.start();
			// A retry count of 2 means 1 + 2 = 3 attempts, all failing, and the call returns 4.
			assertEquals(4, post.requestHttp("http://127.0.0.1:" + failing.getLocalPort() + "/", keys, new String[] {"a", "b"}, 2));
			assertEquals(3, attempts.get());
			// With -1, the call returns 0 and no attempt is made, so the count stays 3.
			assertEquals(0, post.requestHttp("http://127.0.0.1:" + failing.getLocalPort() + "/", keys, new String[] {"a", "b"}, -1));
			assertEquals(3, attempts.get());
		}
	}
}
