package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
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
public class ShopTabActivityTest {
	private final Game game = GameServer.start().game;

	private static ShopTabActivity shop(CityActivity city) throws Exception {
		city.findViewById(R.id.btn_shop).performClick();
		ShopTabActivity shop = Device.next(city, ShopTabActivity.class);
		Device.waitFor("the shop", () -> UserEntity.getInstance().mShopList != null);
		return shop;
	}

	private static void buy(ShopTabActivity shop, String type) throws Exception {
		ShopListActivity chests = (ShopListActivity) Device.tab(shop, "chest");
		chests.onGroupCollapse(RecruitActivityTest.group(chests, type));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static int count(String type) {
		for (Object o : UserEntity.getInstance().mItemList) {
			if (type.equals(((Map<?, ?>) o).get("T"))) {
				return (Integer) ((Map<?, ?>) o).get("N");
			}
		}
		return 0;
	}

	@Test
	public void buyAnItemWithGemsAndFindItAmongTheItems() throws Exception {
		CityActivity city = Player.city();
		game.lord("Arthur").point = 25;
		buy(shop(city), "gold_chest");
		Device.waitFor("the gems spent", () -> UserEntity.getInstance().mPoint == 15);
		assertEquals(2, count("gold_chest"));
		assertEquals(15, game.lord("Arthur").point);
	}

	@Test
	public void aPurchaseTheLordCannotPayIsRefused() throws Exception {
		CityActivity city = Player.city();
		game.lord("Arthur").point = 5;
		buy(shop(city), "gold_chest");
		Device.waitFor("the refusal", () -> "You cannot pay for this.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, count("gold_chest"));
		assertEquals(5, game.lord("Arthur").point);
	}

	@Test
	public void theSupportButtonOpensThePortalWithTheLordIdInBase36() throws Exception {
		CityActivity city = Player.city();
		ShopTabActivity shop = shop(city);
		shop.getTabHost().setCurrentTabByTag("donation");
		shop.findViewById(R.id.token_hint).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent portal = shadowOf((android.app.Activity) shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		assertEquals(GameServer.BASE + "/www/?u=" + Long.toString(game.lord("Arthur").id, 36), portal.getDataString());
	}
}
