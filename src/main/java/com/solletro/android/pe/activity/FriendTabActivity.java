/*
 * Hosts three tabs. Two of them start FriendActivity with different "RE" extras
 * (FriendActivity.FRIEND and FriendActivity.ENEMY), and the third has an empty tag and a blank
 * TextView for content. onTabChanged saves each non-empty tag under "LastSelect" in this
 * activity's private preferences, and onCreate reads it back to reopen that tab. Choosing the
 * empty-tag tab finishes the activity instead. The ServiceBinder is bound in onResume and unbound
 * in onPause, and onCreate sends a "URQ" request through it while mUserEntity.mFriend is null.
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

import java.util.HashMap;
import java.util.Map;

public class FriendTabActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {

    private final UserEntity mUserEntity = UserEntity.getInstance();
    private ServiceBinder mBinder;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinder = new ServiceBinder(this);

        // Window features must be requested before setContentView adds content, so this call
        // cannot move below it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabhost);

        TabHost           tabhost    = getTabHost();
        TabHost.TabSpec   spec;
        Intent            intent;

        spec   = tabhost.newTabSpec("friend");
        spec.setIndicator(getString(R.string.title_friend), getResources().getDrawable(R.drawable.tab_friend_friend));
        intent = new Intent(this, FriendActivity.class);
        intent.putExtra("RE", FriendActivity.FRIEND);
        spec.setContent(intent);
        tabhost.addTab(spec);

        spec   = tabhost.newTabSpec("group");
        spec.setIndicator(getString(R.string.title_enemy), getResources().getDrawable(R.drawable.tab_friend_block));
        intent = new Intent(this, FriendActivity.class);
        intent.putExtra("RE", FriendActivity.ENEMY);
        spec.setContent(intent);
        tabhost.addTab(spec);

        // Empty tag marks the close tab
        spec   = tabhost.newTabSpec("");
        spec.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close));
        spec.setContent(this);
        tabhost.addTab(spec);

        // The listener is registered only after every addTab call, so building the tabs writes
        // nothing to "LastSelect".
        tabhost.setOnTabChangedListener(this);

        String  key = getPreferences(MODE_PRIVATE).getString("LastSelect", "");

        // An empty saved value means no tab was stored yet. onTabChanged never stores the empty
        // close-tab tag, so restoring never reopens the close tab.
        if (key.length() > 0) {
            tabhost.setCurrentTabByTag(key);
        }

        if (mUserEntity.mFriend == null) {
            sendUserRelationQuery();
        }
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

        // The empty tag belongs only to the close tab, so it is never saved and ends the activity
        // instead.
        if (tabId.length() > 0) {
            SharedPreferences.Editor    editor = getPreferences(MODE_PRIVATE).edit();

            editor.putString("LastSelect", tabId);
            editor.commit();
        } else {
            finish();
        }
    }

    public View createTabContent(String tag) {
        // Only the close tab uses this factory, and choosing that tab finishes the activity, so
        // its content is just an empty TextView.
        final TextView  tv = new TextView(this);

        return tv;
    }

    /**
     * ユーザー状態リクエスト
     */
    public void sendUserRelationQuery() {
        Map<String, Object> send = new HashMap<String, Object>();

        send.put("OP", "URQ");
        mBinder.sendGame(send);
    }
}
