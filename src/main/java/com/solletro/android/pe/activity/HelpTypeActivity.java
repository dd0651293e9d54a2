/*
 * Edits the highlight-type settings from R.xml.highlight_type, and on destroy has UserEntity
 * reload them and reapply highlighting to mWorld.
 */
package com.solletro.android.pe.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;

public class HelpTypeActivity extends PreferenceActivity {
	private final UserEntity mUserEntity = UserEntity.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.highlight_type);
	}
	
	@Override
	public void onDestroy() {
		// Loading first lets setHighLight use the values just edited.
		mUserEntity.loadHighLightType();
		mUserEntity.setHighLight(mUserEntity.mWorld);
		super.onDestroy();
	}
}
