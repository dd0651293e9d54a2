/*
 * Lets the player move one kind of resource or unit between the current city and the stock, in
 * either direction, chosen by the "ACT" extra. onCreate turns that extra into a direction, a
 * payload tag and a list of DBhelper.Build rows, each capped at the amount held on the giving
 * side. TransferAdapter shows these rows and writes typed amounts back into the same objects. The
 * OK button reads those amounts, builds a request map, asks for confirmation and sends the map
 * through the ServiceBinder bound in onCreate and unbound in onDestroy.
 */
package com.solletro.android.pe.stock;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferActivity extends ListActivity {

	private static final int TYPE_ITEM  = 1;
	private static final int TYPE_TROOP = 2;
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder 	 mBinder;
	/**
	 * Sign applied to every amount sent: +1 for deposit, -1 for withdraw.
	 */
	private int mDir  = 0;
	/**
	 * Stays 0 for gem, gold and food, which use a single row; sendTransfer checks this to choose a
	 * flat amount over a map of unit ids.
	 */
	private int mType = 0;
	private int mAct  = 0;
	private String mTag = "";
	private List<Object> mDataList = null;
	private ArrayList<DBhelper.Build> mList;
	private static final int DIR_WITHDRAW = -1;  // 引出
	private static final int DIR_DEPOSIT  =  1;  // 預入
	private static final String TAG_TROOP = "AR";
	private static final String TAG_ITEM  = "ITEM";
	private static final String TAG_GEM   = "PT";
	private static final String TAG_FOOD  = "FO";
	private static final String TAG_GOLD  = "GO";
	private TransferAdapter mTransferAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBinder = new ServiceBinder(this);
		mBinder.bind();
		setContentView(R.layout.stocktransfer);

		Intent intent = getIntent();
		mAct = intent.getIntExtra("ACT", 0);
		setTitle(intent.getStringExtra("TITLE"));
		// Each case sets direction and tag; deposits cap rows by what the city holds, withdrawals
		// by what is stocked.
		switch(mAct) {
		// 預入
		case StockPrefActivity.STOCK_GEM_DEPOSIT:
			mDir = DIR_DEPOSIT;
			mTag = TAG_GEM;
			mList = getSingleList(intent.getStringExtra("TITLE"), mUserEntity.mPoint, "i_gem");
			break;
		case StockPrefActivity.STOCK_GOLD_DEPOSIT:
			mDir = DIR_DEPOSIT;
			mTag = TAG_GOLD;
			mList = getSingleList(intent.getStringExtra("TITLE"), (int)mUserEntity.getCurrentGold(), "i_gold");
			break;
		case StockPrefActivity.STOCK_FOOD_DEPOSIT:
			mDir = DIR_DEPOSIT;
			mTag = TAG_FOOD;
			mList = getSingleList(intent.getStringExtra("TITLE"), (int)mUserEntity.getCurrentFood(), "i_food");
			break;
		case StockPrefActivity.STOCK_TROOP_DEPOSIT:
			mDir  = DIR_DEPOSIT;
			mTag  = TAG_TROOP;
			mType = TYPE_TROOP;
			mDataList = mUserEntity.mTroopList;
			mList = getTransferList(mDataList);
			break;
		case StockPrefActivity.STOCK_ITEM_DEPOSIT:
			mDir  = DIR_DEPOSIT;
			mTag  = TAG_ITEM;
			mType = TYPE_ITEM;
			mDataList = mUserEntity.mItemList;
			mList = getTransferList(mDataList);
			break;

			// 引き出し
		case StockPrefActivity.STOCK_GEM_WITHDRAW:
			mDir = DIR_WITHDRAW;
			mTag = TAG_GEM;
			mList = getSingleList(intent.getStringExtra("TITLE"), (int)mUserEntity.mStockPoint, "i_gem");
			break;
		case StockPrefActivity.STOCK_GOLD_WITHDRAW:
			mDir = DIR_WITHDRAW;
			mTag = TAG_GOLD;
			mList = getSingleList(intent.getStringExtra("TITLE"), (int)mUserEntity.getStockCount("gold"), "i_gold");
			break;
		case StockPrefActivity.STOCK_FOOD_WITHDRAW:
			mDir = DIR_WITHDRAW;
			mTag = TAG_FOOD;
			mList = getSingleList(intent.getStringExtra("TITLE"), (int)mUserEntity.getStockCount("food"), "i_food");
			break;
		case StockPrefActivity.STOCK_TROOP_WITHDRAW:
			mDir = DIR_WITHDRAW;
			mTag = TAG_TROOP;
			mType = TYPE_TROOP;
			// Both the troop and item withdrawals read the same "S" list; getTransferList keeps
			// only entries whose market type matches mType. If there is no stock user, the list
			// stays null and the screen gets no rows.
			mDataList = null;
			if (mUserEntity.mStockUser != null) {
				mDataList = (List<Object>)mUserEntity.mStockUser.get("S");
			}
			mList = getTransferList(mDataList);
			break;
		case StockPrefActivity.STOCK_ITEM_WITHDRAW:
			mDir  = DIR_WITHDRAW;
			mTag  = TAG_ITEM;
			mType = TYPE_ITEM;
			mDataList = null;
			if (mUserEntity.mStockUser != null) {
				mDataList = (List<Object>)mUserEntity.mStockUser.get("S");
			}
			mList = getTransferList(mDataList);
			break;
		}

		Button okButton = (Button)findViewById(R.id.btn_ok);
		okButton.setOnClickListener(mOKListener);
		if (mDir == DIR_DEPOSIT) {
			okButton.setText(R.string.stock_deposit);
		} else {
			okButton.setText(R.string.stock_withdraw);
		}

		Button cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(mCloseListener);

		Button maxButton = (Button)findViewById(R.id.btn_max);
		maxButton.setOnClickListener(mMaxListener);

		// List Viewを動的に構築する
		mTransferAdapter = new TransferAdapter(this, mList);
		setListAdapter(mTransferAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBinder.setHandler();
	}

	@Override
	public void onDestroy() {
		mBinder.unbind();
		super.onDestroy();
	}

	View.OnClickListener mOKListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The map is built when OK is pressed, so the dialog text and the payload both use the
			// amounts as they stand now. A null result means no row has a positive amount, or
			// building it failed, and only a toast is shown.
			final String text = getTroops(mList);
			final Map<String, Object> send = sendTransfer(mUserEntity.mCityId, mDir, mTag, mList);
			if (send != null) {
				new AlertDialog.Builder(TransferActivity.this)
				.setTitle(R.string.alert_confirm)
				.setMessage(text)
				.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mBinder.sendGame(send); 
						finish();
					}
				})
				.setNegativeButton(R.string.alert_button_cancel, null)
				.show();
			} else {
				Toast.makeText(TransferActivity.this, R.string.stock_assign_number, Toast.LENGTH_SHORT).show();
			}
		}
	};
	View.OnClickListener mCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	View.OnClickListener mMaxListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Fills every row to its cap, then redraws so each field shows the new number.
			for (int i=0; i< mList.size(); i++) {
				mList.get(i).num = mList.get(i).max;
			}
			mTransferAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Despite its name, this builds the confirmation text for any list: one "name * num" line per
	 * row with a positive amount. A row named X with num 3 adds "X * 3" and a newline.
	 */
	public String getTroops(ArrayList<DBhelper.Build> troopList) {
		// troopList をチェックして、数値のあるもだけ取り出す
		String text = "";
		for (int i=0; i < troopList.size(); i++) {
			DBhelper.Build node = troopList.get(i);
			if (node.num > 0) {
				text += node.name + " * " + node.num + "\n";
			}
		}
		return text;
	}

	/**
	 * Builds the request with "OP" and "CID", then puts the amounts under the given tag. Example:
	 * withdrawing 5 of unit id U gives the tag mapped to {U: -5}.
	 */
	private Map<String, Object> sendTransfer(long cityId, int dir, String tag, ArrayList<DBhelper.Build> list) {
		Map<String, Object> send  = new HashMap<String, Object>();
		Map<String, Object> units = new HashMap<String, Object>();
		try {
			send.put("OP",  "ST");
			send.put("CID", cityId);
			for (int i=0; i< list.size(); i++) {
				DBhelper.Build node = list.get(i);
				if (node.num > 0) {
					units.put(node.type_id, (node.num * dir));
				}
			}
			// 設定した値がひとつもなければ何もせずに戻る
			if (units.size() == 0)
				return null;

			// For single-value screens, units only serves as the non-empty check; the tag gets the
			// first row's signed amount directly.
			if (mType != 0) {
				send.put(tag, units);
			} else {
				send.put(tag, (list.get(0).num * dir));
			}
			return send;
		} catch (Exception ex) {
			Log.e("P", ex.toString());
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Walks the market list in order and adds at most one row per market entry of type mType that
	 * also appears in troopList under "T". Its cap comes from that entry's "N", and its name and
	 * icon from the market entry.
	 */
	private ArrayList<DBhelper.Build> getTransferList(List<Object> troopList) {
		ArrayList<DBhelper.Build> list = new ArrayList<DBhelper.Build>();
		// With no market data or no held list, the result is an empty list and the screen shows no
		// rows.
		if (mUserEntity.mMarketList == null || troopList == null)
			return list;
		int count = mUserEntity.mMarketList.size();
		for (int i = 0; i< count; i++) {
			// Marketのうち、指定タイプのものについて処理する
			Map<String, Object> node = (Map<String, Object>)mUserEntity.mMarketList.get(i);
			if (((Integer)node.get("TY")).intValue() != mType)
				continue;

			// 所持リストにあるものだけ表示する
			int size = troopList.size();
			for (int j=0; j < size; j ++) {
				try {
					Map<String, Object> map = (Map<String, Object>)troopList.get(j);
					String id = (String)node.get("ID");
					// Ids "gold" and "food" are skipped here because those two use single-row
					// screens.
					if (!id.equals(map.get("T")) || id.equals("gold") || id.equals("food"))
						continue;
					DBhelper.Build troop = new DBhelper.Build();
					troop.type_id = id;
					troop.num = 0;
					troop.max = (Integer)map.get("N");
					troop.name = (String)node.get("NA");
					troop.icon_name = (String)node.get("IC");
					troop.icon = ImageList.getInstance(this).getBitmap(troop.icon_name, true);
					list.add(troop);
					// After the first match, the search stops, so a duplicate held entry cannot
					// add a second row.
					break;
				} catch(Exception ex) {
					Log.e("P", ex.toString());
					ex.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * Builds a one-row list for gem, gold or food, with a cap of num and the given title and icon.
	 * The amount is left at the row's default, and no type id is set.
	 */
	private ArrayList<DBhelper.Build> getSingleList(String title, int num, String icon) {
		ArrayList<DBhelper.Build> list = new ArrayList<DBhelper.Build>();
		DBhelper.Build troop = new DBhelper.Build();
		troop.max   = num;
		troop.name  = title;
		troop.icon_name = icon;
		troop.icon = ImageList.getInstance(this).getBitmap(troop.icon_name, false);

		list.add(troop);
		return list;
	}

}
