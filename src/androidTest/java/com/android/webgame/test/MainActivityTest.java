/*
 * Instrumentation test that starts WorldActivity, looks up its place button, and checks that the
 * button has focus both before and after a D-pad down key is sent. setUp runs before the test
 * method, so the activity and the button exist when the test starts.
 */
package com.android.webgame.test;

import android.test.ActivityInstrumentationTestCase2;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.solletro.android.pe.R;
import com.solletro.android.pe.activity.WorldActivity;

public class MainActivityTest extends ActivityInstrumentationTestCase2<WorldActivity> {
	private Button placeButton = null;
	private WorldActivity mActivity = null;

	public MainActivityTest() {
		// The package string names the application under test that hosts WorldActivity.
		super("com.solletro.android.pe", WorldActivity.class);
	}
	@Override
	protected void setUp() throws Exception {
		Log.e("setUp", "init all var....");
		// getActivity launches the activity if it is not already running, so findViewById below
		// works on a real layout.
		this.mActivity = this.getActivity();
		this.placeButton = (Button) mActivity
				.findViewById(R.id.btn_place);
	}
	public void testButtonStart() {
		
		String buttonFocus = "testButtonFocus";
		Log.e(buttonFocus, "start the button focus...");
		assertTrue("Button1 is focused", placeButton.isFocused());
		Log.e(buttonFocus, "send the down key event...");
		this.sendKeys(new int[] {
				KeyEvent.KEYCODE_DPAD_DOWN
		});
		// Passes only if the down key does not move focus away from the place button.
		assertTrue("Button1 is focused", placeButton.isFocused());
	}

}
