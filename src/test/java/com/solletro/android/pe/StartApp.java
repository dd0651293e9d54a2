package com.solletro.android.pe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solletro.android.pe.activity.RegisterActivity;
import com.solletro.android.pe.activity.SplashActivity;
import com.solletro.android.pe.activity.TileView;
import com.solletro.android.pe.activity.WorldListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.GameServer;

/**
 * The start command (README): starts the game server stand-in, launches the app from its launcher
 * and follows each screen it starts, then prints the screen it reached with its texts and saves a
 * picture of it as target/screen.png. With -Dlord=NAME the world is tapped and the register screen
 * is filled in and sent for a new lord of that name; with -Dmenu the Menu key is pressed on the last screen.
 *   mvn -q test -Dtest=StartApp [-Dlord=Arthur -Dmenu]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		GameServer.start();
		Device.boot();
		Activity screen = Device.launch(SplashActivity.class, new Intent());
		long quiet = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < quiet) {
			Device.idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = Device.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				quiet = System.currentTimeMillis() + 5000;
				if (screen instanceof WorldListActivity && System.getProperty("lord") != null) {
					((WorldListActivity) screen).getListView().performItemClick(null, 0, 0);
				}
				if (screen instanceof RegisterActivity && System.getProperty("lord") != null) {
					((EditText) screen.findViewById(R.id.reg_charname)).setText(System.getProperty("lord"));
					((RadioButton) screen.findViewById(R.id.reg_race_east)).setChecked(true);
					((RadioButton) screen.findViewById(R.id.reg_gender_male)).setChecked(true);
					((EditText) screen.findViewById(R.id.reg_password)).setText("secret1");
					screen.findViewById(R.id.reg_ok).performClick();
				}
			}
			Thread.sleep(50);
		}
		if (System.getProperty("menu") != null) {
			screen.onPrepareOptionsMenu(null);
			Device.idle();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		// The window's background first, as the device fills the screen with it.
		root.getBackground().setBounds(0, 0, 480, 800);
		root.getBackground().draw(canvas);
		surfaces(root, canvas);
		// The window lies over the surfaces, with holes where they show.
		root.setBackground(null);
		root.draw(canvas);
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	/** Draws what the tile views' drawing threads would put on their surfaces, under the views. */
	private static void surfaces(View view, Canvas canvas) {
		if (view instanceof TileView) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
			((TileView) view).new ViewThread(null, view.getContext(), null).doDraw(canvas);
			canvas.restore();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i), canvas);
			}
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
