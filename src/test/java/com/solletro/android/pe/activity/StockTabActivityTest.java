/*
 * Tests the exchange screen reached from the city tile at 6,3. It covers depositing gold into the
 * exchange account, placing and cancelling a buy order, and the limits on a sell order. exchange
 * waits for the market list, and market picks one market by id and waits for its details. Results
 * are checked in UserEntity, in the widgets and in the lord's data on the server.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.stock.StockInfoActivity;
import com.solletro.android.pe.stock.StockListActivity;
import com.solletro.android.pe.stock.StockPrefActivity;
import com.solletro.android.pe.stock.StockTabActivity;
import com.solletro.android.pe.stock.TradeListActivity;
import com.solletro.android.pe.stock.TransferActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StockTabActivityTest {
	private final Game game = GameServer.start().game;

	private static StockTabActivity exchange(CityActivity city) throws Exception {
		CityActivityTest.tap(city, 6, 3);
		StockTabActivity stock = Device.next(city, StockTabActivity.class);
		// The tab screen is returned only once the client holds the market list.
		Device.waitFor("the markets", () -> UserEntity.getInstance().mMarketList != null);
		return stock;
	}

	private static StockInfoActivity market(StockTabActivity stock, String tab, String id) throws Exception {
		StockListActivity list = (StockListActivity) Device.tab(stock, tab);
		// Every row whose ID matches is clicked; nothing is clicked when no row matches.
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (id.equals(((Map<?, ?>) list.getListAdapter().getItem(i)).get("ID"))) {
				list.getListView().performItemClick(null, i, i);
			}
		}
		StockInfoActivity info = Device.next(list, StockInfoActivity.class);
		Device.waitFor("the market", () -> UserEntity.getInstance().mMarketInfo != null);
		return info;
	}

	@Test
	public void depositGoldPlaceABuyOrderSeeItThenCancelIt() throws Exception {
		CityActivity city = Player.city();
		Game.Lord arthur = game.lord("Arthur");
		StockTabActivity stock = exchange(city);
		StockPrefActivity account = (StockPrefActivity) Device.tab(stock, "transfer");
		PreferenceScreen gold = (PreferenceScreen) account.findPreference(StockPrefActivity.KEY_STOCK_GOLD_DEPOSIT);
		// The deposit screen is launched with the intent the preference holds, rather than by
		// clicking the preference.
		TransferActivity transfer = Device.launch(TransferActivity.class, gold.getIntent());
		((EditText) transfer.getListView().getAdapter().getView(0, null, transfer.getListView()).findViewById(R.id.assign)).setText("500");
		transfer.findViewById(R.id.btn_ok).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the gold held", () -> UserEntity.getInstance().getStockCount("gold") == 500);
		// The city's gold drops from 3000 to 2500 as the exchange account rises to 500.
		assertEquals(2500, arthur.cities.get(0).gold);

		StockInfoActivity info = market(stock, "troops", "swordsman");
		((EditText) info.findViewById(R.id.tab_buy).findViewById(R.id.price_buy)).setText("2.5");
		((EditText) info.findViewById(R.id.tab_buy).findViewById(R.id.stock_buy)).setText("4");
		info.findViewById(R.id.btn_ok).performClick();
		Device.waitFor("the order", () -> UserEntity.getInstance().getTrade("swordsman") != null);
		Device.waitFor("the best buy", () -> UserEntity.getInstance().mStockBuy != null);
		// The only buy order is Arthur's, so the best buy holds his 4.
		assertEquals(4, ((Number) UserEntity.getInstance().mStockBuy.get("N")).intValue());
		TradeListActivity orders = (TradeListActivity) Device.tab(stock, "orders");
		assertEquals(1, orders.getListAdapter().getCount());

		// Back on the market, the order stands as its best buy until it is cancelled.
		StockInfoActivity again = market(stock, "troops", "swordsman");
		TextView best = (TextView) again.findViewById(R.id.buy_number);
		// On a freshly opened market, the best-buy number shows Arthur's 4. After the order is
		// cancelled, it drops to 0.
		Device.waitFor("the best buy shown", () -> "4".equals(best.getText().toString()));
		again.findViewById(R.id.btn_cancel).performClick();
		Device.waitFor("no order", () -> UserEntity.getInstance().getTrade("swordsman") == null);
		assertTrue(arthur.orders.isEmpty());
		Device.waitFor("the market without it", () -> "0".equals(best.getText().toString()));
	}

	@Test
	public void aSellOrderIsHeldToTheHoldingsAndAZeroPriceIsRefused() throws Exception {
		CityActivity city = Player.city();
		// Arthur holds 2 scouts on the exchange.
		game.lord("Arthur").holdings.put("scout", 2);
		StockInfoActivity info = market(exchange(city), "troops", "scout");
		Device.waitFor("the holdings", () -> "2".equals(((TextView) info.findViewById(R.id.stock_stock)).getText().toString()));
		info.getTabHost().setCurrentTabByTag("sell");
		// onTabChanged is called by hand after switching tabs, so the activity runs its code for
		// the sell tab.
		info.onTabChanged("sell");
		EditText count = (EditText) info.findViewById(R.id.tab_sell).findViewById(R.id.stock_sell);
		count.setText("5");
		// Typing 5 is cut back to the 2 scouts held.
		assertEquals("2", count.getText().toString());
		((EditText) info.findViewById(R.id.tab_sell).findViewById(R.id.price_sell)).setText(".0");
		info.findViewById(R.id.btn_ok).performClick();
		assertEquals(info.getString(R.string.stock_number_range), ShadowToast.getTextOfLatestToast());
		Device.idle();
		assertTrue(game.sent("SB").isEmpty());
	}
}
