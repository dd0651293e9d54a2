/*
 * Shows one stock's market data and lets the user place or cancel a buy or sell order for it, in
 * two tabs. onCreate binds the service, builds the tabs, wires the views, clears the shared market
 * fields on the UserEntity singleton and sends a market query for the ID extra. setValue redraws
 * everything from those shared fields and runs on resume, on focus gain and on tab change, so data
 * that arrives later appears the next time one of these happens. Order, cancel and query requests
 * are all sent as maps through the same ServiceBinder.
 */
package com.solletro.android.pe.stock;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.activity.NumberWatcher;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.widget.StockView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab state lives in mIsBuy, which the OK button uses to pick the edit fields and the sign of the
 * price.
 */
public class StockInfoActivity extends TabActivity implements TabHost.OnTabChangeListener{
	private TextView mGems;
	private TextView mStock;
	private EditText mBuyPriceEdit;
	private EditText mBuyNumberEdit;
	private NumberWatcher mBuyWatcher;
	private TextView mBuyPrice;
	private TextView mBuyNumber;
	private TextView mBuyTotal;
	private EditText mSellPriceEdit;
	private EditText mSellNumberEdit;
	private NumberWatcher mSellWatcher;
	private TextView mSellPrice;
	private TextView mSellNumber;
	private TextView mSellTotal;
	private Button  mOkButton;
	private Button  mCancelButton;
	StockView mStockView;
	private final UserEntity mUserEntity = UserEntity.getInstance();
	/**
	 * Groups thousands and keeps at most four decimals, so 1234.5 shows as "1,234.5".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#,###.####");
	private boolean mIsBuy = true;
	private ServiceBinder mBinder;
	private String mId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		setContentView(R.layout.stockinfo);
		mBinder = new ServiceBinder(this);
		mBinder.bind();
	    mId = intent.getStringExtra("ID");

	    TabHost tabHost = getTabHost();
	    LayoutInflater.from(this).inflate(R.layout.stocktrade, tabHost.getTabContentView(), true);
	    TabHost.TabSpec spec;

	    spec=tabHost.newTabSpec("buy");
	    spec.setIndicator(getString(R.string.stock_buy));
	    spec.setContent(R.id.tab_buy);
	    tabHost.addTab(spec);
	    
	    spec=tabHost.newTabSpec("sell");
	    spec.setIndicator(getString(R.string.stock_sell));
	    spec.setContent(R.id.tab_sell);
	    tabHost.addTab(spec);
	    
	    tabHost.setOnTabChangedListener(this);
	    mStockView = (StockView)findViewById(R.id.stock_view);
	    setCallback();
	    
	    // Cleared before the query so that setValue, which skips null fields, does not draw data
	    // left over from a previously viewed stock.
	    mUserEntity.mMarketInfo = null;
	    mUserEntity.mStockBuy = null;
	    mUserEntity.mStockSell = null;
	    sendMarketQuery(mId);

	}
	
	@Override
	protected void onResume() {
	    super.onResume();
        // Bound once in onCreate and unbound in onDestroy; only the handler is refreshed on each
        // resume.
        mBinder.setHandler();
	    setValue();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	public void onDestroy() {
	  mBinder.unbind();
	  super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if(hasWindowFocus) setValue();
	}
    
    @Override
    public void onTabChanged(String tabId) {
		// Any other tab id leaves mIsBuy as it was.
		if(tabId.equals("buy")) mIsBuy = true;
		if(tabId.equals("sell")) mIsBuy = false;
    	setValue();
	}
    
    /**
     * Must run after the tab content is inflated, because every lookup below searches inside the
     * two tab views.
     */
    private void setCallback() {
    	mGems = (TextView)findViewById(R.id.stock_gem);
    	mStock = (TextView)findViewById(R.id.stock_stock);
    	mOkButton    = (Button)findViewById(R.id.btn_ok);
    	mOkButton.setOnClickListener(mOKListener);
    	mCancelButton    = (Button)findViewById(R.id.btn_cancel);
    	mCancelButton.setOnClickListener(mCancelListener);
    	Button closeButton    = (Button)findViewById(R.id.btn_close);
    	closeButton.setOnClickListener(mCloseListener);
    	
    	View tab =  findViewById(R.id.tab_buy);
    	mBuyPriceEdit = (EditText)tab.findViewById(R.id.price_buy);
    	mBuyNumberEdit = (EditText)tab.findViewById(R.id.stock_buy);
    	mBuyWatcher = new StockWatcher(mBuyPriceEdit, mBuyNumberEdit, 
        		   (ImageButton)tab.findViewById(R.id.btn_plus), (ImageButton)tab.findViewById(R.id.btn_minus),
        		   (TextView)tab.findViewById(R.id.stock_price), (TextView)tab.findViewById(R.id.stock_number),(TextView)tab.findViewById(R.id.stock_total));
    	// The sell-side labels are looked up inside the buy tab, and the buy-side labels inside
    	// the sell tab.
    	mSellPrice = (TextView)tab.findViewById(R.id.sell_price);
    	mSellNumber = (TextView)tab.findViewById(R.id.sell_number);
    	mSellTotal = (TextView)tab.findViewById(R.id.sell_total);
    	
    	tab =  findViewById(R.id.tab_sell);
    	mSellPriceEdit = (EditText)tab.findViewById(R.id.price_sell);
    	mSellNumberEdit = (EditText)tab.findViewById(R.id.stock_sell);
    	mSellWatcher = new StockWatcher(mSellPriceEdit, mSellNumberEdit, 
        		   (ImageButton)tab.findViewById(R.id.btn_plus), (ImageButton)tab.findViewById(R.id.btn_minus),
        		   (TextView)tab.findViewById(R.id.stock_price), (TextView)tab.findViewById(R.id.stock_number),(TextView)tab.findViewById(R.id.stock_total));
    	mBuyPrice = (TextView)tab.findViewById(R.id.buy_price);
    	mBuyNumber = (TextView)tab.findViewById(R.id.buy_number);
    	mBuyTotal = (TextView)tab.findViewById(R.id.buy_total); 
    }
    
    /**
     * Every block is guarded by a null check, so it is harmless to call before the market query
     * has been answered.
     */
    private void setValue() {
    	setTitle(getIntent().getStringExtra("NA"));
    	if(null != mUserEntity.mMarketInfo) 
    	mStockView.setData((List)mUserEntity.mMarketInfo.get("P"), 
    					   (List)mUserEntity.mMarketInfo.get("N"), 
    					   (Integer)mUserEntity.mMarketInfo.get("H"));
    	if(null != mUserEntity.mStockBuy) {
       	    mBuyPrice.setText(mDecimalFormat.format(((Number)mUserEntity.mStockBuy.get("P")).doubleValue()));
   	        mBuyNumber.setText(mDecimalFormat.format(((Number)mUserEntity.mStockBuy.get("N")).longValue()));
       	    mBuyTotal.setText(mDecimalFormat.format(((Number)mUserEntity.mStockBuy.get("P")).doubleValue()*((Number)mUserEntity.mStockBuy.get("N")).longValue()));
    	}
    	if(null != mUserEntity.mStockSell) {
    		// Sell orders go out with a negated price, so the sign is flipped back for display: a
    		// stored P of -2.5 shows as "2.5" and, with N of 4, a total of "10".
    		mSellPrice.setText(mDecimalFormat.format(-((Number)mUserEntity.mStockSell.get("P")).doubleValue()));
    		mSellNumber.setText(mDecimalFormat.format(((Number)mUserEntity.mStockSell.get("N")).longValue()));
    		mSellTotal.setText(mDecimalFormat.format(-((Number)mUserEntity.mStockSell.get("P")).doubleValue()*((Number)mUserEntity.mStockSell.get("N")).longValue()));
    	}

    	mGems.setText(mDecimalFormat.format(mUserEntity.mStockPoint));
		long stock = 0;
		// Looks up the holding whose T equals this stock's id; with no match, or no S list, the
		// count stays 0.
		if(null != mUserEntity.mStockUser && null != mUserEntity.mStockUser.get("S")) {
    		List<Map<String, Object>> list = (List)mUserEntity.mStockUser.get("S");
    		for(Map<String, Object> map :list) {
    			if(mId.equals(map.get("T"))) {
    				stock = ((Number)map.get("N")).longValue();
    				break;
    			}
    		}
		}
    	mStock.setText(String.valueOf(stock));
    	mBuyWatcher.setRange(0, Long.MAX_VALUE);
    	// Selling is capped at the shares held, while buying has no upper bound.
    	mSellWatcher.setRange(0, stock);
    	Map<String, Object> trade = mUserEntity.getTrade(mId);
    	if(mIsBuy) {
    		mOkButton.setText(R.string.stock_buy);
    	} else {
    		mOkButton.setText(R.string.stock_sell);
    	}
    	// While a trade for this id exists, only Cancel is enabled; otherwise only OK is, so one
    	// order per stock is open at a time.
    	if(null != trade) {
    		mOkButton.setEnabled(false);
    		mCancelButton.setEnabled(true);
    	} else {
    		mOkButton.setEnabled(true);
    		mCancelButton.setEnabled(false);
    	}
    }
    
    /**
     * Recomputes the price, count and total labels of one tab whenever the count field or, through
     * the listener added here, the price field changes.
     */
    private class StockWatcher extends NumberWatcher {
    	private EditText mPriceEdit = null;
    	private EditText mNumberEdit = null;
    	private TextView mPriceView;
    	private TextView mNumberView;
    	private TextView mTotalView;
    	
    	StockWatcher(EditText price, EditText number, ImageButton btnPlus, ImageButton btnMinus,
    			     TextView priceView, TextView numberView, TextView total) {
    		super(number, btnPlus, btnMinus);
    		price.addTextChangedListener(this);
    		mPriceEdit = price;
    		mNumberEdit = number;
    		mPriceView = priceView;
    		mNumberView = numberView;
    		mTotalView = total;
    	}

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    		long number = UserEntity.getNumber(mNumberEdit.getText().toString()).longValue();
    		double price = 0;
    		try {
    			// A blank or unparseable price counts as 0, so the total reads 0 rather than
    			// failing; for example count 3 and price "1.5" give a total of "4.5".
    			price = Double.parseDouble(mPriceEdit.getText().toString());
    		}catch(Exception e) {}
    		mPriceView.setText(mDecimalFormat.format(price));
    		mNumberView.setText(String.valueOf(number));
    		mTotalView.setText(mDecimalFormat.format(number * price));
    	}
    }
    
	/**
	 * Validates the active tab's fields and sends a trade, showing a toast and sending nothing on
	 * the first failure.
	 */
	View.OnClickListener mOKListener = new View.OnClickListener(){
		public void onClick(View view) {
			double price;
			int num;

	    	EditText priceEdit;
	    	EditText numberEdit;
	    	priceEdit = (mIsBuy ? mBuyPriceEdit : mSellPriceEdit);
		    numberEdit = (mIsBuy ? mBuyNumberEdit : mSellNumberEdit);
			try {
				price = Double.parseDouble(priceEdit.getText().toString());
			} catch(Exception e) {
				Toast.makeText(StockInfoActivity.this, R.string.stock_invalid_price, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// Parsed as int, so a count beyond int range is rejected as an invalid number.
				num = Integer.parseInt(numberEdit.getText().toString());
			} catch(Exception e) {
				Toast.makeText(StockInfoActivity.this, R.string.stock_invalid_number, Toast.LENGTH_SHORT).show();
				return;
			}
			// Written as !(price > 0) so that "NaN", which parseDouble accepts, is rejected along
			// with zero and negatives.
			if(num <= 0 || !(price > 0)) {
				Toast.makeText(StockInfoActivity.this, R.string.stock_number_range, Toast.LENGTH_SHORT).show();
				return;
			}
		    // A sell is sent as a negative price; setValue relies on this sign when it shows sell
		    // orders.
		    sendTrade(mId, (mIsBuy ? price : -price), num);
		}
	};

	View.OnClickListener mCancelListener = new View.OnClickListener(){
		public void onClick(View view) {
		    sendCancel(mId);
		}
	};

	View.OnClickListener mCloseListener = new View.OnClickListener(){
		public void onClick(View view) {
			finish();
		}
	};
    
	private void sendTrade(String id, double price, int num) {
	    Map<String, Object> send = new HashMap<String, Object>();
	    send.put("OP", "SB");
	    send.put("ID", id);
	    send.put("P", price);
	    send.put("N", num);
	    
	    mBinder.sendGame(send);
	}
	
	public void sendCancel(String id) {
	    Map<String, Object> send = new HashMap<String, Object>();
	    send.put("OP", "SC");
	    send.put("ID", id);
	    
	    mBinder.sendGame(send);
	}
	
	public void sendMarketQuery(String id) {
	    Map<String, Object> send = new HashMap<String, Object>();
	    send.put("OP", "SMQ");
	    send.put("ID", id);
	    
	    mBinder.sendGame(send);
	}

}
