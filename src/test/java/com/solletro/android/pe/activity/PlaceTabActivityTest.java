/*
 * Drives the place screen through Robolectric, from the city screen's place button into its
 * city-list and mark-list tabs, as a player would. Each test first writes lords, cities or marks
 * straight into the server's game data. It then acts on the screen and waits until UserEntity, the
 * game data or the server's record of sent requests shows the result. Waits go through
 * Device.waitFor because the client's replies arrive asynchronously.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceTabActivityTest {
	private final Game game = GameServer.start().game;

	/**
	 * Clicks the place button on the city screen, takes the PlaceTabActivity it starts and returns
	 * the child activity of the tab with the given tag.
	 */
	private static Activity tab(CityActivity city, String tag) throws Exception {
		city.findViewById(R.id.btn_place).performClick();
		return Device.tab(Device.next(city, PlaceTabActivity.class), tag);
	}

	@Test
	public void switchToAnotherCityAndGoToCoordinates() throws Exception {
		RegisterActivity reg = Player.register();
		// Arthur gets a second city, Avalon, with id 999 and layout 1. It is added to both his own
		// list and the game's list, and has a city hall at 2,2 whose L value is 2.
		Game.Lord arthur = game.newLord("Arthur", "secret1", 1, 0);
		Game.City avalon = new Game.City();
		avalon.id = 999;
		avalon.name = "Avalon";
		avalon.owner = arthur;
		avalon.layout = 1;
		arthur.cities.add(avalon);
		game.cities.add(avalon);
		game.building(avalon, "cityhall", 2, 2, 2);
		CityActivity city = Player.bind(reg, "Arthur", "secret1");

		CityListActivity cities = (CityListActivity) tab(city, "city");
		// Clicking position 1 must switch the player to Avalon. The wait passes only once the
		// current city id is 999 and the building at 2,2 reports L equal to 2, which shows the new
		// city's buildings were loaded as well.
		cities.getListView().performItemClick(null, 1, 1);
		Device.back(city, cities.getParent());
		Device.waitFor("Avalon", () -> UserEntity.getInstance().mCityId == 999
				&& Integer.valueOf(2).equals(UserEntity.getInstance().getBuildingByPos(2, 2).get("L")));
		// Avalon was created with layout 1, so the switch must carry the city's layout too and not
		// only its id.
		assertEquals(1, UserEntity.getInstance().mCityLayout);

		// The tab is opened afresh because going back closed the previous one.
		cities = (CityListActivity) tab(city, "city");
		((EditText) cities.findViewById(R.id.x)).setText("120");
		((EditText) cities.findViewById(R.id.y)).setText("77");
		cities.findViewById(R.id.btn_goto).performClick();
		Device.back(city, cities.getParent());
		// The go-to button leads to WorldActivity, with the typed 120 and 77 passed as the int
		// extras X and Y. The intent is read from the city screen, which the tab returned to.
		Intent world = shadowOf(city).getNextStartedActivity();
		assertEquals(WorldActivity.class.getName(), world.getComponent().getClassName());
		assertEquals(120, world.getIntExtra("X", 0));
		assertEquals(77, world.getIntExtra("Y", 0));
	}

	@Test
	public void renameDeleteAndClearMarks() throws Exception {
		CityActivity city = Player.city();
		Game.Lord arthur = game.lord("Arthur");
		for (int i = 0; i < 3; i++) {
			Map<String, Object> mark = new LinkedHashMap<String, Object>();
			mark.put("NA", "Mark " + i);
			mark.put("X", 10 * i);
			mark.put("Y", 5);
			arthur.marks.add(mark);
		}
		MarkListActivity marks = (MarkListActivity) tab(city, "mark");
		Device.waitFor("the marks", () -> marks.getListAdapter() != null && marks.getListAdapter().getCount() == 3);

		// A long click on row 0 opens a dialog whose view is a text field; the positive button
		// saves the name typed into it.
		marks.onItemLongClick(marks.getListView(), null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Camelot");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the new name", () -> "Camelot".equals(arthur.marks.get(0).get("NA")));

		// Long-clicking row 1 and pressing the neutral button removes that mark, so three marks
		// become two on both the screen and the server.
		marks.onItemLongClick(marks.getListView(), null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Device.waitFor("two marks", () -> marks.getListAdapter().getCount() == 2);
		assertEquals(2, arthur.marks.size());

		// The delete menu item, once confirmed, clears every remaining mark.
		marks.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("no mark", () -> marks.getListAdapter().getCount() == 0);
		assertTrue(arthur.marks.isEmpty());
		// Rename, delete and clear each send a UMU request in that order, so the third one
		// recorded is the clear, and it carries ACT 2.
		assertEquals(2, game.sent("UMU").get(2).get("ACT"));
	}
}
