/*
 * Draws a chart from parallel lists of totals and counts. setData turns each pair into a unit
 * price, records the highest and lowest price and the largest count, and invalidates. onDraw
 * treats the lists as a ring with the newest entry at index. It draws count bars in the lower half
 * and a price line in the upper half, then labels the extremes and the newest values.
 */
package com.solletro.android.pe.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.solletro.android.pe.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StockView extends Button {
	private Paint mPaintLine, mPaintRect, mPaintText, mPaintRight;
	private int mWidth = 200, mHeight = 100;

	private List<Number> mPriceList = new ArrayList<Number>(),
			mNumberList = new ArrayList<Number>();
	
	/**
	 * Position of the newest entry; onDraw puts it in the rightmost slot.
	 */
	private int mIndex = 0;
	
	private DecimalFormat mDecimalFormat
			= new DecimalFormat("#,###.########");

	private double mMaxPrice, mMinPrice;
	private long mMaxNumber;

	public StockView(Context context) {
		super(context);
		init(context);
	}
	
	public StockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources res = context.getResources();
		
		mPaintLine = new Paint();
		mPaintLine.setColor(res.getColor(R.color.yellow));

		mPaintRect = new Paint();
		mPaintRect.setStyle(Paint.Style.STROKE);
		mPaintRect.setColor(res.getColor(R.color.green));

		mPaintText = new Paint();
		mPaintText.setTextAlign(Paint.Align.LEFT);
		mPaintText.setAntiAlias(true);
		mPaintText.setTextSize(12);
		mPaintText.setColor(res.getColor(R.color.white));

		mPaintRight = new Paint();
		mPaintRight.setTextAlign(Paint.Align.RIGHT);
		mPaintRight.setAntiAlias(true);
		mPaintRight.setTextSize(12);
		mPaintRight.setColor(res.getColor(R.color.white));
	}

	public void clear() {
		mPriceList.clear();
		mNumberList.clear();
	}
	
	public void setData(List<Number> priceList,
			List<Number> numberList, int index) {
		// Prices are computed only up to the shorter list, though the whole numberList is copied
		// below.
		int count = Math.min(priceList.size(), numberList.size());
		
		// 获取最大及最小单挂
		mMaxPrice = Double.MIN_VALUE;
		// Double.MIN_VALUE is the smallest positive double, so the maximum moves only once a price
		// above it is seen, and the minimum only once an item has a positive count; onDraw tests
		// these start values before drawing each label.
		mMinPrice = Double.MAX_VALUE;
		// Declared outside the loop, so an item with no count repeats the previous unit price, or
		// 0 before any; e.g. totals 100, 0, 90 with counts 10, 0, 3 give 10, 10, 30.
		double price = 0;
		
		// 获取最大数量
		mMaxNumber = 0;
		
		mPriceList.clear();
		
		for (int i=0; i<count; ++i) {
			long number = numberList.get(i).longValue();
			
			mMaxNumber = Math.max(mMaxNumber, number);
			
			if (number > 0) {
				price = priceList.get(i)
						.doubleValue() / number;
				
				mMaxPrice = Math.max(mMaxPrice, price);
				mMinPrice = Math.min(mMinPrice, price);
			}
			
			mPriceList.add(price);
		}
		
		mNumberList.clear();
		mNumberList.addAll(numberList);
		mIndex = index;
		
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int count = Math.min(mPriceList.size(), mNumberList.size());
		if (count <= 0) {
			return;
		}
		
		// 绘制中位线，最大拆单，最小拆单等
		float[] lines = new float[4*count];
		
		Rect rect = new Rect();
		// Integer division leaves mWidth % count pixels unused at the right.
		int itemWidth = mWidth / count;
		for (int i=0; i<count; i++) {
			// Slot i shows entry (i + 1 + mIndex) % count, so the entry after mIndex is leftmost
			// and mIndex lands in the last slot; e.g. count 4 and index 1 draw entries 2, 3, 0, 1.
			long number = mNumberList.get((i + 1 + mIndex) % count)
					.longValue();

			rect.left = i * itemWidth + 1;
			// The largest count fills the lower half: mHeight 100, count 30 and max 60 give top
			// 100 - 50*30/60 - 1 = 74; max(..., 1) avoids dividing by zero when all counts are 0.
			rect.top = (int) (mHeight - (mHeight / 2) * number
					/ Math.max(mMaxNumber, 1)) - 1;
			rect.right = i * itemWidth + itemWidth - 1;
			rect.bottom = mHeight;

			canvas.drawRect(rect, mPaintRect);

			lines[i * 4] = i * itemWidth;
			// Prices map into the upper half, with mMaxPrice at y 0 and zero at the midline; each
			// segment runs from slot i's price to the next slot's.
			lines[i * 4 + 1] = (float) (mHeight / 2 - 
					mPriceList.get((i + 1 + mIndex) % count)
					.floatValue() * (mHeight / 2) / mMaxPrice);

			lines[i * 4 + 2] = (i + 1) * itemWidth;
			lines[i * 4 + 3] = (float) (mHeight / 2 -
					mPriceList.get((i + 2 + mIndex) % count)
					.floatValue() * (mHeight / 2) / mMaxPrice);
		}

		// The last segment's end would wrap to the oldest entry, so it is held level with its
		// start.
		lines[(count - 1) * 4 + 3] = lines[(count - 1) * 4 + 1];
		canvas.drawLines(lines, mPaintLine);

		canvas.drawLine(0, mHeight / 2, mWidth, mHeight / 2, mPaintText);
		
		if (mMaxPrice > Double.MIN_VALUE) {
			canvas.drawText(mDecimalFormat.format(mMaxPrice),
					0, mPaintText.getTextSize(), mPaintText);
		}
		if (mMinPrice < Double.MAX_VALUE) {
			canvas.drawText(mDecimalFormat.format(mMinPrice),
					0, mHeight / 2 - 2, mPaintText);
		}
		if (mMaxNumber > 0) {
			canvas.drawText(String.valueOf(mMaxNumber),
					0, mHeight / 2 + mPaintText.getTextSize(), mPaintText);
		}

		// mIndex % count keeps the read within the list when index is count or more; the bounds
		// test skips the label for a carried zero price, and its y is kept at least one text
		// height from the top.
		double price = mPriceList.get(mIndex % count).doubleValue();
		if (price > Double.MIN_VALUE && price < Double.MAX_VALUE) {
			canvas.drawText(mDecimalFormat.format(mPriceList.get(mIndex % count)
					.doubleValue()),
					mWidth, (float) Math.max(mPaintText.getTextSize(), 
							mHeight / 2 - mPriceList.get(mIndex % count)
							.floatValue() * (mHeight / 2) / mMaxPrice),
							mPaintRight);
		}

		long number = mNumberList.get(mIndex % count).longValue();
		// The count label sits one text height below its bar's top, capped at mHeight.
		canvas.drawText(String.valueOf(number), mWidth,
				Math.min(mHeight, mHeight - (mHeight / 2) * number
				/ Math.max(mMaxNumber, 1) - 1 + mPaintText.getTextSize()),
				mPaintRight);
	}
}
