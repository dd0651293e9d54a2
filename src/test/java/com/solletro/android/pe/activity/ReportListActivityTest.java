/*
 * Tests the report screen, covering battle reports and the march list. lords() sets up Arthur and
 * Morgan. rob() adds troops to Arthur's home and sends them at Morgan's city, and the game fights
 * it out when reports are fetched. tab, shown, open and page carry the test from the city screen
 * to a report's HTML, and each waits for the client's data before returning. The city, arthur and
 * morgan fields are set by lords(), which every test calls first.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ReportListActivityTest {
	private final Game game = GameServer.start().game;
	private CityActivity city;
	private Game.Lord arthur, morgan;

	/** Arthur and his neighbour Morgan, who has 20 swordsmen at home. */
	private void lords() throws Exception {
		city = Player.city();
		arthur = game.lord("Arthur");
		morgan = game.newLord("Morgan", "secret2", 1, 0);
		// Morgan's 20 swordsmen are the defence a robbery meets unless a test clears them.
		Game.addTroops(morgan.cities.get(0), "swordsman", 20);
	}

	/** Arthur robs Morgan with the army, which has already arrived. */
	private Game.March rob(Map<String, Object> army) {
		Game.City home = arthur.cities.get(0);
		for (Map.Entry<String, Object> e : army.entrySet()) {
			// Each type in the army is first added to Arthur's home city, so the city holds every
			// troop it sends.
			Game.addTroops(home, e.getKey(), (Integer) e.getValue());
		}
		Game.City target = morgan.cities.get(0);
		Game.March m = game.march(arthur, home, 4, target.x, target.y, 0, 0, army);
		m.end = 0;
		return m;
	}

	private static Map<String, Object> army(Object... typeAndCount) {
		Map<String, Object> army = new LinkedHashMap<String, Object>();
		// Arguments come in pairs of type and count, kept in insertion order. An odd number of
		// arguments throws ArrayIndexOutOfBoundsException on the last one.
		for (int i = 0; i < typeAndCount.length; i += 2) {
			army.put((String) typeAndCount[i], typeAndCount[i + 1]);
		}
		return army;
	}

	private ReportListActivity tab(String tag) throws Exception {
		// The report button opens ReportTabActivity, and the tag picks between the report tab and
		// the fight tab.
		city.findViewById(R.id.btn_report).performClick();
		return (ReportListActivity) Device.tab(Device.next(city, ReportTabActivity.class), tag);
	}

	/** Waits until the list shows n reports and no loading row (which asks for the next page as it shows). */
	private static void shown(ReportListActivity list, int n) throws Exception {
		// For n of 6, the list must hold 6 rows and row 5 must be a report and not the null
		// loading row. Any later page that was asked for has then come in.
		Device.waitFor(n + " reports", () -> list.getListAdapter().getCount() == n && list.getListAdapter().getItem(n - 1) != null);
	}

	private ReportActivity open(ReportListActivity list, int row) throws Exception {
		ListView view = list.getListView();
		// The row's view is passed with the click, and the report screen gets the report's id as
		// the ID extra.
		view.performItemClick(view.getChildAt(row), row, row);
		ReportActivity report = Device.next(list, ReportActivity.class);
		long id = report.getIntent().getLongExtra("ID", 0);
		// The wait matches on the id, so a report that was loaded earlier cannot pass for this
		// one.
		Device.waitFor("the report", () -> UserEntity.getInstance().mReport != null && UserEntity.getInstance().mReport.id == id);
		// The page is only read after the window is told it has focus.
		report.onWindowFocusChanged(true);
		return report;
	}

	private static String page(ReportActivity report) {
		// Returns the HTML most recently passed to the report's WebView through
		// loadDataWithBaseURL.
		return shadowOf((WebView) report.findViewById(R.id.browser)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void reportsComePageByPageAndShowTheFight() throws Exception {
		lords();
		// With Morgan's troops cleared, each of the six robberies meets no defence and wins.
		morgan.cities.get(0).troops.clear();
		for (int i = 0; i < 6; i++) {
			rob(army("swordsman", 1));
		}
		ReportListActivity list = tab("report");
		// Six reports are asked for page by page, and the test waits until all of them have
		// loaded.
		shown(list, 6);

		ReportActivity report = open(list, 0);
		String html = page(report);
		// A single swordsman facing no defence gives the row 1, 0, 1, and the report shows a win.
		assertTrue(html, html.contains("<td>" + report.getString(R.string.t_swordsman_name) + "</td><td>1</td><td>0</td><td>1</td>"));
		assertTrue(html, html.contains(report.getString(R.string.report_win)));
	}

	@Test
	public void aMarchCountsDownAndCanBeCalledBack() throws Exception {
		lords();
		Game.City home = arthur.cities.get(0);
		Game.addTroops(home, "scout", 3);
		// Three scouts march to 50,50, which is not Morgan's city. The march is still under way,
		// so it shows in the fight tab.
		Game.March m = game.march(arthur, home, 3, 50, 50, 0, 0, army("scout", 3));
		ReportListActivity list = tab("fight");
		Device.waitFor("the march", () -> list.getListAdapter().getCount() == 1);
		Device.idle();
		String before = ((TextView) list.getListView().getChildAt(0).findViewById(R.id.time2)).getText().toString();
		// The row's time2 text must change while the test waits, which shows that the countdown
		// updates the visible row.
		Device.waitFor("the countdown", () -> !before.equals(((TextView) list.getListView().getChildAt(0).findViewById(R.id.time2)).getText().toString()));

		ReportActivity report = open(list, 0);
		// Retreat, once confirmed, calls the march back. The report then has state 0, Arthur has
		// no march left, and all 3 scouts are home again.
		report.findViewById(R.id.btn_retreat).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the march called back", () -> UserEntity.getInstance().mReport.state == 0);
		assertEquals(m.id, UserEntity.getInstance().mReport.id);
		assertTrue(arthur.marches.isEmpty());
		assertEquals(3, Game.find(home.troops, "T", "scout").get("N"));
	}

	@Test
	public void deleteTwoReports() throws Exception {
		lords();
		for (int i = 0; i < 3; i++) {
			rob(army("swordsman", 1));
		}
		ReportListActivity list = tab("report");
		shown(list, 3);
		((CheckBox) list.getListView().getChildAt(0).findViewById(R.id.check)).performClick();
		((CheckBox) list.getListView().getChildAt(2).findViewById(R.id.check)).performClick();
		list.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the delete", () -> !game.sent("FD").isEmpty());
		// One FD request carries both ids. The list already shows one row as soon as it is sent,
		// and the server's report count follows.
		assertEquals(2, ((List<?>) game.sent("FD").get(0).get("IDS")).size());
		assertEquals(1, list.getListAdapter().getCount());
		Device.waitFor("one report left", () -> arthur.reports.size() == 1);
	}

	@Test
	public void aTroopTypeWipedOutShowsItsWholeNumberAsLost() throws Exception {
		lords();
		morgan.cities.get(0).troops.clear();
		// Morgan defends with just 2 swordsmen.
		Game.addTroops(morgan.cities.get(0), "swordsman", 2);
		rob(army("swordsman", 10, "scout", 1));
		ReportListActivity list = tab("report");
		shown(list, 1);
		ReportActivity report = open(list, 0);
		String html = page(report);
		// Each row's last two numbers add up to the first: 2 + 8 = 10 for the swordsmen, and 1 + 0
		// = 1 for the lone scout, whose whole number appears in the middle column.
		assertTrue(html, html.contains("<td>" + report.getString(R.string.t_swordsman_name) + "</td><td>10</td><td>2</td><td>8</td>"));
		assertTrue(html, html.contains("<td>" + report.getString(R.string.t_scout_name) + "</td><td>1</td><td>1</td><td>0</td>"));
	}

	@Test
	public void reviveAfterALostFight() throws Exception {
		lords();
		// Arthur has 10 points and attacks Morgan's 20 swordsmen with 10 swordsmen and a scout, so
		// he loses.
		arthur.point = 10;
		rob(army("swordsman", 10, "scout", 1));
		ReportListActivity list = tab("report");
		shown(list, 1);
		ReportActivity report = open(list, 0);
		assertTrue(page(report).contains(report.getString(R.string.report_no)));
		View revive = report.findViewById(R.id.btn_revive);
		assertEquals(View.VISIBLE, revive.getVisibility());
		revive.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog names the cost with " 1 ", and confirming takes Arthur from 10 points to 9.
		assertTrue(shadowOf(dialog).getMessage().toString().contains(" 1 "));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the troops back", () -> UserEntity.getInstance().getTroopByType("scout") != null);
		// All 10 swordsmen come back along with the scout.
		assertEquals(10, UserEntity.getInstance().getTroopByType("swordsman").get("N"));
		assertEquals(9, arthur.point);
	}
}
