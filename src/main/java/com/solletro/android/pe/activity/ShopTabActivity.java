/*
 * Hosts the shop as a tab screen. Four tabs each run ShopListActivity with a different "TYPE"
 * extra (1 powerup, 2 potion, 3 chest, 4 donation), and a fifth tab with an empty tag acts as a
 * close button. A header shows gem and token balances from the shared UserEntity, re-read whenever
 * the window regains focus, with only the row that fits the selected tab visible. The last chosen
 * tab is kept in private preferences and restored on create, after which a "QS" message is sent
 * through the binder. The service binder is bound in onResume and unbound in onPause.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class ShopTabActivity extends TabActivity implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
    
    private final UserEntity mUserEntity = UserEntity.getInstance(); 
    
    private ServiceBinder mBinder;  
    
    private TextView mGem; 
    private View mGemRow; 
    private TextView mToken; 
    private View mTokenRow; 
    
    ///////////////////////////////////////////////////////////////////////////////////////
    // Application status. 
    ///////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds on this activity itself; the child ShopListActivity instances build their own
        // binders on this parent.
        mBinder = new ServiceBinder(this);

        // Must run before setContentView, otherwise Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabhost_shop);
        
        TabHost tabHost = getTabHost();       // The activity TabHost
        TabHost.TabSpec spec;  
        Intent intent;  
  
        // Tag strings double as the values saved under "LastSelect", so renaming a tag leaves
        // older saved values pointing at no tab.
        spec = tabHost.newTabSpec("powerup");  
        spec.setIndicator(getString(R.string.shop_powerup), getResources().getDrawable(R.drawable.tab_shop_up));
        intent = new Intent(this, ShopListActivity.class);  
        intent.putExtra("TYPE", 1); 
        spec.setContent(intent);  
        tabHost.addTab(spec);  
  
        spec = tabHost.newTabSpec("potion");  
        spec.setIndicator(getString(R.string.shop_potion), getResources().getDrawable(R.drawable.tab_shop_potion));
        intent = new Intent(this, ShopListActivity.class);  
        intent.putExtra("TYPE", 2); 
        spec.setContent(intent);  
        tabHost.addTab(spec);  
        
        spec = tabHost.newTabSpec("chest");  
        spec.setIndicator(getString(R.string.shop_chest), getResources().getDrawable(R.drawable.tab_shop_chest));
        intent = new Intent(this, ShopListActivity.class);  
        intent.putExtra("TYPE", 3); 
        spec.setContent(intent);  
        tabHost.addTab(spec);  
        
        spec = tabHost.newTabSpec("donation");  
        spec.setIndicator(getString(R.string.shop_donation), getResources().getDrawable(R.drawable.tab_donate));
        intent = new Intent(this, ShopListActivity.class);  
        // The value 4 is the type ShopListActivity treats as token-priced.
        intent.putExtra("TYPE", 4); 
        spec.setContent(intent);  
        tabHost.addTab(spec);  
        
        // The empty tag marks the close tab: onTabChanged treats a zero-length id as a request to
        // finish, and its content is the blank view from createTabContent.
        spec = tabHost.newTabSpec("");  
        spec.setIndicator(getString(R.string.btn_close), getResources().getDrawable(R.drawable.tab_close));
        spec.setContent(this);  
        tabHost.addTab(spec);  
        
        mGemRow = findViewById(R.id.gem_row);
        mTokenRow = findViewById(R.id.token_row);
        
        mGem = (TextView)findViewById(R.id.point);
        Button gemHint = (Button)findViewById(R.id.shop_hint);
        gemHint.setOnClickListener(mGemHintListener);        
        
        mToken = (TextView)findViewById(R.id.token);
        
        Button tokenHint = (Button)findViewById(R.id.token_hint);
        tokenHint.setOnClickListener(mTokenHintListener);        
        
        // Registered before the saved tab is restored, so switching to it below reaches
        // onTabChanged.
        tabHost.setOnTabChangedListener(this);
        
        // Restore and show last condition. 
        String lastTab = getPreferences(MODE_PRIVATE).getString("LastSelect", "");
        if (lastTab.length() > 0) {
            tabHost.setCurrentTabByTag(lastTab);
            // Called directly because switching to the tab that is already current raises no
            // change event, which would leave the balance rows in their layout defaults.
            onTabChanged(lastTab); 
        }
        
        sendQueryShop();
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
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            // Both balances are re-formatted from the shared entity on each focus gain, since it
            // may have changed while another window had focus.
            mGem.setText(String.format(getString(R.string.shop_gem), mUserEntity.mPoint));
            mToken.setText(String.format(getString(R.string.shop_token), mUserEntity.mToken));
        }
    }
    
    @Override
    public void onTabChanged(String tabId) {
        // Donation shows only the token row and every other shop tab only the gem row; the choice
        // is saved so the next creation reopens it. The close tab is never saved because of the
        // length check.
        if (tabId.length()>0) {
               
            // Hide unused info.... 
            if (tabId.equals("donation")) {
                mGemRow.setVisibility(View.GONE);
                mTokenRow.setVisibility(View.VISIBLE);
            } else {
                mGemRow.setVisibility(View.VISIBLE);
                mTokenRow.setVisibility(View.GONE);
            }
            
            // Save when user changed selection. 
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();  
            editor.putString("LastSelect", tabId); 
            editor.commit();
        } else {
            // "Close button" clicked.
            finish();
        }
    }
    
    @Override
    public View createTabContent(String tag) {
        // Content for the close tab, the only tab built with this factory; it stays blank because
        // selecting that tab finishes the activity.
        TextView tv = new TextView(this);  
        return tv;  
    }
    
    
    View.OnClickListener mGemHintListener = new View.OnClickListener() {
        public void onClick(View v) {
            String message = getString(R.string.shop_gem_text); 
            new AlertDialog.Builder(ShopTabActivity.this)
            .setTitle(R.string.shop_gem_title)
            .setMessage(message)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
        }
    };
    
    /**
     * Token help dialog; its donate button opens the portal page for this user only when a portal
     * address is known.
     */
    View.OnClickListener mTokenHintListener = new View.OnClickListener() {
        public void onClick(View v) {
            String message = getString(R.string.shop_token_text); 
            new AlertDialog.Builder(ShopTabActivity.this)
            .setTitle(R.string.shop_token_title)
            .setMessage(message)
            .setPositiveButton(R.string.shop_donate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                    if (mUserEntity.mPortal!=null) {
                        // The user id is written in base 36 (Character.MAX_RADIX): id 100 becomes
                        // "2s", since 2×36+28 = 100.
                        Intent detailsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                mUserEntity.mPortal
                                + "?u=" + Long.toString(mUserEntity.getId(), Character.MAX_RADIX)));
                        startActivity(detailsIntent);
                    }
                }
            })
            .setNegativeButton(R.string.alert_button_close, null)
            .show();
        }
    };
    
    ///////////////////////////////////////////////////////////////////////////////
    // message sender (need handle related response)
    ///////////////////////////////////////////////////////////////////////////////
    
    public void sendQueryShop() {
        Map<String, Object> send = new HashMap<String, Object>();
        // Sent once per creation, not again on resume.
        send.put("OP", "QS");
        mBinder.sendGame(send);
    }
}
