/*
 * Tests the first screen a new device shows: registering a new lord and binding to an existing one
 * by name and password. Each test types into the fields, presses the buttons and waits for the
 * next activity. It then checks what the server stored, which requests it received and what
 * UserEntity now holds. Input that fails the device's own checks must produce a toast and send
 * nothing.
 */
package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.Player;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@Test
	public void newPlayerRegistersAndTheCityScreenStarts() throws Exception {
		// The name is typed with spaces around it. The lord the server then finds is named just
		// "Arthur", and the same name is shown locally.
		RegisterActivity reg = Player.register();
		((EditText) reg.findViewById(R.id.reg_charname)).setText(" Arthur ");
		((RadioButton) reg.findViewById(R.id.reg_race_west)).setChecked(true);
		((RadioButton) reg.findViewById(R.id.reg_gender_male)).setChecked(true);
		((EditText) reg.findViewById(R.id.reg_password)).setText("secret1");
		reg.findViewById(R.id.reg_ok).performClick();

		// peek waits without consuming the started intent; get then takes it for the class check.
		Device.waitFor("the city screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(CityActivity.class.getName(), next.getComponent().getClassName());
		Game.Lord lord = GameServer.start().game.lord("Arthur");
		// Choosing the west race is stored on the server as race 2, and the male gender as 1.
		assertEquals(2, lord.race);
		assertEquals(1, lord.gender);
		UserEntity user = UserEntity.getInstance();
		assertEquals("Arthur", user.mChar.get("NA"));
		// After registering, the client is in the game on the lord's first city, which has layout
		// 2.
		assertEquals(lord.cities.get(0).id, user.mCityId);
		assertEquals(2, user.mCityLayout);
		assertTrue(user.mInGame);
	}

	@Test
	public void registeredPlayerBindsWithNameAndPassword() throws Exception {
		RegisterActivity reg = Player.register();
		// Morgan is created straight in the game data, so only binding can reach him.
		GameServer.start().game.newLord("Morgan", "secret2", 1, 0);
		reg.findViewById(R.id.reg_rebind).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("Morgan");
		((EditText) dialog.findViewById(R.id.password)).setText("wrong12");
		// A wrong password is refused by the server, and the refusal reaches the player as a
		// toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the refusal", () -> "Wrong name or password.".equals(ShadowToast.getTextOfLatestToast()));

		reg.findViewById(R.id.reg_rebind).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog opens again with the name typed last time still in it, so only the password
		// needs retyping.
		assertEquals("Morgan", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
		((EditText) dialog.findViewById(R.id.password)).setText("secret2");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.waitFor("the city screen", () -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals("Morgan", UserEntity.getInstance().mChar.get("NA"));
		// Both attempts, the refused one and the accepted one, sent a BIND request.
		assertEquals(2, GameServer.start().game.sent("BIND").size());
	}

	@Test
	public void emptyNameAndShortPasswordSendNothing() throws Exception {
		RegisterActivity reg = Player.register();
		((EditText) reg.findViewById(R.id.reg_password)).setText("secret1");
		// With no name, the device refuses before anything is sent.
		reg.findViewById(R.id.reg_ok).performClick();
		assertEquals(reg.getString(R.string.reg_name_empty), ShadowToast.getTextOfLatestToast());

		((EditText) reg.findViewById(R.id.reg_charname)).setText("Arthur");
		((RadioButton) reg.findViewById(R.id.reg_race_east)).setChecked(true);
		((RadioButton) reg.findViewById(R.id.reg_gender_female)).setChecked(true);
		((EditText) reg.findViewById(R.id.reg_password)).setText(" abc  ");
		reg.findViewById(R.id.reg_ok).performClick();
		assertEquals(reg.getString(R.string.reg_password_empty), ShadowToast.getTextOfLatestToast());
		// Idling lets any request already queued be recorded, so the empty REG list really means
		// none was sent.
		Device.idle();
		assertTrue(GameServer.start().game.sent("REG").isEmpty());
	}
}
