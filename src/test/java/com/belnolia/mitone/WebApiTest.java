/*
 * Robolectric tests that send Engine messages through ControlUART and check how the app serves
 * them against VendorServer. The checks look at the calls made back into the Engine, the server's
 * records, and files under target/vendor-state or the app's external files dir. setUp clears the
 * server's sign-ins, diaries, users and done records so each test starts empty. Engine.answer sets
 * what each getGLString index returns, and Engine.await waits for a recorded call text. Downloads
 * run through HostDownloadManager and are fetched only when MusictsuHost.finishDownloads is
 * called.
 */
package com.belnolia.mitone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.belnolia.vendor.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The engine's web API messages against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
	/**
	 * Returned for getGLString(11). The server keys user records and upload folders by it.
	 */
	private static final String MAC = "24:0A:C4:12:34:56";
	private Musictsu musictsu;
	private VendorServer server;

	@Before
	public void setUp() throws Exception {
		Engine.reset("Jmsg2Cui.3=1", "getGLString.11=" + MAC);
		MusictsuHost.install();
		server = VendorServer.get();
		server.signins.clear();
		server.diaries.clear();
		server.users.clear();
		server.done.clear();
		musictsu = StartupTest.launchReady().get();
	}

	/**
	 * Runs the host for 100 ms after the message so any work the message posts gets to start.
	 */
	private void engineSends(int what, int arg) {
		musictsu.ControlUART(what, arg);
		MusictsuHost.run(100);
	}

	/**
	 * Writes UTF-8 text into the app's external files dir and returns the file, whose path is
	 * handed to the Engine.
	 */
	private File file(String name, String text) throws Exception {
		File file = new File(musictsu.getExternalFilesDir(null), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void signInOncePerDay() throws Exception {
		// The first sign-in of the day is reported as setGLString(12, 1) and the repeat as (12,
		// 0). The server keeps one record.
		engineSends(17, 0);
		Engine.await("setGLString(12, 1)", 5000);
		engineSends(17, 0);
		Engine.await("setGLString(12, 0)", 5000);
		assertEquals(1, server.signins.size());
	}

	@Test
	public void diaryIsStored() throws Exception {
		// Answers for indexes 13, 14 and 16. The upload is asynchronous, so the loop polls until a
		// diary arrives.
		Engine.answer("getGLString.13", "320");
		Engine.answer("getGLString.14", "95");
		Engine.answer("getGLString.16", "Book One");
		engineSends(18, 2);
		long end = System.currentTimeMillis() + 5000;
		while (server.diaries.isEmpty() && System.currentTimeMillis() < end) {
			MusictsuHost.run(50);
		}
		assertEquals("95", server.diaries.get(0).get("playscore"));
		// The book name reaches the server URL-encoded, with the space as %20. With argument 2 the
		// test expects playinfo "-2".
		assertEquals("Book%20One", server.diaries.get(0).get("bookname"));
		assertEquals("-2", server.diaries.get(0).get("playinfo"));
	}

	@Test
	public void homeworkReachesTheEngineAndARecordingMarksItDone() throws Exception {
		// Message 19 adds each homework item with done flag 0, then sorts.
		engineSends(19, 0);
		Engine.await("HomeworkAdd(301, 小星星, 20, 0)", 5000);
		Engine.await("HomeworkAdd(302, 欢乐颂, 15, 0)", 5000);
		Engine.await("HomeworkSort()", 5000);

		// Recording path and homework id. After the upload, item 301 is re-added with flag 1, and
		// the server stores an MP3 under voice/MAC.
		Engine.answer("getGLString.18", file("take1.rec", "RECORDING").getPath());
		Engine.answer("getGLString.19", "301");
		engineSends(20, 0);
		Engine.await("HomeworkAdd(301, 小星星, 20, 1)", 5000);
		Engine.await("setGLString(14, 1)", 5000);
		assertTrue(new File("target/vendor-state/voice/" + MAC + "/take1.mp3").isFile());
	}

	@Test
	public void aMissingRecordingIsNotUploaded() throws Exception {
		// A path that does not exist still ends with setGLString(14, 1), followed by a failure
		// toast.
		Engine.answer("getGLString.18", "/no/such/take.rec");
		engineSends(20, 0);
		Engine.await("setGLString(14, 1)", 5000);
		MusictsuHost.run(200);
		assertTrue(ShadowToast.showedCustomToast("上传失败，请重试", R.id.text0));
	}

	@Test
	public void lockedAndUnlockedBooksOverHttps() throws Exception {
		engineSends(22, 0);
		// Message 22 yields LockedBooksAdd calls and 23 yields an UnlockedBooks call.
		Engine.await("LockedBooksAdd(2, book_c.bin)", 5000);
		engineSends(23, 0);
		Engine.await("UnlockedBooks(book_b.bin)", 5000);
	}

	@Test
	public void boundDeviceSyncsItsUserRecordAndUploadsItsFiles() throws Exception {
		Engine.answer("getGLString.20", "Lily");
		Engine.answer("getGLString.21", "30");
		Engine.answer("getGLString.22", "4");
		Engine.answer("getGLString.26", file("Diary.bin", "DIARY").getPath());
		Engine.answer("getGLString.25", file("Photo.bin", "PHOTO").getPath());
		engineSends(25, 0);
		// setGLString(13, 1) reports a bound device.
		Engine.await("setGLString(13, 1)", 5000);
		long end = System.currentTimeMillis() + 5000;
		File photo = new File("target/vendor-state/Uploads/" + MAC + "/Photo.bin");
		// The loop waits until the photo upload has created the file again.
		photo.delete();
		while (!photo.isFile() && System.currentTimeMillis() < end) {
			MusictsuHost.run(50);
		}
		assertEquals("Lily", server.users.get(MAC).get("name"));
		// For an unbound MAC the sync reports (13, 0). The files uploaded in the first round stay
		// on the server.
		Engine.answer("getGLString.11", "24:0A:C4:99:99:99");	// a device nobody bound
		engineSends(25, 0);
		Engine.await("setGLString(13, 0)", 5000);
		assertTrue(!Engine.calls().contains("setGLString(12, 0)"));
		assertEquals("DIARY", new String(Files.readAllBytes(new File("target/vendor-state/Uploads/" + MAC + "/Diary.bin").toPath())));
		assertTrue(photo.isFile());
	}

	@Test
	public void aNewerServerRecordComesBackToTheEngine() throws Exception {
		Map<String, String> stored = new HashMap<String, String>();
		stored.put("signins", "40");
		stored.put("name", "Lily");
		stored.put("pet", " ");
		stored.put("coins", "300");
		stored.put("petlevel", "3");
		stored.put("petExperience", "77");
		server.users.put(MAC, stored);
		Engine.answer("getGLString.22", "4");
		engineSends(27, 0);
		// The stored record reaches the Engine field by field: coins 300 as index 17 and sign-ins
		// 40 as index 20.
		Engine.await("setGLString(17, 300)", 5000);
		Engine.await("setGLString(20, 40)", 5000);
		// then the pet and the house come down
		Engine.await("getGLString(11) = " + MAC, 5000);
	}

	@Test
	public void downloadsGoThroughTheDownloadManagerAndComplete() throws Exception {
		File gardon = new File("target/vendor-state/Uploads/" + MAC + "/Gardon.bin");
		// Places the pet file in the MAC's upload folder, where download 29 fetches it.
		gardon.getParentFile().mkdirs();
		Files.write(gardon.toPath(), "PET".getBytes());
		engineSends(29, 0);
		// finishDownloads returns how many downloads it completed. One is expected per step.
		assertEquals(1, MusictsuHost.finishDownloads());
		MusictsuHost.run(100);
		assertEquals("PET", new String(Files.readAllBytes(new File(musictsu.getExternalFilesDir(null), "Gardon.bin").toPath())));
		assertTrue(Engine.calls().contains("setGLString(21, 1)"));
		// the pet's completion asks for the house (31)
		Files.write(new File(gardon.getParentFile(), "Storage.bin").toPath(), "HOUSE".getBytes());
		assertEquals(1, MusictsuHost.finishDownloads());
		MusictsuHost.run(100);
		assertEquals("HOUSE", new String(Files.readAllBytes(new File(musictsu.getExternalFilesDir(null), "Storage.bin").toPath())));
		assertTrue(Engine.calls().contains("setGLString(21, 2)"));
		assertTrue(!Engine.calls().contains("setGLString(11, 0)"));	// the first download, the pet's, was not taken for a book

		Engine.answer("getGLString.12", "Book One.bin");
		engineSends(33, 0);
		DownloadManager dm = (DownloadManager) musictsu.getSystemService(Context.DOWNLOAD_SERVICE);
		// Request id 3, after the pet and the house. The space in the name becomes %20 in the URL.
		DownloadManager.Request book = shadowOf(dm).getRequest(3);
		assertEquals("http://api.vendor.example/1504/mitonebook/mu/Book%20One.bin", shadowOf(book).getUri().toString());
		// Before fetching, the total size is -1, so progress is reported as 0.
		engineSends(34, 0);	// not fetched yet: its size is unknown
		assertTrue(Engine.calls().contains("setGLString(10, 0)"));
		shadowOf(book).setTotalSize(400);	// a quarter through
		shadowOf(book).setBytesSoFar(100);
		// 100 of 400 bytes gives 100 * 100 / 400 = 25 percent.
		engineSends(34, 0);
		assertTrue(Engine.calls().contains("setGLString(10, 25)"));
		assertEquals(1, MusictsuHost.finishDownloads());
		MusictsuHost.run(100);
		assertTrue(Engine.calls().contains("setGLString(11, 0)"));
		assertEquals("BOOK ONE\n", new String(Files.readAllBytes(new File(musictsu.getExternalFilesDir("cloud"), "Book One.bin").toPath())));
		// Message 35 deletes the downloaded book from the cloud dir.
		engineSends(35, 0);
		assertTrue(!new File(musictsu.getExternalFilesDir("cloud"), "Book One.bin").exists());
	}

	@Test
	public void aRecordingIsShared() throws Exception {
		// Message 26 converts the recording to take2.rec.mp3 and starts a chooser that wraps
		// ACTION_SEND. The loop skips other started activities.
		Engine.answer("getGLString.18", file("take2.rec", "RECORDING").getPath());
		engineSends(26, 0);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
			chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(new File(musictsu.getExternalFilesDir(null), "take2.rec.mp3").isFile());
	}
}
