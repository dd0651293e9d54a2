/*
 * Hosts the help screens as tabs: preferences, a poll list, and two HelpPageActivity pages, plus a
 * tab with an empty tag that closes the host. The last selected tag is saved under LastSelect in
 * this activity's own preferences, which getPreferences keeps separate for each activity, and
 * restored at create. A ServiceBinder is bound only while the activity is resumed.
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

public class HelpTabActivity extends TabActivity 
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

		tab = tabHost.newTabSpec("setting");
		tab.setIndicator(getString(R.string.title_pref), getResources().getDrawable(R.drawable.tab_setting));
		intent = new Intent(this, HelpPrefActivity.class);
		tab.setContent(intent);
		tabHost.addTab(tab);

		tab = tabHost.newTabSpec("poll");
		tab.setIndicator(getString(R.string.title_poll), getResources().getDrawable(R.drawable.tab_char_tech));
		intent = new Intent(this, PollListActivity.class);
		tab.setContent(intent);
		tabHost.addTab(tab);
		
		tab = tabHost.newTabSpec("solution");
		tab.setIndicator(getString(R.string.title_solution), getResources().getDrawable(R.drawable.tab_solution));
		intent = new Intent(this, HelpPageActivity.class);
		// The solution page URL appends report.jsp directly to mPortal, with a UC query parameter
		// set to mUserContext.
		intent.putExtra("URL", mUserEntity.mPortal + "report.jsp?UC=" + mUserEntity.mUserContext);
		tab.setContent(intent);
		tabHost.addTab(tab);
		
		tab = tabHost.newTabSpec("help");
		tab.setIndicator(getString(R.string.title_help), getResources().getDrawable(R.drawable.btn_question));
		intent = new Intent(this, HelpPageActivity.class);
		// The help page URL comes from the www_url string resource.
		intent.putExtra("URL", getString(R.string.www_url));
		tab.setContent(intent);
		tabHost.addTab(tab);
				
		tabHost.addTab(tabHost.newTabSpec("")
				.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close)).setContent(this));

		tabHost.setOnTabChangedListener(this);

		SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
		String lastSelect = prefs.getString("LastSelect", "");
		// An empty saved tag means no choice has been stored yet, so the first tab stays selected.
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
		// A non-empty tag is remembered; the close tab's empty tag finishes the activity instead
		// and is never saved.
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

	public View createTabContent(String tag) {
		TextView tv = new TextView(this);
		return tv;
	}	
}
