/*
 * Drives the city screen under Robolectric: which building sits on which tile, the two sliding
 * panels, the buttons that start other screens, and the Back key. Taps are synthesised by
 * converting a city grid cell into screen pixels from the TileView's tile size, scroll offset and
 * screen size, then sending a down and an up event to the activity. Each test checks the intent of
 * the next started activity through shadowOf(city).getNextStartedActivity(). Other tests in the
 * package reuse the tap helpers.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.stock.StockTabActivity;
import com.solletro.android.pe.widget.Panel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {

	/** Taps the grid cell (x, y) of the city view, as a finger on its diamond would. */
	static void tap(CityActivity city, int x, int y) {
		// Uses the view with id R.id.city, the TileView that draws the city.
		tap(city, (TileView) city.findViewById(R.id.city), x, y);
	}

	/** Taps the cell (x, y) of a screen's tile view. */
	static void tap(android.app.Activity screen, TileView view, int x, int y) {
		// Cells are diamonds, and odd is the parity of x − y. Because x − odd ± y is always even,
		// the halves give an exact row a and column b in the screen's tile grid. For (2, 2): odd
		// 0, a 2, b −1. For (6, 3): odd 1, a 4, b 1.
		int odd = (x - y) & 1;
		int a = (x - odd + y) / 2, b = (x - odd - y) / 2;
		// Cells with even parity are hit at the tile's centre, and cells with odd parity at 7/8 of
		// its width and height.
		int px = odd == 1 ? view.mTileWidth * 7 / 8 : view.mTileWidth / 2;
		int py = odd == 1 ? view.mTileHeight * 7 / 8 : view.mTileHeight / 2;
		// Tile offset plus the view's pixel scroll, centred on the screen by half the leftover
		// width; the y coordinate is also raised by mTilePadding.
		int sx = b * view.mTileWidth + px + view.mPixelX + (view.mScreenWidth - view.mTileWidth) / 2;
		int sy = a * view.mTileHeight + py - view.mTilePadding + view.mPixelY + (view.mScreenHeight - view.mTileHeight) / 2;
		// A down event and an up event 50 ms apart at the same point, given straight to the
		// activity's onTouchEvent.
		long now = SystemClock.uptimeMillis();
		screen.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
		screen.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	@Test
	public void cityShowsItsBuildingsAndPanelsAndOpensABuilding() throws Exception {
		CityActivity city = Player.city();
		UserEntity user = UserEntity.getInstance();
		Map<String, Object> hall = GameServer.start().game.lord("Arthur").cities.get(0).buildings.get(0);
		// The layout's tile at (2, 2) is the city hall, and it carries the id of the server's
		// first building.
		MapList.Tile tile = MapList.getInstance(null).mCity.get(user.mCityLayout).getObj(2, 2);
		assertEquals("cityhall", tile.mType);
		// BID is an Integer on the server and mId is a long, so the value is widened before
		// comparing.
		assertEquals(((Integer) hall.get("BID")).longValue(), tile.mId);

		Panel top = (Panel) city.findViewById(R.id.top_panel);
		Panel bottom = (Panel) city.findViewById(R.id.bottom_panel);
		assertFalse(top.isOpen() || bottom.isOpen());
		// onPrepareOptionsMenu with null toggles both panels: the first call opens them and the
		// second closes them.
		city.onPrepareOptionsMenu(null);
		assertTrue(top.isOpen() && bottom.isOpen());
		// With the panels open, the labels show gold stock 3000 and food capacity 5000, and the
		// bottom handle shows the lord's name.
		assertEquals("3000", ((TextView) city.findViewById(R.id.gold_stock)).getText().toString());
		assertEquals("5000", ((TextView) city.findViewById(R.id.food_capacity)).getText().toString());
		assertEquals("Arthur", ((TextView) bottom.getHandle()).getText().toString());
		city.onPrepareOptionsMenu(null);
		assertFalse(top.isOpen() || bottom.isOpen());

		tap(city, 2, 2);
		Intent intent = shadowOf(city).getNextStartedActivity();
		assertEquals(BuildingActivity.class.getName(), intent.getComponent().getClassName());
		// The building screen receives the building's id as "BID" and its type as "T".
		assertEquals(hall.get("BID"), intent.getIntExtra("BID", 0));
		assertEquals("cityhall", intent.getStringExtra("T"));
	}

	@Test
	public void emptyPositionsAndTheStockTileOpenTheirScreens() throws Exception {
		CityActivity city = Player.city();
		// An empty cell opens the build list filtered by the SQL condition it is given.
		tap(city, 1, 1);
		Intent intent = shadowOf(city).getNextStartedActivity();
		assertEquals(BuildListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("level=1 and pos=2", intent.getStringExtra("SQL"));
		// The city is resumed, as on returning from the first screen, before the stock tile at (6,
		// 3) is tapped.
		city.onResume();
		tap(city, 6, 3);
		assertEquals(StockTabActivity.class.getName(),
				shadowOf(city).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void panelButtonsStartTheirScreens() throws Exception {
		CityActivity city = Player.city();
		// Parallel arrays: button i must start screen i.
		int[] buttons = {R.id.btn_place, R.id.btn_worldview, R.id.btn_char, R.id.btn_report, R.id.btn_ally,
				R.id.btn_msg, R.id.btn_top, R.id.btn_friend, R.id.btn_help, R.id.btn_shop};
		Class<?>[] screens = {PlaceTabActivity.class, WorldActivity.class, CharTabActivity.class,
				ReportTabActivity.class, GroupTabActivity.class, MailTabActivity.class, TopTabActivity.class,
				FriendTabActivity.class, HelpTabActivity.class, ShopTabActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			city.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
		}
		// The admin row stays hidden for this lord.
		assertEquals(android.view.View.GONE, city.findViewById(R.id.row_admin).getVisibility());
	}

	@Test
	public void backClosesOpenPanelsBeforeAskingToQuit() throws Exception {
		CityActivity city = Player.city();
		CityView view = (CityView) city.findViewById(R.id.city);
		// Kept so the test can tell whether the first Back raised a new dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		city.onPrepareOptionsMenu(null);
		// With the panels open, the first Back only closes them; only the second Back asks to
		// quit.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(((Panel) city.findViewById(R.id.bottom_panel)).isOpen());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(city.getString(R.string.alert_quit_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
