/*
 * Robolectric test of startup: with a world already saved in preferences, the app goes from splash
 * through the world list to registration by itself. It must connect to that world and log in
 * exactly once.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.entity.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WorldListActivityTest {

	@Test
	public void savedWorldConnectsByItself() throws Exception {
		// Clears the server's lords, sessions and requests, so the IN count below starts from
		// zero.
		GameServer.start().game.reset();
		Device.boot();
		// The saved account server must be written before SplashActivity launches, so the world
		// list finds it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("PREF_ACCOUNT_SERVER", Game.WORLD_ID).commit();
		final SplashActivity splash = Device.launch(SplashActivity.class, new Intent());
		WorldListActivity list = Player.follow(splash, WorldListActivity.class);
		Player.follow(list, RegisterActivity.class);
		assertEquals(Game.WORLD_ID, UserEntity.getInstance().mDBname);
		// A second IN would mean the saved world was connected twice.
		assertEquals(1, GameServer.start().game.sent("IN").size());
	}
}
