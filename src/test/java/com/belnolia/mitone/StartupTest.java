package com.belnolia.mitone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Before
	public void setUp() throws Exception {
		Engine.reset("Jmsg2Cui.3=1", "getGLString.11=24:0A:C4:12:34:56");
		MusictsuHost.install();
	}

	/** The first launch releases the APK's assets, writes the marker and asks for a restart; OK closes. */
	@Test
	public void firstLaunchReleasesAssetsThenOkCloses() throws Exception {
		ActivityController<Musictsu> controller = MusictsuHost.launch();
		MusictsuHost.run(1500);
		File resource = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Resource");
		assertTrue(new File(resource, "sound/startup.mp3").isFile());
		assertTrue(new File(resource, "1.0.0.txt").isFile());
		assertTrue(MusictsuHost.show(controller.get()).contains("dialog: 资源释放成功 / 请重启软件 [确定]"));
		assertTrue(MusictsuHost.tapDialogButton(controller.get()));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void aReleaseThatFailsSaysSo() throws Exception {
		ActivityController<Musictsu> controller = MusictsuHost.launch();
		// the release starts 500 ms later; a file where its folder goes makes it fail
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		files.mkdirs();
		new File(files, "assets").createNewFile();
		MusictsuHost.run(1500);
		assertTrue(MusictsuHost.show(controller.get()).contains("dialog: 资源释放失败 / 请重启软件，再次释放 [确定]"));
	}

	/** With resources in place, the engine is set up, the start-up picture plays its sound until the engine runs. */
	@Test
	public void normalLaunchReachesTheRunningEngine() throws Exception {
		Engine.reset("getGLString.11=24:0A:C4:12:34:56");
		SharedPreferencesUtils.setParamUserMessage(RuntimeEnvironment.getApplication(), "mSampleRate", "32000");
		ActivityController<Musictsu> controller = launchReady();
		assertTrue(Engine.calls().contains("Jmsg2Cui(7, 1) = 0"));
		assertTrue(Engine.calls().contains("setGLString(9, 1.0.0)"));
		assertTrue(Engine.calls().contains("Jmsg2Cui(9, 1) = 0"));
		assertTrue(MusictsuHost.show(controller.get()).contains("start-up picture"));
		MediaPlayer startup = Musictsu.d_jmplayer.getPlayer(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(startup).getState());
		assertEquals(DataSource.toDataSource(Musictsu.ASSETS_DEST + "/Resource/sound/startup.mp3"), shadowOf(startup).getDataSource());

		Engine.answer("Jmsg2Cui.3", "1");
		Engine.await("Jmsg2Cui(13, 1) = 0", 3000);
		MusictsuHost.run(200);
		assertFalse(MusictsuHost.show(controller.get()).contains("start-up picture"));
		assertTrue(MusictsuHost.show(controller.get()).contains("game view"));
		// the GL thread sizes the surface, where the renderer starts the engine, then draws frames
		Engine.await("init(1280, 720, " + Musictsu.ASSETS_DEST + ", " + controller.get().getExternalFilesDir(null).getAbsolutePath() + ")", 2000);
		Engine.await("step() #1", 2000);
	}

	/** Launches with the resources already released and waits for the game view. */
	static ActivityController<Musictsu> launchReady() throws Exception {
		File resource = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Resource");
		resource.mkdirs();
		new File(resource, "1.0.0.txt").createNewFile();
		ActivityController<Musictsu> controller = MusictsuHost.launch();
		long end = System.currentTimeMillis() + 3000;
		while (controller.get().mView == null && System.currentTimeMillis() < end) {
			MusictsuHost.run(50);
		}
		assertNotNull(controller.get().mView);
		return controller;
	}
}
