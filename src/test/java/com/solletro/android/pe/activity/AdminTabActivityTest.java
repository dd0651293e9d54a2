/*
 * Tests of the admin screens, each driven end to end through Device and Player against
 * GameServer's game. admin registers a fresh device and only then adds two lords to the game, then
 * binds the device to the one with the raised rank. tab checks that the city shows the admin row,
 * opens the admin tab host and brings up one tab's child. apply selects an operation by its text,
 * notes why, and presses apply, and ok confirms whichever alert dialog opened last. The assertions
 * read the game's records and the sent request lists.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AdminTabActivityTest {
	private final Game game = GameServer.start().game;

	/** An admin lord on the city screen, and Morgan, a lord to look after. */
	private CityActivity admin() throws Exception {
		// Must come first: Player.register resets the game through worldList, which would wipe
		// lords added before it.
		RegisterActivity reg = Player.register();
		// Only this lord gets the raised rank, which the admin row check in tab relies on.
		game.newLord("Arthur", "secret1", 1, 0).rank = 100;
		game.newLord("Morgan", "secret2", 1, 0);
		return Player.bind(reg, "Arthur", "secret1");
	}

	private static Activity tab(CityActivity city, String tag) throws Exception {
		assertEquals(View.VISIBLE, city.findViewById(R.id.row_admin).getVisibility());
		city.findViewById(R.id.btn_admin).performClick();
		// Device.next fails unless the tap started the admin tab host.
		return Device.tab(Device.next(city, AdminTabActivity.class), tag);
	}

	private static void apply(Activity user, String action) {
		Spinner operation = (Spinner) user.findViewById(R.id.operation);
		// The position is the action's index in R.array.admin; an action missing from that array
		// gives -1.
		operation.setSelection(Arrays.asList(user.getResources().getStringArray(R.array.admin)).indexOf(action));
		// The listener is invoked by hand with the new position.
		operation.getOnItemSelectedListener().onItemSelected(operation, null, operation.getSelectedItemPosition(), 0);
		((EditText) user.findViewById(R.id.why)).setText("a gift");
		user.findViewById(R.id.btn_apply).performClick();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	@Test
	public void lookALordUpAddTokensAndSetATitle() throws Exception {
		CityActivity city = admin();
		Game.Lord morgan = game.lord("Morgan");
		Activity user = tab(city, "user");
		((EditText) user.findViewById(R.id.name1)).setText("morgan");
		user.findViewById(R.id.btn_by_name1).performClick();
		// Lord ids travel in base 36: an id of 100 shows as "2s".
		Device.waitFor("Morgan's id", () -> Long.toString(morgan.id, 36).equals(((EditText) user.findViewById(R.id.refcode1)).getText().toString()));
		assertTrue(((TextView) user.findViewById(R.id.detail1)).getText().toString().contains("NA : Morgan"));

		((EditText) user.findViewById(R.id.refcode2)).setText(Long.toString(morgan.id, 36));
		user.findViewById(R.id.btn_by_ref2).performClick();
		Device.waitFor("Morgan by id", () -> "Morgan".equals(((EditText) user.findViewById(R.id.name2)).getText().toString()));

		apply(user, "ADD_TOKEN");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("5");
		ok();
		// Two dialogs are confirmed in turn: first the amount prompt, then the one its OK opens.
		ok();
		Device.waitFor("the tokens", () -> morgan.token == 5);

		apply(user, "SET_TITLE");
		// Picks the second entry of the title list, which the game should record as Baron.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Device.idle();
		ok();
		Device.waitFor("the title", () -> "Baron".equals(morgan.title));
	}

	@Test
	public void anEmptyNameSendsNothing() throws Exception {
		CityActivity city = admin();
		Activity user = tab(city, "user");
		user.findViewById(R.id.btn_by_name1).performClick();
		user.findViewById(R.id.btn_by_name2).performClick();
		Device.idle();
		// Neither lookup sends an AQ request while its name field is empty.
		assertTrue(game.sent("AQ").isEmpty());
	}

	@Test
	public void anAdminCreatesAPoll() throws Exception {
		CityActivity city = admin();
		PollListActivity polls = (PollListActivity) tab(city, "poll");
		polls.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) entry.findViewById(R.id.title)).setText("Next feast?");
		((EditText) entry.findViewById(R.id.option)).setText("Beltane\nSamhain\n");
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the poll", () -> !game.polls.isEmpty());
		assertEquals("Next feast?", game.polls.get(0).question);
		assertEquals(Arrays.asList("Beltane", "Samhain"), game.polls.get(0).options);
		// The poll list fills in from a later answer, so this waits rather than asserting at once.
		Device.waitFor("the list", () -> polls.getExpandableListAdapter().getGroupCount() == 1);
	}
}
