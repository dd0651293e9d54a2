/*
 * Tests of behaviour that has no screen of its own: the crash report, a build that ends by itself,
 * an incoming message, a login that has lapsed, and a question the server asks. Except for the
 * crash test, each one starts from Player.city. It then changes the game's state directly and asks
 * for the city again, or just waits for the next answer. The checks read what the app shows or
 * stores and what the game received. The crash test swaps the default uncaught handler only inside
 * try and puts the previous one back in finally.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.MainApp;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

/** Jobs 22 and 23: the crash report, and what the game does by itself. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private final Game game = GameServer.start().game;

	@Test
	public void aCrashIsReportedAndHandedOn() throws Exception {
		// Clearing the reports first makes index 0 below this test's own report.
		GameServer.start().reports.clear();
		Device.boot();
		// A one-slot array so the lambda can record what reached the handler.
		Throwable[] handed = {null};
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The process starts with a default handler in place, as the system's.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		try {
			((MainApp) RuntimeEnvironment.getApplication()).onCreate();
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "worker");
			worker.start();
			// join returns only after the worker has died and its uncaught handler has run.
			worker.join();
		} finally {
			// Restoring the handler keeps it from leaking into later tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("boom", handed[0].getMessage());
		Map<String, Object> report = GameServer.start().reports.get(0);
		// The report's exception field carries the thread's name, and desc carries the throwable's
		// text.
		assertEquals("worker", report.get("exception"));
		assertEquals("java.lang.IllegalStateException: boom", report.get("desc"));
		assertEquals("com.solletro.android.pe", report.get("package"));
		assertTrue(report.get("trace") instanceof java.util.List);
	}

	@Test
	public void aShortBuildFinishesByItself() throws Exception {
		CityActivity city = Player.city();
		// A one-second build lets the wait below see it finish well within Device.TIMEOUT.
		game.buildSeconds = 1;
		UpgradeActivity upgrade = (UpgradeActivity) BuildingActivityTest.open(city, 2, 2, "upgrade");
		upgrade.findViewById(R.id.btn_upgrade).performClick();
		// The upgrade screen is a tab child, so the activity that returns to the city is its
		// parent.
		Device.back(city, upgrade.getParent());
		// The app asks for the city again 5 s after the build's end, with no tap.
		Device.waitFor("level 2 and no event", () -> UserEntity.getInstance().mEventBuild.isEmpty()
				&& "2".equals(MapList.getInstance(null).mCity.get(UserEntity.getInstance().mCityLayout).getObj(2, 2).mName));
	}

	@Test
	public void aMessageFromAnotherLordShowsTheFastMailButtonAndVibrates() throws Exception {
		CityActivity city = Player.city();
		// commit writes the preference synchronously, before the city is asked for again.
		PreferenceManager.getDefaultSharedPreferences(city).edit().putBoolean("PREF_NOTIFY_VIBRATE", true).commit();
		assertEquals(View.INVISIBLE, city.findViewById(R.id.btn_msg_fast).getVisibility());
		game.post(game.newLord("Morgan", "secret2", 1, 0), 4, game.lord("Arthur"), "Psst.");
		// Asking for the city again makes its answer carry the new mail.
		city.getCity(UserEntity.getInstance().mCityId);
		Device.waitFor("the fast mail button", () -> city.findViewById(R.id.btn_msg_fast).getVisibility() == View.VISIBLE);
		// The vibration requested lasts 500 ms.
		assertEquals(500, shadowOf((Vibrator) city.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void aStaleSessionLogsInAgainAndTheRequestIsAnswered() throws Exception {
		CityActivity city = Player.city();
		game.lord("Arthur").reputation = 7;
		// If one login has happened so far, exactly one more is expected after expiry, so 2.
		int logins = game.sent("IN").size();
		game.expireSessions();
		city.findViewById(R.id.btn_top).performClick();
		TopListActivity top = (TopListActivity) Device.tab(Device.next(city, TopTabActivity.class), "reputation");
		// The ranking holds one entry, since the game has only this lord.
		Device.waitFor("the ranking", () -> top.getListAdapter() != null && top.getListAdapter().getCount() == 1);
		assertEquals(logins + 1, game.sent("IN").size());
		// Two QTU requests: the one the expired session refused, then the retry after the new
		// login.
		assertEquals(2, game.sent("QTU").size());
	}

	@Test
	public void aConfirmationSendsWhatWasTyped() throws Exception {
		CityActivity city = Player.city();
		Game.Lord arthur = game.lord("Arthur");
		arthur.confirm = "Type your lord's name to go on";
		city.getCity(UserEntity.getInstance().mCityId);
		// This waits for a dialog that has a message view, so any earlier dialog without one is
		// not taken.
		Device.waitFor("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText answer = (EditText) dialog.findViewById(R.id.text);
		// The answer field starts filled with the lord's name.
		assertEquals("Arthur", answer.getText().toString());
		answer.setText("Arthur Pendragon");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the answer", () -> "Arthur Pendragon".equals(arthur.confirmed));
	}
}
