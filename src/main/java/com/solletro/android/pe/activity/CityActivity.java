/*
 * Shows the current city's map in a CityView and turns taps on it into game requests sent through
 * a ServiceBinder. A tap on a building opens BuildingActivity, a tap on tile 20 opens
 * StockTabActivity, and a tap on another positive tile opens BuildListActivity. Their results come
 * back through onActivityResult, which builds an operation map (OP, CID plus ids) and passes it to
 * sendGame. Current city id, layout and building data are shared with the other screens through
 * the UserEntity singleton.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.stock.StockTabActivity;

import java.util.HashMap;
import java.util.Map;

public class CityActivity extends Activity {
	
	/**
	 * Singleton shared with the other activities; this class reads and writes its current city id,
	 * layout and building lookups.
	 */
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder mBinder;
	
	private CityView mCityView;
	private PanelControl mPanel;
	
	/**
	 * Counts taps accepted since the last reset. checkClick lets only the count-1 tap open a
	 * screen, so a double tap cannot launch two child activities; reset in onResume and when a tap
	 * hits nothing.
	 */
	private int mClickCount = 0;

	/**
	 * Request codes matched in onActivityResult next to PanelControl.GET_CITY.
	 */
	static final int GET_BUILD_NEW = 4, GET_BUILDING = 5;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city);
  
    	// When the shared entity reports the game is no longer running, the activity finishes and
    	// the process exits, so none of the setup below runs.
    	if(!mUserEntity.mInGame) {	// not in game any more
    		finish();
    		System.exit(0);
    	} else {
        	mBinder = new ServiceBinder(this);	// service connection
        	
            mCityView = (CityView) findViewById(R.id.city);
            
            mPanel = new PanelControl(this, false, mCityView);
            mPanel.setCallback();
            
        	// A pending confirmation kept in UserEntity is sent once the binder exists, together
        	// with the character's NA value.
        	if(mUserEntity.mConfirm != null)
        		mBinder.confirm(mUserEntity.mConfirm, (String) mUserEntity.mChar.get("NA"));
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	mPanel.reset();
    	// The binder is bound and given its handler on every resume and unbound on every pause,
    	// pairing with the unbind in onPause.
    	mBinder.bind();
    	mBinder.setHandler();
    	
    	mClickCount = 0;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mPanel.reset();
    	mBinder.unbind();
    }
		
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if(hasWindowFocus) {
			// Re-initialising on each focus gain reloads the map for the current layout, so a city
			// switch made in onActivityResult or elsewhere is shown on return.
			mCityView.init(this, mUserEntity.getCurrentCityLayout());
			mPanel.refresh();	// show alert
			
			/* for building & research images update */
			if(mUserEntity.mRecruitInBuilding.size() > 0 || mUserEntity.mResearchInBuilding.size() > 0)
				mRefreshHandler.sleep(1000L);
		}
	}
	 
	/** Refresh TileView */
	class RefreshHandler extends Handler {
		
		/** handle refresh message **/
	    @Override
	    public void handleMessage(Message msg) {
	    	mCityView.redraw();
	    	
	        // Re-posts itself, so the redraw repeats every second.
	        sleep(1000L);
	    }

	    public void sleep(long delayMillis) {
	    	// Dropping any queued message 0 first keeps at most one pending, so repeated focus
	    	// gains do not stack several loops.
	    	removeMessages(0);
	    	sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
	    
	    public void clear() {
	    	removeMessages(0);
	    }
	};
	
	private RefreshHandler mRefreshHandler = new RefreshHandler();
	
	@Override
	protected void onDestroy() {
		// Stops the self-rescheduling loop so no redraw is delivered after the activity is gone.
		mRefreshHandler.clear();
		super.onDestroy();
	}
	
	/** Touch listener */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		
		switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The start point feeds the tap-versus-drag test; the current point is the base for
            // drag deltas.
            mCityView.mTouchStartX = x;
            mCityView.mTouchStartY = y;
            mCityView.mTouchX = x;
            mCityView.mTouchY = y;
            mCityView.setHighlight(x, y);
            break;
        case MotionEvent.ACTION_UP:
            // Zero marks no drag in progress for ACTION_MOVE; getObj then decides whether the
            // gesture was a tap.
            mCityView.mTouchX = 0;
            mCityView.mTouchY = 0;
        	getObj(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
        	// Without a drawing thread the map is not panned.
        	if(mCityView.getThread() == null)	break;
            // Pans by the movement since the last event: from (100,200) to (130,190) adds 30 to
            // mPixelX and -10 to mPixelY. A last point with x or y equal to 0 is taken as no drag.
            if (mCityView.mTouchX != 0 && mCityView.mTouchY != 0) {
                mCityView.mPixelX += (x - mCityView.mTouchX);
                mCityView.mPixelY += (y - mCityView.mTouchY);
                mCityView.mTouchX = x;
                mCityView.mTouchY = y;
                mCityView.collisionDetect();
            }            
            // Movement within 10 px of the start counts as jitter and keeps the gesture a possible
            // tap.
            if(Math.abs(x - mCityView.mTouchStartX) < 10 && 
					Math.abs(y - mCityView.mTouchStartY) < 10) break;	// dither
			// Once the finger has moved 10 px or more, the start is pushed to -1000 so getObj's 10
			// px check fails on release, and the highlight is cleared.
			mCityView.mTouchStartX = -1000;
			mCityView.mTouchStartY = -1000;
			mCityView.setHighlight(0, 0);
            break;
        } // switch
		
		// Redraws after every touch event, including actions the switch ignores.
		mCityView.redraw();	// update graphics
		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case PanelControl.GET_CITY:	// other city
			switch(resultCode) {
			case 2:	// enter other city
				// The layout changes only when the city is in the local list, but a QC query for
				// the id is sent either way.
				long cityid = data.getLongExtra("ID", 0);
				Map<String, Object> city = mUserEntity.getCity(cityid);
				if(city != null) {
					mUserEntity.mCityId = cityid;
					mUserEntity.mCityLayout = ((Integer) city.get("CL")).intValue();
					mCityView.init(this, mUserEntity.getCurrentCityLayout());
				}
				getCity(cityid);
				break;
			case 3:	// enter world
				Intent intent = new Intent(this, WorldActivity.class);
				// Forwards the X and Y chosen in the list screen and adds the current world.
				intent.putExtras(data);	// pass place info
				intent.putExtra("WORLD", mUserEntity.mWorld);
				startActivity(intent);
				break;
			}
			break;
			
		case GET_BUILD_NEW:
			if(resultCode == RESULT_OK) {
				// Builds in the city currently shown, at the X and Y from the build list; missing
				// coordinates arrive as -1.
				long cityId = mUserEntity.getCurrentCityId();	// current view in city
				sendBuildNew(cityId, data.getIntExtra("X",-1), 
						data.getIntExtra("Y",-1), 
						data.getStringExtra("T"));
			}
			break;
			
		case GET_BUILDING:
			if(resultCode == RESULT_OK) {
				int buildingId = data.getIntExtra("BID", 0);
				int eventId = data.getIntExtra("EID", 0);
				String operation = data.getStringExtra("OP");

				// BC cancels and BA accelerates, both by event id; every other operation string is
				// sent with the building id instead.
				if(operation.equals("BC"))
					sendCancel(operation, eventId);
				else if(operation.equals("BA"))
					sendAccelerate(operation, eventId);
				else	// any other building operation
					sendUpgrade(operation, buildingId);
			}			
			break;
		}
	}

	/**	Menu listener */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the options menu toggles the panel instead of filling menu items.
		mPanel.switchPanel();
		return true;
	}
	
	/** get city again  */
	public void getCity(long cityId) {
		/* send query socket */
		Map<String, Object> send = new HashMap<String, Object>();
		// QC asks the server for the city's data again.
		send.put("OP", "QC");
		send.put("CID", cityId);
		mBinder.sendGame(send);
	}

	/**
	 * Get object
	 * After tap the tile, 3 results: building, stock or empty ground
	 *  -1: no object and tile (border)
	 *  20: stock
	 * > 0: tile
	 *  
	 * @param x, y
	 */
	private void getObj(int x, int y) {
    	// getClickPos fills this bundle, including TILE; the whole bundle is forwarded to
    	// BuildListActivity.
    	Bundle result = new Bundle();
    	
        // Same 10 px tap threshold as ACTION_MOVE; after a drag the start is -1000, so this
        // returns.
        if (Math.abs(x - mCityView.mTouchStartX) >= 10 || 
        		Math.abs(y - mCityView.mTouchStartY) >= 10)	return;

		Point obj = mCityView.getClickPos(x, y, result);
		// checkClick is reached only when a position was hit, so taps off the map do not use up
		// the count.
		if(obj == null || !checkClick())	return;
		
		// A building on the tile takes priority over the tile type.
		Map<String, Object> building = mUserEntity.getBuildingByPos(obj.x, obj.y);
		if(building != null) {
			Intent intent = new Intent(this, BuildingActivity.class);
			// A missing or wrongly typed field is logged and the screen still opens with the
			// extras already set.
			try {
				intent.putExtra("BID", ((Integer) building.get("BID")));
				intent.putExtra("T", ((String) building.get("T")));
				intent.putExtra("L", ((Integer) building.get("L")));
			} catch (Exception e) {
				Log.e("P",e.toString());
				e.printStackTrace();
			}
			startActivityForResult(intent, GET_BUILDING);
			return;
		}

		// TILE defaults to -1. Tile 7, for example, opens the build list filtered by "level=1 and
		// pos=7"; zero or negative resets the click count so the next tap works.
		int tile = result.getInt("TILE", -1);
		if(tile == 20) {	// building stock
			Intent intent = new Intent(this, StockTabActivity.class);
			startActivity(intent);
		}
		else if(tile > 0) {
			Intent intent = new Intent(this, BuildListActivity.class);
			intent.putExtras(result);
			intent.putExtra("SQL", "level=1 and pos=" + tile);
			startActivityForResult(intent, GET_BUILD_NEW);
		}
		else mClickCount = 0;
	}

	/** New to build */
	private void sendBuildNew(long cityId, int x, int y, String buildType) {
		// BN request: city, building type and grid position.
		Map<String, Object> send = new HashMap<String, Object>();
        send.put("OP", "BN");
        send.put("CID", cityId);
        send.put("T", buildType);
        send.put("X", x);
        send.put("Y", y);
        mBinder.sendGame(send);
	}
	
	/** Upgrade */
	private void sendUpgrade(String operation, int buildingId) {
		Map<String, Object> send = new HashMap<String, Object>();
        send.put("OP", operation);
        send.put("CID", mUserEntity.getCurrentCityId());
        send.put("BID", buildingId);
        mBinder.sendGame(send);
	}
	
	/**
	 * Same map shape as sendAccelerate; only the OP value passed in differs.
	 */
	private void sendCancel(String operation, int eventId) {
		Map<String, Object> send = new HashMap<String, Object>();
        send.put("OP", operation);
        send.put("CID", mUserEntity.getCurrentCityId());	
        send.put("EID", eventId);
        mBinder.sendGame(send);
	}

	private void sendAccelerate(String operation, int eventId) {
		Map<String, Object> send = new HashMap<String, Object>();
        send.put("OP", operation);
        send.put("CID", mUserEntity.getCurrentCityId());	
        send.put("EID", eventId);
        mBinder.sendGame(send);
	}
	
	/** Accept only the first click until the counter is reset */
	private boolean checkClick() {
		// After a reset the first call returns true and every later call false: 0 to 1 true, 1 to
		// 2 false.
		mClickCount++;
		return mClickCount == 1;
	}
}
