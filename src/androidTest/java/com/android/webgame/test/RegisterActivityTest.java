/*
 * Instrumentation test that starts RegisterActivity and checks that its OK button has focus when
 * the screen opens and still has it after a D-pad down key press. setUp supplies the activity and
 * the button before the test method runs.
 */
package com.android.webgame.test;

import android.test.ActivityInstrumentationTestCase2;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import com.solletro.android.pe.R;
import com.solletro.android.pe.activity.RegisterActivity;

public class RegisterActivityTest extends ActivityInstrumentationTestCase2<RegisterActivity> {
	private Button okButton = null;
	private RegisterActivity mActivity = null;
	public RegisterActivityTest() {
		super("com.solletro.android.pe", RegisterActivity.class);
	}
	@Override
	protected void setUp() throws Exception {
		Log.e("setUp", "init all var....");
		this.mActivity = this.getActivity();
		// The cast assumes reg_ok is a Button in the RegisterActivity layout.
		this.okButton = (Button) mActivity.findViewById(R.id.reg_ok);
	}
	public void testButtonFocus() {
		
		String buttonFocus = "testButtonFocus";
		Log.e(buttonFocus, "start the button focus...");
		assertTrue("Button1 is focused", okButton.isFocused());
		Log.e(buttonFocus, "send the down key event...");
		this.sendKeys(new int[] {
				KeyEvent.KEYCODE_DPAD_DOWN
		});
		// The test fails if the down key shifts focus from the OK button to another view.
		assertTrue("Button1 is focused", okButton.isFocused());
	}
}
