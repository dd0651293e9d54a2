/*
 * Drives the help tab and the screens around it: account settings (password and reset), polls, the
 * camp-type highlight filter and the help web page. Settings are written through the default
 * shared preferences, followed by Device.idle so the screen's reaction has run. Each test checks
 * the toast shown, the requests the Game received or its changed state. The web page test does the
 * history and key routing that the shadow WebView lacks, using reflection to reach the key
 * listener.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class HelpTabActivityTest {
	private final Game game = GameServer.start().game;

	private static Activity tab(CityActivity city, String tag) throws Exception {
		city.findViewById(R.id.btn_help).performClick();
		return Device.tab(Device.next(city, HelpTabActivity.class), tag);
	}

	/**
	 * As in the alliance test, a committed preference stands for the player's entry; idling
	 * afterwards lets the toast or request it causes happen.
	 */
	private static void type(Activity settings, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString(key, value).commit();
		Device.idle();
	}

	@Test
	public void setAPasswordAndBindWithIt() throws Exception {
		CityActivity city = Player.city();
		Activity settings = tab(city, "setting");
		// A three-letter password is refused with a toast, while " moonlit " is accepted and
		// stored on the server trimmed.
		type(settings, "PREF_ACCOUNT_PASSWORD", "abc");
		assertEquals(settings.getString(R.string.reg_password_empty), ShadowToast.getTextOfLatestToast());
		type(settings, "PREF_ACCOUNT_PASSWORD", " moonlit ");
		Device.waitFor("the password kept", () -> "moonlit".equals(game.lord("Arthur").password));

		// Another device binds with it.
		WorldListActivity list = Player.launch();
		Settings.Secure.putString(list.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
		Player.bind(Player.connect(list, RegisterActivity.class), "Arthur", "moonlit");
		assertEquals("Arthur", UserEntity.getInstance().mChar.get("NA"));
	}

	@Test
	public void voteInAPollAndSeeTheCount() throws Exception {
		CityActivity city = Player.city();
		Game.Poll poll = game.poll("Which feast?", 7, "Beltane", "Samhain");
		// Option 1 starts with two votes from two other voters, and the group's "C" reads 0 until
		// Arthur votes, then 3: those two plus his.
		poll.votes.set(1, 2);
		poll.voters.add(99);
		poll.voters.add(98);
		PollListActivity polls = (PollListActivity) tab(city, "poll");
		Device.waitFor("the poll", () -> polls.getExpandableListAdapter() != null && polls.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals(0, ((Map<?, ?>) polls.getExpandableListAdapter().getGroup(0)).get("C"));
		// The child row is built straight from the adapter and clicked as option 0; after
		// confirming, it comes back disabled and option 0 has one vote.
		View row = polls.getExpandableListAdapter().getChildView(0, 0, false, null, polls.getExpandableListView());
		polls.onChildClick(polls.getExpandableListView(), row, 0, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the tally", () -> Integer.valueOf(3).equals(((Map<?, ?>) polls.getExpandableListAdapter().getGroup(0)).get("C")));
		row = polls.getExpandableListAdapter().getChildView(0, 0, false, null, polls.getExpandableListView());
		assertFalse(row.isEnabled());
		assertEquals(1, (int) poll.votes.get(0));
	}

	@Test
	public void untickingACampTypeDimsItOnTheWorldMap() throws Exception {
		CityActivity city = Player.city();
		city.findViewById(R.id.btn_worldview).performClick();
		WorldActivity world = Device.next(city, WorldActivity.class);
		MapList.MapTile map = MapList.getInstance(null).mWorld.get(UserEntity.getInstance().mWorld);
		// The camp at (13, 16) starts highlighted, and it loses the highlight once "mon1" is
		// unticked and the filter screen closes.
		Device.waitFor("the camps", () -> map.getObj(13, 16) != null);
		assertTrue(map.getObj(13, 16).mHighlight);

		HelpTypeActivity highlight = Device.launch(HelpTypeActivity.class,
				new Intent(world, HelpTypeActivity.class));
		PreferenceManager.getDefaultSharedPreferences(highlight).edit().putBoolean("mon1", false).commit();
		Device.close(highlight);
		assertFalse(map.getObj(13, 16).mHighlight);
		assertFalse(UserEntity.getInstance().mHighType.contains("mon1"));
	}

	@Test
	public void theHelpTabLoadsTheHelpPage() throws Exception {
		CityActivity city = Player.city();
		HelpPageActivity help = (HelpPageActivity) tab(city, "help");
		WebView page = (WebView) help.findViewById(R.id.browser);
		// The help tab opens on the www_url page.
		assertEquals(help.getString(R.string.www_url), shadowOf(page).getLastLoadedUrl());

		// A link opens in the page, and Back goes to the page before. The device's WebView keeps each
		// page it loads in its history and hands a key it does not use to the view's key listener;
		// Robolectric's does neither, so the test does both.
		shadowOf(page).pushEntryToHistory(page.getUrl());
		// The link goes through the page's WebViewClient, and the new URL is then pushed so the
		// history holds both pages.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, help.getString(R.string.www_url) + "rules");
		shadowOf(page).pushEntryToHistory(page.getUrl());
		// View has no getter for its key listener, so it is read from the private
		// mListenerInfo.mOnKeyListener fields.
		Field listeners = View.class.getDeclaredField("mListenerInfo");
		listeners.setAccessible(true);
		Object info = listeners.get(page);
		Field onKey = info.getClass().getDeclaredField("mOnKeyListener");
		onKey.setAccessible(true);
		View.OnKeyListener keys = (View.OnKeyListener) onKey.get(info);
		// Back is consumed, returning true, and the page returns to www_url.
		assertTrue(keys.onKey(page, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(help.getString(R.string.www_url), page.getUrl());
	}

	@Test
	public void resetAsksForTheLordIdAndRefusesAWrongOne() throws Exception {
		CityActivity city = Player.city();
		Activity settings = tab(city, "setting");
		// A wrong id gets the refcode error toast and no "UD" request; Arthur's id in base 36
		// makes the server delete him.
		type(settings, "PREF_ACCOUNT_RESET", "zz");
		assertEquals(settings.getString(R.string.pref_refcode_err), ShadowToast.getTextOfLatestToast());
		assertTrue(game.sent("UD").isEmpty());
		type(settings, "PREF_ACCOUNT_RESET", Long.toString(game.lord("Arthur").id, 36));
		Device.waitFor("the lord deleted", () -> game.lord("Arthur") == null);
	}
}
