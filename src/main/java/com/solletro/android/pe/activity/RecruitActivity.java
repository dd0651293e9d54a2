/*
 * Lets the user recruit or dismiss units of one troop type, chosen by intent extras. A positive
 * "N" extra selects dismiss mode, allowing up to N units with gold and food costs scaled to a
 * refund and no time. Otherwise it is recruit mode, where the unit cost is lowered by a tech
 * discount and the limit is what current gold and food can buy. setCallback must run before
 * setValue, because setValue fills the views it finds and sets the watcher's range. As the count
 * changes, the watcher recomputes total cost; OK checks the count against 1..mMaxRecruit, sends a
 * TN or TD message, and finishes with RESULT_OK. In recruit mode the last count is kept in this
 * activity's preferences, keyed by type ID.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class RecruitActivity extends Activity {

	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder mBinder;

	private DBhelper.Build mTroop;

	/**
	 * Integer snapshots of current gold and food, taken in setValue and used to compute the
	 * recruit limit.
	 */
	private int  mGoldTotal = 0;
	private int  mFoodTotal = 0;
	/**
	 * Loaded from preferences in onResume and saved back in onPause; a successful OK in recruit
	 * mode also sets it.
	 */
	private int  mRecruitNum = 0;
	private int  mBuildingId;
	/**
	 * In dismiss mode this is the "N" extra; in recruit mode setValue replaces it with the
	 * affordable maximum.
	 */
	private int  mMaxRecruit = 0;
	private int  mLevel;
	private String mHost;
	private String mTypeId;
	private boolean mIsRecruit = true; // true: create troop. false: delete troop
	/**
	 * Fraction taken off gold and food unit costs; only recruit mode sets it, so it stays 0 when
	 * dismissing.
	 */
	private double mDiscount    = 0;

	private ImageView mIcon;
	private TextView mDesc;
	private TextView mHealth;
	private TextView mDamage;
	private TextView mArmor;
	private TextView mRange;
	private TextView mSpeed;
	private TextView mCarry;
	private ImageView mUnkeepIcon;
	private TextView mUnkeep;
	private TextView mGoldCost;
	private TextView mGoldPrice;
	private TextView mGoldStock;
	private TextView mFoodCost;
	private TextView mFoodPrice;
	private TextView mFoodStock;
	private TextView mTimeCost;
	private TextView mTimePrice;
	private TextView mMax;
	private TextView mNum;
	private TextView mCostLabel;
	private TextView mMaxLabel;
	private TableRow mTimeRow;

	private Button   mOk;
	private EditText mRecruit;
	private NumberWatcher mEditWatcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recruit);

		Intent intent = getIntent();
		// Bind to the service
		mBinder = new ServiceBinder(this);
		mBinder.bind();

		/* Get intent fields */
		mBuildingId = intent.getIntExtra("BID", 0);
		mHost = intent.getStringExtra("H");
		mTypeId = intent.getStringExtra("T");
		mMaxRecruit = intent.getIntExtra("N",0);
		mLevel = intent.getIntExtra("L", 0);
		if (mMaxRecruit > 0)
			mIsRecruit = false;

		mUserEntity.getGameTroop(this);
		mTroop = mUserEntity.getGameTroop(mTypeId); //Get troop information (cloned, since costs are changed below)
		// The clone keeps the shared definition unchanged by the cost edits below.
		if (mTroop != null)
			mTroop = mTroop.clone();

		if (mTroop != null) {
			if (mIsRecruit) {
				// The discount is the tech value looked up by the host string from the intent.
				mDiscount = mUserEntity.getTechValue(mHost, 0);
			} else {
				//Set the refund
				mTroop.cost_gold *= UserEntity.REFUND_DISMISS;
				mTroop.cost_food *= UserEntity.REFUND_DISMISS;
				mTroop.cost_time = 0;
			}
		}
		Map<String,Object> troop = mUserEntity.getTroopByType(mTypeId);

		setCallback();
		// Without a troop definition setValue is skipped, so the stat views stay empty and the
		// watcher's range is never set.
		if (mTroop != null) {
			if (troop != null)
				mTroop.num = (Integer)troop.get("N");
			setValue();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBinder.setHandler();
		if (mIsRecruit) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Runs after onCreate, so setting the text also makes the watcher refresh the cost
			// fields; the key is the type ID as a string.
			mRecruitNum = settings.getInt(String.valueOf(mTypeId), 0);
			mRecruit.setText(String.valueOf(mRecruitNum));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save user preferences. Only recruit mode restores the count, so only it saves one.
		if (mIsRecruit) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(String.valueOf(mTypeId), mRecruitNum);

			// Commit the edits!
			editor.commit();
		}
	}

	@Override
	public void onDestroy() {
		mBinder.unbind();
		super.onDestroy();
	}
	
	private void setCallback() {
		mIcon       = (ImageView)findViewById(R.id.icon);
		mDesc       = (TextView)findViewById(R.id.desc);
		mHealth     = (TextView)findViewById(R.id.health);
		mDamage     = (TextView)findViewById(R.id.damage);
		mArmor      = (TextView)findViewById(R.id.armor);
		mRange      = (TextView)findViewById(R.id.range);
		mSpeed      = (TextView)findViewById(R.id.speed);
		mCarry      = (TextView)findViewById(R.id.carry);
		mUnkeepIcon = (ImageView)findViewById(R.id.unkeep_icon);
		mUnkeep     = (TextView)findViewById(R.id.unkeep);

		mGoldCost  = (TextView)findViewById(R.id.gold_cost);
		mGoldPrice = (TextView)findViewById(R.id.gold_price);
		mGoldStock = (TextView)findViewById(R.id.gold_stock);
		mFoodCost  = (TextView)findViewById(R.id.food_cost);
		mFoodPrice = (TextView)findViewById(R.id.food_price);
		mFoodStock = (TextView)findViewById(R.id.food_stock);
		mTimeCost  = (TextView)findViewById(R.id.time_cost);
		mTimePrice = (TextView)findViewById(R.id.time_price);

		mMax      = (TextView)findViewById(R.id.max);
		mNum      = (TextView)findViewById(R.id.num);
		mCostLabel = (TextView)findViewById(R.id.cost_label);
		mMaxLabel  = (TextView)findViewById(R.id.max_label);
		mTimeRow	= (TableRow)findViewById(R.id.time_row);

		mRecruit = (EditText)findViewById(R.id.recruit);

		mOk = (Button)findViewById(R.id.btn_ok);
		mOk.setOnClickListener(mOKListener);
		Button cancel = (Button)findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(mCloseListener);
		mEditWatcher = new RecruitWatcher(mRecruit,(ImageButton)findViewById(R.id.btn_plus),(ImageButton)findViewById(R.id.btn_minus));
	}

	private void setValue() {
		// Each stat shown is base × (1 + bonus), truncated; e.g. hp 100 with a bonus of 0.2 shows
		// 120.
		double hpup    = mUserEntity.getTechValue(mTroop.type_id, 0);
		double attup    = mUserEntity.getTechValue(mTroop.att_type, 0);
		double defup    = mUserEntity.getTechValue(mTroop.def_type, 0);
		double spdup    = mUserEntity.getTechValue("mov_spd", 0);
		double carryup  = mUserEntity.getTechValue("carry", 0);
		String speed = getString(R.string.grid_hour);
		String perHour = getString(R.string.per_hour);

		// Set window title
		this.setTitle(mTroop.name);

		mGoldTotal   = (int)mUserEntity.getCurrentGold();
		mFoodTotal   = (int)mUserEntity.getCurrentFood();
		mIcon.setImageBitmap(mTroop.icon);
		mDesc.setText(mTroop.desc);
		mHealth.setText(String.valueOf((int)(mTroop.hp * (1+hpup))));
		mDamage.setText(String.valueOf((int)(mTroop.att * (1+attup))) + " " + mUserEntity.getString(mTroop.att_type));
		mArmor.setText(String.valueOf((int)(mTroop.def * (1+defup))) + " " + mUserEntity.getString(mTroop.def_type));
		mRange.setText(String.valueOf(mTroop.range));
		mSpeed.setText(String.valueOf((int)(mTroop.spd * (1+spdup))) + " " + speed);
		mCarry.setText(String.valueOf((int)(mTroop.carry * (1+carryup))));
		// Food upkeep wins if both are set; if neither is positive the upkeep views keep their
		// layout values.
		if (mTroop.unkeep_food > 0) { // Unkeep is food
			mUnkeepIcon.setImageResource(R.drawable.icon_food);
			mUnkeep.setText(String.valueOf(mTroop.unkeep_food) + perHour);
		} else if (mTroop.unkeep_gold > 0) { // Unkeep is gold 
			mUnkeepIcon.setImageResource(R.drawable.icon_gold);
			mUnkeep.setText(String.valueOf(mTroop.unkeep_gold) + perHour);
		}

		// Per-unit prices after the discount, truncated to whole numbers.
		mGoldPrice.setText(mUserEntity.parseInteger((long)(mTroop.cost_gold * (1 - mDiscount))));
		mGoldStock.setText(mUserEntity.parseInteger(mGoldTotal));

		mFoodPrice.setText(mUserEntity.parseInteger((long)(mTroop.cost_food * (1 - mDiscount))));
		mFoodStock.setText(mUserEntity.parseInteger(mFoodTotal));
		// Build time is reduced by SPEED_EACH_LEVEL for each building level.
		mTimePrice.setText(mUserEntity.parseTime((long)(mTroop.cost_time * (1 - UserEntity.SPEED_EACH_LEVEL*mLevel))));

		if (mIsRecruit) { // Build troop
			mOk.setText(R.string.btn_recruit);
			mRecruit.setHint(R.string.btn_recruit);

			// The limit is the smallest of stock ÷ discounted unit cost; a resource with zero cost
			// sets no limit. E.g. gold 1000 at cost 30 with discount 0.1 gives 1000/27 → 37, and
			// food 500 at cost 20 gives 500/18 → 27, so the limit is 27.
			int max1, max2;
			max1 = Integer.MAX_VALUE;
			max2 = Integer.MAX_VALUE;
			if (mTroop.cost_gold > 0) {
				max1 = (int)(mGoldTotal / (mTroop.cost_gold * (1 - mDiscount)));
			}
			if (mTroop.cost_food > 0) {
				max2 = (int)(mFoodTotal / (mTroop.cost_food * (1 - mDiscount)));
			}
			mMaxRecruit = Math.min(max1, max2);
		} else {  // Delete troop
			mOk.setText(R.string.btn_dismiss);
			mRecruit.setHint(R.string.btn_dismiss);
			// Dismiss mode prefills the full passed amount, once the watcher allows it.
			mEditWatcher.setRange(0,mMaxRecruit);
			mRecruit.setText(String.valueOf(mMaxRecruit));
			mCostLabel.setText(R.string.troop_refund);
			mMaxLabel.setVisibility(View.GONE);
			mMax.setVisibility(View.GONE);
			mTimeRow.setVisibility(View.INVISIBLE);
		}
		// Recruit and dismiss modes both end with the range set to 0..mMaxRecruit.
		mMax.setText(String.valueOf(mMaxRecruit));
		mNum.setText(String.valueOf(mTroop.num));
		mEditWatcher.setRange(0,mMaxRecruit);
	}

	/**
	 * Recomputes the total cost each time the count text changes.
	 */
	private class RecruitWatcher extends NumberWatcher {

		RecruitWatcher(EditText edit, ImageButton btnPlus, ImageButton btnMinus) {
			super(edit,btnPlus,btnMinus);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			long value = UserEntity.getNumber(s.toString()).longValue();

			// Totals are count × unit cost × discount factor, e.g. 5 units at gold 30 with
			// discount 0.1 give 135.
			long cost_gold = (long)(mTroop.cost_gold*value*(1 - mDiscount));
			long cost_food = (long)(mTroop.cost_food*value*(1 - mDiscount));
			long cost_time = (long)(mTroop.cost_time*value*(1 - UserEntity.SPEED_EACH_LEVEL*mLevel));
			mGoldCost.setText(mUserEntity.parseInteger(cost_gold));
			mFoodCost.setText(mUserEntity.parseInteger(cost_food));
			mTimeCost.setText(mUserEntity.parseTime(cost_time));
		}
	};    

	// OK click listener to build
	View.OnClickListener mOKListener = new View.OnClickListener() {
		public void onClick(View v) {
			int num = UserEntity.getNumber(mRecruit.getText().toString()).intValue();
			// A count of zero or above the limit keeps the screen open and shows an error toast.
			if (num > 0 && num <= mMaxRecruit) {
				if (mIsRecruit) {
					mRecruitNum = num;
					sendRecruit(mBuildingId,mTypeId,mRecruitNum);
				} else {
					sendDelete(mTypeId, num);
				}
				// RESULT_OK tells the caller a request was sent.
				setResult(RESULT_OK);
				finish();
			} else
				Toast.makeText(RecruitActivity.this, R.string.err_recruit_number, Toast.LENGTH_SHORT).show();
		}
	};
	// Cancel click listener to close
	View.OnClickListener mCloseListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private void sendRecruit(int bid, String typeId, int num) {
		Map<String, Object> send = new HashMap<String,Object>();
		// Recruit message: city, building, troop type and count.
		send.put("OP", "TN");
		send.put("CID",mUserEntity.mCityId);
		send.put("BID",bid);
		send.put("T", typeId);
		send.put("N", num);
		mBinder.sendGame(send);
	}

	public void sendDelete(String typeId, int num) {
		Map<String, Object> send = new HashMap<String,Object>();
		// Dismiss message: unlike recruiting, it sends no building ID.
		send.put("OP", "TD");
		send.put("CID",mUserEntity.mCityId);
		send.put("T", typeId);
		send.put("N", num);
		mBinder.sendGame(send);
	}

}
