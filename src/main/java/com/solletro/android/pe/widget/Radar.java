/*
 * Draws a small map on a button: each stored world point becomes a filled 5-pixel square, and the
 * current position becomes a 6-pixel outline with its coordinates printed below it. Points are
 * collected through clear and addPos, which do not redraw. setCurrent stores the position and
 * invalidates, so calling it after adding points brings them all on screen.
 */
package com.solletro.android.pe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.solletro.android.pe.R;

import java.util.ArrayList;
import java.util.List;

public class Radar extends Button {
	
	/**
	 * Kept in step by onSizeChanged; onDraw uses them only to keep the coordinate label inside the
	 * view.
	 */
	public int mWidth = 200, mHeight = 100;

	private Paint mPaintCity, mPaintRect, mPaintText;

	private List<Point> mCityList = new ArrayList<Point>();

	private Point mCurrent = new Point();
	
	public Radar(Context context) {
		super(context);
		init(context);
	}
	
	public Radar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public Radar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources res = context.getResources();
		
		mPaintCity = new Paint();
		mPaintCity.setColor(res.getColor(R.color.yellow));
		
		mPaintRect = new Paint();
		mPaintRect.setStyle(Paint.Style.STROKE);
		mPaintRect.setColor(res.getColor(R.color.white));
		
		mPaintText = new Paint();
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setFakeBoldText(true);
		mPaintText.setAntiAlias(true);
		mPaintText.setTextSize(14);
		mPaintText.setColor(res.getColor(R.color.white));
	}

	public void clear() {
		mCityList.clear();
	}

	public void addPos(int x, int y) {
		mCityList.add(new Point(x, y));
	}

	public void setCurrent(int x, int y) {
		mCurrent.x = x;
		mCurrent.y = y;
		
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mCityList.size();
		
		Rect rect = new Rect();
		// A world point (x, y) maps to pixels as (x - y)/30 + 100 across and (x + y)/60 down, with
		// integer division; e.g. (3000, 1500) gives a square from (148, 73) to (153, 78).
		for (int i=0; i<count; i++) {
			Point pos = mCityList.get(i);
			rect.left = (pos.x - pos.y) / 30 + 100 - 2;
			rect.top = (pos.x + pos.y) / 60 - 2;
			rect.right = rect.left + 5;
			rect.bottom = rect.top + 5;
			
			canvas.drawRect(rect, mPaintCity);
		}
		
		// Offset 3 and size 6 put the outline around the spot a city square on the same point
		// would cover.
		rect.left = (mCurrent.x - mCurrent.y) / 30 + 100 - 3;
		rect.top = (mCurrent.x + mCurrent.y) / 60 - 3;
		rect.right = rect.left + 6;
		rect.bottom = rect.top + 6;
		
		canvas.drawRect(rect, mPaintRect);
		
		String str = "(" + mCurrent.x + "," + mCurrent.y + ")";
		float width = mPaintText.measureText(str, 0, str.length());
		
		// The text is centre-aligned, so x is clamped to [width/2, mWidth - width/2]; bottom is
		// capped at mHeight - 20, so the baseline drawn 20 below it never passes the bottom edge.
		rect.left = (int)Math.min(Math.max(rect.left,
				width/2), mWidth - width/2);
		rect.bottom = Math.min(rect.bottom,
				mHeight - 20);
		
		canvas.drawText(str, rect.left, rect.bottom + 20, mPaintText);
	}
}
