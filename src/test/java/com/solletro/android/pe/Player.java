package com.solletro.android.pe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;

import com.solletro.android.pe.activity.CityActivity;
import com.solletro.android.pe.activity.RegisterActivity;
import com.solletro.android.pe.activity.SplashActivity;
import com.solletro.android.pe.activity.WorldListActivity;
import com.solletro.android.pe.entity.UserEntity;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/** What a player does again and again: from the launcher into the world. */
public final class Player {

	private Player() {
	}

	/** A fresh stand-in and process, then the launcher up to the world list. */
	public static WorldListActivity worldList() throws Exception {
		GameServer.start().game.reset();
		return launch();
	}

	/** A fresh process on this device, from the launcher up to the world list. */
	public static WorldListActivity launch() throws Exception {
		Device.boot();
		final SplashActivity splash = Device.launch(SplashActivity.class, new Intent());
		Device.waitFor("the world list", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return Device.next(splash, WorldListActivity.class);
	}

	/** Taps the stand-in's world and waits for the screen the login leads to. */
	public static <T extends Activity> T connect(WorldListActivity list, Class<T> cls) throws Exception {
		list.getListView().performItemClick(null, 0, 0);
		return follow(list, cls);
	}

	/** Waits for from to start cls, and brings it up. */
	public static <T extends Activity> T follow(final Activity from, Class<T> cls) throws Exception {
		Device.waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return Device.next(from, cls);
	}

	/** A new lord registered from the launcher, on the city screen with its city loaded. */
	public static CityActivity city() throws Exception {
		RegisterActivity reg = register();
		((EditText) reg.findViewById(R.id.reg_charname)).setText("Arthur");
		((RadioButton) reg.findViewById(R.id.reg_race_east)).setChecked(true);
		((RadioButton) reg.findViewById(R.id.reg_gender_female)).setChecked(true);
		((EditText) reg.findViewById(R.id.reg_password)).setText("secret1");
		reg.findViewById(R.id.reg_ok).performClick();
		return enter(reg);
	}

	/** A lord the stand-in already holds, bound to this device on the register screen, on the city screen. */
	public static CityActivity bind(RegisterActivity reg, String name, String password) throws Exception {
		reg.findViewById(R.id.reg_rebind).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return enter(reg);
	}

	/** The city screen that the register screen opens, once the city's answer is in. */
	private static CityActivity enter(RegisterActivity reg) throws Exception {
		CityActivity city = follow(reg, CityActivity.class);
		// The troops come last in the city's answer.
		Device.waitFor("the city's buildings", () -> UserEntity.getInstance().mTroopList != null);
		return city;
	}

	/** The register screen of a device that has no lord yet. */
	public static RegisterActivity register() throws Exception {
		return connect(worldList(), RegisterActivity.class);
	}
}
