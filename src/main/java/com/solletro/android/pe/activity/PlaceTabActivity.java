/*
 * Hosts a tab screen with a city list, a mark list and a close tab. It remembers the last chosen
 * list tab across visits in the activity's private preferences.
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

public class PlaceTabActivity extends TabActivity
	implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost);

		TabHost tabHost = getTabHost();
		
		TabHost.TabSpec specTab = tabHost.newTabSpec("city");
		specTab.setIndicator(getString(R.string.title_cities), getResources().getDrawable(R.drawable.tab_city));
		Intent intentTab = new Intent(this, CityListActivity.class);
		specTab.setContent(intentTab);
		tabHost.addTab(specTab);

		specTab = tabHost.newTabSpec("mark");
		specTab.setIndicator(getString(R.string.title_mark), getResources().getDrawable(R.drawable.tab_mark));
		intentTab = new Intent(this, MarkListActivity.class);
		specTab.setContent(intentTab);
		tabHost.addTab(specTab);

		// Selecting the empty-tagged tab closes the activity
		specTab = tabHost.newTabSpec("");
		specTab.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close));
		// The close tab never shows real content, so this factory supplies an empty TextView.
		specTab.setContent(this);
		tabHost.addTab(specTab);

		tabHost.setOnTabChangedListener(this);

		// The listener is already set, so restoring a tab saves the same tag again. An empty tag,
		// the default, leaves the first added tab, cities, selected.
		String lastTag = getPreferences(MODE_PRIVATE).getString("LastSelect", "");
		if (lastTag.length() > 0) tabHost.setCurrentTabByTag(lastTag);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Only list tabs are stored, so the close tab is never restored on the next visit.
		if (tabId.length() > 0) {
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		} else {
			finish();
		}
	}

	@Override
	public View createTabContent(String tag) {
		TextView tv = new TextView(this);
		return tv;
	}
}
