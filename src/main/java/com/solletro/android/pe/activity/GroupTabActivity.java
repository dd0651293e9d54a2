/*
 * Hosts the group screens as tabs, each running its own activity, plus a last tab with an empty
 * tag that closes the host when chosen. The tag of the last selected tab is stored in this
 * activity's preferences under LastSelect and restored on the next create. A ServiceBinder tied to
 * this activity is bound only while it is resumed.
 */
package com.solletro.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

public class GroupTabActivity extends TabActivity 
implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder mBinder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost);

		Intent intent;
		TabHost.TabSpec tab;
		TabHost tabHost = getTabHost();

		tab = tabHost.newTabSpec("myalliance");
		tab.setIndicator(getString(R.string.title_mygroup), getResources().getDrawable(R.drawable.tab_upgrade));
		intent = new Intent(this, GroupInfoActivity.class);
		// The info tab receives the viewer's GN value from mChar as its NAME extra, read once at
		// creation.
		intent.putExtra("NAME", (String)mUserEntity.mChar.get("GN"));
		tab.setContent(intent);
		tabHost.addTab(tab);

		tab = tabHost.newTabSpec("alliance");
		tab.setIndicator(getString(R.string.title_groups), getResources().getDrawable(R.drawable.tab_group_list));
		intent = new Intent(this, GroupListActivity.class);
		tab.setContent(intent);
		tabHost.addTab(tab);

		tab = tabHost.newTabSpec("member");
		tab.setIndicator(getString(R.string.title_member), getResources().getDrawable(R.drawable.tab_group_mem));
		intent = new Intent(this, GroupMemberActivity.class);
		tab.setContent(intent);
		tabHost.addTab(tab);

		tab = tabHost.newTabSpec("manage");
		tab.setIndicator(getString(R.string.title_manage), getResources().getDrawable(R.drawable.tab_setting));
		intent = new Intent(this, GroupManageActivity.class);
		tab.setContent(intent);
		tabHost.addTab(tab);

		// The close tab's content comes from createTabContent. Choosing this tab makes
		// onTabChanged see an empty tag and finish the activity.
		tabHost.addTab(tabHost.newTabSpec("")
				.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close)).setContent(this));

		tabHost.setOnTabChangedListener(this);

		// An empty saved value means nothing was stored yet, so the first tab stays selected.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
		String lastSelect = prefs.getString("LastSelect", "");
		if (lastSelect.length() > 0) {		
			tabHost.setCurrentTabByTag(lastSelect);
		}

		mBinder = new ServiceBinder(this);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}
	
	public void onTabChanged(String tabId) {
		// Empty tags are never stored, so reopening the screen never lands on the close tab.
		if (tabId.length() > 0) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		}
		else {
			finish();
		}
	}

	/**
	 * Returns a blank view for the close tab, since selecting that tab finishes the activity.
	 */
	public View createTabContent(String tag) {
		TextView tv = new TextView(this);
		return tv;
	}
}
