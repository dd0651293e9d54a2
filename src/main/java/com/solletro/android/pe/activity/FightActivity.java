/*
 * Screen for sending troops from the player's city to a map tile, for one of seven actions chosen
 * by the ACT extra. onCreate reads the target coordinates, world and action from the intent,
 * builds the list of troops suited to the action through initFight and getTroopList, and hands
 * that list to FightAdapter. The adapter shares the same Build objects and writes into their num
 * as the player types. A RefreshHandler loop recomputes cost, carry and travel time once a second
 * from the adapter. Confirming turns the selection into a request map sent through the
 * ServiceBinder, after which the screen closes.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FightActivity extends ListActivity {

	/**
	 * Action codes read from the ACT extra; initFight maps each one to a window title and a troop
	 * filter letter.
	 */
	static final int TRANSPORT = 1;
	static final int REINFORCE = 2;
	static final int SCOUT = 3;
	static final int ROB = 4;
	static final int SIEGE = 5;
	static final int NEWCITY = 6;
	static final int SEARCH = 7;
	
	private final UserEntity mUserEntity = UserEntity.getInstance();

	private RefreshHandler mRefreshHandler = new RefreshHandler();
	private ServiceBinder mBinder;
	
	private FightAdapter mFightAdapter;
	/**
	 * Action code, world index and target tile coordinates, all taken from the launching intent;
	 * -1 marks a missing coordinate.
	 */
	private int mAct = 0; 
	private int mWorld = 0;
	private int mX = -1;
	private int mY = -1;
	/**
	 * Map object at the target, or null for an empty tile; its id becomes the target city id sent
	 * with the request.
	 */
	private MapList.Tile mTile = null;  
	private TextView mName;
	private TextView mPos;

	private NumberWatcher mGoldWatcher;
	private NumberWatcher mFoodWatcher;
    private TextView mCostGold;
	private TextView mCostFood;
	private TextView mCostTime;
	private TextView mArriveTime;
	private TextView mCanCarry;
	/**
	 * Bonus from the "carry" tech, applied as a factor of 1 + mCarryUp to the adapter's carry
	 * total.
	 */
	private double mCarryUp;
	private MapList.MapTile mMap;

	/**
	 * City returned by getCity(0L); its X and Y are the origin for the march distance, and its
	 * name goes into the title.
	 */
	private Map<String,Object> mMyCity;
	/**
	 * Troops offered for this action; the same list is shared with FightAdapter, whose rows write
	 * the chosen counts into num.
	 */
	private ArrayList<DBhelper.Build> mTroopList;
	
    View.OnClickListener mOKListener = new View.OnClickListener() {
    	public void onClick( View v ) {
			// Stays 0 when no object sits on the target tile.
			long targetCityId = 0; 
			if (mTile != null)
				targetCityId = mTile.mId;
			
			String number = getIntent().getStringExtra("NUMBER");
			String title = (number != null ? number + " " : "") + 
					mName.getText().toString() + mPos.getText().toString();
			String confirm = getTroops(mTroopList);
			// Gold and food are cast to int before they go into the request.
			final Map<String, Object> send = sendFightNew(mAct, mUserEntity.mCityId, targetCityId, 
					mX, mY, mTroopList, (int)mGoldWatcher.getValue(), (int)mFoodWatcher.getValue());
			// sendFightNew returns null when no troop has a positive count, so the dialog only
			// appears with at least one unit chosen.
			if (send != null) {
				new AlertDialog.Builder(FightActivity.this)
				.setTitle(title)
				.setMessage(confirm)
				.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Sends the map built before the dialog opened, then closes this screen.
						mBinder.sendGame(send);
						finish();
				    }
				})
				.setNegativeButton(R.string.alert_button_cancel, null)
			    .show();
			} else {
				Toast.makeText(FightActivity.this, R.string.err_fight_number, Toast.LENGTH_SHORT).show();
			}
    	}
    };

    View.OnClickListener mCloseListener = new View.OnClickListener() {
    	public void onClick( View v ) {
    		finish();
    	}
    };

    View.OnClickListener mMaxListener = new View.OnClickListener() {
    	public void onClick( View v ) {
    		// Sets every row to its full owned count, then redraws the list so the edit fields
    		// show the new values.
    		for (int i = 0; i < mTroopList.size(); i++) {
				mTroopList.get(i).num = mTroopList.get(i).max;
			}
    		mFightAdapter.notifyDataSetChanged();
    	}
    };
    

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound here so mOKListener can send through mBinder; unbound in onDestroy.
		mBinder = new ServiceBinder(this);
		mBinder.bind();
		setContentView(R.layout.fight);
		
		Intent intent = getIntent();
		mX = intent.getIntExtra("X", -1);
		mY = intent.getIntExtra("Y", -1);
		mWorld = intent.getIntExtra("WORLD", 0);
		mAct = intent.getIntExtra("ACT", 0);
		
		final Button btnOK = (Button)findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(mOKListener);
		final Button btnCloseTool = (Button)findViewById(R.id.btn_cancel);
		btnCloseTool.setOnClickListener(mCloseListener);
		final Button btn = (Button)findViewById(R.id.btn_max);
		btn.setOnClickListener(mMaxListener);

		mGoldWatcher = new NumberWatcher((EditText)findViewById(R.id.gold), 
				(Button)findViewById(R.id.btn_gold_plus), 
				(Button)findViewById(R.id.btn_gold_minus));
		// Gold and food inputs are limited to what the player currently holds.
		mGoldWatcher.setRange(0, mUserEntity.getCurrentGold());
		mFoodWatcher = new NumberWatcher((EditText)findViewById(R.id.food), 
				(Button)findViewById(R.id.btn_food_plus), 
				(Button)findViewById(R.id.btn_food_minus));
		mFoodWatcher.setRange(0, mUserEntity.getCurrentFood());
		
		// initFight must run first: it loads mMyCity and returns the func letter that getTroopList
		// filters on.
		String dbType = initFight();
		mUserEntity.getGameTroop(this);
		mTroopList = getTroopList(dbType);
		
		mFightAdapter = new FightAdapter(this, mTroopList);
		setListAdapter(mFightAdapter);
		// Without a city the distance stays 0, so travel time and costs show 0.
		if (mMyCity != null)
			mFightAdapter.setTarget((Integer)mMyCity.get("X"), (Integer)mMyCity.get("Y"), mX, mY);

		final TextView goldMax = (TextView)findViewById(R.id.gold_max);
		goldMax.setText(String.valueOf(mUserEntity.getCurrentGold()));
		final TextView foodMax = (TextView)findViewById(R.id.food_max);
		foodMax.setText(String.valueOf(mUserEntity.getCurrentFood()));
		
		mCostGold = (TextView)findViewById(R.id.cost_gold);
		mCostFood = (TextView)findViewById(R.id.cost_food);
		mCanCarry = (TextView)findViewById(R.id.can_carry);
		mCostTime = (TextView)findViewById(R.id.cost_time);
		mArriveTime = (TextView)findViewById(R.id.arrive_time);
		mCarryUp = mUserEntity.getTechValue("carry", 0.0);
		
		String pos = "(" + mX + "," +  mY + ")";
		
        ImageView photo = (ImageView)findViewById(R.id.photo); 
		mName = (TextView)findViewById(R.id.name);
		
        // Shows the target object's name and its first animation frame, or else its still image;
        // an empty tile hides the name and shows the default tile background.
        mMap = MapList.getInstance(null).mWorld.get(mWorld);
        mTile = mMap.getObj(mX, mY);
		if (mTile != null && mTile.mEntity != null) {
			mName.setText((String)mTile.mEntity.get("NA"));
	        if (mTile.mAnimList != null && mTile.mAnimList.size() > 0) {
				photo.setImageBitmap(mTile.mAnimList.get(0).mImage);
	        } else if (mTile.mImage != null) {
				photo.setImageBitmap(mTile.mImage);
	        }
		} else {
			mName.setVisibility(View.GONE);
			photo.setImageResource(R.drawable.bg_tile);
		}
		mPos = (TextView)findViewById(R.id.pos);
		mPos.setText(pos);
		// Starts the once-a-second refresh loop right away.
		mRefreshHandler.sleep(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers the binder's handler each time the screen comes back to the front.
		mBinder.setHandler();
	}
	
	@Override
	public void onDestroy() {
		mBinder.unbind();
		// Removes the pending refresh message so the loop stops with the activity.
		mRefreshHandler.clear();
		super.onDestroy();
	}
	    
	/**
	 * Redraws the cost, carry and timing fields from the adapter's current selection; called by
	 * the refresh loop and on each count edit. Example: a carry total of 500 with a 0.2 tech bonus
	 * shows 600.
	 */
	void refresh() {
		long time = mFightAdapter.getTime();
		Date date = new Date();
		mCostGold.setText(String.valueOf(mFightAdapter.getCostGold()));
		mCostFood.setText(String.valueOf(mFightAdapter.getCostFood()));
		mCanCarry.setText(String.valueOf((int)(mFightAdapter.getCanCarry() * (1 + mCarryUp))));
		mCostTime.setText(mUserEntity.parseTime(time));
		// Arrival is now plus the travel time, which the adapter gives in seconds, hence the
		// factor of 1000.
		date.setTime(System.currentTimeMillis() + 1000 * time);
		mArriveTime.setText(DateFormat.format("yyyy-MM-dd kk:mm:ss", date));
	}

	/**
	 * Builds the confirmation text, one "name * count" line per troop with a positive count.
	 */
	public String getTroops(ArrayList<DBhelper.Build> buildList) {
		String list = "";
		for (int i = 0; i < buildList.size(); i++) {
			DBhelper.Build build = buildList.get(i);
			if (build.num > 0) {
				list += build.name + " * " + build.num + "\n";
			} 
		}
		return list;
	}
	
	/**
	 * Packs the request: OP "FN", action code, source and target city ids, coordinates, gold,
	 * food, and under AR a map from troop type_id to count. Returns null when no troop count is
	 * positive or when building the map throws.
	 */
	private Map<String, Object> sendFightNew(int mode, long fromCityId, long toCityId, int x, int y, ArrayList<DBhelper.Build> buildList, 
			int gold, int food) {
		
		Map<String, Object> send = new HashMap<String, Object>();
		Map<String, Object> army = new HashMap<String, Object>();
		try {
			send.put("OP", "FN");
			send.put("MO", mode);
			send.put("FC", fromCityId);
			send.put("TC", toCityId);
			send.put("X", x);
			send.put("Y", y);
			send.put("GO", gold);
			send.put("FO", food);
			for (int i = 0; i < buildList.size(); i++) {
				DBhelper.Build build = buildList.get(i);
				if (build.num > 0) {
					army.put(build.type_id, build.num);
				} 
			}
			if (army.size() == 0)
				return null;
			
			send.put("AR", army);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
			return null;
		}
		return send;

	}
	
	/**
	 * Sets the window title from the action and returns the func letter for the troop filter: "s"
	 * for scout and search, "a" for the other five actions. The carry panel is hidden for every
	 * action except transport and reinforce, and the info panel is shown only for search. With no
	 * city, or an unknown action, dbType is returned unchanged.
	 */
	private String initFight() {
		String dbType = "";
		mMyCity = mUserEntity.getCity(0L);
		View carry = findViewById(R.id.carry);
		View info = findViewById(R.id.info);
		if (mMyCity != null) {
			String title = ""; 
			switch (mAct) {
			case TRANSPORT:
				title = getString(R.string.btn_transport);
				dbType = "a";
				break;
			case REINFORCE:
				title = getString(R.string.btn_reinforce);
				dbType = "a";
				break;
			case SCOUT:
				title = getString(R.string.btn_scout);
				dbType = "s";
				carry.setVisibility(View.GONE);
				break;
			case ROB:
				title = getString(R.string.btn_rob);
				dbType = "a";
				carry.setVisibility(View.GONE);
				break;
			case SIEGE:
				title = getString(R.string.btn_siege);
				dbType = "a";
				carry.setVisibility(View.GONE);
				break;
			case NEWCITY:
				title = getString(R.string.btn_build_city);
				dbType = "a";
				carry.setVisibility(View.GONE);
				break;
			case SEARCH:
				title = getString(R.string.btn_search);
				dbType = "s";
				info.setVisibility(View.VISIBLE);
				carry.setVisibility(View.GONE);
				break;
			default:
				;
			}
			setTitle(title + " ("+ getString(R.string.from)+ mMyCity.get("NA") + ")");
		}
		return dbType;
	}
	
	/**
	 * Turns each entry of the user's troop list (type under "T", owned count under "N") into a
	 * clone of the game's troop definition, keeping only those whose func contains dbType. Each
	 * kept entry starts with 0 selected and max set to the owned count; an entry that fails to
	 * convert is logged and skipped.
	 */
	private ArrayList<DBhelper.Build> getTroopList(String dbType) {
		ArrayList<DBhelper.Build> troopList = new ArrayList< DBhelper.Build>();
		if (mUserEntity.mTroopList != null) {
			int limit = mUserEntity.mTroopList.size();
			for (int i = 0;  i < limit; i++) {
				try {
					@SuppressWarnings("unchecked")
					Map<String,Object> troop = (Map<String,Object>)mUserEntity.mTroopList.get(i);
					DBhelper.Build build = mUserEntity.getGameTroop((String)troop.get("T")).clone();
					if (build != null && build.func.indexOf(dbType) != -1) { 
						build.num = 0;
						build.max = (Integer)troop.get("N");
						troopList.add(build);
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return troopList;
	}

	
	/**
	 * Drives refresh once a second: each message redraws and then schedules the next, and sleep
	 * drops any pending message first so only one stays queued.
	 */
	class RefreshHandler extends Handler { 
	    @Override 
	    public void handleMessage(Message msg) {
	    	refresh();
	        sleep(1000); 
	    } 
	 
	    public void sleep(long delayMillis) { 
	        this.removeMessages(0); 
	        sendMessageDelayed(obtainMessage(0), delayMillis); 
	    } 

	    public void clear() {
	    	this.removeMessages(0);
	    }
	}
}
