/*
 * Drives the alliance screens: founding an alliance and seeing it in two views, finding one by
 * name and applying, a leader approving, ranking and kicking a member, and leaving. The manage
 * screen reacts to writes to the default shared preferences, so the helper commits a value there
 * instead of typing. Member actions go through onContextItemSelected with a RoboMenuItem. Each
 * step waits on UserEntity.mChar, the adapters or the server's Game.Lord fields.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GroupTabActivityTest {
	private final Game game = GameServer.start().game;

	private static Activity tab(CityActivity city, String tag) throws Exception {
		city.findViewById(R.id.btn_ally).performClick();
		return Device.tab(Device.next(city, GroupTabActivity.class), tag);
	}

	/**
	 * The manage screen is a preference screen, so committing a value under its key plays the
	 * player's entry.
	 */
	private static void type(Activity manage, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(manage).edit().putString(key, value).commit();
	}

	/**
	 * The item id picks the action, and the row index rides in the menu item's group id.
	 */
	private static void menu(GroupMemberActivity members, int item, int row) {
		RoboMenuItem menuItem = new RoboMenuItem(item);
		menuItem.setGroupId(row);
		members.onContextItemSelected(menuItem);
	}

	/**
	 * Finds a member's row by "NA" and throws AssertionError when none matches, so an absent
	 * member fails the test.
	 */
	private static int row(GroupMemberActivity members, String name) {
		for (int i = 0; i < members.getListAdapter().getCount(); i++) {
			if (name.equals(((Map<?, ?>) members.getListAdapter().getItem(i)).get("NA"))) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void foundAnAllianceAndSeeItAsMineAndInTheList() throws Exception {
		CityActivity city = Player.city();
		Activity manage = tab(city, "manage");
		// Founding makes Arthur's alliance "GN" the new name and his rank "GR" 40.
		type(manage, "GROUP_CREATE", "Round Table");
		Device.waitFor("the alliance", () -> "Round Table".equals(UserEntity.getInstance().mChar.get("GN")));
		assertEquals(40, UserEntity.getInstance().mChar.get("GR"));
		// Closes the manage screen and its tab host so that the next tab call opens a new host.
		Device.close(manage, manage.getParent());

		GroupInfoActivity mine = (GroupInfoActivity) tab(city, "myalliance");
		Device.waitFor("its view", () -> "Arthur".equals(((TextView) mine.findViewById(R.id.group_leader)).getText().toString()));
		assertEquals("Round Table", ((TextView) mine.findViewById(R.id.group_name)).getText().toString());
		GroupListActivity list = (GroupListActivity) tab(city, "alliance");
		// Checking that item 0 is non-null ensures the row's data has arrived, not only the count.
		Device.waitFor("the list", () -> list.getListAdapter().getCount() == 1 && list.getListAdapter().getItem(0) != null);
		assertEquals("Round Table", ((Map<?, ?>) list.getListAdapter().getItem(0)).get("NA"));
	}

	@Test
	public void findAnAllianceByNameAndApply() throws Exception {
		CityActivity city = Player.city();
		game.found(game.newLord("Morgan", "secret2", 1, 0), "Avalon");
		game.found(game.newLord("Mordred", "secret3", 1, 1), "Camlann");
		GroupListActivity list = (GroupListActivity) tab(city, "alliance");
		Device.waitFor("both alliances", () -> list.getListAdapter().getCount() == 2 && list.getListAdapter().getItem(1) != null);
		// Focus coming back, as from a dialog, lists them once.
		list.onWindowFocusChanged(true);
		assertEquals(2, list.getListAdapter().getCount());
		((EditText) list.findViewById(R.id.text_editor)).setText("aval");
		list.findViewById(R.id.group_search).performClick();
		Device.waitFor("Avalon alone", () -> list.getListAdapter().getCount() == 1 && list.getListAdapter().getItem(0) != null);
		list.getListView().performItemClick(null, 0, 0);
		GroupInfoActivity avalon = Device.next(list, GroupInfoActivity.class);
		Device.waitFor("its view", () -> "Morgan".equals(((TextView) avalon.findViewById(R.id.group_leader)).getText().toString()));
		avalon.findViewById(R.id.btn_join).performClick();
		// After applying, Arthur's rank is −1, the rank an unapproved member holds in the next
		// test, and the server lists him in Avalon.
		Device.waitFor("the application", () -> Integer.valueOf(-1).equals(UserEntity.getInstance().mChar.get("GR")));
		assertEquals("Avalon", game.lord("Arthur").group);
	}

	@Test
	public void theLeaderApprovesRanksAndKicks() throws Exception {
		CityActivity city = Player.city();
		game.found(game.lord("Arthur"), "Round Table");
		Game.Lord morgan = game.newLord("Morgan", "secret2", 1, 0);
		morgan.group = "Round Table";
		morgan.groupRank = -1;
		GroupMemberActivity members = (GroupMemberActivity) tab(city, "member");
		Device.waitFor("two members", () -> members.getListAdapter() != null && members.getListAdapter().getCount() == 2);

		// Menu item 3 approves, taking Morgan's rank from −1 to 0; the second wait lets the list
		// reload with the new rank.
		menu(members, 3, row(members, "Morgan"));
		Device.waitFor("Morgan approved", () -> morgan.groupRank == 0);
		Device.waitFor("the new list", () -> Integer.valueOf(0).equals(((Map<?, ?>) members.getListAdapter().getItem(row(members, "Morgan"))).get("GR")));

		// Menu item 0 opens a rank choice, whose item 2 makes Morgan rank 20.
		menu(members, 0, row(members, "Morgan"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Device.waitFor("Morgan a colonel", () -> morgan.groupRank == 20);

		// Menu item 2 kicks after a confirmation, which leaves Arthur as the only member and
		// clears Morgan's group on the server.
		menu(members, 2, row(members, "Morgan"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("Morgan gone", () -> members.getListAdapter().getCount() == 1);
		assertNull(morgan.group);
	}

	@Test
	public void leaveTheAllianceWithTheLordId() throws Exception {
		CityActivity city = Player.city();
		game.found(game.lord("Arthur"), "Round Table");
		Activity manage = tab(city, "manage");
		// "zz" is not Arthur's id, so no "GQ" request goes out; his id in base 36 makes the server
		// drop him and the client clear "GN".
		type(manage, "GROUP_QUIT", "zz");
		assertTrue(game.sent("GQ").isEmpty());
		type(manage, "GROUP_QUIT", Long.toString(game.lord("Arthur").id, 36));
		Device.waitFor("out of it", () -> game.lord("Arthur").group == null);
		Device.waitFor("the lord told", () -> UserEntity.getInstance().mChar.get("GN") == null);
	}
}
