/*
 * Hosts two tabs that each run ReportListActivity: one with ISFIGHT false for the report history
 * and one with ISFIGHT true for fights. The child lists build their ServiceBinder on this
 * activity, which binds it on resume and unbinds it on pause. The chosen tab tag is saved under
 * LastSelect in this activity's preferences and restored on the next create. The close button
 * finishes the activity.
 */
package com.solletro.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;

public class ReportTabActivity extends TabActivity implements
        TabHost.OnTabChangeListener, TabHost.TabContentFactory {

	private ServiceBinder mBinder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBinder = new ServiceBinder(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost_close);

		TabHost tabHost = getTabHost();
		TabHost.TabSpec tab;

	    tab = tabHost.newTabSpec("report");
		tab.setIndicator(getString(R.string.title_report),
			 this.getResources().getDrawable(R.drawable.tab_army));
		Intent intent = new Intent(this, ReportListActivity.class);
		intent.putExtra("ISFIGHT", false);
		tab.setContent(intent);
		tabHost.addTab(tab);

	    tab = tabHost.newTabSpec("fight");
		tab.setIndicator(getString(R.string.title_fight),
			 this.getResources().getDrawable(R.drawable.tab_fight));
		intent = new Intent(this, ReportListActivity.class);
		intent.putExtra("ISFIGHT", true);
		tab.setContent(intent);
		tabHost.addTab(tab);

		Button button = (Button) findViewById(R.id.btn_close);
		if(button != null)
			button.setOnClickListener(this.mCloseListener);

		// The listener is set before the saved tab is restored, so restoring a tab other than the
		// current one fires onTabChanged, which stores the same tag again.
		tabHost.setOnTabChangedListener(this);

		SharedPreferences lastSet = this.getPreferences(MODE_PRIVATE);
		String tag = lastSet.getString("LastSelect", "");
		if(tag.length() > 0)
			tabHost.setCurrentTabByTag(tag);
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

	@Override
	public void onTabChanged(String tabId) {
		// An empty tab id closes the screen instead of being stored.
		if(tabId.length() > 0) {
			SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();

			editor.putString("LastSelect", tabId);

			editor.commit();
		} else {
			this.finish();
		}
    }

	View.OnClickListener mCloseListener = new View.OnClickListener() {
         @Override
		public void onClick(View v) {
        	 finish();
         }
    };

	@Override
	public View createTabContent(String tag) {
        TextView tv = new TextView(this);
        return tv;
	}

}
