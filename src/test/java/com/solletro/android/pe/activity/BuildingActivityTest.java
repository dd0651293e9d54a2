/*
 * Tests of the building screens: building on an empty spot, upgrade, cancel, accelerate,
 * downgrade, destroy, renaming the city, and an upgrade the gold cannot pay for. Each starts from
 * Player.city. open taps a position through CityActivityTest.tap, requires that BuildingActivity
 * was started, and brings up one of its tab children. Actions made in a child are handed back with
 * Device.back(city, child's parent), so the city shows again and takes the result. The tests then
 * wait on UserEntity's lists and check the game's records and the requests it was sent, keyed by
 * code such as BN, BC, BD, BB and BU.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BuildingActivityTest {
	private final Game game = GameServer.start().game;

	/** Taps the building at x,y and brings up the child activity of the tab with tag. */
	static android.app.Activity open(CityActivity city, int x, int y, String tag) throws Exception {
		// Device.next throws unless the tap started BuildingActivity.
		CityActivityTest.tap(city, x, y);
		BuildingActivity building = Device.next(city, BuildingActivity.class);
		return Device.tab(building, tag);
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
	}

	private static int hallLevel(Game.Lord lord) {
		// The hall is the first building of the first city; its level is stored under key L.
		return (Integer) lord.cities.get(0).buildings.get(0).get("L");
	}

	@Test
	public void buildOnAnEmptyPosition() throws Exception {
		CityActivity city = Player.city();
		// Position 1,1 is empty, so the tap leads to the build list rather than a building screen.
		CityActivityTest.tap(city, 1, 1);
		BuildListActivity list = Device.next(city, BuildListActivity.class);
		int barracks = -1;
		// If several groups match, the last one wins; if none match, the index stays -1.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			if ("barracks".equals(((Build) list.getExpandableListAdapter().getGroup(i)).type_id)) {
				barracks = i;
			}
		}
		// The test takes collapsing a group as the player's pick from this list.
		list.getExpandableListView().collapseGroup(barracks);
		Device.back(city, list);
		Device.waitFor("the new building's event", () -> UserEntity.getInstance().mEventBuild.size() == 1);
		Map<String, Object> sent = game.sent("BN").get(0);
		assertEquals("barracks", sent.get("T"));
		// The request carries the tapped position; X is 1 here for 1,1.
		assertEquals(1, sent.get("X"));
		assertEquals("barracks", MapList.getInstance(null).mCity.get(UserEntity.getInstance().mCityLayout).getObj(1, 1).mType);
		// Until the build finishes, the new building stands at level 0.
		assertEquals(0, UserEntity.getInstance().getBuildingByPos(1, 1).get("L"));
	}

	@Test
	public void upgradeThenCancelThenAccelerate() throws Exception {
		CityActivity city = Player.city();
		Game.Lord lord = game.lord("Arthur");
		UpgradeActivity upgrade = (UpgradeActivity) open(city, 2, 2, "upgrade");
		upgrade.findViewById(R.id.btn_upgrade).performClick();
		Device.back(city, upgrade.getParent());
		Device.waitFor("the upgrade event", () -> UserEntity.getInstance().mEventBuild.size() == 1);
		// The event is kept so that its EID can be matched against the cancel request later.
		Map<String, Object> event = (Map<String, Object>) UserEntity.getInstance().mEventBuild.get(0);
		// TL is the target level: the hall at level 1 is upgrading to 2.
		assertEquals(2, event.get("TL"));

		upgrade = (UpgradeActivity) open(city, 2, 2, "upgrade");
		// The cancel button shows only while the building has an event running.
		assertEquals(android.view.View.VISIBLE, upgrade.findViewById(R.id.btn_upcancel).getVisibility());
		upgrade.findViewById(R.id.btn_upcancel).performClick();
		// Cancelling asks for confirmation before anything is sent.
		ok();
		Device.back(city, upgrade.getParent());
		Device.waitFor("the event cancelled", () -> UserEntity.getInstance().mEventBuild.isEmpty());
		// The cancel request names the same EID the upgrade event had.
		assertEquals(event.get("EID"), game.sent("BC").get(0).get("EID"));

		upgrade = (UpgradeActivity) open(city, 2, 2, "upgrade");
		upgrade.findViewById(R.id.btn_upgrade).performClick();
		Device.back(city, upgrade.getParent());
		Device.waitFor("the upgrade event", () -> UserEntity.getInstance().mEventBuild.size() == 1);
		upgrade = (UpgradeActivity) open(city, 2, 2, "upgrade");
		// Accelerating finishes the running upgrade, so the level rises without waiting out the
		// build time.
		upgrade.findViewById(R.id.btn_accelerate).performClick();
		ok();
		Device.back(city, upgrade.getParent());
		Device.waitFor("level 2", () -> Integer.valueOf(2).equals(UserEntity.getInstance().getBuildingByPos(2, 2).get("L")));
		// The game's own record shows the same level as the app.
		assertEquals(2, hallLevel(lord));
	}

	@Test
	public void downgradeStartsAnEventToTheLevelBelow() throws Exception {
		CityActivity city = Player.city();
		UpgradeActivity upgrade = (UpgradeActivity) open(city, 2, 2, "upgrade");
		upgrade.findViewById(R.id.btn_downgrade).performClick();
		ok();
		Device.back(city, upgrade.getParent());
		Device.waitFor("the downgrade event", () -> !UserEntity.getInstance().mEventBuild.isEmpty());
		// Downgrading the level 1 hall targets level 0, one below it.
		assertEquals(0, ((Map<?, ?>) UserEntity.getInstance().mEventBuild.get(0)).get("TL"));
		assertEquals(1, game.sent("BD").size());
	}

	@Test
	public void destroyAsksForTheLordIdInBase36() throws Exception {
		CityActivity city = Player.city();
		UpgradeActivity upgrade = (UpgradeActivity) open(city, 2, 2, "upgrade");
		upgrade.findViewById(R.id.btn_destroy).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).setText("zz");
		ok();
		assertEquals(upgrade.getString(R.string.pref_refcode_err), ShadowToast.getTextOfLatestToast());
		assertFalse(upgrade.getParent().isFinishing());

		upgrade.findViewById(R.id.btn_destroy).performClick();
		// The correct answer is the lord's id in base 36, the same form the admin screens use.
		String id = Long.toString(game.lord("Arthur").id, 36);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text)).setText(id);
		ok();
		Device.back(city, upgrade.getParent());
		// The hall was the city's only building, so after destroying it the building list is
		// empty.
		Device.waitFor("the hall gone", () -> UserEntity.getInstance().mBuilding.isEmpty());
		assertEquals(1, game.sent("BB").size());
	}

	@Test
	public void renameTheCity() throws Exception {
		CityActivity city = Player.city();
		CityInfoActivity info = (CityInfoActivity) open(city, 2, 2, "city");
		((EditText) info.findViewById(R.id.new_name)).setText("Camelot");
		info.findViewById(R.id.btn_rename).performClick();
		// The city's name sits under key NA of the city entry.
		Device.waitFor("the new name", () -> "Camelot".equals(UserEntity.getInstance().getCity(0).get("NA")));
		assertEquals("Camelot", game.lord("Arthur").cities.get(0).name);
	}

	@Test
	public void anUpgradeTheGoldCannotPaySendsNothing() throws Exception {
		CityActivity city = Player.city();
		// After the gold is cut to 100, the city is asked for again so the app's GO value matches
		// the game.
		game.lord("Arthur").cities.get(0).gold = 100;
		city.getCity(UserEntity.getInstance().mCityId);
		Device.waitFor("the poorer city", () -> Integer.valueOf(100).equals(UserEntity.getInstance().mResource.get("GO")));
		UpgradeActivity upgrade = (UpgradeActivity) open(city, 2, 2, "upgrade");
		upgrade.findViewById(R.id.btn_upgrade).performClick();
		assertEquals(upgrade.getString(R.string.err_gold), ShadowToast.getTextOfLatestToast());
		assertFalse(upgrade.isFinishing());
		// The upgrade is refused on the device itself: an error toast, the screen stays open, and
		// no BU request is sent.
		assertTrue(game.sent("BU").isEmpty());
	}
}
