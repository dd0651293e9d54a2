/*
 * Admin screen built as a tab host. It always has a user tab, an admin-mode system mail tab and a
 * close tab, and adds a poll tab only when the character's rank equals RANK_ADMIN. Selecting the
 * close tab, whose tag is empty, finishes the activity. Selecting any other tab saves its tag in
 * private preferences, and that tag is restored the next time the screen is created. The service
 * binding is held only while the activity is in the foreground: it is bound in onResume and
 * unbound in onPause.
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

public class AdminTabActivity extends TabActivity 
	implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {

	private final UserEntity mUserEntity	= UserEntity.getInstance();
	private ServiceBinder mBinder;
	
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		mBinder = new ServiceBinder(this);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.tabhost);

	    // Rank stays 0 when there is no character. The cast can give null if the map has no "R"
	    // entry, which is why the check below tests for null first.
	    Integer rank = 0;
	    if (mUserEntity.mChar != null)
		    rank = (Integer) mUserEntity.mChar.get("R"); 
	    
        TabHost tabHost = getTabHost();
        TabHost.TabSpec tab;
        Intent intentTab;

        tab = tabHost.newTabSpec("user");
        tab.setIndicator(getString(R.string.title_user));
        intentTab = new Intent(this, AdminUserActivity.class);	
        tab.setContent(intentTab);
        tabHost.addTab(tab);

        tab = tabHost.newTabSpec("system");
        tab.setIndicator(getString(R.string.title_system),
            getResources().getDrawable(R.drawable.tab_msg_system));
        intentTab = new Intent(this, MailActivity.class);
        intentTab.putExtra("CHANNEL", MailActivity.SYSTEM);
        intentTab.putExtra("ADMIN", true);
        tab.setContent(intentTab);
        tabHost.addTab(tab);

        if(rank != null && rank == UserEntity.RANK_ADMIN) {
	        tab = tabHost.newTabSpec("poll");
	        tab.setIndicator(getString(R.string.title_poll), 
	        	    getResources().getDrawable(R.drawable.tab_char_tech));
	        intentTab = new Intent(this, PollListActivity.class);
	        intentTab.putExtra("ADMIN", true);
	        tab.setContent(intentTab);
	        tabHost.addTab(tab);
        }
        
        // The empty tag marks this as the close tab; onTabChanged reads an empty id as a request
        // to finish.
        tab = tabHost.newTabSpec("")
        		.setIndicator(getString(R.string.btn_close),
        				getResources().getDrawable(R.drawable.tab_close))
        		.setContent(this);
        tabHost.addTab(tab);
        
        // The listener is attached only after every tab is added, so selecting the first tab while
        // tabs are built is not saved as the last selection.
        tabHost.setOnTabChangedListener(this);

        String lastSelect = getPreferences(MODE_PRIVATE).getString("LastSelect", "");
        if(lastSelect.length() > 0) {	//try to restore last active tab
        	tabHost.setCurrentTabByTag(lastSelect);
        }

    }

	@Override
    protected void onResume(){
    	super.onResume();

    	// The handler is set after bind, and both run again on every resume to match the unbind in
    	// onPause.
    	mBinder.bind();		//bind service
		mBinder.setHandler();
    }
    
	@Override
    protected void onPause(){
    	super.onPause();
    	
		mBinder.unbind();	//unbind service
    }


	public void onTabChanged(String tabId) {	//save last selected state
		// The close tab is never stored, so restoring the last selection cannot land on it and
		// close the screen at once.
		if(tabId.length() > 0) {
	    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    	SharedPreferences.Editor editor = preferences.edit();        
	        editor.putString("LastSelect", tabId);
	        editor.commit();
		} else {
			finish();
		}
	}

	
	@Override
	public View createTabContent(String arg0) {	// dummy content for close tab
		// An empty view is enough, because selecting this tab finishes the activity.
		TextView tv = new TextView(this);
		return tv;
	}

}
