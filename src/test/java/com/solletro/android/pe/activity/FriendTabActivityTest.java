/*
 * Drives the friend screens: adding a friend and an enemy by name, removing one, and opening a
 * chat from a friend's row. Names go into the screen's editor, and the relation is chosen by
 * dialog item. Each test then waits until UserEntity.mFriend or the list adapter reflects the
 * server's answer, and checks the server's relations and its "UR" requests.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FriendTabActivityTest {
	private final Game game = GameServer.start().game;

	/**
	 * Both the "friend" and "group" tags hold a FriendActivity; the "group" one lists enemies, as
	 * the test below reads Mordred from it.
	 */
	private static FriendActivity tab(CityActivity city, String tag) throws Exception {
		city.findViewById(R.id.btn_friend).performClick();
		return (FriendActivity) Device.tab(Device.next(city, FriendTabActivity.class), tag);
	}

	/**
	 * Types the name, presses add and picks the dialog item choice (0 for a friend, 1 for an enemy
	 * in these tests); Device.idle lets the queued work run.
	 */
	private static void relate(FriendActivity friends, String name, int choice) throws Exception {
		((EditText) friends.findViewById(R.id.text_editor)).setText(name);
		friends.findViewById(R.id.friend_add).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		Device.idle();
	}

	@Test
	public void addAFriendAndAnEnemyThenRemoveOne() throws Exception {
		CityActivity city = Player.city();
		game.newLord("Morgan", "secret2", 1, 0);
		game.newLord("Mordred", "secret3", 2, 1);
		FriendActivity friends = tab(city, "friend");
		// The relations must be loaded before adding, or mFriend would still be null when the
		// replies arrive.
		Device.waitFor("the relations", () -> UserEntity.getInstance().mFriend != null);
		relate(friends, "Morgan", 0);
		Device.waitFor("a friend", () -> friends.getListAdapter().getCount() == 1);
		relate(friends, "Mordred", 1);
		// mFriend maps a name to its relation; Mordred holds 1, and the friend list still shows
		// only Morgan.
		Device.waitFor("an enemy", () -> Integer.valueOf(1).equals(UserEntity.getInstance().mFriend.get("Mordred")));
		assertEquals(1, friends.getListAdapter().getCount());

		// A long press on row 0, Morgan, opens a menu whose item 2 removes the relation.
		friends.onItemLongClick(friends.getListView(), null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Device.waitFor("no friend", () -> friends.getListAdapter().getCount() == 0);
		assertTrue(game.lord("Arthur").relations.containsKey("Mordred"));
		FriendActivity enemies = tab(city, "group");
		assertEquals("Mordred", enemies.getListAdapter().getItem(0));
		// The third "UR" request, the removal after the two adds, carries no "RE" value.
		assertEquals(null, game.sent("UR").get(2).get("RE"));
	}

	@Test
	public void aTapOnAFriendOpensTheChat() throws Exception {
		CityActivity city = Player.city();
		game.newLord("Morgan", "secret2", 1, 0);
		// Setting relation 0 on the server makes Morgan a friend before the tab first loads.
		game.lord("Arthur").relations.put("Morgan", 0);
		FriendActivity friends = tab(city, "friend");
		Device.waitFor("the friend", () -> friends.getListAdapter().getCount() == 1);
		friends.getListView().performItemClick(null, 0, 0);
		Intent chat = shadowOf(friends).getNextStartedActivity();
		assertEquals(MailActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("Morgan", chat.getStringExtra("NAME"));
		// The chat opens MailActivity with the name and channel 4, the same channel personal
		// messages are posted on in MailTabActivityTest.
		assertEquals(4, chat.getIntExtra("CHANNEL", 0));
	}
}
