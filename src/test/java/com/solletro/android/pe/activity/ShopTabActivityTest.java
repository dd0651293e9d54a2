/*
 * Tests the shop screen, covering buying a chest with gems, spending tokens on a rename or a
 * title, and the support link. Each test sets the lord's points or tokens in the game data before
 * opening the shop. It opens a group through its collapse callback, confirms the dialogs and then
 * checks both UserEntity and the server's lord. The group helper from RecruitActivityTest is
 * reused because these tabs are expandable lists of Build groups too.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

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
		// The shop screen is only returned once the client holds the shop list.
		Device.waitFor("the shop", () -> UserEntity.getInstance().mShopList != null);
		return shop;
	}

	private static void buy(ShopTabActivity shop, String type) throws Exception {
		ShopListActivity chests = (ShopListActivity) Device.tab(shop, "chest");
		// Calling onGroupCollapse directly is what opens the buy dialog for that item, and the
		// positive button confirms the purchase.
		chests.onGroupCollapse(RecruitActivityTest.group(chests, type));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static int count(String type) {
		// Items are maps carrying the type as T and the count as N. A type that is not held counts
		// as 0.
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
		// With 25 points, the purchase leaves 15, so a gold chest costs 10 here.
		buy(shop(city), "gold_chest");
		Device.waitFor("the gems spent", () -> UserEntity.getInstance().mPoint == 15);
		// The count reaches 2 because one gold chest is already held, as the refusal test shows.
		assertEquals(2, count("gold_chest"));
		assertEquals(15, game.lord("Arthur").point);
	}

	@Test
	public void aPurchaseTheLordCannotPayIsRefused() throws Exception {
		CityActivity city = Player.city();
		game.lord("Arthur").point = 5;
		// 5 points are fewer than the 10 the chest costs, so the server refuses. Both the item
		// count and the points stay as they were.
		buy(shop(city), "gold_chest");
		Device.waitFor("the refusal", () -> "You cannot pay for this.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, count("gold_chest"));
		assertEquals(5, game.lord("Arthur").point);
	}

	@Test
	public void anEmptyNameIsRefusedAndATitleShowsOnTheLordSheet() throws Exception {
		CityActivity city = Player.city();
		game.lord("Arthur").token = 2;
		ShopTabActivity shop = shop(city);
		ShopListActivity tokens = (ShopListActivity) Device.tab(shop, "donation");
		tokens.onGroupCollapse(RecruitActivityTest.group(tokens, "rename"));
		// The rename goes through two dialogs, the first to pick and the second to enter the name.
		// That name is left empty, so the server refuses and the lord keeps his name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the refusal", () -> "That name is empty or taken.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Arthur", game.lord("Arthur").name);

		// The refused rename spent no token, so both of the 2 are still available for the title.
		tokens.onGroupCollapse(RecruitActivityTest.group(tokens, "title"));
		// Picking item 3 in the title list gives "Duke", and one token is spent, leaving 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the token spent", () -> UserEntity.getInstance().mToken == 1);
		city.findViewById(R.id.btn_char).performClick();
		CharInfoActivity sheet = (CharInfoActivity) Device.tab(Device.next(city, CharTabActivity.class), "char");
		assertEquals("Duke", ((TextView) sheet.findViewById(R.id.char_title)).getText().toString());
	}

	@Test
	public void theSupportButtonOpensThePortalWithTheLordIdInBase36() throws Exception {
		CityActivity city = Player.city();
		ShopTabActivity shop = shop(city);
		// The support hint lives on the donation tab, so that tab is shown first.
		shop.getTabHost().setCurrentTabByTag("donation");
		shop.findViewById(R.id.token_hint).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		Intent portal = shadowOf((android.app.Activity) shop).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		// The link carries the lord's id in base 36. For example, id 100 is 2 × 36 + 28 and is
		// written "2s".
		assertEquals(GameServer.BASE + "/www/?u=" + Long.toString(game.lord("Arthur").id, 36), portal.getDataString());
	}
}
