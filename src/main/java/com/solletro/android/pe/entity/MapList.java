/*
 * Holds the game's tile maps: a fixed set of world maps created empty and city maps read from raw
 * resources, all shared through one lazily built instance. Each MapTile pairs an optional grid of
 * per-cell Grid records with a position-keyed table of Tile objects, and placement, relocation and
 * hot-zone filling all go through that table. Placing a tile without overwrite searches outward in
 * square rings for a free cell. A tile whose image spans several tile widths also claims the cells
 * above and to its left with image-less copies.
 */
package com.solletro.android.pe.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.solletro.android.pe.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapList {
	private static final String TAG = "P";

	/**
	 * Pixel width of one tile, passed to MapTile to decide how many cells a wide image covers.
	 */
	private static final int WORLD_TILE = 100;
	private static final int CITY_TILE = 200;
	private static volatile MapList singleton = null;
	/**
	 * Indexes are fixed by the constructor: four world maps and eight city maps; a city entry is
	 * null when its resource fails to load.
	 */
	public ArrayList<MapTile> mWorld = new ArrayList<MapTile>();
	public ArrayList<MapTile> mCity = new ArrayList<MapTile>();

	/**
	 * One cell of a loaded city grid; fields are signed bytes, so x and y range from -128 to 127.
	 * replaceMap and replaceObj match on tile, and replaceObj adds x and y to the cell position to
	 * get a tile's real position.
	 */
	public static class Grid {
		public byte x = 0;
		public byte y = 0;
		public byte tile = 0;

		public Grid(byte _x, byte _y, byte _tile) {
			x = _x;
			y = _y;
			tile = _tile;
		}
	}

	public static class Tile extends Point {
		public long mId = 0;
		public String mType = "";
		public String mName = "";
		public Bitmap mImage = null;
		public Bitmap mMask = null;
		public int mMaskOffset = 0;

		public int mIndex = 0;
		public long mAnimTime = 0;
		public ArrayList<DBhelper.Anim> mAnimList = null;
		public Map<String, Object> mEntity;

		/**
		 * Starts as the constructed position; hot-zone copies keep the anchor tile's real position
		 * while their x/y move to the covered cell, and replaceObj sets it to the cell plus the
		 * Grid offsets.
		 */
		public int mRealX = 0;
		public int mRealY = 0;
		public boolean mHighlight = true;
		public byte mLevel = 0;

		public Tile(int x, int y) {
			super(x, y);
			mRealX = x;
			mRealY = y;
		}

		/**
		 * Copies position, real position, id, type, name and image only; animation, mask, level
		 * and entity fields keep their defaults.
		 */
		public Tile(Tile tile) {
			super(tile);
			mRealX = tile.mRealX;
			mRealY = tile.mRealY;
			mId = tile.mId;
			mType = tile.mType;
			mName = tile.mName;
			mImage = tile.mImage;
		}

		public Tile(Bitmap image, int x, int y) {
			super(x, y);
			mRealX = x;
			mRealY = y;
			mImage = image;
		}

		public Tile(long id, String type, String name, Bitmap image, int x, int y) {
			super(x, y);
			mRealX = x;
			mRealY = y;
			mId = id;
			mType = type;
			mName = name;
			mImage = image;
		}

		public Tile(long id, String type, String name, Bitmap image, int x, int y, Bitmap mask, int maskOffset) {
			super(x, y);
			mRealX = x;
			mRealY = y;
			mId = id;
			mType = type;
			mName = name;
			mImage = image;
			mMask = mask;
			mMaskOffset = maskOffset;
		}

		public Tile(long id, String type, String name, ArrayList<DBhelper.Anim> animList, int x, int y, byte level) {
			super(x, y);
			mRealX = x;
			mRealY = y;
			mId = id;
			mType = type;
			mName = name;
			mIndex = 0;
			mAnimTime = 0;
			mAnimList = animList;
			mLevel = level;
		}

		public Tile(long id, String type, String name, ArrayList<DBhelper.Anim> animList, int x, int y, byte level, Bitmap mask, int maskOffset) {
			super(x, y);
			mRealX = x;
			mRealY = y;
			mId = id;
			mType = type;
			mName = name;
			mIndex = 0;
			mAnimTime = 0;
			mAnimList = animList;
			mMask = mask;
			mMaskOffset = maskOffset;
			mLevel = level;
		}

		/**
		 * Orders points along diagonals: smaller x+y first, then smaller x. Example: (2,3) and
		 * (4,1) both sum to 5, so the result is 2-4=-2 and (2,3) comes first. If either point is
		 * null the result is 0.
		 */
		public static Comparator<Point> mComparator = new Comparator<Point>() {
			public int compare(Point a, Point b) {
				int ret = 0;
				if (a != null && b != null) {
					ret = (a.x + a.y) - (b.x + b.y);
					if (ret == 0) {
						ret = (a.x == b.x && a.y == b.y) ? 0 : a.x - b.x;
					}
				}
				return ret;
			}
		};
	}

	public class MapTile {
		public Grid[][] mMap;
		/**
		 * Each tile is stored under a plain Point of its position, the kind of key lookups use
		 * (Point.equals compares classes), so changing a tile's x or y while it is in this map
		 * means lookups by its new position will not find it.
		 */
		public LinkedHashMap<Point, Tile> mObj = new LinkedHashMap<Point, Tile>();
		public int mWidth;
		public int mHeight;
		public boolean hasMap = false;
		public boolean hasObj = true;
		/**
		 * Used only by setObj to turn an image width in pixels into a cell count.
		 */
		private int mTileWidth = WORLD_TILE;

		public MapTile(int tileWidth) {
			mTileWidth = tileWidth;
		}

		/**
		 * Rows come first, so cells are addressed mMap[y][x]; the arrays start with null entries
		 * that loadMap fills.
		 */
		public void createMap(final int width, final int height) {
			mMap = new Grid[height][width];
			hasMap = true;
		}

		public void clearObj() {
			mObj.clear();
		}

		/**
		 * Removes tiles whose key lies in the half-open rectangle x1<=x<x2, y1<=y<y2; removal goes
		 * through the iterator so the map is not modified behind the loop.
		 */
		public void clearObj(final int x1, final int y1, final int x2, final int y2) {
			synchronized (mObj) {
				Iterator<Point> it = mObj.keySet().iterator();
				while (it.hasNext()) {
					Point k = it.next();
					if (k.x >= x1 && k.x < x2 && k.y >= y1 && k.y < y2) {
						it.remove();
					}
				}
			}
		}

		/**
		 * Unlike setObj and clearObj, this lookup does not lock mObj.
		 */
		public Tile getObj(final int x, final int y) {
			return mObj.get(new Point(x, y));
		}

		/**
		 * When overwrite is false the tile is moved to the nearest free cell found by checkPos
		 * before being stored; if none is found it keeps its own coordinates and replaces whatever
		 * is there. The key is always built from the tile's own x and y, so with overwrite true
		 * the x and y arguments matter only for removal when tile is null.
		 */
		public void setObj(final int x, final int y, final Tile tile, final boolean overwrite) {
			synchronized (mObj) {
				if (tile != null) {
					if (!overwrite) {
						Point pt = checkPos(x, y, false);
						if (pt != null) {
							tile.x = pt.x;
							tile.y = pt.y;
							tile.mRealX = pt.x;
							tile.mRealY = pt.y;
						}
					}
					mObj.put(new Point(tile), tile);

				} else {
					mObj.remove(new Point(x, y));
				}
			}
			// images wider than one tile also occupy the neighbouring cells
			if (tile != null && tile.mImage != null) {
				int width = tile.mImage.getWidth();
				if (width > mTileWidth) {
					// Rounds to the nearest whole number of cells: with 100-pixel tiles, a
					// 150-pixel image gives 2 and fills a 2x2 block, while a 140-pixel image gives
					// 1 and claims no extra cells.
					width = Math.round((float) width / mTileWidth);
					if (width > 1) {
						setHotZone(tile.x, tile.y, width, width, tile);
					}
				}
			}

		}

		/**
		 * Ring 0 is the cell itself; rings 1 to 9 hold 8*radius cells each, tried in getCircumPos
		 * order. Returns the first cell with no entry in mObj, or null when all are taken; with
		 * hollow set, an occupied start cell returns null at once without searching the rings.
		 */
		public Point checkPos(final int x, final int y, boolean hollow) {
			Point pt = new Point(x, y);
			for (int radius = 0; radius < 10; radius++) {
				int count = radius * 8;
				if (count != 0) {
					for (int i = 0; i < count; i++) {
						pt = getCircumPos(x, y, radius, i);
						if (mObj.get(pt) == null) {
							return pt;
						}
					}
				} else {
					if (mObj.get(pt) == null) {
						return pt;
					}
					if (hollow) {
						return null;
					}
				}
			}
			return null;
		}

		/**
		 * count%4 picks the side (top, right, bottom, left) and count/4 the step along it, so each
		 * 4 consecutive counts visit one cell per side. For radius 1, counts 0-3 give the corners
		 * (x-1,y-1), (x+1,y-1), (x+1,y+1), (x-1,y+1) and counts 4-7 the edge middles. Negative
		 * results are clamped to 0, so near the top or left edge the same cell can come up more
		 * than once.
		 */
		private Point getCircumPos(int x, int y, int radius, int count) {
			Point pt = new Point();
			switch (count % 4) {
			case 0:
				pt.x = x - radius + ((count / 4) % (radius * 2));
				pt.y = y - radius;
				break;
			case 1:
				pt.x = x + radius;
				pt.y = y - radius + ((count / 4) % (radius * 2));
				break;
			case 2:
				pt.x = x + radius - ((count / 4) % (radius * 2));
				pt.y = y + radius;
				break;
			case 3:
				pt.x = x - radius;
				pt.y = y + radius - ((count / 4) % (radius * 2));
				break;
			}
			pt.x = Math.max(pt.x, 0);
			pt.y = Math.max(pt.y, 0);
			return pt;
		}

		/**
		 * Rewrites up to times cells whose code equals src, scanning row by row; because the
		 * counter is checked after incrementing, a times of 0 or less never matches and every such
		 * cell is rewritten. Maps made by newMap have no grid and are left unchanged.
		 */
		public void replaceMap(final int src, final int targ, final int times) {
			int replace = 0;
			if (mMap != null) {
				for (int i = 0; i < mHeight; ++i) {
					for (int j = 0; j < mWidth; ++j) {
						if (mMap[i][j].tile == src) {
							mMap[i][j].tile = (byte) targ;
							replace++;
							if (replace == times) {
								return;
							}
						}
					}
				}
			}

		}

		/**
		 * Puts a new tile on every grid cell coded src, overwriting any tile already there; its
		 * real position is the cell plus that cell's Grid x and y offsets.
		 */
		public void replaceObj(final int src, final int id, final String type, final String name, Bitmap bitmap) {
			if (mMap != null) {
				for (int i = 0; i < mHeight; ++i) {
					for (int j = 0; j < mWidth; ++j) {
						if (mMap[i][j].tile == src) {
							final Tile tile = new Tile(id, type, name, bitmap, j, i);
							tile.mRealX = mMap[i][j].x + j;
							tile.mRealY = mMap[i][j].y + i;
							setObj(j, i, tile, true);
						}
					}
				}
			}
		}

		/**
		 * Fills the w by h block ending at (x,y), extending left and up, with image-less copies of
		 * tile, skipping the anchor cell, cells outside mWidth by mHeight and cells already
		 * occupied. Example: x=5, y=5, w=h=2 fills (4,5), (5,4) and (4,4).
		 */
		public void setHotZone(final int x, final int y, final int w, final int h, final Tile tile) {
			for (int j = y; j > y - h; --j) {
				for (int i = x; i > x - w; --i) {
					if (i == x && j == y) {
						continue;
					}
					if (i >= 0 && i < mWidth && j >= 0 && j < mHeight) {
						synchronized (mObj) {
							Tile ref = new Tile(tile);
							ref.x = i;
							ref.y = j;
							ref.mImage = null;
							if (mObj.get(new Point(i, j)) == null) {
								mObj.put(new Point(i, j), ref);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The first world map is 100 by 100 cells and the other three 3000 by 3000; none has a grid,
	 * so only their object tables are used. City maps are loaded in a fixed order that sets their
	 * index in mCity.
	 */
	private MapList(Context context) {
		// world map
		mWorld.add(newMap(WORLD_TILE, WORLD_TILE, WORLD_TILE));
		mWorld.add(newMap(3000, 3000, WORLD_TILE));
		mWorld.add(newMap(3000, 3000, WORLD_TILE));
		mWorld.add(newMap(3000, 3000, WORLD_TILE));
		// city map
		mCity.add(loadMap(context, R.raw.city1, CITY_TILE)); // 0
		mCity.add(loadMap(context, R.raw.city1_1, CITY_TILE)); // 1
		mCity.add(loadMap(context, R.raw.city2, CITY_TILE));
		mCity.add(loadMap(context, R.raw.city2_1, CITY_TILE));
		mCity.add(loadMap(context, R.raw.county, CITY_TILE));
		mCity.add(loadMap(context, R.raw.metropolis, CITY_TILE));
		mCity.add(loadMap(context, R.raw.state, CITY_TILE));
		mCity.add(loadMap(context, R.raw.capital, CITY_TILE));
	}

	public MapTile newMap(final int width, final int height, final int tileWidth) {
		MapTile tile = new MapTile(tileWidth);
		tile.mWidth = width;
		tile.mHeight = height;
		return tile;
	}

	/**
	 * Resource layout: width and height, then width*height records of three bytes (x offset, y
	 * offset, tile code) in row order. Any exception is logged and null is returned instead of a
	 * partial map.
	 */
	public MapTile loadMap(Context context, final int resId, final int tileWidth) {
		MapTile map = new MapTile(tileWidth);
		try (InputStream input = context.getResources().openRawResource(resId)) {
			BufferedInputStream buf = new BufferedInputStream(input);
			byte[] b = new byte[3];
			// width and height are stored as little-endian 16-bit values
			buf.read(b, 0, 2);
			// Example: bytes 0x20, 0x01 give 0x0120 = 288; masking with 0xff00 and 0xff undoes the
			// sign extension of each byte.
			int w = ((b[1] << 8) & 0xff00) + (b[0] & 0xff);
			buf.read(b, 0, 2);
			int h = ((b[1] << 8) & 0xff00) + (b[0] & 0xff);
			map.mWidth = w;
			map.mHeight = h;
			map.createMap(w, h);
			for (int y = 0; y < h; ++y) {
				for (int x = 0; x < w; ++x) {
					buf.read(b, 0, 3);
					Grid grid = new Grid(b[0], b[1], b[2]);
					map.mMap[y][x] = grid;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			map = null;
		}
		return map;
	}

	/**
	 * Only the first call with a non-null context creates the instance, and that loads every city
	 * resource; calls made before then with a null context return null.
	 */
	public static MapList getInstance(Context context) {
		if (singleton == null) {
			synchronized (MapList.class) {
				if (context != null) {
					singleton = new MapList(context);
				}
			}
		}
		return singleton;
	}

	/**
	 * Removes placed tiles from every map but keeps the grids.
	 */
	public void clear() {
		for (MapTile world : mWorld) {
			world.clearObj();
		}
		for (MapTile city : mCity) {
			city.clearObj();
		}
	}
}
