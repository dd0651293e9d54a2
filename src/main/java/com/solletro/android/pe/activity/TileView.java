/*
 * Draws a diamond-projected tile map on a SurfaceView from a background render thread and maps
 * screen touches back to map cells. surfaceCreated restores the saved scroll offset and starts a
 * ViewThread, which repeatedly locks the canvas and calls doDraw. doDraw scrolls a repeating
 * background, gathers ground tiles, seeded random trees and objects from mMap into mDrawQueue,
 * paints them in comparator order, then adds labels and countdowns. Between frames the thread
 * sleeps for doDraw's returned delay, or until redraw() or endThread() notifies it. The scroll
 * offset mPixelX/mPixelY and the focus cell are changed by setFocus, collisionDetect and
 * setHighlight on the caller's thread and read by the render thread, which locks mMap.mObj while
 * it walks the map.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.MapList.MapTile;
import com.solletro.android.pe.entity.MapList.Tile;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 图块地图的视图
 */
public class TileView extends SurfaceView implements SurfaceHolder.Callback {
	protected static final String TAG = "P";
	protected Bitmap mSouthImage;

	/**
	 * Render loop thread; it uses its own monitor for waiting, so redraw and endThread can wake it
	 * with notify.
	 */
	public class ViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private boolean mRun = false;

		public ViewThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {
			mSurfaceHolder = surfaceHolder;
		}

		public void setRunning(boolean running) {
			mRun = running;
		}

		/**
		 * Each pass draws one frame while the canvas is locked, then sleeps for the delay returned
		 * by doDraw, or with no timeout when that delay is 0, until notified.
		 */
		public void run() {
			while (mRun) {
				Canvas c = null;
				long slp = 0;
				try {
					c = mSurfaceHolder.lockCanvas(null);
					if (c != null) {
						synchronized (this) {
							slp = doDraw(c);
							// A negative delay is clamped to 0, which makes the wait below
							// untimed, so the next frame then comes only from a notify.
							slp = Math.max(slp, 0);
						}
					}
				} finally {
					// Posting in finally releases the locked canvas even when doDraw throws;
					// otherwise the surface would stay locked.
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
				synchronized (this) {
					try {
						// endThread may have notified before this wait began, so the flag is
						// checked under the same lock.
						if (!mRun)
							break;
						if (slp == 0) {
							wait();
						} else {
							wait(slp);
						}
					} catch (InterruptedException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Returns the milliseconds until the next frame is needed: 10000 with no animations, at
		 * most 1000 when any animation is visible, and less when a frame change is due sooner.
		 */
		public long doDraw(Canvas canvas) {
			long minSlp = 10000; // 最短休眠时间
			long time = System.currentTimeMillis(); // 现在时间

			canvas.save();
			// Shifting by the scroll offset modulo the background size makes the repeating shader
			// move with the map while keeping the translation within one image.
			canvas.translate(mPixelX % mBackgroundImage.getWidth(), mPixelY
					% mBackgroundImage.getHeight());
			canvas.drawPaint(mPaintBg);
			canvas.restore();
			// The queue is rebuilt from scratch on every frame.
			mDrawQueue.clear();

			// Screen pixel of the map origin: the scroll offset plus the centring term that
			// drawObj also applies.
			int pixelDrawX = mPixelX + (mScreenWidth - mTileWidth) / 2;
			int pixelDrawY = mPixelY + mScreenHeight / 2;

			synchronized (mMap.mObj) {
				// Screen rows advance by half a tile and columns start at -2 so that the diamond
				// edges are covered. Each (x, y) is turned into map cell (left, top) by inverting
				// drawObj's projection; for example, when pixelDrawX and pixelDrawY are 0, y=2 and
				// x=0 give left = 1 + 0 = 1 and top = 3/2 - 0 = 1.
				for (int y = 0; y < mTileCountY * 2; y++) {
					for (int x = -2; x < mTileCountX; x++) {
						int left = y / 2 + x - pixelDrawY / mTileHeight
								- pixelDrawX / mTileWidth;
						int top = (y + 1) / 2 - x - pixelDrawY / mTileHeight
								+ pixelDrawX / mTileWidth;
						Tile back = null;
						// mMap.mMap is indexed row-first, as [top][left], and only cells inside
						// mWidth x mHeight are read.
						if (left >= 0 && top >= 0 && left < mWidth
								&& top < mHeight) {
							if (mMap.hasMap && mMap.mMap[top][left] != null) {
								byte tile = mMap.mMap[top][left].tile;
								byte offsetX = mMap.mMap[top][left].x;
								byte offsetY = mMap.mMap[top][left].y;
								int orX = left + offsetX;
								int orY = top + offsetY;

								// A cell whose tile is 0 and whose offsets are non-zero borrows
								// the tile and coordinates of the cell the offsets point to; the
								// cell's own position is kept in mRealX/mRealY.
								if (tile == 0 && (offsetX != 0 || offsetY != 0)) {
									left += offsetX;
									top += offsetY;
									tile = mMap.mMap[top][left].tile;
								}

								// A negative byte or an index past the tile array yields no ground
								// tile.
								if (tile >= 0 && tile < mTileArray.length) {
									back = new Tile(mTileArray[tile], left, top);
									// 记录原坐标
									back.mRealX = orX;
									back.mRealY = orY;
								}
							}

							if (back != null && back.mImage != null) {
								mDrawQueue.put(back, back);
							}
						}

						// Cells outside the map, or with no image, may get a tree; getRandomTree
						// is seeded by the cell, so the same cells get the same trees on every
						// frame.
						if (back == null || back.mImage == null) {
							back = getRandomTree(left, top);

							if (back != null) {
								mDrawQueue.put(back, back);
							}
						}
					}
				}

				// 画建筑
				// 根据左上角坐标，查找图
				int y = 0;
				// Recomputes the first scanned cell (y=0, x=-2) and turns it into diagonal
				// coordinates: down = left + top and right = left - top. An object is visible when
				// its own x + y and x - y fall inside the band that starts there.
				int x = -2;
				int left = y / 2 + x - pixelDrawY / mTileHeight - pixelDrawX
						/ mTileWidth;
				int top = (y + 1) / 2 - x - pixelDrawY / mTileHeight
						+ pixelDrawX / mTileWidth;
				int down = left + top;
				int right = left - top;

				for (Point pt : mMap.mObj.keySet()) {
					int uP = pt.x + pt.y;
					int rP = pt.x - pt.y;
					boolean draw = false;

					// 仅画区域内的
					if (rP >= right
							&& rP <= (mTileCountX + 1) * 2 + right
							&& uP >= down && uP <= mTileCountY * 2 + down
							|| mDrawQueue.containsKey(pt))
						draw = true;

					if (draw) {
						Tile tile = mMap.mObj.get(pt);
						// 获取真实状态
						if (tile != null && tile.mImage == null
								&& (tile.x != tile.mRealX || tile.y != tile.mRealY)) {
							tile = mMap.mObj.get(new Point(tile.mRealX,
									tile.mRealY));
						}

						if (tile != null
								&& (tile.mImage != null || tile.mAnimList != null)) {
							mDrawQueue.put(tile, tile);
						}
					}
				}

				// 画图先于建筑
				for (Tile tile : mDrawQueue.values()) {
					// 是否灰色
					Paint paint = getPaint(tile.mRealX, tile.mRealY,
							tile.mHighlight);

					if (tile.mImage != null) {
						drawObj(canvas, tile.mImage, tile.x, tile.y, paint, 0);
					} else if (tile.mAnimList != null
							&& tile.mAnimList.size() > 0) {
						// Any visible animation caps the sleep at one second.
						minSlp = Math.min(minSlp, 1000);

						// When the current frame has expired, the index wraps to the next frame
						// and its expiry is set to now plus that frame's mDelay; a 300 ms delay
						// makes the thread wake within 300 ms.
						if (tile.mAnimTime <= time) { // 切换到下一个动画
							tile.mIndex = (tile.mIndex + 1) % tile.mAnimList.size();
							tile.mAnimTime = tile.mAnimList.get(tile.mIndex).mDelay
									+ time;
							minSlp = Math.min(minSlp, tile.mAnimTime - time);
						}

						drawObj(canvas, tile.mAnimList.get(tile.mIndex).mImage,
								tile.x, tile.y, paint, 0);
					}

					// The mask is drawn with the plain paint and raised by mMaskOffset pixels.
					if (tile.mMask != null) {
						drawObj(canvas, tile.mMask, tile.x, tile.y, mPaint,
								tile.mMaskOffset);
					}
				}
			}

			// Labels are drawn after every tile, so they sit on top.
			drawString(canvas);

			return minSlp;
		}

		/**
		 * Labels use the same diagonal band as doDraw, but it is 2*mTileCountX wide and draw-queue
		 * entries are not added. Only entries that resolve to their own real coordinates and have
		 * a name are labelled.
		 */
		private void drawString(Canvas canvas) {
			int pixelDrawX = mPixelX + (mScreenWidth - mTileWidth) / 2;
			int pixelDrawY = mPixelY + mScreenHeight / 2;
			int y = 0;
			int x = -2;
			int left = y / 2 + x - pixelDrawY / mTileHeight - pixelDrawX
					/ mTileWidth;
			int top = (y + 1) / 2 - x - pixelDrawY / mTileHeight + pixelDrawX
					/ mTileWidth;
			int down = left + top;
			int right = left - top;

			synchronized (mMap.mObj) {
				for (Point pt : mMap.mObj.keySet()) {
					int uP = pt.x + pt.y;
					int rP = pt.x - pt.y;
					boolean draw = false;

					// 仅画区域内的
					if (rP >= right
							&& (rP <= (mTileCountX) * 2 + right && uP >= down && uP <= mTileCountY * 2
									+ down))
						draw = true;

					if (draw) { // 建筑
						Tile t = mMap.mObj.get(pt);
						// 获取真实状态
						if (t != null
								&& (t.x != t.mRealX || t.y != t.mRealY)) {
							t = mMap.mObj.get(new Point(t.mRealX, t.mRealY));
						}

						if (t != null && t.x == t.mRealX && t.y == t.mRealY && t.mName != null
								&& t.mName.length() > 0) {
							String name = t.mName;

							if (name.length() > 0) {
								// breakText gives how many characters fit in one tile width; when
								// not all of them fit, the name is cut and "..." is appended.
								int i = mPaint.breakText(t.mName, true,
										mTileWidth, null);
								if (i > 0 && i < t.mName.length()) {
									name = name.substring(0, i - 1) + "...";
								}
							}
							// 画文字
							drawText(canvas, name, t.x, t.y, mPaintBack,
									mPaintText);
						}
					}
				}
			}
		}

		/**
		 * With gray enabled, cells in the user's event list get mGray, or mGrayHigh when focused,
		 * the focused cell gets mHighlight, and all others get mPaint. With gray disabled, the
		 * focused cell gets mHighlight, tiles without mHighlight get mGray as fog, and the rest
		 * get mPaint.
		 */
		private Paint getPaint(int x, int y, boolean highlight) {
			Paint paint;

			if (mEnableGray
					&& mUserEntity.mEventList != null
					&& mUserEntity.mEventList.contains(new Point(x, y))) { // 灰色
				if (x == mFocusX && y == mFocusY) { // 灰色 + 高亮
					paint = mGrayHigh;
				} else
					paint = mGray;
			} else if (x == mFocusX && y == mFocusY) { // 高亮
				paint = mHighlight;
			} else if (!mEnableGray && !highlight) // 迷雾
				paint = mGray;
			else {
				paint = mPaint;
			}

			return paint;
		}

		/**
		 * Projects cell (left, top) to x = (left - top) * w / 2 and y = (left + top) * h / 2, then
		 * adds the scroll offset and the centring terms. It then aligns the bitmap's bottom centre
		 * with the tile's bottom centre and lifts it by mTilePadding plus offset. With 100x50
		 * tiles, cell (2,1) starts at (50, 75), and a 100x120 bitmap then moves up by 70.
		 */
		private void drawObj(Canvas canvas, Bitmap obj, int left, int top,
				Paint paint, int offset) {
			if (obj != null) {
				// Integer division happens after the multiply, so odd tile sizes round only once.
				int pixelTileX = (left - top) * mTileWidth / 2;
				int pixelTileY = (left + top) * mTileHeight / 2;
				// 计算偏移像素
				pixelTileX = pixelTileX + mPixelX;
				pixelTileY = pixelTileY + mPixelY;
				// 居中
				pixelTileX = pixelTileX + (mScreenWidth - mTileWidth) / 2;
				pixelTileY = pixelTileY + (mScreenHeight) / 2 - (mTileHeight)
						/ 2;
				// 底部
				pixelTileX = pixelTileX - (obj.getWidth() - mTileWidth) / 2;
				pixelTileY = pixelTileY - (obj.getHeight() - mTileHeight);
				canvas.drawBitmap(obj, pixelTileX, pixelTileY - mTilePadding
						- offset, paint);
			}
		}

		/**
		 * Draws the name centred on the tile over a filled rectangle. With gray enabled it also
		 * draws one text line higher for a pending recruit or research entry at that cell, and
		 * nothing is drawn for cells outside the map.
		 */
		private void drawText(Canvas canvas, String s, int left, int top,
				Paint back, Paint paint) {
			int pixelTileX, pixelTileY;

			if (left >= 0 && top >= 0 && left < mWidth && top < mHeight) {
				pixelTileX = (left - top) * mTileWidth / 2;
				pixelTileY = (left + top) * mTileHeight / 2;
				// 计算偏移像素
				pixelTileX = pixelTileX + mPixelX;
				pixelTileY = pixelTileY + mPixelY;
				// 居中
				pixelTileX = pixelTileX + (mScreenWidth - mTileWidth) / 2;
				pixelTileY = pixelTileY + (mScreenHeight) / 2 - (mTileHeight)
						/ 2;
				// 计算文字大小，位置
				float h = mPaintText.getTextSize();
				float length = mPaintText.measureText(s, 0, s.length());
				int drawX = (int) (pixelTileX + mTileWidth / 2 - length / 2);
				int drawY = (int) (pixelTileY + mTileHeight - h);

				// 画背景
				canvas.drawRect(drawX, drawY - h - mTilePadding, drawX + length,
						drawY - mTilePadding, back);
				// 画文字
				canvas.drawText(s, drawX, drawY - mTilePadding, paint);

				// 是否有建筑内等待事件
				Point pt = new Point(left, top);
				// TIME holds an end time in milliseconds; the remaining time is turned into whole
				// seconds for parseTime. For example, 3939500 ms left becomes 3939 s, which is 1 h
				// 5 min 39 s.
				if (mEnableGray
						&& mUserEntity.mRecruitInBuilding != null
						&& mUserEntity.mRecruitInBuilding.containsKey(pt)) {
					long dh;

					// The map is read while holding the recruit event lock.
					synchronized (mUserEntity.mRecruitEvent) {
						Map<String, Object> val = (Map<String, Object>) mUserEntity.mRecruitInBuilding
								.get(pt);

						if (val != null) {
							dh = ((Number) val.get("TIME")).longValue(); // 结束时间

							dh = dh - System.currentTimeMillis();

							// Entries that have already ended show no countdown.
							if (dh > 0) {
								dh /= 1000; // 秒数
								s = mUserEntity.parseTime(dh);
								// 144军 01:05:39
								s = val.get("NAME") + " " + s;
								// 计算文字大小，位置
								length = mPaintText.measureText(s, 0, s
										.length());
								drawX = (int) (pixelTileX + mTileWidth / 2 - length / 2);
								drawY = (int) (pixelTileY + mTileHeight - 2 * h);

								// 画背景
								canvas.drawRect(drawX, drawY - h - mTilePadding,
										drawX + length, drawY - mTilePadding,
										back);
								// 画文字
								canvas.drawText(s, drawX, drawY - mTilePadding,
										paint);
							}
						}
					}
				}

				// Research countdowns follow the same steps under the research event lock.
				if (mEnableGray
						&& mUserEntity.mResearchInBuilding != null
						&& mUserEntity.mResearchInBuilding.containsKey(pt)) {
					long dh;

					synchronized (mUserEntity.mResearchEvent) {
						Map<String, Object> val = (Map<String, Object>) mUserEntity.mResearchInBuilding
								.get(pt);

						if (val != null) {
							dh = ((Number) val.get("TIME")).longValue(); // 结束时间

							dh = dh - System.currentTimeMillis();

							if (dh > 0) {
								dh /= 1000; // 秒数
								s = mUserEntity.parseTime(dh);
								// 兵工课01:05:39
								s = val.get("NAME") + " " + s;
								// 计算文字大小，位置
								length = mPaintText.measureText(s, 0, s
										.length());
								drawX = (int) (pixelTileX + mTileWidth / 2 - length / 2);
								drawY = (int) (pixelTileY + mTileHeight - 2 * h);

								// 画背景
								canvas.drawRect(drawX, drawY - h - mTilePadding,
										drawX + length, drawY - mTilePadding,
										back);
								// 画文字
								canvas.drawText(s, drawX, drawY - mTilePadding,
										paint);
							}
						}
					}
				}
			}
		}
	}

    // 绘制线程
    private ViewThread thread;
    //图
    private Bitmap mBackgroundImage;
    /**
     * Repeating bitmap shader used by mPaintBg to fill the area outside the map.
     */
    private Shader mShader;
    // 地图
	protected int mMapID;
    /**
     * doDraw reads this without a null check, so it must be set before the render thread starts.
     */
    protected MapTile mMap = null;
    // 随机数
    private Random mRandom = new Random();

    // 图块大小
	protected int mTileWidth;
	/**
	 * Used as a divisor in the projection, in click mapping and in onSizeChanged, so it must not
	 * be zero.
	 */
	protected int mTileHeight;
	/**
	 * Every drawn bitmap and label is lifted by this many pixels, and clicks are shifted by the
	 * same amount.
	 */
	protected int mTilePadding; // 图块填充的边距
    // 图块数量
	protected int mTileCountX;
	protected int mTileCountY;
	protected int mSouthMargin; // 图块南边的空余
    // 边界大小
	protected int mScreenWidth;
	protected int mScreenHeight;
    // 地图大小
	protected int mWidth;
	/**
	 * Map size in cells; this is the bounds check for mMap.mMap[top][left] and for focus.
	 */
	protected int mHeight;

    // 移动位置
	protected int mPixelX = 0;
	/**
	 * Scroll offset in pixels added to every projected position; setFocus sets it to the negative
	 * projection of a cell. It is saved and restored through the activity preferences.
	 */
	protected int mPixelY = 0;
	protected int mTouchX = 0;
	protected int mTouchY = 0;
	protected int mTouchStartX = 0;
	protected int mTouchStartY = 0;
    // 图片数组
	protected Bitmap[] mTileArray = null;
	/**
	 * Tree bitmaps loaded from the tree string array; getRandomTree indexes this array.
	 */
	protected Bitmap[] mTreeArray = null;
    // 点击可区域
	protected Bitmap mClickZone = null;

    // 构造函数
	public TileView(Context context, AttributeSet attrs) {
		// init has to run before the callback is added, because surface callbacks draw with the
		// tile sizes and paints it sets.
		super(context, attrs);
		init(context, attrs);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		setFocusable(true); // make sure we get key events
		setFocusableInTouchMode(true);
	}

    // 渲染改变
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		// Passes the new size as both new and old so that the tile counts are recomputed.
		onSizeChanged(width, height, width, height);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Forces a frame when the window regains focus.
		if (hasWindowFocus) {
			redraw();
		}
	}

    // 启动绘制线程
	public void surfaceCreated(SurfaceHolder holder) {
		// The saved offset is loaded before the thread starts, so the first frame uses it; a new
		// thread is made on each creation because a Thread cannot be started twice.
		loadState();

		thread = new ViewThread(holder, mContext, new Handler() {
			@Override
			public void handleMessage(Message m) {
			}
		});

		thread.setRunning(true);
		thread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops and joins the render thread before the offset is saved.
		endThread();

		saveState();
	}

	public Thread getThread() {
		return thread;
	}

	/**
	 * Wakes the render thread early; notify needs the thread's monitor, and nothing happens before
	 * the first surface exists.
	 */
	public void redraw() {
		if (thread != null) {
			synchronized (thread) {
				thread.notify();
			}
		}
	}

	/**
	 * Clears the run flag, wakes the thread and joins it, retrying the join if the caller is
	 * interrupted. Expects surfaceCreated to have set thread.
	 */
	public void endThread() {
		boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				synchronized (thread) {
					thread.notify();
				}
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			}
		}
	}

	// 画笔
	private final Paint mPaintBg = new Paint(
			Paint.FILTER_BITMAP_FLAG);
	/**
	 * Unfiltered paint used for normal tiles and masks.
	 */
	private final Paint mPaint = new Paint();
	private final Paint mGray = new Paint();
	private final Paint mGrayHigh = new Paint();
	private final Paint mHighlight = new Paint();
	private final Paint mPaintBack = new Paint();
	private final Paint mPaintText = new Paint();

	private Context mContext;

	// 高亮对比度矩阵
	private final ColorMatrix mContrastMatrix = new ColorMatrix(new float[] {
			1.5f, 0, 0, 0, 0, 0, 1.5f, 0, 0, 0, 0, 0, 1.5f, 0, 0, 0, 0, 0,
			1.2f, 0, });

	/**
	 * Once set by enableGray, it stays true for the life of this view, because no method clears
	 * it.
	 */
	private boolean mEnableGray = false;
	
	public void enableGray() {
		mEnableGray = true;
	}

	/**
	 * Requires the view's context to be an Activity; commit writes synchronously.
	 */
	public void saveState() {
		SharedPreferences.Editor editor = ((Activity) mContext)
				.getPreferences(Activity.MODE_PRIVATE).edit();

		editor.putInt("mPixelX", mPixelX);
		editor.putInt("mPixelY", mPixelY);
		editor.putInt("mMapID", mMapID);

		editor.commit();
	}

	/**
	 * Each value keeps its current value when no saved value exists.
	 */
	public void loadState() {
		SharedPreferences settings = ((Activity) mContext)
				.getPreferences(Activity.MODE_PRIVATE);
		mPixelX = settings.getInt("mPixelX", mPixelX);
		mPixelY = settings.getInt("mPixelY", mPixelY);
		mMapID = settings.getInt("mMapID", mMapID);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		ImageList imageList = ImageList.getInstance(context.getApplicationContext());
		// Inflate XML attrs
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TileView, 0, 0);
		// Tiles default to 100x50 when the attributes are absent.
		mTileWidth = a.getInt(R.styleable.TileView_tileWidth, 100);
		mTileHeight = a.getInt(R.styleable.TileView_tileHeight, 50);
		mTilePadding = a.getInt(R.styleable.TileView_tilePadding, 0);
		int textColor = a.getInt(R.styleable.TileView_textColor, 0xFFFFFF);
		int textBack = a.getInt(R.styleable.TileView_textBack, 0);
		String bg = a.getString(R.styleable.TileView_background);
		mSouthMargin = a.getInt(R.styleable.TileView_southMargin, 0);
		String clickZoneFile = a.getString(R.styleable.TileView_clickZone);
		setClickZone(imageList.getBitmap(clickZoneFile, false));
		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.TileType, 0, 0);
		// One slot per TileType attribute; the tile byte from the map indexes this array.
		mTileArray = new Bitmap[R.styleable.TileType_tile_max];
		for (int i = 0; i < R.styleable.TileType_tile_max; i++) {
			String drawableFile = a.getString(i);
			loadTile(mTileArray, i, drawableFile);
		}
		a.recycle();

		String[] tree = context.getResources().getStringArray(R.array.tree);
		mTreeArray = new Bitmap[tree.length];
		for (int i = 0; i < tree.length; i++) {
			loadTile(mTreeArray, i, tree[i]);
		}

		// Gives the tile counts valid values before the surface reports its real size.
		onSizeChanged(320, 480, 320, 480);

		ColorMatrix matrix = new ColorMatrix();
		// Halves alpha and leaves RGB unchanged; this is the fog and gray paint.
		matrix.setScale(1f, 1f, 1f, 0.5f);
		mGray.setColorFilter(new ColorMatrixColorFilter(matrix));

		ColorMatrix grayhigh = new ColorMatrix();
		// The contrast matrix is applied after the alpha halving, giving a faded yet brighter
		// focused cell.
		grayhigh.setConcat(mContrastMatrix, matrix);
		mGrayHigh.setColorFilter(new ColorMatrixColorFilter(grayhigh));

		mHighlight.setColorFilter(new ColorMatrixColorFilter(mContrastMatrix));
		
		// 地表外图形
		mBackgroundImage = imageList.getBitmap(bg, true);
		
        // Repeating in both directions lets drawPaint cover the whole canvas with one call.
        mShader = new BitmapShader(mBackgroundImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mPaintBg.setShader(mShader);

		mPaintText.setAntiAlias(true);
		mPaintText.setColor(textColor);
		mPaintText.setStyle(Paint.Style.STROKE);
		mPaintBack.setColor(textBack);
	}

	// Layout the new size
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The counts add 2 so that part-visible tiles at the edges are drawn; for example, 320x480
		// with 100x50 tiles gives 5 and 11.
		mScreenWidth = w;
		mScreenHeight = h;
		mTileCountX = w / mTileWidth + 2;
		mTileCountY = h / mTileHeight + 2;
		redraw();
	}

	public void loadTile(Bitmap[] dst, int index, String file) {
        Bitmap bmp = ImageList.getInstance(mContext.getApplicationContext()).getBitmap(file, true);
		dst[index] = bmp;
	}

	public void setClickZone(Bitmap bmp) {
		mClickZone = bmp;
	}
	
	/**
	 * Keeps the scroll offset inside the map's diamond. k is the integer width/height ratio, and
	 * each condition tests one edge line in rotated coordinates. A point outside one edge is
	 * projected onto that edge; for the default 100x50 tiles, k = 2 and the divisor 5 equals
	 * k*k+1, which makes each formula the perpendicular projection. A point past two edges snaps
	 * to the corner cell's offset; for example, ru with k*y + x > 0 gives (0, 0), which is
	 * setFocus(0, 0).
	 */
	public void collisionDetect() {
		float x = mPixelX, y = mPixelY;
		float k = mTileWidth / mTileHeight;
		int width = mWidth - 1, height = mHeight - 1;
		boolean ru = false, ld = false;

		if (k * y - x > 0) {
			mPixelX = (int) (((k * k * x + k * y) / 5));
			mPixelY = (int) (((k * x + y) / 5));
			ru = true;
		}

		if (k * y - x < -mTileHeight * k * height) {
			mPixelX = (int) (((k * y + k * k * x + mTileHeight * k * height) / 5));
			mPixelY = (int) (((k * x + y - mTileHeight * k * k * height) / 5));
			ld = true;
		}

		if (k * y + x > 0) {
			if (ru) {
				mPixelX = 0;
				mPixelY = 0;
			} else if (ld) {
				mPixelX = mTileWidth / 2 * height;
				mPixelY = -mTileHeight / 2 * height;
			} else {
				mPixelX = (int) (((k * k * x - k * y) / 5));
				mPixelY = (int) (((y - k * x) / 5));
			}
		}

		if (k * y + x < -mTileHeight * k * width) {
			if (ru) {
				mPixelX = -mTileWidth / 2 * width;
				mPixelY = -mTileHeight / 2 * width;
			} else if (ld) {
				mPixelX = -(width - height) * mTileWidth / 2;
				mPixelY = -(width + height) * mTileHeight / 2;
			} else {
				mPixelX = (int) (((k * k * x - k * y - mTileHeight * k * width) / 5));
				mPixelY = (int) (((y - k * x - mTileHeight * k * k * width) / 5));
			}
		}
	}

	/**
	 * Inverts the projection: clicks are split into tile-sized rectangles, and row + column and
	 * row - column give (left, top). The click-zone mask then decides whether the point lies in
	 * the centre diamond or in a corner that belongs to a neighbour.
	 */
	public Point getClickPos(int screenX, int screenY, Bundle param) {
		Point pt = null;
		byte mapByte = 0;

		if (mClickZone == null) {
			return pt;
		}

		int clickX = screenX - mPixelX - (mScreenWidth - mTileWidth) / 2;
		int clickY = screenY - mPixelY - (mScreenHeight - mTileHeight) / 2;

		clickY = clickY + mTilePadding;

		// Integer division truncates toward zero, so negative x is shifted by one tile to floor
		// it; -30 becomes -130, and -130/100 gives -1.
		if (clickX < 0) {
			clickX -= mTileWidth;
		}

		// Clicks above the first grid row return null.
		if (clickY < 0) {
			return pt;
		}

		int left = clickY / mTileHeight + clickX / mTileWidth;
		int top = clickY / mTileHeight - clickX / mTileWidth;

		int px = (clickX % mTileWidth + mTileWidth) % mTileWidth;
		int py = (clickY % mTileHeight + mTileHeight) % mTileHeight;
		int pixel = 0;

		try {
			// Coordinates outside the mask throw; the exception is ignored, and the pixel then
			// stays 0 and is treated as a corner.
			pixel = mClickZone.getPixel(px, py);
		} catch (Exception e) {
		}

		// Corner quadrants move to the neighbouring cell, and points exactly on a centre line are
		// not moved. With 100x50 tiles, px=30 and py=10 over a transparent pixel decrement left.
		if (pixel == 0) {
			if (px < mTileWidth / 2 && py < mTileHeight / 2) {
				left--;
			} else if (px > mTileWidth / 2 && py < mTileHeight / 2) {
				top--;
			} else if (px < mTileWidth / 2 && py > mTileHeight / 2) {
				top++;
			} else if (px > mTileWidth / 2 && py > mTileHeight / 2) {
				left++;
			}
		}

		if (left >= 0 && top >= 0 && left < mWidth && top < mHeight) {
			Point origin = new Point(left, top);

			if (mMap.hasMap && mMap.mMap[top][left] != null) {
				mapByte = mMap.mMap[top][left].tile;
				byte offsetX = mMap.mMap[top][left].x;
				byte offsetY = mMap.mMap[top][left].y;

				// Offsets are resolved as in doDraw, so a click on part of a large tile selects
				// the cell it points to.
				if (offsetX != 0 || offsetY != 0) {
					left += offsetX;
					top += offsetY;
					mapByte = mMap.mMap[top][left].tile;
				}
			}

			Tile t = mMap.mObj.get(origin);

			// 建筑障碍
			if (mapByte == 0 && mMap.hasObj && t != null
					&& (t.x != t.mRealX || t.y != t.mRealY)) {
				left = t.mRealX;
				top = t.mRealY;
			}

			pt = new Point(left, top);

			// The optional Bundle receives X and Y, and TILE only when the map has ground data.
			if (param != null) {
				param.putInt("X", left);
				param.putInt("Y", top);
				if (mMap.hasMap) {
					param.putInt("TILE", mapByte);
				}
				if (mMap.hasObj) {
					mMap.mObj.get(pt);
				}
			}
		}

		return pt;
	}

	// 聚焦
	public void setFocus(int x, int y) {
		// The negative projection puts the cell at screen centre; the call is ignored without a
		// map or for cells outside it.
		if (mMap != null && x >= 0 && y >= 0 && x < mWidth && y < mHeight) {
			mPixelX = -(x - y) * mTileWidth / 2;
			mPixelY = -(x + y) * mTileHeight / 2;
		}
	}

	/**
	 * -1 means no focused cell.
	 */
	protected int mFocusX = -1;
	protected int mFocusY = -1;
	/**
	 * Ordered by Tile.mComparator, which fixes the paint order in doDraw.
	 */
	private SortedMap<Point, Tile> mDrawQueue = new TreeMap<Point, Tile>(Tile.mComparator);
	// 用户数据
	private final UserEntity mUserEntity = UserEntity.getInstance();

	// 设置是否高亮
	public Point setHighlight(int screenX, int screenY) {
		Point pt = null;
		
		// If either coordinate is 0, focus is cleared and null is returned. A click that maps to
		// no cell returns null and leaves the previous focus in place.
		if (screenX != 0 && screenY != 0) {
			pt = getClickPos(screenX, screenY, null);

			if (pt != null) {
				mFocusX = pt.x;
				mFocusY = pt.y;
			}
		} else {
			mFocusX = -1;
			mFocusY = -1;
		}
		
		return pt;
	}

	public Tile getRandomTree(int x, int y) {
		Tile tile = null;
		// Reseeding from the cell coordinates makes the result depend only on (x, y); one draw in
		// six from nextInt(6) yields a tree, picked from mTreeArray.
		mRandom.setSeed((x + 515) * (y + 523));
		int ret = mRandom.nextInt(6);

		if (ret == 0) {
			ret = mRandom.nextInt(mTreeArray.length);

			tile = new Tile(mTreeArray[ret], x, y);
		}

		return tile;
	}
}
