/*
 * Hosts one tab per action the chosen building allows, picked by letters in its func field: u
 * upgrade, t recruit, r research, l city info, g troops. The building is found by the type and
 * level extras; an unknown building closes the screen at once. Upgrade, recruit and research tabs
 * get all of the incoming extras, and the recruit tab also gets a SQL filter on the host type. The
 * last tab chosen is saved in the preferences and selected again on the next open. A service
 * binding is held only while the screen is in the foreground.
 */
package com.solletro.android.pe.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

/**
 * Show tabs of each building action. This container will change its contents
 * depending on different buildings.
 */
public class BuildingActivity extends TabActivity implements TabHost.OnTabChangeListener {

    static final int CANCEL = 0;
    static final int UPGRADE = 1;
    static final int DOWNGRADE = 2;
    static final int RECRUIT = 3;
    static final int ENHANCE = 4;
    static final int DISMISS = 5;
    private int mBuildingId = 0;
    private ServiceBinder mBinder;
    private TabHost mTabHost;
    /**
     * Close button handler; finishes without setting a result.
     */
    View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mBinder = new ServiceBinder(this);
        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mBuildingId = intent.getIntExtra("BID", 0);
        setContentView(R.layout.tabhost_close);
        mTabHost = getTabHost();
        Build data = UserEntity.getInstance().getGameBuilding(
                intent.getStringExtra("T"), intent.getIntExtra("L", 0));
        if (data != null) {
            String function = data.func;
            // Each letter test is independent, so func may enable any mix of tabs, in this order.
            if (function.contains("u")) {
                TabHost.TabSpec tab = mTabHost.newTabSpec("upgrade");
                tab.setIndicator(getString(R.string.upgrade),
                        getResources().getDrawable(R.drawable.tab_upgrade));
                Intent upIntent = new Intent(this, UpgradeActivity.class);
                upIntent.putExtras(intent);
                tab.setContent(upIntent);
                mTabHost.addTab(tab);
            }
            if (function.contains("t")) {
                TabHost.TabSpec tab = mTabHost.newTabSpec("recruit");
                tab.setIndicator(getString(R.string.recruit),
                        getResources().getDrawable(R.drawable.tab_recruit));
                Intent soldierIntent = new Intent(this,
                        RecruitListActivity.class);
                String type = intent.getStringExtra("T");
                // escape quotes so the type id cannot break out of the SQL literal
                String sql = String.format("host='%1$s'",
                        type == null ? null : type.replace("'", "''"));
                soldierIntent.putExtras(intent);
                soldierIntent.putExtra("SQL", sql);
                // Set after the copied extras, so it replaces any BID they carried with the value
                // read above.
                soldierIntent.putExtra("BID", mBuildingId);
                tab.setContent(soldierIntent);
                mTabHost.addTab(tab);
            }
            if (function.contains("r")) {
                TabHost.TabSpec tab = mTabHost.newTabSpec("research");
                tab.setIndicator(getString(R.string.research),
                        getResources().getDrawable(R.drawable.tab_research));
                Intent reIntent = new Intent(this, ResearchListActivity.class);
                reIntent.putExtras(intent);
                reIntent.putExtra("BID", mBuildingId);
                tab.setContent(reIntent);
                mTabHost.addTab(tab);
            }
            if (function.contains("l")) {
                TabHost.TabSpec tab = mTabHost.newTabSpec("city");
                tab.setIndicator(getString(R.string.title_city),
                        getResources().getDrawable(R.drawable.tab_cityinfo));
                Intent cityIntent = new Intent(this, CityInfoActivity.class);
                tab.setContent(cityIntent);
                mTabHost.addTab(tab);
            }
            if (function.contains("g")) {
                TabHost.TabSpec tab = mTabHost.newTabSpec("gather");
                tab.setIndicator(getString(R.string.title_troop),
                        getResources().getDrawable(R.drawable.tab_troop));
                Intent garrisonIntent = new Intent(this, TroopListActivity.class);
                tab.setContent(garrisonIntent);
                mTabHost.addTab(tab);
            }
            findViewById(R.id.btn_close).setOnClickListener(mCloseListener);
            mTabHost.setOnTabChangedListener(this);
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            String last = pref.getString("LastSelect", "");
            // Restores the tag saved by onTabChanged; with no tag saved the empty default is
            // passed.
            mTabHost.setCurrentTabByTag(last);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound here and released in onPause, so the binding only lives while the screen is in
        // front.
        mBinder.bind();
        mBinder.setHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBinder.unbind();
    }

    @Override
    public void onTabChanged(String tabID) {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("LastSelect", tabID);
        editor.commit();
    }
}
