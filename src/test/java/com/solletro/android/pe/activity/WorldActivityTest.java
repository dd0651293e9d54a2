/*
 * Robolectric tests of the world map against the in-memory game server. cityWithNeighbour gives
 * Arthur troops and a neighbour, Morgan. world opens the map and waits until both lords' tiles are
 * loaded. info taps a tile and follows into MapInfoActivity. The tests go in that order: tile
 * loading, marking another lord's city, sending a scout and then a transport, entering the own
 * city, and refusing an army of no troops.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WorldActivityTest {
	private final Game game = GameServer.start().game;

	/** The world map of a lord whose neighbour Morgan lives next block, with tiles loaded. */
	private WorldActivity world(CityActivity city) throws Exception {
		city.findViewById(R.id.btn_worldview).performClick();
		WorldActivity world = Device.next(city, WorldActivity.class);
		// Game.newLord places the city of lord id at 10+7*id, 10+5*id. Arthur (id 1) is at 17,15
		// and Morgan (id 2) is at 24,20, so waiting for both tiles means both 10x10 blocks have
		// arrived.
		Device.waitFor("the map around the city", () -> tile(17, 15) != null && tile(24, 20) != null);
		return world;
	}

	/**
	 * Reads the app's MapList singleton for the user's current world. It is null until the block
	 * holding x,y has been loaded.
	 */
	private static MapList.Tile tile(int x, int y) {
		return MapList.getInstance(null).mWorld.get(UserEntity.getInstance().mWorld).getObj(x, y);
	}

	private MapInfoActivity info(WorldActivity world, int x, int y) throws Exception {
		world.onResume();
		CityActivityTest.tap(world, (TileView) world.findViewById(R.id.world), x, y);
		return Device.next(world, MapInfoActivity.class);
	}

	private CityActivity cityWithNeighbour() throws Exception {
		CityActivity city = Player.city();
		// Morgan is the second lord, so he gets id 2 and city 102 at 24,20.
		game.newLord("Morgan", "secret2", 1, 0);
		Game.City c = game.lord("Arthur").cities.get(0);
		Game.addTroops(c, "swordsman", 10);
		Game.addTroops(c, "scout", 5);
		// The city is fetched again so the troops just added on the server reach UserEntity. The
		// wait ends once the scouts show.
		city.getCity(c.id);
		Device.waitFor("the troops", () -> UserEntity.getInstance().getTroopByType("scout") != null);
		return city;
	}

	@Test
	public void worldMapShowsTheTilesAroundTheCity() throws Exception {
		WorldActivity world = world(cityWithNeighbour());
		assertEquals("@village", tile(17, 15).mType);
		assertEquals("Arthur", tile(17, 15).mName);
		// 13,16 is the monster camp of block 1,1 (1*10+3, 1*10+6). Its type is "mon" + (1 + (1+1)
		// % 2), which is mon1.
		assertEquals("mon1", tile(13, 16).mType);
		assertEquals(world.getString(R.string.mon1), tile(13, 16).mEntity.get("NA"));
		// The map request carries its block coordinates as a list under PT.
		assertTrue(GameServer.start().game.sent("QM").get(0).get("PT") instanceof java.util.List);
	}

	@Test
	public void anotherLordsCityShowsItsLordAndCanBeMarked() throws Exception {
		WorldActivity world = world(cityWithNeighbour());
		MapInfoActivity info = info(world, 24, 20);
		Device.waitFor("the lord", () -> "Morgan".equals(((TextView) info.findViewById(R.id.map_lord)).getText().toString()));
		// Tapping Morgan's city asks the server for lord id 2.
		assertEquals(2, game.sent("QU").get(0).get("UID"));
		// Scouting is offered for another lord's city. Transport is not, since the city is not
		// Arthur's own.
		assertTrue(info.findViewById(R.id.btn_scout).isEnabled());
		assertFalse(info.findViewById(R.id.btn_transport).isEnabled());

		info.findViewById(R.id.btn_mark).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Morgan's keep");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The mark is saved through the server, so the test waits until Arthur's marks are no
		// longer empty.
		Device.waitFor("the mark", () -> !game.lord("Arthur").marks.isEmpty());
		Map<String, Object> mark = game.lord("Arthur").marks.get(0);
		assertEquals("Morgan's keep", mark.get("NA"));
		assertEquals(24, mark.get("X"));
	}

	@Test
	public void sendAScoutAndATransport() throws Exception {
		CityActivity city = cityWithNeighbour();
		Game.Lord arthur = game.lord("Arthur");
		// A second city of Arthur's at 19,15 falls in the same block (1,1) as his first. It is
		// added to both the lord's cities and the game's cities, so the map shows it and a march
		// there finds it as the target.
		Game.City second = new Game.City();
		second.id = 999;
		second.name = "Avalon";
		second.owner = arthur;
		second.x = 19;
		second.y = 15;
		arthur.cities.add(second);
		game.cities.add(second);
		WorldActivity world = world(city);
		MapInfoActivity info = info(world, 24, 20);
		info.findViewById(R.id.btn_scout).performClick();
		FightActivity fight = Device.next(info, FightActivity.class);
		fight.findViewById(R.id.btn_max).performClick();
		fight.findViewById(R.id.btn_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// btn_max sends all 5 scouts. The server then removes the scout entry entirely, so its
		// troop lookup becomes null.
		Device.waitFor("the scouts gone", () -> UserEntity.getInstance().getTroopByType("scout") == null);
		assertEquals(1, UserEntity.getInstance().mFightList.size());
		Map<String, Object> sent = game.sent("FN").get(0);
		// Mode 3 is the scout march, carrying only the scouts. The 10 swordsmen stay home.
		assertEquals(3, sent.get("MO"));
		assertEquals(java.util.Collections.singletonMap("scout", 5), sent.get("AR"));
		assertEquals(10, UserEntity.getInstance().getTroopByType("swordsman").get("N"));

		// Avalon's tile must be on the map before it can be tapped.
		Device.waitFor("Avalon", () -> tile(19, 15) != null);
		info = info(world, 19, 15);
		assertTrue(info.findViewById(R.id.btn_transport).isEnabled());
		info.findViewById(R.id.btn_transport).performClick();
		fight = Device.next(info, FightActivity.class);
		// The transport screen's title names the lord the goods come from.
		assertEquals(fight.getString(R.string.btn_transport) + " (from Arthur)", fight.getTitle().toString());
		fight.findViewById(R.id.btn_max).performClick();
		((EditText) fight.findViewById(R.id.gold)).setText("100");
		fight.findViewById(R.id.btn_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// btn_max moves all 10 swordsmen, so none are left once the server has answered.
		Device.waitFor("the swordsmen gone", () -> UserEntity.getInstance().getTroopByType("swordsman") == null);
		// Each march sent adds one entry, so there are two after the scout and the transport.
		assertEquals(2, UserEntity.getInstance().mFightList.size());
		sent = game.sent("FN").get(1);
		assertEquals(1, sent.get("MO"));
		// Mode 1 is a transport to city 999 (Avalon) with 100 gold. A city starts with 3000 gold,
		// so 2900 remain.
		assertEquals(999, ((Number) sent.get("TC")).intValue());
		assertEquals(100, sent.get("GO"));
		assertEquals(2900, UserEntity.getInstance().mResource.get("GO"));
	}

	@Test
	public void tappingTheLordsOwnCityEntersIt() throws Exception {
		WorldActivity world = world(cityWithNeighbour());
		MapInfoActivity info = info(world, 17, 15);
		// Only the lord's own city can be entered. It cannot be scouted.
		assertTrue(info.findViewById(R.id.btn_enter).isEnabled());
		assertFalse(info.findViewById(R.id.btn_scout).isEnabled());
		info.findViewById(R.id.btn_enter).performClick();
		Device.back(world, info);
		// Entering the city starts CityActivity from the world screen.
		Intent next = shadowOf(world).getNextStartedActivity();
		assertEquals(CityActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void anArmyOfNoTroopsSendsNothing() throws Exception {
		WorldActivity world = world(cityWithNeighbour());
		MapInfoActivity info = info(world, 24, 20);
		info.findViewById(R.id.btn_rob).performClick();
		FightActivity fight = Device.next(info, FightActivity.class);
		// No troop count was entered before OK.
		fight.findViewById(R.id.btn_ok).performClick();
		assertEquals(fight.getString(R.string.err_fight_number), ShadowToast.getTextOfLatestToast());
		// Pending work runs first, so the empty list shows that no FN was ever sent, not just that
		// one had not arrived yet.
		Device.idle();
		assertTrue(game.sent("FN").isEmpty());
	}
}
