/*
 * Tests the barracks screens: recruiting troops, finishing or stopping a queued recruit, and
 * dismissing troops from the parade ground. The static helpers build on one another:
 * cityWithBarracks adds the buildings, recruitList taps the barracks, recruitForm opens the form
 * for one troop type and recruit fills and sends it. find and group are also used by other
 * screens' tests. Results are checked in UserEntity, in the shared Build objects of the list and
 * in the requests the server recorded.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.UserEntity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RecruitActivityTest {
	private final Game game = GameServer.start().game;

	/** A city with a barracks at 1,1 and a parade ground at 2,1, as the player built them. */
	static CityActivity cityWithBarracks() throws Exception {
		CityActivity city = Player.city();
		// The game is fetched again here because a static method cannot see the instance field.
		Game game = GameServer.start().game;
		Game.City c = game.lord("Arthur").cities.get(0);
		game.building(c, "barracks", 1, 1, 1);
		game.building(c, "parade", 1, 2, 1);
		// Asks the client to reload the city so it sees the buildings just added; the wait
		// confirms that the barracks at 1,1 has arrived.
		city.getCity(c.id);
		Device.waitFor("the barracks", () -> UserEntity.getInstance().getBuildingByPos(1, 1) != null);
		return city;
	}

	/** The position of the group of type in list, or -1 when it lists none. */
	static int find(android.app.ExpandableListActivity list, String type) {
		// Groups are matched by the type_id of the Build each one holds. The first match wins.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			if (type.equals(((Build) list.getExpandableListAdapter().getGroup(i)).type_id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Like find, but fails the test with an AssertionError naming the type when the list does not
	 * show it.
	 */
	static int group(android.app.ExpandableListActivity list, String type) {
		int i = find(list, type);
		if (i < 0) {
			throw new AssertionError(type + " not listed");
		}
		return i;
	}

	private static RecruitListActivity recruitList(CityActivity city) throws Exception {
		// Tapping the tile at 1,1 opens the barracks' building screen, and its recruit tab holds
		// the troop list.
		CityActivityTest.tap(city, 1, 1);
		return (RecruitListActivity) Device.tab(Device.next(city, BuildingActivity.class), "recruit");
	}

	private static RecruitActivity recruitForm(RecruitListActivity list, String type) throws Exception {
		// Collapsing a type's group is the gesture that starts RecruitActivity for that type. The
		// test relies on that and not on a click.
		list.getExpandableListView().collapseGroup(group(list, type));
		return Device.next(list, RecruitActivity.class);
	}

	/** Recruits n of type from the list's form, and waits for the queue to take them. */
	private static void recruit(RecruitListActivity list, String type, String n) throws Exception {
		RecruitActivity form = recruitForm(list, type);
		((EditText) form.findViewById(R.id.recruit)).setText(n);
		form.findViewById(R.id.btn_ok).performClick();
		// This wait only shows progress while the queue starts empty, because a queue that already
		// holds an event passes it at once.
		Device.waitFor("the recruit queued", () -> !UserEntity.getInstance().mRecruitEvent.isEmpty());
		Device.back(list, form);
	}

	private static int troops(String type) {
		Map<String, Object> troop = UserEntity.getInstance().getTroopByType(type);
		// A type the city has none of counts as 0 rather than failing.
		return troop == null ? 0 : (Integer) troop.get("N");
	}

	@Test
	public void recruitThenAccelerate() throws Exception {
		RecruitListActivity list = recruitList(cityWithBarracks());
		RecruitActivity form = recruitForm(list, "swordsman");
		((EditText) form.findViewById(R.id.recruit)).setText("3");
		form.findViewById(R.id.btn_ok).performClick();
		// The form closes as soon as OK is pressed, before the server has answered.
		assertTrue(form.isFinishing());
		Device.waitFor("the recruit queued", () -> !UserEntity.getInstance().mRecruitEvent.isEmpty());
		// The first TN request carries the count typed, 3.
		assertEquals(3, game.sent("TN").get(0).get("N"));
		// Starting from 3000, 3 swordsmen at 50 each leave 3000 - 150 = 2850.
		assertEquals(3000 - 3 * 50, UserEntity.getInstance().mResource.get("GO"));
		Device.back(list, form);
		int g = group(list, "swordsman");
		// Child 0 of the swordsman group is the queued recruit. Its dialog's neutral button
		// finishes it at once, which moves the 3 swordsmen into the city and empties the queue.
		list.onChildClick(list.getExpandableListView(), new View(list), g, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Device.waitFor("the swordsmen", () -> troops("swordsman") == 3);
		assertTrue(UserEntity.getInstance().mRecruitEvent.isEmpty());
	}

	@Test
	public void aChangingTroopCountTakesTheBarracksDiscountOffOnce() throws Exception {
		RecruitListActivity list = recruitList(cityWithBarracks());
		// The Build is taken once, before the loop. The waits below watch this same object, so the
		// list must update it in place when the count changes.
		Build swordsman = (Build) list.getExpandableListAdapter().getGroup(group(list, "swordsman"));
		// Two rounds of 2 change the count twice, from 0 to 2 and from 2 to 4. The cost time must
		// still carry the barracks discount only once: 10 less 3% is 9.7, shown as 9, whereas a
		// second 3% off would go below 9.42.
		for (int n : new int[] {2, 4}) {
			recruit(list, "swordsman", "2");
			list.onChildClick(list.getExpandableListView(), new View(list), group(list, "swordsman"), 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Device.waitFor(n + " swordsmen in the list", () -> swordsman.num == n);
		}
		// 10 s at level 1 of the barracks: 3% off.
		assertEquals(9, swordsman.cost_time);
	}

	@Test
	public void aSingleTapAfterAHeldPlusCountsOne() throws Exception {
		RecruitActivity form = recruitForm(recruitList(cityWithBarracks()), "swordsman");
		View plus = form.findViewById(R.id.btn_plus);
		// A long click starts holding the plus button.
		plus.performLongClick();
		// Releasing the held button.
		plus.performClick();
		// Advancing the main looper by 200 ms lets any delayed work left from the hold run before
		// the field is set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		((EditText) form.findViewById(R.id.recruit)).setText("5");
		// After the hold has ended, one tap on a field holding 5 must add exactly one, giving 6.
		plus.performClick();
		assertEquals("6", ((EditText) form.findViewById(R.id.recruit)).getText().toString());
	}

	@Test
	public void stopARecruit() throws Exception {
		RecruitListActivity list = recruitList(cityWithBarracks());
		recruit(list, "scout", "2");
		list.onChildClick(list.getExpandableListView(), new View(list), group(list, "scout"), 0, 0);
		// The positive button on the queued recruit's dialog asks to stop it, and a second dialog
		// asks for confirmation. Idling in between lets that second dialog appear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the queue empty", () -> UserEntity.getInstance().mRecruitEvent.isEmpty());
		// Exactly one TC request is sent, and no scout reaches the city.
		assertEquals(1, game.sent("TC").size());
		assertEquals(0, troops("scout"));
	}

	@Test
	public void dismissTroopsGivesHalfTheCostBack() throws Exception {
		CityActivity city = cityWithBarracks();
		Game.City c = game.lord("Arthur").cities.get(0);
		// Four swordsmen go straight into the city's troops before the client reloads it.
		Game.addTroops(c, "swordsman", 4);
		// A troop type that this game data does not know yet is left out of the list.
		Game.addTroops(c, "dragon", 1);
		city.getCity(c.id);
		Device.waitFor("the troops", () -> troops("swordsman") == 4);
		// The parade ground at 2,1 holds the gather tab, which lists the troops at home.
		CityActivityTest.tap(city, 2, 1);
		TroopListActivity list = (TroopListActivity) Device.tab(Device.next(city, BuildingActivity.class), "gather");
		list.getExpandableListView().collapseGroup(group(list, "swordsman"));
		RecruitActivity form = Device.next(list, RecruitActivity.class);
		// The form starts with all of them.
		assertEquals("4", ((EditText) form.findViewById(R.id.recruit)).getText().toString());
		form.findViewById(R.id.btn_ok).performClick();
		Device.waitFor("no troops", () -> troops("swordsman") == 0);
		// Dismissing gives half the cost back. At 25 gold and 15 FO per swordsman, 4 of them add
		// 100 and 60 to the starting 3000.
		assertEquals(3000 + 4 * 25, UserEntity.getInstance().mResource.get("GO"));
		assertEquals(3000 + 4 * 15, UserEntity.getInstance().mResource.get("FO"));
	}

	@Test
	public void zeroTroopsSendsNothing() throws Exception {
		RecruitActivity form = recruitForm(recruitList(cityWithBarracks()), "swordsman");
		((EditText) form.findViewById(R.id.recruit)).setText("0");
		// A count of 0 is refused on the device with a toast, and the form stays open.
		form.findViewById(R.id.btn_ok).performClick();
		assertEquals(form.getString(R.string.err_recruit_number), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// Idling first means a request that had been sent would already be recorded before the
		// check.
		Device.idle();
		assertTrue(game.sent("TN").isEmpty());
	}
}
