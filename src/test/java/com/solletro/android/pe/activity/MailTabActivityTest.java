/*
 * Drives the mail tab: writing on the world channel, a personal conversation, and an empty
 * message. Lists fill as they show by way of a loading row, so rows waits until exactly n real
 * rows precede it. The tests post mail on the server beforehand, then check the list adapter's
 * DBuser.Message rows and the server's mails and "MS" requests. Screens are closed with
 * Device.close and reopened to see the server's stored state.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBuser;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class MailTabActivityTest {
	private final Game game = GameServer.start().game;

	private static android.app.Activity mailTab(CityActivity city, String tag) throws Exception {
		city.findViewById(R.id.btn_msg).performClick();
		return Device.tab(Device.next(city, MailTabActivity.class), tag);
	}

	/** Waits until the list shows n rows besides the loading row, which asks for them as it shows. */
	static void rows(android.app.ListActivity list, int n) throws Exception {
		Device.waitFor(n + " rows", () -> {
			ListAdapter rows = list.getListAdapter();
			// Rows 0 to n−1 must be loaded, and the list must end there or at a null loading row;
			// for n = 2, a count of 3 with item 2 null passes.
			return rows.getCount() >= n && rows.getItem(n - 1) != null && (rows.getCount() == n || rows.getItem(n) == null);
		});
	}

	private static void send(MailActivity mail, String text) {
		((EditText) mail.findViewById(R.id.text_editor)).setText(text);
		mail.findViewById(R.id.btn_send).performClick();
	}

	@Test
	public void writeOnTheWorldChannelAndReadItBack() throws Exception {
		CityActivity city = Player.city();
		game.newLord("Morgan", "secret2", 1, 0);
		// Morgan posts on channel 2, which is the world channel, since the "MS" request below uses
		// "CH" 2.
		game.post(game.lord("Morgan"), 2, null, "Hail, all!");
		MailActivity world = (MailActivity) mailTab(city, "world");
		rows(world, 1);
		send(world, "Hello world");
		// The sent text shows at the top right away, before the server has stored it.
		assertEquals("Hello world", ((DBuser.Message) world.getListAdapter().getItem(0)).content);
		Device.waitFor("the message kept", () -> game.mails.size() == 2);
		assertEquals(2, game.sent("MS").get(0).get("CH"));

		// Reopening the tab reloads from the server, newest first, so Arthur's message is row 0.
		world = (MailActivity) mailTab(city, "world");
		rows(world, 2);
		DBuser.Message newest = (DBuser.Message) world.getListAdapter().getItem(0);
		assertEquals("Arthur", newest.name);
		assertEquals("Hello world", newest.content);
	}

	@Test
	public void personalMessagesMakeAConversation() throws Exception {
		CityActivity city = Player.city();
		Game.Lord morgan = game.newLord("Morgan", "secret2", 1, 0);
		game.post(morgan, 4, game.lord("Arthur"), "Meet me at the gate.");
		MailListActivity list = (MailListActivity) mailTab(city, "personal");
		rows(list, 2);
		// Row 0 opens a blank composer where the recipient is typed, while the conversation with
		// Morgan is row 1.
		list.getListView().performItemClick(null, 0, 0);
		MailActivity compose = Device.next(list, MailActivity.class);
		((EditText) compose.findViewById(R.id.name_editor)).setText("Morgan");
		send(compose, "On my way.");
		Device.waitFor("the answer kept", () -> game.mails.size() == 2);
		Map<String, Object> answer = game.mails.get(1);
		// The answer's recipient "RID" is Morgan's id.
		assertEquals(morgan.id, answer.get("RID"));

		// Closes the composer, the list and its tab host, so the tab reloads the conversation from
		// the server.
		Device.close(compose, list, list.getParent());
		list = (MailListActivity) mailTab(city, "personal");
		rows(list, 2);
		DBuser.Message conversation = (DBuser.Message) list.getListAdapter().getItem(1);
		assertEquals("Morgan", conversation.name);
		// The count covers Morgan's message and Arthur's answer.
		assertEquals(2, conversation.count);
		list.getListView().performItemClick(null, 1, 1);
		MailActivity chat = Device.next(list, MailActivity.class);
		rows(chat, 2);
		// Inside the chat, the newest message, the answer, comes first.
		assertEquals("On my way.", ((DBuser.Message) chat.getListAdapter().getItem(0)).content);
	}

	@Test
	public void anEmptyMessageSendsNothing() throws Exception {
		CityActivity city = Player.city();
		MailActivity world = (MailActivity) mailTab(city, "world");
		EditText editor = (EditText) world.findViewById(R.id.text_editor);
		// The send button stays disabled while the editor is empty, and Enter on the empty editor
		// sends no "MS" request either.
		assertTrue(!world.findViewById(R.id.btn_send).isEnabled());
		world.onKey(editor, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Device.idle();
		assertTrue(game.sent("MS").isEmpty());
	}
}
