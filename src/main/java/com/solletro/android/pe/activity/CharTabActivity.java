/*
 * Hosts the character screens in three tabs: the character sheet, the items and the research list.
 * A close button finishes the host. Each tab change saves the tab's tag to this activity's private
 * preferences, and the next creation restores it. The binder built here is bound only while the
 * host is resumed, and the child screens build their own binders on this host through getParent().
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
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

public class CharTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

    private final UserEntity mUserEntity = UserEntity.getInstance();

    private ServiceBinder mBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabhost_close);

        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec1 = tabHost.newTabSpec("char");
        // World 1 gets the tab_side1 icon on the first tab. Any other world value gets tab_side2.
        int side=R.drawable.tab_side1;
        if(mUserEntity.mWorld!=1){
            side=R.drawable.tab_side2;
        }
        spec1.setIndicator(getString(R.string.char_lord), getResources().getDrawable(side));
               Intent intent1 = new Intent(this, CharInfoActivity.class);
        spec1.setContent(intent1);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("item");
        spec2.setIndicator(getString(R.string.char_item), getResources().getDrawable(R.drawable.tab_char_item));
               Intent intent2 = new Intent(this, CharItemActivity.class);
        spec2.setContent(intent2);
        tabHost.addTab(spec2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("tech");
        spec3.setIndicator(getString(R.string.char_tech), getResources().getDrawable(R.drawable.tab_research));
               Intent intent3 = new Intent(this, TechListActivity.class);
        spec3.setContent(intent3);
        tabHost.addTab(spec3);

        findViewById(R.id.btn_close).setOnClickListener(mCloseListener);
        tabHost.setOnTabChangedListener(this);

        // These preferences are private to this activity. An empty value means no tab has been
        // saved yet, so the first tab stays selected.
        String lastSelect = getPreferences(MODE_PRIVATE).getString("LastSelect","");
        if(lastSelect.length()>0){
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

    View.OnClickListener mCloseListener =new View.OnClickListener() {
        public void onClick(View view) {
            CharTabActivity.this.finish();
        }
    };

    /**
     * Saves a non-empty tag so the same tab reopens next time, and commit writes it before
     * returning. An empty tag closes the host instead.
     */
    public void onTabChanged(String tabId) {
        if(tabId.length()>0){
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("LastSelect", tabId);
            editor.commit();
        }else{
            finish();
        }
    }

}
