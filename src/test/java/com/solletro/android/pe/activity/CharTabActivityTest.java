/*
 * Exercises the lord's character screens under Robolectric against a running game server: a lab's
 * research list, the tech list, the character sheet and the item list. Each test opens the city
 * with Player.city and reaches a screen by clicking buttons and then Device.next and Device.tab.
 * It confirms each request through the latest dialog's positive button. It then polls UserEntity
 * with Device.waitFor until the reply has arrived, and checks both the client's state and what the
 * Game recorded or was sent.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class CharTabActivityTest {
	/**
	 * A field initialiser, so JUnit runs GameServer.start() for each test method; the tests seed
	 * its game with lords and buildings and later read back the requests it got.
	 */
	private final Game game = GameServer.start().game;

	/**
	 * Clicks the city's character button, then returns the child activity of the opened tab host
	 * under the given tag, such as "tech", "char" or "item".
	 */
	private static android.app.Activity lordTab(CityActivity city, String tag) throws Exception {
		city.findViewById(R.id.btn_char).performClick();
		return Device.tab(Device.next(city, CharTabActivity.class), tag);
	}

	/**
	 * Returns the first map in the user's item list whose "T" equals the type, or null when none
	 * does; callers dereference the result directly.
	 */
	private static Map<?, ?> item(String type) {
		for (Object o : UserEntity.getInstance().mItemList) {
			if (type.equals(((Map<?, ?>) o).get("T"))) {
				return (Map<?, ?>) o;
			}
		}
		return null;
	}

	/** The laboratory's row for a tech. */
	private static Build row(ResearchListActivity list, String type) {
		// Finds the tech's group index through RecruitActivityTest.group and casts that group to
		// the Build row it holds.
		return (Build) list.getExpandableListAdapter().getGroup(RecruitActivityTest.group(list, type));
	}

	@Test
	public void researchATechLevelByLevelAndSeeItAmongTheTechs() throws Exception {
		CityActivity city = Player.city();
		Game.City c = game.lord("Arthur").cities.get(0);
		// A level-1 lab is placed at cell (1, 1) of Arthur's first city on the server, and the
		// city is reloaded; the wait ends once the client knows a building at that cell.
		game.building(c, "lab", 1, 1, 1);
		city.getCity(c.id);
		Device.waitFor("the lab", () -> UserEntity.getInstance().getBuildingByPos(1, 1) != null);
		CityActivityTest.tap(city, 1, 1);
		// Tapping the lab opens BuildingActivity, whose "research" tab is the laboratory's list.
		ResearchListActivity list = (ResearchListActivity) Device.tab(Device.next(city, BuildingActivity.class), "research");
		// Collapsing the tech's group raises a confirmation dialog, and its positive button starts
		// the research.
		list.onGroupCollapse(RecruitActivityTest.group(list, "gold_up"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the research", () -> !UserEntity.getInstance().mResearchEvent.isEmpty());
		// The first "RU" request the server received names the tech in its "T" field.
		assertEquals("gold_up", game.sent("RU").get(0).get("T"));
		// The app asks for its techs again when the research is due.
		Device.waitFor("the tech", () -> UserEntity.getInstance().getTechLevel("gold_up") == 1);
		// Level 1 of gold_up yields 0.05 at index 0, compared within 1e-6 because it is a double.
		assertEquals(0.05, UserEntity.getInstance().getTechValue("gold_up", 0), 1e-6);

		// The laboratory then offers the next level, with its icon, and nothing past the top one.
		assertEquals(2, row(list, "gold_up").level);
		assertNotNull(row(list, "gold_up").icon);
		list.onGroupCollapse(RecruitActivityTest.group(list, "gold_up"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the second level", () -> UserEntity.getInstance().getTechLevel("gold_up") == 2);
		// find gives -1 when no row is for the tech, so after level 2 the lab no longer lists
		// gold_up at all.
		assertEquals(-1, RecruitActivityTest.find(list, "gold_up"));
		assertNotNull(row(list, "food_up").icon);

		TechListActivity techs = (TechListActivity) lordTab(city, "tech");
		// Only gold_up has been researched, so the lord's tech list has exactly one group, at
		// index 0.
		Build tech = (Build) techs.getExpandableListAdapter().getGroup(0);
		assertEquals(techs.getString(R.string.t_gold_up_name), tech.name);
		assertNotNull(tech.icon);
		assertEquals(1, techs.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void theLordSheetShowsTheCharacter() throws Exception {
		CityActivity city = Player.city();
		CharInfoActivity info = (CharInfoActivity) lordTab(city, "char");
		Game.Lord lord = game.lord("Arthur");
		assertEquals("Arthur", ((TextView) info.findViewById(R.id.char_name)).getText().toString());
		// The id label shows the lord id in base 36 with each lowercase l turned to L; for
		// example, id 21 is "l" in base 36 and shows as "L".
		assertEquals(Long.toString(lord.id, 36).replace('l', 'L'), ((TextView) info.findViewById(R.id.char_id)).getText().toString());
	}

	@Test
	public void useAnItemAndMoveTheCity() throws Exception {
		CityActivity city = Player.city();
		CharItemActivity items = (CharItemActivity) lordTab(city, "item");
		// Collapsing the chest's group and confirming uses it; the wait ends when its count "N"
		// reaches 0, after which gold "GO" stands at 4000.
		items.onGroupCollapse(RecruitActivityTest.group(items, "gold_chest"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the chest used", () -> Integer.valueOf(0).equals(item("gold_chest").get("N")));
		assertEquals(4000, UserEntity.getInstance().mResource.get("GO"));

		items.onGroupCollapse(RecruitActivityTest.group(items, "city_move"));
		// Moving a city raises a dialog with x and y fields instead of a plain confirmation; the
		// typed coordinates go out on its positive button.
		AlertDialog place = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) place.findViewById(R.id.x)).setText("40");
		((EditText) place.findViewById(R.id.y)).setText("41");
		place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The client's first city and the server's copy both end up at x 40, y 41.
		Device.waitFor("the city moved", () -> Integer.valueOf(40).equals(UserEntity.getInstance().getCity(0).get("X")));
		assertEquals(41, UserEntity.getInstance().getCity(0).get("Y"));
		assertTrue(game.lord("Arthur").cities.get(0).x == 40);
	}
}
