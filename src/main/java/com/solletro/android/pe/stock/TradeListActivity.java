/*
 * Lists the user's stock orders from UserEntity.mStockTrade, showing each order's DE field, and
 * opens TradeInfoActivity with the tapped order's ID. The list is copied afresh on create, on
 * resume and on each focus gain.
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

public class TradeListActivity extends ListActivity {
	private ServiceBinder mBinder;
	UserEntity mUserEntity = UserEntity.getInstance();
	
	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinder = new ServiceBinder((getParent() != null ? getParent() : this));
		mAdapter = new SimpleAdapter(this, mList,
				android.R.layout.simple_list_item_1, new String[] { "DE" },
				new int[] { android.R.id.text1 });
		setListAdapter(mAdapter);
		refresh();
	}
	
	/**
	 * Clears and refills the backing list in place, because the SimpleAdapter keeps a reference to
	 * mList. A null source leaves the list empty.
	 */
	public void refresh() {
		mList.clear();
		if (mUserEntity.mStockTrade != null) {
			mList.addAll((List) mUserEntity.mStockTrade);
		}
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();
		
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}
	
	public void onWindowFocusChanged(boolean focus) {
		if (focus) {
			refresh();
		}
	}
	
	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Any failure, such as a row no longer in the list or an ID that is not a String, shows a
		// toast instead of opening the details.
		try {
			Intent intent = new Intent(this, TradeInfoActivity.class);
			Map<String, Object> trade = mList.get(position);
			intent.putExtra("ID", (String) trade.get("ID"));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.stock_trade_notexist, Toast.LENGTH_SHORT).show();
		}
	}
}
