/*
 * Hosts the ranking tabs: two tabs each run TopListActivity with a different KEY, and a third tab
 * with an empty tag acts as a close button. onTabChanged stores the tag of each real tab in this
 * activity's preferences and finishes when the empty tag is chosen. onCreate restores the stored
 * tab, and since the empty tag is never stored, the close tab is never restored.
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

public class TopTabActivity extends TabActivity implements TabHost.OnTabChangeListener,
		TabHost.TabContentFactory {
	private ServiceBinder mBinder;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBinder = new ServiceBinder(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		TabHost tabHost = this.getTabHost();

		TabHost.TabSpec tab;

		tab = tabHost.newTabSpec("reputation");
		tab.setIndicator(this.getString(R.string.title_reputation));
		Intent intentReputation = new Intent(this, TopListActivity.class);
		intentReputation.putExtra("KEY", "-reputation");
		tab.setContent(intentReputation);
		tabHost.addTab(tab);

		tab = tabHost.newTabSpec("wealth");
		tab.setIndicator(this.getString(R.string.title_wealth));
		Intent intentWealth = new Intent(this, TopListActivity.class);
		intentWealth.putExtra("KEY", "-point");
		tab.setContent(intentWealth);
		tabHost.addTab(tab);

		// onTabChanged checks for this empty tag to close the screen; the tab's content is the
		// blank TextView from createTabContent.
		tab = tabHost.newTabSpec("");
		tab.setIndicator(this.getString(R.string.btn_close),
				this.getResources().getDrawable(R.drawable.tab_close));
		tab.setContent(this);
		tabHost.addTab(tab);

		// Registered before the last tab is restored, so the restore also passes through
		// onTabChanged and saves the same tag again.
		tabHost.setOnTabChangedListener(this);

		// 读取上次选择的 tab
		String last = this.getPreferences(MODE_PRIVATE).getString("LastSelect",
				"");
		// 默认高亮当前 Tab
		if (last.length() > 0) {
			tabHost.setCurrentTabByTag(last);
		}
	}

	protected void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();
	}

	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}

	public void onTabChanged(String tabId) {
		if (tabId.length() > 0) {
			SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		} else {
			// 关闭 tab
			this.finish();
		}
	}

	public View createTabContent(String tag) {
		TextView tv = new TextView(this);
		return tv;
	}
}
