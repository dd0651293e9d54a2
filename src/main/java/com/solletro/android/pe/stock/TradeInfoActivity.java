/*
 * Shows one stock order, looked up in UserEntity by the ID extra, and lets the user cancel it or
 * close the screen. setValue reads the fields from the order map by short keys and fills the views
 * on every resume and focus gain. If the lookup returns null, the views are left unchanged. Cancel
 * sends an SC request for the ID and finishes at once.
 */
package com.solletro.android.pe.stock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TradeInfoActivity extends Activity {
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder mBinder;

    private TextView mName;
    private TextView mType;
    private TextView mPrice;
    private TextView mNumber;
    private TextView mTotal;
    private TextView mDealNumber;
    private TextView mDealAmount;
    private TextView mTax;
    private TextView mTime;
    private String mId;

	private Button mBtnCancel;
	private Button mBtnClose;

	/**
	 * Groups thousands and keeps up to four decimals, e.g. 1234.5 shows as 1,234.5 and 0.123456 as
	 * 0.1235.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#,###.####");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stockorder);
		
		// Uses the hosting activity when there is one, otherwise this activity.
		mBinder = new ServiceBinder((getParent() != null ? getParent() : this));
		setCallback();
		
		Intent intent = getIntent();
		// The order ID is kept for both the lookup in setValue and the cancel request.
		mId = intent.getStringExtra("ID");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		mBinder.bind();
		mBinder.setHandler();
		setValue();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mBinder.unbind();
	}

	public void onWindowFocusChanged(boolean focus) {
		if (focus) {
			setValue();
		}
	}

	private void setCallback() {
		mName = (TextView) findViewById(R.id.stock_name);
		mType = (TextView) findViewById(R.id.stock_type);
		mPrice = (TextView) findViewById(R.id.stock_price);
		mNumber = (TextView) findViewById(R.id.stock_number);
		mTotal = (TextView) findViewById(R.id.stock_total);
		mDealNumber = (TextView) findViewById(R.id.stock_deal);
		mDealAmount = (TextView) findViewById(R.id.stock_amount);
		mTax = (TextView) findViewById(R.id.stock_tax);
		mTime = (TextView) findViewById(R.id.stock_time);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(mCancelListener);
		mBtnClose = (Button) findViewById(R.id.btn_close);
		mBtnClose.setOnClickListener(mCloseListener);
	}
	
	private void setValue() {
		Map<String, Object> trade = mUserEntity.getTrade(mId);
		if (trade != null) {
			Number price = (Number)trade.get("P");
			Number number = (Number)trade.get("N");
			Number deal = (Number)trade.get("D");
			// The total is the absolute order value, e.g. N=10 and P=-2.5 give 25. The sign of P
			// is used below to choose which deal figures to show.
			double total = Math.abs(number.longValue() * price.doubleValue());

			setTitle(String.valueOf(trade.get("NA")));
			mName.setText(String.valueOf(trade.get("NA")));
			mType.setText(String.valueOf(trade.get("ACT")));
			mPrice.setText(mDecimalFormat.format(Math.abs(price.doubleValue())));
			mNumber.setText(mDecimalFormat.format(number.longValue()));
			mTotal.setText(mDecimalFormat.format(total));
			// With a positive price, D is shown as the dealt count and total minus A as the dealt
			// amount. The button is relabelled settle when D does not equal the boxed Integer 0.
			if (price.doubleValue() > 0) {
				mDealNumber.setText(mDecimalFormat.format(deal.longValue()));
				mDealAmount.setText(mDecimalFormat.format(total - ((Number)trade.get("A")).doubleValue()));


				if (!deal.equals(0)) {
					mBtnCancel.setText(R.string.stock_settle);
				}

			}
			else {
				// Otherwise the dealt count is N minus D (e.g. N=10, D=4 gives 6) and A is shown
				// directly. The button reads settle unless D equals N.
				mDealNumber.setText(mDecimalFormat.format(number.longValue() - deal.longValue()));
				mDealAmount.setText(mDecimalFormat.format(trade.get("A")));

				if (!deal.equals(number)) {
					mBtnCancel.setText(R.string.stock_settle);
				}
			}
			mTax.setText(mDecimalFormat.format(trade.get("T")));
			// TT is read as epoch milliseconds and shown as month-day with 24-hour time.
			mTime.setText(DateFormat.format("MM-dd kk:mm:ss", new Date(((Number) trade.get("TT")).longValue())));
		}
	}

	public void sendStockCancel(String id) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "SC");
		send.put("ID", id);

		mBinder.sendGame(send);
	}

	View.OnClickListener mCancelListener = new View.OnClickListener() {
    	@Override
		public void onClick(View view) {
    		// The same SC request is sent whether the button reads cancel or settle.
    		sendStockCancel(mId);
    		finish();
    	}
    };

    View.OnClickListener mCloseListener = new View.OnClickListener() {
    	@Override
		public void onClick(View view) {
    		finish();
    	}
    };
 }
