/*
 * Shows the settings from R.xml.preferences and reacts to changes in two keys: an account-reset
 * code and a password. A reset code that parses in base 36 to the user's own positive ID sends a
 * UD request and closes the screen, and any other value shows an error toast. A password of at
 * least SIZE_PASSWORD characters is sent in a BINDPASS request. The binder is built on the parent
 * activity and stays bound from create to destroy.
 */
package com.solletro.android.pe.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class HelpPrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder mBinder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBinder = new ServiceBinder(getParent());
		mBinder.bind();

		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Changes are handled only while the screen is resumed.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		mBinder.unbind();
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(UserEntity.PREF_ACCOUNT_RESET)) {
			String refCode = sharedPreferences.getString(key, "").trim();
			
			try {
				// Parses the code in base 36; for example, "zz" gives 35 × 36 + 35 = 1295. Text
				// that is not valid base 36 throws, and the catch shows the same error toast.
				long userId = Long.parseLong(refCode, 36);
				if (userId > 0 && userId == mUserEntity.getId()) {
					sendDelete();
					finish();
				}
				else {
					Toast.makeText(this, R.string.pref_refcode_err, Toast.LENGTH_SHORT).show();			
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.pref_refcode_err, Toast.LENGTH_SHORT).show();			
			}
		}
		if (key.equals(UserEntity.PREF_ACCOUNT_PASSWORD)) {
			String password = sharedPreferences.getString(key, "").trim();
			// Length is counted after trimming.
			if (password.length() >= UserEntity.SIZE_PASSWORD) {
				sendBindPass(password);
			}
			else {
				Toast.makeText(this, R.string.reg_password_empty, Toast.LENGTH_SHORT).show();			
			}
		}
	}
	
	public void sendDelete () {
		Map<String,Object> send = new HashMap<String,Object>();
		send.put("OP", "UD");
		mBinder.sendGame(send);
	}

	public void sendBindPass (String password) {
		Map<String,Object> send = new HashMap<String,Object>();
		send.put("OP", "BINDPASS");
		send.put("PASS", password);
		mBinder.sendGame(send);
	}

}
