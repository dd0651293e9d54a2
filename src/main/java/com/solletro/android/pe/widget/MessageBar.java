/*
 * Draws the user's pending build events in one row on a button, each as a name, an up or down
 * icon, a "from->to" level pair and a remaining time. update() rebuilds the event list from the
 * shared UserEntity when its build timestamp differs from mLastUpdate, then schedules the next run
 * one second later through RefreshHandler. Each tick calls update() again and redraws if there is
 * anything to show. onDraw counts the time down from mLastUpdate.
 */
package com.solletro.android.pe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.UserEntity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class MessageBar extends Button {
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ArrayList<BuildEvent> mBuildEvent = new ArrayList<BuildEvent>();
	private Bitmap[] mIcon = new Bitmap[2];
	private Paint mPaint;
	public int mWidth = 0;
	public int mHeight = 0;
	DecimalFormat mFormatter = (DecimalFormat)DecimalFormat.getInstance();
	
	/**
	 * Serves two roles: it is compared against mEventBuildTime to detect new data, and it is the
	 * zero point for the countdowns.
	 */
	private long mLastUpdate;
	private RefreshHandler mRedrawHandler = new RefreshHandler();

	// Re-runs update() on a timer and redraws when there is something to show.
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(update()) {
				invalidate();
			}
		}

		/**
		 * Removing any queued tick first keeps only one pending, so calls from update() and
		 * onAttachedToWindow don't stack.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

		public void clear() {
			this.removeMessages(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels the queued tick so update() stops running while the view is off screen.
		mRedrawHandler.clear();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the refresh loop that a detach stopped.
		mRedrawHandler.sleep(1000);
	}
    
	/**
	 * One build entry as copied at mLastUpdate; the two times are in seconds, and -1 means the
	 * source key was absent.
	 */
	private class BuildEvent {
    	public String mName;
    	public int mFromLevel;
    	public int mToLevel;
    	public long mTimeLeft;
    	public long mTimeTotal;
    	
    	public BuildEvent(String name, int fromLevel, int toLevel, long timeLeft, long timeTotal) {
    		this.mName = name;
    		this.mFromLevel = fromLevel;
    		this.mToLevel = toLevel;
    		this.mTimeLeft = timeLeft;
    		this.mTimeTotal = timeTotal;
    	}
    }
	
	
	public MessageBar(Context context) {
		super(context);
		init(context);
	}
	public MessageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public MessageBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		Resources res = context.getResources();
		ImageList image = ImageList.getInstance(context.getApplicationContext());
		mIcon[0] = image.getBitmap("icon_down", false);
		mIcon[1] = image.getBitmap("icon_up", false);

		mPaint = new Paint();
	    mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setAntiAlias(true);
	    mPaint.setTextSize(12);
	    mPaint.setColor(res.getColor(R.color.light_gray));
	    
	    mFormatter.applyPattern("00");
		mLastUpdate = System.currentTimeMillis();
		update();
	}
	
	public boolean update() {
		boolean ret = false;
		// The list is rebuilt only when the shared timestamp changes. A building lookup that
		// returns null skips that entry. A failed cast or a missing FL/TL value throws; it is
		// logged, and only that entry is lost.
		if(mLastUpdate!=mUserEntity.mEventBuildTime) {
			mBuildEvent.clear();
			if(mUserEntity.mEventBuild!=null) {
				for (int i = 0; i < mUserEntity.mEventBuild.size(); i++) {
					int timeRemain = -1;
					int timeTotal = -1;
					try {
						Map<String, Object> node = (Map<String, Object>)mUserEntity.mEventBuild.get(i);
						if(node.containsKey("TR")) {
							timeRemain = (Integer)node.get("TR");
						}
						
						if(node.containsKey("TT")) {
							timeTotal = (Integer)node.get("TT");
						}
						
						DBhelper.Build b = mUserEntity.getGameBuilding((String)node.get("T"), 1);
						if(b!=null) {
							mBuildEvent.add(new BuildEvent(b.name, 
									(Integer)node.get("FL"), 
									(Integer)node.get("TL"), 
									timeRemain, 
									timeTotal));
						}
					}catch(Exception e) {
						Log.e("P", e.toString());
						e.printStackTrace();
					}
				}
			}
			// Countdowns are measured from the source's timestamp, and ret asks the caller to
			// redraw.
			mLastUpdate = mUserEntity.mEventBuildTime;
			ret = true;
		}
		// Drop at most one expired event per tick.
		int count = this.mBuildEvent.size();
		for(int i=0; i<count; i++) {
			BuildEvent b = this.mBuildEvent.get(i);
			// Only events without TT expire. For example, TR=5 with 7 seconds elapsed gives
			// 5-7=-2, so the event is removed.
			if(b.mTimeTotal == -1 && b.mTimeLeft-(System.currentTimeMillis() - mLastUpdate)/1000 < 0) {
				this.mBuildEvent.remove(i);
				break;		
			}
		}
		
		mRedrawHandler.sleep(1000);
		// An unchanged empty list returns false, so the handler skips invalidate().
		return count>0||ret;
	}
	
	public void setText(int[] resource, int[] growth, long time) {
		// The array arguments are ignored. A time different from mEventBuildTime forces the list
		// to be rebuilt.
		mLastUpdate = time;
		update();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int count = this.mBuildEvent.size();
		for(int i=0; i<count; i++) {
			BuildEvent b = this.mBuildEvent.get(i);
			// Without TR, the fixed TT value is shown. Otherwise, for example, TR=120 after 30
			// seconds shows 90.
			long timeLeft = b.mTimeLeft == -1?b.mTimeTotal:b.mTimeLeft-(System.currentTimeMillis() - mLastUpdate)/1000;
			if(timeLeft<0)
				continue;
			String text = b.mName;
		    // Text sits on baseline y=17. Each translate shifts the origin right and is never
		    // undone, so the events flow one after another along the row.
		    canvas.drawText(text, 0, 17, mPaint);
		    float width = mPaint.measureText(text, 0, text.length());
			canvas.translate(2+width, 0);
			// Index 1, the up icon, is used when the level rises; otherwise the down icon is
			// drawn.
			canvas.drawBitmap(mIcon[b.mFromLevel<b.mToLevel?1:0], 0, 0, null);
			canvas.translate(8, 0);
			text = b.mFromLevel + "->" + b.mToLevel;
			width = mPaint.measureText(text, 0, text.length());
		    canvas.drawText(text, 0, 17, mPaint);
		    canvas.translate(6+width, 0);
			
			text = mUserEntity.parseTime(timeLeft);
			width = mPaint.measureText(text, 0, text.length());
		    canvas.drawText(text, 0, 17, mPaint);
		    canvas.translate(6+width, 0);
		}
	}

}
