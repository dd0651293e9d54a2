/*
 * Hosts the mail screens as tabs. System, world and group each run MailActivity with their
 * channel, and personal runs MailListActivity with the CHATLIST channel. A fifth tab with an empty
 * tag acts as a close button. The tag of the last chosen tab is saved in preferences and restored
 * on the next create.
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

public class MailTabActivity extends TabActivity implements
		TabHost.OnTabChangeListener, TabHost.TabContentFactory {
	private ServiceBinder mBinder;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinder = new ServiceBinder(this);

		// No title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost);

		TabHost tabHost = getTabHost();

		TabHost.TabSpec spec;
		Intent intent;

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("system");
		spec.setIndicator(getString(R.string.title_system), getResources()
				.getDrawable(R.drawable.tab_msg_system));
		intent = new Intent(this, MailActivity.class);
		intent.putExtra("CHANNEL", MailActivity.SYSTEM);
		spec.setContent(intent);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("world");
		spec.setIndicator(getString(R.string.title_world), getResources()
				.getDrawable(R.drawable.tab_msg_world));
		intent = new Intent(this, MailActivity.class);
		intent.putExtra("CHANNEL", MailActivity.WORLD);
		spec.setContent(intent);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("group");
		spec.setIndicator(getString(R.string.title_group), getResources()
				.getDrawable(R.drawable.tab_msg_group));
		intent = new Intent(this, MailActivity.class);
		intent.putExtra("CHANNEL", MailActivity.GROUP);
		spec.setContent(intent);
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("personal");
		spec.setIndicator(getString(R.string.title_personal), getResources()
				.getDrawable(R.drawable.tab_msg_person));
		intent = new Intent(this, MailListActivity.class);
		intent.putExtra("CHANNEL", MailActivity.CHATLIST);
		spec.setContent(intent);
		tabHost.addTab(spec);

		// The empty tag marks the close tab, which onTabChanged recognises by that tag; its
		// content comes from createTabContent.
		spec = tabHost.newTabSpec("");
		spec.setIndicator(getString(R.string.btn_close), getResources()
				.getDrawable(R.drawable.tab_close)).setContent(this);
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(this);

		// Use last selected mail tab
		String tag = getPreferences(MODE_PRIVATE).getString("LastSelect", "");
		// Nothing is restored on first run, and the close tab's empty tag is never saved, so it is
		// never restored.
		if (tag.length() > 0) {
			tabHost.setCurrentTabByTag(tag);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The binder is bound in onResume and released in onPause, so it is bound only between
		// those two calls.
		mBinder.bind();
		mBinder.setHandler();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}

	@Override
	public void onTabChanged(String tabId) {
		// Only real tab tags are saved; choosing the empty-tag tab ends the activity.
		if (tabId.length() > 0) {
			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		} else {
			// Close button is pressed
			finish();
		}
	}

	@Override
	public View createTabContent(String ignored) {
		// This returns an empty view for the close tab, which finishes the activity as soon as it
		// is selected.
		TextView tv = new TextView(this);
		return tv;
	}
}
