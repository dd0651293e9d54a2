/*
 * Lists the markets of one type taken from the shared UserEntity market list and opens
 * StockInfoActivity for the one tapped. The adapter is bound to mList itself, so refresh empties
 * and refills that same list in place and then notifies the adapter.
 */
package com.solletro.android.pe.stock;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StockListActivity extends ListActivity {
    private ServiceBinder mBinder;
    UserEntity mUserEntity = UserEntity.getInstance();
    private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
    private SimpleAdapter mAdapter = null;
    private Integer mType;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
       Intent intent = getIntent();
       super.onCreate(savedInstanceState);
       // Binds through the parent activity when this one is hosted inside another, such as a tab.
       mBinder = new ServiceBinder(getParent() != null ? getParent() : this);
       // With no TYPE extra the type is -1, which only matches nodes whose TY is -1.
       mType = intent.getIntExtra("TYPE", -1);
       refresh();
       mAdapter = new SimpleAdapter(
               this, mList,
               android.R.layout.simple_list_item_1,
               new String[] {"NA"},
               new int[] {android.R.id.text1});
       setListAdapter(mAdapter);
    }
    
    public void refresh() {
    	mList.clear();
    	if(null != mUserEntity.mMarketList) {
             for (int i = 0; i < mUserEntity.mMarketList.size(); i++) {
            	 Map<String, Object> node = (Map) mUserEntity.mMarketList.get(i);
            	 // Integer.equals matches only an Integer TY of the same value, so a TY stored as
            	 // another number type is skipped.
            	 if(mType.equals(node.get("TY"))) mList.add(node);
             }
    	}
    	// Null during onCreate, since refresh runs before the adapter is built.
    	if(null != mAdapter) mAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Bound on resume and unbound on pause, so the service is held only while the screen is in
        // the foreground.
        mBinder.bind();
        mBinder.setHandler();
        refresh();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mBinder.unbind();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
         if(hasWindowFocus) refresh();
    }	
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent intent = new Intent(StockListActivity.this, StockInfoActivity.class);
    	// A bad position or a non-String ID or NA throws here and shows a toast instead of opening
    	// the detail screen.
    	try {
	    	Map<String, Object> node = mList.get(position);
	    	intent.putExtra("ID", (String)node.get("ID"));
	    	intent.putExtra("NA", (String)node.get("NA"));
	    	startActivity(intent);
    	} catch(Exception e) {
    		Toast.makeText(this, R.string.stock_market_notexist, Toast.LENGTH_SHORT).show();
    	}
    }

}
