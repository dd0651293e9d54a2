/*
 * Robolectric test of the top-list screen opened by the city screen's top button. Arthur and a
 * second lord, Morgan, get opposite reputation and gem orders, so the reputation tab must list
 * Morgan first and the wealth tab must list Arthur first.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class TopTabActivityTest {
	private final Game game = GameServer.start().game;

	/**
	 * Builds the row's view from the list adapter, with no view to reuse, and reads the text of
	 * its R.id.text child.
	 */
	private static String name(TopListActivity list, int row) {
		View item = list.getListAdapter().getView(row, null, list.getListView());
		return ((TextView) item.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void bothRankingsListTheLordsInOrder() throws Exception {
		CityActivity city = Player.city();
		// Arthur has reputation 50 against Morgan's 80 and gems (point) 5 against 1. Game sorts
		// QTU answers in descending order, so the two tabs come out reversed.
		game.lord("Arthur").reputation = 50;
		game.lord("Arthur").point = 5;
		Game.Lord morgan = game.newLord("Morgan", "secret2", 2, 0);
		morgan.reputation = 80;
		morgan.point = 1;
		city.findViewById(R.id.btn_top).performClick();
		TopTabActivity top = Device.next(city, TopTabActivity.class);

		TopListActivity reputation = (TopListActivity) Device.tab(top, "reputation");
		Device.waitFor("the reputation ranking", () -> reputation.getListAdapter() != null && reputation.getListAdapter().getCount() == 2);
		assertEquals("Morgan", name(reputation, 0));
		assertEquals("Arthur", name(reputation, 1));

		TopListActivity wealth = (TopListActivity) Device.tab(top, "wealth");
		Device.waitFor("the wealth ranking", () -> wealth.getListAdapter() != null && wealth.getListAdapter().getCount() == 2);
		assertEquals("Arthur", name(wealth, 0));
		// The second QTU request is the wealth tab's. Game ranks by point only when KEY is
		// "-point".
		assertEquals("-point", game.sent("QTU").get(1).get("KEY"));
	}
}
