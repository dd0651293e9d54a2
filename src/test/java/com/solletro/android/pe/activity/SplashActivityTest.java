package com.solletro.android.pe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletro.android.pe.Device;
import com.solletro.android.pe.MainApp;
import com.solletro.android.pe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launcherShowsTheFirstLoaderStep() throws Exception {
		assertEquals(MainApp.class, RuntimeEnvironment.getApplication().getClass());
		Device.boot();
		SplashActivity splash = Device.launch(SplashActivity.class, new Intent());
		final TextView text = (TextView) splash.findViewById(R.id.text);
		final ProgressBar progress = (ProgressBar) splash.findViewById(R.id.progress);
		Device.waitFor("the first status line", () -> text.getText().length() > 0);
		assertEquals(8, progress.getMax());
		assertTrue(progress.getProgress() >= 1);
	}
}
