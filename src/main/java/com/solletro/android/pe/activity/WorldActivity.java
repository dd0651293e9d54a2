/*
 * Shows the map of one world, pans it by drag and opens an info screen on a tap. It reads the
 * world index and focus point from the launching intent, falling back to the world stored in the
 * shared UserEntity. As the view moves, getMap converts the map point under the screen centre into
 * block indices. When that block changes, sendPos asks the game service for the new blocks and
 * clears tiles that fell out of the 3x3 area. Results from the info screen either open the city
 * screen or refocus the view.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorldActivity extends Activity {
	/**
	 * World index passed to WorldView.init; comes from the WORLD extra, or from the user's current
	 * world when that extra is absent (-1).
	 */
	private int mWorld = 0;	
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder mBinder;
	private WorldView mWorldView;
	private PanelControl mPanel;
	/**
	 * Taps accepted by checkClick since the last onResume; reset there to 0.
	 */
	private int mClickCount = 0;

	
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world);
		
		// When not in a game, the activity finishes and the process exits, so no field below is
		// set.
		if(!mUserEntity.mInGame)
		{
			finish();
			System.exit(0);
		}			
		else
		{
			mBinder = new ServiceBinder(this);
			setCallback();
			
			mWorldView = (WorldView) findViewById(R.id.world);
			mPanel = new PanelControl(this,true,mWorldView);
			mPanel.setCallback();
			mPanel.setRadarCity(mUserEntity.mCityList);
			
			Intent in = getIntent();
			mWorld = in.getIntExtra("WORLD", -1);
			if(mWorld==-1)
				mWorld = mUserEntity.mWorld;
			
			mWorldView.init(this,mWorld);
			// Focus comes from the X and Y extras, -1 when missing; how -1 is handled is left to
			// WorldView.
			mWorldView.setFocus(in.getIntExtra("X", -1), in.getIntExtra("Y", -1));
		    mWorldView.saveState();
		    
		    // Load gridmap for tile hit detect
		    getMap(true);
		}
	}  
	
	@Override
	protected void onResume() {
		super.onResume();
		mPanel.reset();
		// Binding here and unbinding in onPause keeps exactly one binding while visible;
		// setHandler follows bind.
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
		if(hasWindowFocus)
		{
			mPanel.refresh();
		}
	}
	
	private void setCallback(){
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x=(int)event.getX();
		int y=(int)event.getY();
			
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// The start point serves both the 10-pixel drag threshold in MOVE and the tap test
				// in getObj.
				mWorldView.mTouchStartX = x;
				mWorldView.mTouchStartY = y;
				mWorldView.mTouchX = x;
				mWorldView.mTouchY= y;
				mWorldView.setHighlight(x,y);
				break;
			case MotionEvent.ACTION_UP:
				// Zero marks no drag in progress, so MOVE pans only after a DOWN has set both
				// values.
				mWorldView.mTouchX=0;
				mWorldView.mTouchY=0;
				getObj(x,y);	
				mPanel.showRadar(false);
				break;
			case MotionEvent.ACTION_MOVE:
				if(mWorldView.getThread()!=null){
					if(mWorldView.mTouchX!=0 && mWorldView.mTouchY!=0)
					{
						// Pans by the change since the last event, then stores the new point; e.g.
						// last x 100, now 112, so mPixelX grows by 12.
						mWorldView.mPixelX+=x-mWorldView.mTouchX;
						mWorldView.mPixelY+=y-mWorldView.mTouchY;
						mWorldView.mTouchX=x;
						mWorldView.mTouchY=y;
						mWorldView.collisionDetect();
					}
					if(mWorldView.mTouchStartX>=0 && mWorldView.mTouchStartY>=0){ 
				        // Setting the start to -1000 makes this fire once per gesture and makes
				        // getObj on release see a distance of at least 10, so a drag never counts
				        // as a tap.
				        if(Math.abs(x-mWorldView.mTouchStartX)>=10 || Math.abs(y-mWorldView.mTouchStartY)>=10){
				        	mWorldView.mTouchStartX = -1000;
				        	mWorldView.mTouchStartY = -1000;
				        	Point pos = mWorldView.setHighlight(0, 0);
							mPanel.showRadar(true);
							if(pos!=null)
								mPanel.setRadarPos(pos.x,pos.y);
				        }
					}
					// Without all, blocks are only requested when the centre crosses into another
					// block.
					Point pt = getMap(false);
					if(pt!=null)
						mPanel.setRadarPos(pt.x,pt.y);
				}
				break;
		}
		mWorldView.redraw();
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 2 carries a city ID; ACT then selects view (2) or move (3).
		if(resultCode == 2)
		{
			long id = data.getLongExtra("ID", 0);
			mUserEntity.mCityId = id;
			getCity(id);
			
			if(data.getIntExtra("ACT", 0)==2) //View city
			{
				Intent intent = new Intent(this, CityActivity.class);
				startActivity(intent);
			}
			else
			if(data.getIntExtra("ACT", 0)==3) //Move to city
			{
				mWorldView.setFocus(data.getIntExtra("X", -1), data.getIntExtra("Y", -1));
				mWorldView.saveState();
				mWorldView.redraw();
			}					
		}
		else
		if(resultCode == 3)
		{
			// Code 3 refocuses and requests every block around the new centre, even when the block
			// is unchanged.
			mWorldView.setFocus(data.getIntExtra("X", -1), data.getIntExtra("Y", -1));
			mWorldView.saveState();
			mWorldView.redraw();
			getMap(true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Each menu-key press toggles the panel instead of building a menu.
		mPanel.switchPanel();
		return true;
	}

	private void getObj(int x, int y) {
		Bundle b = new Bundle();	
        // A tap is a release within 10 pixels of the start on both axes that hits a map position,
        // and only the first since resume.
        if(Math.abs(x-mWorldView.mTouchStartX)<10 && Math.abs(y-mWorldView.mTouchStartY)<10)
			if(mWorldView.getClickPos(x,y,b)!=null && checkClick()){
				Intent intent = new Intent(this, MapInfoActivity.class);
				// The launch extras are copied first, so keys in b of the same name replace them.
				intent.putExtras(getIntent());
				intent.putExtras(b);
				startActivityForResult(intent, 0);
			}
	}
	
	// Load map
	private Point getMap(boolean all)
	{
		Point src = new Point();
		Point dest = new Point();
				
		// Map position under the screen centre; null leaves the stored position and blocks
		// untouched.
		Point pt = mWorldView.getClickPos(mWorldView.mScreenWidth/2, mWorldView.mScreenHeight/2, null);
		if(pt!=null)
		{
			// Block index is map units divided by SIZE_BLOCK; with a size S, x = 3S+1 gives block
			// 3.
			src.x = pt.x/UserEntity.SIZE_BLOCK; 
			src.y = pt.y/UserEntity.SIZE_BLOCK; 
			
			dest.x = mUserEntity.mX/UserEntity.SIZE_BLOCK; 
			dest.y = mUserEntity.mY/UserEntity.SIZE_BLOCK; 
			
			if(all	||
			   src.x!=dest.x	||
			   src.y!=dest.y)
				sendPos(src.x, src.y, dest.x, dest.y, all);
			
			// Stored in map units, so the next call compares against the block of this centre.
			mUserEntity.mX = pt.x;
			mUserEntity.mY = pt.y;
		}
		
		return pt;
	}

	public void getCity(long cid) {
		Map<String,Object> send = new HashMap<String,Object>();
        send.put("OP","QC");
        send.put("CID", cid);        
        mBinder.sendGame(send);   	
	}

	/**
	 * Requests the 3x3 blocks around (blockX,blockY), skipping negatives and, unless all, those
	 * already in the 3x3 around (lastX,lastY). It then clears old blocks outside the new area.
	 * Moving (5,5) to (6,5) requests x=7, y=4..6 and clears x=4, map units 40..50.
	 */
	public void sendPos(int blockX, int blockY, int lastX, int lastY, boolean all) {
		boolean hit = false;
		
		Map<String,Object> send = new HashMap<String,Object>();
		List<Object> dat = new ArrayList<Object>();
        send.put("OP","QM");        
        
        
        // Load near by maps
		for(int m=-1; m<=1; m++)
		{	
			for(int n=-1; n<=1; n++)
			{				
				// Cell (n,m) of the 3x3 around the new block; it is skipped if it lies in the 3x3
				// around the old block.
				int x = blockX+n;
				int y = blockY+m;
				hit = false;
				if(!all)
					for(int p=-1; p<=1; p++)
					{
						for(int q=-1; q<=1; q++)
						{
							if(x==lastX+p &&  y==lastY+q)    // overlap
								hit = true;
						}
					}
				if(!hit && x>=0 && y>=0) // Append if not overlap
				{
					 Map<String,Integer>pt = new HashMap<String,Integer>();
					 pt.put("X", x);
					 pt.put("Y", y);
					 dat.add(pt);
				}
			}
		}
		
		// Clear non-exist map
		MapList.MapTile map = mWorldView.mMap;
		for(int m=-1; m<=1; m++)
		{	
			for(int n=-1; n<=1; n++)
			{				
				// Old-area cells not inside the new 3x3 are scaled to map units and their objects
				// cleared.
				int x = lastX+n;
				int y = lastY+m;
				hit = false;
				for(int p=-1; p<=1; p++)
				{
					for(int q=-1; q<=1; q++)
					{
						if(x==blockX+p &&  y==blockY+q)    // overlap
							hit = true;
					}
				}
				if(!hit && x>=0 && y>=0) // clear gaps
				{
					x*=UserEntity.SIZE_BLOCK;
					y*=UserEntity.SIZE_BLOCK;
					map.clearObj(x,y,x+UserEntity.SIZE_BLOCK,y+UserEntity.SIZE_BLOCK);  // Clear nodes if not exist
				}
			}
		}
		
        // No message is sent when every new block was already loaded.
        if(dat.size()>0)
        {
	        send.put("PT",dat);
			send.put("L", mUserEntity.mHighLevel);
			send.put("T", mUserEntity.mHighType);
	        mBinder.sendGame(send);           
        }
	}
	
	private boolean checkClick()
	{
		//Only the first click after resume counts
		mClickCount++;
		// The count keeps growing until onResume, so every later tap returns false.
		return mClickCount==1;
	}
}
