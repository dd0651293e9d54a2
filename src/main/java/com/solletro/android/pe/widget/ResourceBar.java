/*
 * Shows gold and food totals with their hourly growth in two equal slots, refreshed by polling a
 * shared user entity once a second. update reads the entity, caches formatted text when any value
 * changed, and on every call re-arms a one-second message. The handler's message calls update
 * again and redraws only when it reports a change, so the loop keeps itself going until a detach
 * removes the pending message. onDraw only reads the cached arrays.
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
import android.widget.Button;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.UserEntity;

import java.text.DecimalFormat;

public class ResourceBar extends Button {
	
	private final UserEntity mUserEntity
			= UserEntity.getInstance();
	
	/**
	 * Index 0 of each array is gold and index 1 is food; onDraw draws one slot per icon.
	 */
	private Bitmap mIcon[] = new Bitmap[2];
	private String mTitle[] = new String[2];
	private String mResourceText[] = new String[2];
	private String mGrowthText[] = new String[2];
	private long mResource[] = new long[2];
	private long mGrowth[] = new long[2];
	public int mWidth = 0, mHeight = 0;
	
	/**
	 * The pattern groups thousands, so 1234567 is shown as 1,234,567 with the default locale's
	 * separator.
	 */
	DecimalFormat mFormatter = (DecimalFormat)
			DecimalFormat.getInstance();
	
	private Paint mPaintTitle, mPaintSlash,
			mPaintResource, mPaintUp,
			mPaintDown, mPaintMax;
	
	/**
	 * It is built by its field initializer before any constructor body runs, so it exists when
	 * init calls update; the no-argument Handler binds to the constructing thread's looper.
	 */
	private RefreshHandler mRedrawHandler
			= new RefreshHandler();
	
	public ResourceBar(Context context) {
		super(context);
		init(context);
	}
	
	public ResourceBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ResourceBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		ImageList image = ImageList.getInstance(
				context.getApplicationContext());
		Resources res = context.getResources();
		
		mIcon[0] = image.getBitmap("icon_gold", false);
		mIcon[1] = image.getBitmap("icon_food", false);
		
		mTitle[0] = context.getString(R.string.bar_gold);
		mTitle[1] = context.getString(R.string.bar_food);
		
		mPaintTitle = new Paint();
		mPaintTitle.setTextAlign(Paint.Align.LEFT);
		mPaintTitle.setAntiAlias(true);
		mPaintTitle.setTextSize(7);
		mPaintTitle.setColor(res.getColor(R.color.gray));
		
		mPaintSlash = new Paint();
		mPaintSlash.setTextAlign(Paint.Align.LEFT);
		mPaintSlash.setAntiAlias(true);
		mPaintSlash.setTextSize(8);
		mPaintSlash.setColor(res.getColor(R.color.gray));
		
		mPaintResource = new Paint();
		mPaintResource.setTextAlign(Paint.Align.RIGHT);
		mPaintResource.setAntiAlias(true);
		mPaintResource.setTextSize(12);
		mPaintResource.setColor(res.getColor(R.color.white));
		
		mPaintUp = new Paint();
		mPaintUp.setTextAlign(Paint.Align.LEFT);
		mPaintUp.setAntiAlias(true);
		mPaintUp.setTextSize(10);
		mPaintUp.setColor(res.getColor(R.color.green));
		
		mPaintDown = new Paint();
		mPaintDown.setTextAlign(Paint.Align.LEFT);
		mPaintDown.setAntiAlias(true);
		mPaintDown.setTextSize(10);
		mPaintDown.setColor(res.getColor(R.color.red));
		
		mPaintMax = new Paint();
		mPaintMax.setTextAlign(Paint.Align.LEFT);
		mPaintMax.setAntiAlias(true);
		mPaintMax.setTextSize(10);
		mPaintMax.setColor(res.getColor(R.color.gray));
		
		mFormatter.applyPattern("#,##0;-#,##0");
		
		// Fills the texts if data is already present and starts the one-second refresh loop.
		update();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		mRedrawHandler.clear();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the refresh loop that a detach stopped.
		mRedrawHandler.sleep(1000);
	}
	
	public boolean update()
	{
		boolean isModified = false;
		
		// Without resource data nothing is cached, but the refresh is still rescheduled, so values
		// appear once data arrives.
		if (mUserEntity.mResource != null) {
			long gold = mUserEntity.getCurrentGold();
			long food = mUserEntity.getCurrentFood();
			long goldGrowth = mUserEntity.getGoldGrowth();
			long foodGrowth = mUserEntity.getFoodGrowth();
			
			// Compares against the last values, which start at zero; if the entity reports all
			// zeros, the texts stay null and onDraw leaves the numbers out.
			if (gold != mResource[0]
					|| food != mResource[1]
					|| goldGrowth != mGrowth[0]
					|| foodGrowth != mGrowth[1]) {
				isModified = true;
				
				mResource[0] = gold;
				mResource[1] = food;
				mGrowth[0] = goldGrowth;
				mGrowth[1] = foodGrowth;
				mResourceText[0] = mFormatter.format(mResource[0]);
				mResourceText[1] = mFormatter.format(mResource[1]);
				// Growth is printed without grouping, unlike the totals.
				mGrowthText[0] = String.valueOf(mGrowth[0]);
				mGrowthText[1] = String.valueOf(mGrowth[1]);
			}
		}
		
		// 闲置刷新
		mRedrawHandler.sleep(1000);
		
		return isModified;
	}
	
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// update re-arms the next message itself, so this keeps the poll running; a redraw
			// happens only on a change.
			if (update()) {
				invalidate();
			}
		}
		
		public void sleep(long delayMillis) {
			// Dropping any pending message first keeps at most one refresh queued, however often
			// update is called.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
		
		public void clear() {
			this.removeMessages(0);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mIcon.length;
		
		for (int i=0; i<count; ++i) {
			canvas.translate(3, 0);
			canvas.drawBitmap(mIcon[i], 0, 0, null);
			canvas.drawText(mTitle[i], 2, 23, mPaintTitle);
			
			// Each slot is mWidth / count wide, and center is its middle relative to the
			// translated origin; e.g. mWidth 320 gives slots of 160 and center 80, so the total
			// ends at x 78 and the growth starts at 84.
			int center = mWidth / count / 2;
			
			if (mResourceText[i] != null) {
				canvas.drawText(mResourceText[i],
						center - 2, 17, mPaintResource);
				canvas.drawText(mGrowthText[i],
						center + 4, 18, mGrowth[i] > 0 ? mPaintUp : mPaintDown);
				// The width is measured with mPaintUp; both growth paints share size 10, so "/h"
				// follows the number either way.
				float w = mPaintUp.measureText(mGrowthText[i]);
				canvas.drawText("/h", center+4+w, 19, mPaintSlash);
			}
			
			// Translations add up, so slot 1 starts at 3 + mWidth/count + 3.
			canvas.translate(mWidth / count, 0);
		}
	}
}
