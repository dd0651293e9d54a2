/*
 * Tests the splash screen's start-up. It loads each step, fetches a data-update file that is
 * missing, stores the version and opens the world list. When the server is down and nothing is
 * cached, it offers a retry instead. setUp resets the game and boots the device before each test,
 * and tearDown starts the server again.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.MainApp;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		// The game is reset before the device boots, so each test starts from the same data.
		GameServer.start().game.reset();
		Device.boot();
	}

	@After
	public void tearDown() throws Exception {
		// Brings the server back up, since the retry test stops it.
		GameServer.start();
	}

	@Test
	public void startLoadsEveryStepAndOpensTheWorldList() throws Exception {
		assertEquals(MainApp.class, RuntimeEnvironment.getApplication().getClass());
		File notice = new File("/" + GameServer.noticeName(1));
		// The file is removed first, so the splash must download it; the read below checks what
		// was written in its place.
		notice.delete();
		final SplashActivity splash = Device.launch(SplashActivity.class, new Intent());
		Device.waitFor("the world list", () -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(splash.getString(R.string.loading_done),
				((TextView) splash.findViewById(R.id.text)).getText().toString());
		// The version stored in the user config after loading is "1".
		assertEquals("1", UserEntity.getInstance().getUserConfig("version"));
		// The data update's file was not on the device, so it was fetched.
		assertEquals("data update " + GameServer.noticeName(1) + "\n", new String(Files.readAllBytes(notice.toPath()), "UTF-8"));

		WorldListActivity list = Device.next(splash, WorldListActivity.class);
		assertEquals(1, list.getListView().getCount());
		// The ListView is measured and laid out by hand, because it creates no child views until
		// it has a size, and getChildAt(0) would be null.
		list.getListView().measure(0, 0);
		list.getListView().layout(0, 0, 480, 800);
		TextView name = (TextView) list.getListView().getChildAt(0).findViewById(R.id.text);
		assertEquals(Game.WORLD_NAME, name.getText().toString());
	}

	@Test
	public void serverDownWithNothingCachedOffersRetry() throws Exception {
		// The server is stopped before launch and setUp left nothing cached, so loading cannot
		// finish.
		GameServer.stop();
		final SplashActivity splash = Device.launch(SplashActivity.class, new Intent());
		Device.waitFor("the retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.err_conn), shadowOf(dialog).getMessage().toString());
		// No activity starts while the retry dialog is showing.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		// Retry with the server back up reaches the world list.
		GameServer.start();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the world list", () -> shadowOf(splash).peekNextStartedActivity() != null);
	}
}
