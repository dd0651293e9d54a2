/*
 * Hosts the stock screens as tabs: transfer preferences, trade orders, troop stock and item stock,
 * plus a last tab whose selection closes the activity. The chosen tab tag is saved to this
 * activity's private preferences and restored on the next onCreate. A gem total from UserEntity is
 * shown above the tabs and refreshed on focus. On creation it sends an SML request through a
 * ServiceBinder made from this activity, which is bound on resume and unbound on pause.
 */
package com.solletro.android.pe.stock;

import android.app.AlertDialog;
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
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class StockTabActivity extends TabActivity implements
	TabHost.OnTabChangeListener, TabHost.TabContentFactory {
	
	private final UserEntity mUserEntity = UserEntity.getInstance();
	
	private ServiceBinder mBinder;
    private TextView mGem;
	
	View.OnClickListener mGemHintListener = new View.OnClickListener() {
    	@Override
		public void onClick(View view) {
    		new AlertDialog
			.Builder(StockTabActivity.this)
			.setTitle(R.string.stock_gem_title)
			.setMessage(R.string.stock_gem_text)
			.setPositiveButton(R.string.alert_button_ok, null)
			.show();
    	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBinder = new ServiceBinder(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabhost_stock);
		
		TabHost tabHost = getTabHost();

		TabHost.TabSpec tab;
		tab = tabHost.newTabSpec("transfer");
    	tab.setIndicator(getString(R.string.stock_transfer), getResources().getDrawable(R.drawable.tab_transfer));
    	Intent intentTab = new Intent(this, StockPrefActivity.class);
    	tab.setContent(intentTab);
    	tabHost.addTab(tab);
    	
    	tab = tabHost.newTabSpec("orders");
    	tab.setIndicator(getString(R.string.stock_orders), getResources().getDrawable(R.drawable.tab_order));
    	Intent intentOrders = new Intent(this, TradeListActivity.class);
    	tab.setContent(intentOrders);
    	tabHost.addTab(tab);

    	tab = tabHost.newTabSpec("troops");
    	tab.setIndicator(getString(R.string.stock_troops), getResources().getDrawable(R.drawable.tab_troop));
    	Intent intentTroops = new Intent(this, StockListActivity.class);
    	// TYPE tells StockListActivity what to list: 2 for this troops tab and 1 for the items tab
    	// below.
    	intentTroops.putExtra("TYPE", 2);
    	tab.setContent(intentTroops);
    	tabHost.addTab(tab);

    	tab = tabHost.newTabSpec("items");
    	tab.setIndicator(getString(R.string.stock_items), getResources().getDrawable(R.drawable.tab_char_item));
    	Intent intentItems = new Intent(this, StockListActivity.class);
    	intentItems.putExtra("TYPE", 1);
    	tab.setContent(intentItems);
    	tabHost.addTab(tab);

    	// The tab with an empty tag acts as a close button (see onTabChanged)
    	tab = tabHost.newTabSpec("");    	
    	tab.setIndicator(getString(R.string.btn_close), getResources()
    			.getDrawable(R.drawable.tab_close)).setContent(this);
    	tabHost.addTab(tab);
    	
    	mGem = (TextView) findViewById(R.id.point);
    	
    	Button button = (Button) findViewById(R.id.shop_hint);
    	button.setOnClickListener(mGemHintListener);
    	
    	// The listener is registered before the saved tab is restored, so restoring a tab other
    	// than the current one also runs onTabChanged and stores that tag again.
    	tabHost.setOnTabChangedListener(this);

    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		String lastSelect = prefs.getString("LastSelect", "");
		// An empty value means nothing was saved. The close tab's empty tag is never stored, so a
		// restore cannot close the activity.
		if (lastSelect.length() > 0) {
			tabHost.setCurrentTabByTag(lastSelect);
		}
		
		sendStockMarketList();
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
	public void onWindowFocusChanged(boolean focus) {
		if (focus) {
			// The stock gem value is formatted by UserEntity.parseDouble on every focus gain.
			mGem.setText(mUserEntity.parseDouble(mUserEntity.mStockPoint));
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Any non-empty tag is saved with commit(), which writes synchronously. The empty tag
		// belongs to the close tab, which finishes the activity instead of being saved.
		if (tabId.length() > 0){
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LastSelect", tabId);
			editor.commit();
		} else {    			
			finish();
		}

	}

	@Override
	public View createTabContent(String tag) {
		// The close tab gets an empty TextView, because selecting it finishes the activity before
		// its content matters.
		TextView tv = new TextView(this);
		return tv;
	}
	
	public void sendStockMarketList() {
		Map<String, Object> send = new HashMap<String, Object>();
		// The request map holds only the operation code SML, which is passed to the binder's
		// sendGame.
		send.put("OP", "SML");

		mBinder.sendGame(send);
	}

}
