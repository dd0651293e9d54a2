package com.solletro.android.pe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.net.LocalService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part of a run, which Robolectric leaves to the test: a fresh process, the service
 * the app starts and binds, started activities brought up, and time for replies to arrive.
 * Nothing here destroys LocalService, whose onDestroy ends the process.
 */
public final class Device {
	public static final long TIMEOUT = 20000;
	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<Activity, ActivityController<?>>();

	private Device() {
	}

	/** A new process: the app's singletons are gone and LocalService runs and can be bound. */
	public static LocalService boot() throws Exception {
		CONTROLLERS.clear();
		for (Class<?> cls : new Class<?>[] {UserEntity.class, MapList.class, ImageList.class}) {
			Field field = cls.getDeclaredField("singleton");
			field.setAccessible(true);
			field.set(null, null);
		}
		// A media player that plays any sound, as the device's would.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		Application app = RuntimeEnvironment.getApplication();
		UserEntity.getInstance(app);
		LocalService service = Robolectric.setupService(LocalService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LocalService.class), service.onBind(new Intent()));
		return service;
	}

	/** Brings an activity up as the launcher or a startActivity would, focus included. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controller.windowFocusChanged(true);
		CONTROLLERS.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/**
	 * Selects a tab of host and brings up the activity its intent names as the tab's child, as the
	 * tab host's activity manager would (Robolectric's TabHost keeps the tabs but starts nothing).
	 */
	public static Activity tab(TabActivity host, String tag) throws Exception {
		host.getTabHost().setCurrentTabByTag(tag);
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		shadowOf(controller.get()).setParent(host);
		controller.create().start().postCreate(null).resume();
		// The child's window shows inside the host's tab content as the tab's current view, so the
		// host's focus reaches it.
		// (A host with no layout of its own shows it as its whole content.)
		View decor = controller.get().getWindow().getDecorView();
		ViewGroup content = (ViewGroup) host.findViewById(android.R.id.tabcontent);
		if (content == null) {
			content = (ViewGroup) host.findViewById(android.R.id.content);
		} else {
			Field current = TabHost.class.getDeclaredField("mCurrentView");
			current.setAccessible(true);
			current.set(host.findViewById(android.R.id.tabhost), decor);
		}
		content.removeAllViews();
		content.addView(decor);
		controller.get().onWindowFocusChanged(true);
		CONTROLLERS.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Closes screens the player leaves, as Back would: each is paused, stopped and destroyed. */
	public static void close(Activity... screens) {
		for (Activity screen : screens) {
			CONTROLLERS.remove(screen).pause().stop().destroy();
		}
		idle();
	}

	/** Hands what callee set as its result back to caller, which comes to the front again. */
	public static void back(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		CONTROLLERS.get(caller).resume().windowFocusChanged(true);
		idle();
	}

	/** Brings up the activity that from started last, from going to the back; fails when it started none. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		}
		CONTROLLERS.get(from).pause();
		return launch(cls, intent);
	}

	/** Waits, running the main looper as its clock keeps up with the time passing, until condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long start = System.currentTimeMillis(), ran = start;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
			ran = now;
			if (condition.getAsBoolean()) {
				return;
			}
			if (now - start > TIMEOUT) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
