/*
 * Holds the client-side state of one player in a single shared instance. This state covers
 * settings from a local user database, cached static game definitions (buildings, troops, cities)
 * from a helper database, and server-sent maps and lists for the character, resources, buildings,
 * reports, messages and markets. The first getInstance call should pass a context, since getGUID,
 * getString, the configuration loaders and the preference loaders use the stored context. Lookup
 * methods scan the public lists one entry at a time by short keys such as "T", "L" and "BID".
 * Resource and HP/MP getters project values forward from a stored base time at an hourly rate, and
 * the highlight methods combine preference-loaded level and type sets to flag tiles on a world
 * map.
 */
package com.solletro.android.pe.entity;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.solletro.android.pe.entity.DBhelper.City;
import com.solletro.android.pe.entity.DBuser.Message;
import com.solletro.android.pe.entity.DBuser.Report;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class UserEntity {
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_VERSION = "version";
	/**
	 * Configuration key under which getGUID would store a generated identifier.
	 */
	public static final String KEY_GUID = "serial";
	public static final String KEY_APP = "pocket_empires";

	public static final String PREF_GAME_HIGHLIGHT_TYPE = "PREF_GAME_HIGHLIGHT_TYPE";
	public static final String PREF_GAME_HIGHLIGHT_LEVEL = "PREF_GAME_HIGHLIGHT_LEVEL";
	public static final String PREF_ACCOUNT_RESET = "PREF_ACCOUNT_RESET";
	public static final String PREF_ACCOUNT_SERVER = "PREF_ACCOUNT_SERVER";
	public static final String PREF_ACCOUNT_PASSWORD = "PREF_ACCOUNT_PASSWORD";
	public static final String PREF_NOTIFY_SOUND = "PREF_NOTIFY_SOUND";
	public static final String PREF_NOTIFY_VIBRATE = "PREF_NOTIFY_VIBRATE";

	// Constant Setting
	public static final int QUERY_INTERVAL = 300;
	public static final float SPEED_EACH_LEVEL = 0.03f;
	public static final float REFUND_DISMISS = 0.5f;
	public static final int COST_NEWCITY = 5000;
	// Fighting Type
	public static final int FIGHT_ATTACK = 1;
	public static final int FIGHT_DEFEND = 2;
	public static final int FIGHT_NORMAL = 3;

	/**
	 * Group ranks rise in steps of ten from member to commander, with a pending join request at
	 * -1, below member.
	 */
	public static final int GROUP_RANK_JOIN = -1;
	public static final int GROUP_RANK_MEMBER = 0;
	public static final int GROUP_RANK_CAPTAIN = 10;
	public static final int GROUP_RANK_COLONEL = 20;
	public static final int GROUP_RANK_GENERAL = 30;
	public static final int GROUP_RANK_COMMANDER = 40;

	public static final int RANK_ADMIN = 100;

	// Singleton
	private volatile static UserEntity singleton;

	/**
	 * The context from the first call that finds no instance is kept. Later calls return that
	 * instance and ignore their context. The null check is made again inside the lock.
	 */
	public static UserEntity getInstance(Context context) {
		if (singleton == null) {
			synchronized (UserEntity.class) {
				if (singleton == null) {
					UserEntity user = new UserEntity(context);
					// The constructor only reads package data from the context, so the context is
					// stored here, before the instance is published.
					user.mContext = context;
					singleton = user;
				}
			}
		}
		return singleton;
	}

	/**
	 * If this is the first call, the instance is built without a context, so it has no package
	 * name and no version data, and methods that need mContext will fail.
	 */
	public static UserEntity getInstance() {
		return getInstance(null);
	}

	private Context mContext; // Context
	/**
	 * Each formatter takes the default locale's symbols from NumberFormat.getInstance, and the
	 * constructor then gives it its pattern.
	 */
	DecimalFormat mTimeFormatter = (DecimalFormat) NumberFormat.getInstance(); // time
																				// format
	DecimalFormat mIntegerFormatter = (DecimalFormat) NumberFormat
			.getInstance(); // integer
							// comma
	DecimalFormat mDecimalFormatter = (DecimalFormat) NumberFormat
			.getInstance(); // decimal
							// comma
	public static final int SIZE_BLOCK = 10;
	public static final int SIZE_PASSWORD = 6;
	private static final String DB_NAME = "user.db";
	private static final String GUID = "0123456789abcdef0123456789abcdef";
	/**
	 * mConfig holds the key/value rows read from the user database by loadUserConfig; it stays
	 * null until that method succeeds.
	 */
	public String mServer = ""; // Server
	public String mDBname = DB_NAME; // Database Name
	public String mPortal = null;
	private DBuser mDBuser = null; // User database
	public boolean mShowMenu = true;
	public boolean mInGame = false;
	public String mUserContext = null;
	public int mVersionCode = 0;
	public String mVersionName = "";
	public String mConfirm = null;
	public HashMap<String, String> mConfig = null;
	/**
	 * mChar is the server-sent character map; getHp, getMp, getId, getCharInfo, getReportList and
	 * getMessageList read keys such as "ID", "NA", "HP" and "HP_ADD" from it.
	 */
	public Map<String, Object> mChar = null;
	public Map<String, Integer> mFriend = null;
	/**
	 * mLoginTime is the base time in milliseconds from which getHp and getMp project regeneration.
	 */
	public long mLoginTime = 0;
	public List<Object> mWorldList = null;
	public List<Object> mCityList = null;
	public List<Object> mTroopList = null;
	public List<Object> mShopList = null;
	public List<Object> mItemList = null;
	public List<Object> mMarkList = null;
	public Map<String, List<Object>> mTopList = new HashMap<String, List<Object>>();
	public List<Object> mGroupList = null;
	public List<Object> mGroupMember = null;
	public Map<String, Object> mGroupView = null;
	public String mCursor = null;
	public String mAd = null;
	public int mVersion = 0;
	/**
	 * mResource holds stored amounts, caps and hourly rates under keys such as "GO", "GM", "GMX",
	 * "GG" and "GK". mResourceTime is the millisecond time those amounts refer to.
	 */
	public Map<String, Object> mResource = null;
	public long mResourceTime = 0;
	public List<Object> mBuilding = null;
	public int mPoint = 0;
	public int mToken = 0;
	public int mWorld = 0;
	/**
	 * mCityId is the current city; getCity falls back to it when asked for id 0.
	 */
	public long mCityId = 0;
	public int mCityLayout = 0;
	public MapList.MapTile mCityMap = null;
	public List<Object> mEventBuild = null;
	public Set<Point> mEventList = new HashSet<Point>();
	public Map<Point, Object> mRecruitInBuilding = new HashMap<Point, Object>();
	public Map<Point, Object> mResearchInBuilding = new HashMap<Point, Object>();
	public long mEventBuildTime = 0;
	public boolean mNewMail = false;
	public boolean mNewReport = false;
	public List<Object> mFightList = null;
	public List<Object> mReportList = null;
	public Report mReport = null;
	public Set<Integer> mHighLevel = new HashSet<Integer>(); // high light level
	public Set<String> mHighType = new HashSet<String>(); // High light type
	public SortedMap<Integer, SortedMap<Number, Map<String, Object>>> mRecruitEvent = new TreeMap<Integer, SortedMap<Number, Map<String, Object>>>();
	public List<Object> mTechList = null;
	public List<Object> mResearchEvent = new ArrayList<Object>();
	public long mResearchEventTime = 0;
	public long mTechTime = 0;

	/**
	 * Static definition tables are loaded lazily from DBhelper by the list getters. The
	 * single-item lookups only search whatever is already cached here.
	 */
	ArrayList<DBhelper.Build> mGameItem = null;
	ArrayList<DBhelper.Build> mGameBuilding = null;
	ArrayList<DBhelper.Build> mGameTroop = null;
	List<DBhelper.Build> mGameTech = null;
	ArrayList<DBhelper.City> mGameCity = null;

	public Map<Number, Map<String, Object>> mUserList = new HashMap<Number, Map<String, Object>>();

	// admin
	public Map<String, Object> mAdminUser = null;
	public List<Object> mAdminCity = null;
	public Map<String, Object> mAdminRecord = null;
	public List<Object> mPollList = null;

	public List<Object> mMarketList = null;
	public Map<String, Object> mMarketInfo = null;
	public Map<String, Object> mStockBuy = null;
	public Map<String, Object> mStockSell = null;
	public double mStockPoint = 0;
	public Map<String, Object> mStockUser = null;
	public List<Object> mStockTrade = null;
	public Map<Integer, List<Object>> mMails = new HashMap<Integer, List<Object>>();
	public Map<Integer, String> mMailCursors = new HashMap<Integer, String>();
	public int mX = -1000;
	public int mY = -1000;

	private String mPackageName;

	/**
	 * Version code and name come from the PackageManager entry for the context's package. If that
	 * lookup throws, they keep their defaults of 0 and "". The formatter patterns are applied even
	 * without a context.
	 */
	private UserEntity(Context context) {
		if (context != null) {
			mPackageName = context.getApplicationContext().getPackageName();
			ComponentName comp = new ComponentName(context, context.getClass());
			PackageInfo pinfo;
			try {
				pinfo = context.getPackageManager().getPackageInfo(
						comp.getPackageName(), 0);
				mVersionCode = pinfo.versionCode;
				mVersionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
		// The "00" pattern pads to at least two digits, for parseTime.
		mTimeFormatter.applyPattern("00");
		// Grouped integers with an explicit minus form, for example -1234567 becomes "-1,234,567"
		// with default-locale separators.
		mIntegerFormatter.applyPattern("#,##0;-#,##0");
		// Up to four fraction digits, with trailing zeros dropped, for parseDouble.
		mDecimalFormatter.applyPattern("#,##0.####;-#,##0.####");
	}

	/**
	 * Needs mContext set. It reads ANDROID_ID from secure settings first and falls back to the
	 * system settings table. It also creates mDBuser as a side effect, which later setUserConfig
	 * calls depend on.
	 */
	public String getGUID() {
		String guid = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String device = Build.PRODUCT;
		if (guid == null) {
			guid = Settings.System.getString(mContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		mDBuser = new DBuser(mContext, DB_NAME);
		// On an emulator build whose product is "sdk", or when no id was found, the built-in GUID
		// constant is returned instead.
		if (guid == null || "sdk".equals(device)) {
			guid = GUID;
			if (guid == null) {
				guid = "";
				Random rand = new Random(System.currentTimeMillis());
				for (int i = 0; i < 16; i++)
					guid += String.format("%02x", rand.nextInt(256));
				setUserConfig(KEY_GUID, guid);
				guid = getUserConfig(KEY_GUID);
			}
		}
		return guid;
	}

	// Load User Configuration
	public HashMap<String, String> loadUserConfig() {
		if (mContext != null) {
			mDBuser = new DBuser(mContext, DB_NAME);
		}
		if (mDBuser != null) {
			mDBuser.open();
			mConfig = mDBuser.getConfig();
			mDBuser.close();
		}
		return mConfig;
	}

	// Save User Configuration
	public void setUserConfig(String key, Object value) {
		if (mDBuser != null) {
			mDBuser.open();
			mDBuser.setConfig(key, String.valueOf(value));
			mDBuser.close();
			loadUserConfig();
		}
	}

	// Get User Configuration
	public String getUserConfig(String key) {
		String ret = null;
		if (mConfig != null) {
			ret = mConfig.get(key);
		}
		return ret;
	}

	// Get Building List
	public ArrayList<DBhelper.Build> getGameBuilding() {
		if (mGameBuilding == null) {
			DBhelper dbHelper = new DBhelper(mContext);
			try {
				dbHelper.open();
				mGameBuilding = dbHelper.getBuilding(null);
			} catch (Exception e) {
				mGameBuilding = null;
			} finally {
				dbHelper.close();
			}
		}
		return mGameBuilding;
	}

	// Get Certain Building
	public DBhelper.Build getGameBuilding(String key, int level) {
		DBhelper.Build ret = null;
		level = Math.max(1, level);
		if (mGameBuilding != null) {
			for (int i = 0, count = mGameBuilding.size(); i < count; i++) {
				DBhelper.Build node = mGameBuilding.get(i);
				if (node.level == level && node.type_id.equals(key)) {
					ret = node;
					break;
				}
			}
		}
		return ret;
	}

	// Get Troop List
	public ArrayList<DBhelper.Build> getGameTroop(Context context) {
		if (mGameTroop == null) {
			DBhelper dbHelper = new DBhelper(context);
			try {
				dbHelper.open();
				mGameTroop = dbHelper.getTroop(null);
			} catch (Exception e) {
				mGameTroop = null;
			} finally {
				dbHelper.close();
			}
		}
		return mGameTroop;
	}

	// Get Certain Troop
	public DBhelper.Build getGameTroop(String key) {
		DBhelper.Build ret = null;
		if (mGameTroop != null) {
			for (int i = 0, count = mGameTroop.size(); i < count; i++) {
				DBhelper.Build node = mGameTroop.get(i);
				if (node.type_id.equals(key)) {
					ret = node;
					break;
				}
			}
		}
		return ret;
	}

	// Get City List
	public ArrayList<City> getGameCity(Context context) {
		if (mGameCity == null) {
			DBhelper dbHelper = new DBhelper(context);
			try {
				dbHelper.open();
				mGameCity = dbHelper.getCity();
			} catch (Exception e) {
				mGameCity = null;
			} finally {
				dbHelper.close();
			}
		}
		return mGameCity;
	}

	// Get Certain City
	public City getGameCity(String key, int level) {
		City ret = null;
		if (mGameCity != null) {
			for (int i = 0, count = mGameCity.size(); i < count; i++) {
				City node = mGameCity.get(i);
				if (node.type == key || (node.type != null && node.type.equals(key))) {
					ret = node;
					if (node.level == level) {
						break;
					}
				}
			}
		}
		return ret;
	}

	// Get City Information
	public Map<String, Object> getCity(long id) {
		Map<String, Object> search = null;
		if (id == 0) {
			id = mCityId;
		}
		if (mCityList != null) {
			for (int i = 0, l = mCityList.size(); i < l; i++) {
				search = (Map<String, Object>) mCityList.get(i);
				if (((Integer) search.get("CID")) == id) {
					break;
				}
				search = null;
			}
		}
		return search;
	}

	// Get Current Gold
	public long getCurrentGold() {
		long ret = 0;
		try {
			long time = System.currentTimeMillis();
			if (mResource != null) {
				ret = (Integer) mResource.get("GO");
				int min = (Integer) mResource.get("GM");
				int max = (Integer) mResource.get("GMX") + min;
				long rate = getGoldGrowth();
				ret = Math.min(Math.max(ret, max),
						Math.max((int) (ret + rate * (time - mResourceTime)
								/ (1000 * 3600)), 0));
			}
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	// Get Current Food
	public long getCurrentFood() {
		long ret = 0;
		try {
			long time = System.currentTimeMillis();
			if (mResource != null) {
				ret = (Integer) mResource.get("FO");
				int min = (Integer) mResource.get("FM");
				int max = (Integer) mResource.get("FMX") + min;
				long rate = getFoodGrowth();
				ret = Math.min(Math.max(ret, max),
						Math.max((int) (ret + rate * (time - mResourceTime)
								/ (1000 * 3600)), 0));
			}
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	// Get Gold Growth Rate
	public long getGoldGrowth() {
		long ret = 0;
		if (mResource != null) {
			try {
				ret = ((Number) mResource.get("GG"))
						.longValue()
						+ ((Number) mResource.get("GGX")).longValue()
						- ((Number) mResource.get("GK")).longValue()
						+ ((Number) mResource.get("GKX")).longValue();
			} catch (Exception e) {
				Log.e("P", e.toString());
				e.printStackTrace();
			}
		}
		return ret;
	}

	// Get Food Growth Rate
	public long getFoodGrowth() {
		long ret = 0;
		if (mResource != null) {
			try {
				ret = ((Number) mResource.get("FG"))
						.longValue()
						+ ((Number) mResource.get("FGX")).longValue()
						- ((Number) mResource.get("FK")).longValue()
						+ ((Number) mResource.get("FKX")).longValue();
			} catch (Exception e) {
				Log.e("P", e.toString());
				e.printStackTrace();
			}
		}
		return ret;
	}

	// Get Gold Max
	public String getGoldMax() {
		String ret = "";
		Integer off = 0;
		if (mResource != null) {
			ret = String.valueOf(mResource.get("GM"));
			off = (Integer) mResource.get("GMX");
			if (off != null && off > 0) {
				ret += "+" + off;
			}
		}
		return ret;
	}

	// Get Food Max
	public String getFoodMax() {
		String ret = "";
		Integer off = 0;
		if (mResource != null) {
			ret = String.valueOf(mResource.get("FM"));
			off = (Integer) mResource.get("FMX");
			if (off != null && off > 0) {
				ret += "+" + off;
			}
		}
		return ret;
	}

	// Get Gold Production
	public String getGoldProduction() {
		String ret = "";
		Integer off = 0;
		if (mResource != null) {
			ret = String.valueOf(mResource.get("GG"));
			off = (Integer) mResource.get("GGX");
			if (off != null && off > 0) {
				ret += "+" + off;
			}
		}
		return ret;
	}

	// Get Food Production
	public String getFoodProduction() {
		String ret = "";
		Integer off = 0;
		if (mResource != null) {
			ret = String.valueOf(mResource.get("FG"));
			off = (Integer) mResource.get("FGX");
			if (off != null && off > 0) {
				ret += "+" + off;
			}
		}
		return ret;
	}

	// Get Gold Unkeep
	public String getGoldUnkeep() {
		String ret = "";
		Integer off = 0;
		if (mResource != null) {
			ret = String.valueOf(mResource.get("GK"));
			off = (Integer) mResource.get("GKX");
			if (off != null && off > 0) {
				ret += "-" + off;
			}
		}
		return ret;
	}

	// Get Food Unkeep
	public String getFoodUnkeep() {
		String ret = "";
		Integer off = 0;
		if (mResource != null) {
			ret = String.valueOf(mResource.get("FK"));
			off = (Integer) mResource.get("FKX");
			if (off != null && off > 0) {
				ret += "-" + off;
			}
		}
		return ret;
	}

	public int getCharInfo(String key) {
		return getCharInfo(key, 0);
	}

	/**
	 * Returns def when mChar is null or has no entry for key.
	 */
	public int getCharInfo(String key, int def) {
		Integer ret = def;
		if (mChar != null) {
			ret = (Integer) mChar.get(key);
			if (ret == null) {
				ret = def;
			}
		}
		return ret;
	}

	// Parse Time
	public String parseTime(long time) {
		String ret = "";
		if (time < 0) {
			time = 0;
		}
		long s = time % 60;
		time /= 60;
		long m = time % 60;
		time /= 60;
		long h = time;
		ret = mTimeFormatter.format(h) + ":";
		ret += mTimeFormatter.format(m) + ":";
		ret += mTimeFormatter.format(s);
		return ret;
	}

	// Parse Integer to Format String
	public String parseInteger(long number) {
		return mIntegerFormatter.format(number);
	}

	// Parse Double to Format String
	public String parseDouble(double number) {
		return mDecimalFormatter.format(number);
	}

	// Parse Number
	public static Number getNumber(String s) {
		Number ret = 0;
		if (s.length() > 0) {
			try {
				ret = Double.parseDouble(s);
			} catch (Exception e) {
			}
		}
		return ret;
	}

	// Parse Local String
	public static String getLocalString(Context context, String name) {
		String ret = name;
		if (ret.length() > 0 && ret.charAt(0) == '@') {
			ret = ret.replaceFirst("@", "");
			int id = context.getResources().getIdentifier(
					context.getApplicationContext().getPackageName() + ":"
							+ "string/" + ret, null, null);
			if (id != 0) {
				ret = context.getString(id);
			}
		}
		return ret;
	}

	public long getCurrentCityId() {
		return mCityId;
	}

	public int getCurrentCityLayout() {
		return mCityLayout;
	}

	// Get Building Count with certain level
	public int getBuildingCount(String key, int level) {
		int ret = 0;
		if (mBuilding != null) {
			for (int i = 0, count = mBuilding.size(); i < count; i++) {
				try {
					Map<String, Object> item = (Map<String, Object>) mBuilding
							.get(i);
					if (item.get("T").equals(key)
							&& (Integer) item.get("L") >= level) {
						ret++;
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Get Building with certain ID
	public Map<String, Object> getBuildingById(int id) {
		Map<String, Object> ret = null;
		if (mBuilding != null) {
			for (int i = 0, count = mBuilding.size(); i < count; i++) {
				try {
					Map<String, Object> item = (Map<String, Object>) mBuilding
							.get(i);
					if (item.get("BID").equals(id)) {
						ret = item;
						break;
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Get Building with certain type
	public Map<String, Object> getBuildingByType(String type) {
		Map<String, Object> ret = null;
		if (mBuilding != null) {
			for (int i = 0, count = mBuilding.size(); i < count; i++) {
				try {
					Map<String, Object> item = (Map<String, Object>) mBuilding
							.get(i);
					if (item.get("T").equals(type)) {
						ret = item;
						break;
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Get Building with position
	public Map<String, Object> getBuildingByPos(int x, int y) {
		Map<String, Object> ret = null;
		if (mBuilding != null) {
			for (int i = 0, count = mBuilding.size(); i < count; i++) {
				try {
					Map<String, Object> item = (Map<String, Object>) mBuilding
							.get(i);
					if ((Integer) item.get("X") == x
							&& (Integer) item.get("Y") == y) {
						ret = item;
						break;
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Get Building with function
	public Map<String, Object> getBuildingByFunc(String func) {
		Map<String, Object> ret = null;
		if (mBuilding != null) {
			for (int i = 0, count = mBuilding.size(); i < count; i++) {
				try {
					Map<String, Object> item = (Map<String, Object>) mBuilding
							.get(i);
					DBhelper.Build build = getGameBuilding((String) item.get("T"),
							(Integer) item.get("L"));
					if (build != null && build.func.indexOf(func) != -1) {
						ret = item;
						break;
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Get Build Event with certain ID
	public Map<String, Object> getEventByBuildingId(int id) {
		Map<String, Object> ret = null;
		if (mEventBuild != null) {
			for (int i = 0, count = mEventBuild.size(); i < count; i++) {
				try {
					Map<String, Object> item = (Map<String, Object>) mEventBuild
							.get(i);
					if (item.get("BID").equals(id)) {
						ret = item;
						break;
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Get Troop with certain type
	public Map<String, Object> getTroopByType(String type) {
		Map<String, Object> ret = null;
		if (mTroopList != null) {
			for (int i = 0, l = mTroopList.size(); i < l; i++) {
				try {
					Map<String, Object> item = (Map<String, Object>) mTroopList
							.get(i);
					if (item.get("T").equals(type)) {
						ret = item;
						break;
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Get Research Level with certain type
	public int getTechLevel(String type) {
		int ret = 0;
		if (mTechList != null) {
			for (int i = 0, l = mTechList.size(); i < l; i++) {
				Map<String, Object> item = (Map<String, Object>) mTechList
						.get(i);
				if (item.get("T").equals(type)) {
					ret = (Integer) item.get("L");
					break;
				}
			}
		}
		return ret;
	}

	// Get Research Value with certain type
	public double getTechValue(String type, double def) {
		double ret = def;
		if (mTechList != null) {
			for (int i = 0, l = mTechList.size(); i < l; i++) {
				Map<String, Object> item = (Map<String, Object>) mTechList
						.get(i);
				if (item.get("T").equals(type)) {
					ret = ((Number) item.get("V")).doubleValue();
					break;
				}
			}
		}
		return ret;
	}

	// Get HP
	public int getHp() {
		long delta = System.currentTimeMillis() - mLoginTime;
		Integer hp = (Integer) mChar.get("HP");
		Integer hpAdd = (Integer) mChar.get("HP_ADD");
		Integer hpMax = (Integer) mChar.get("HP_MAX");
		return (hp != null && hpAdd != null && hpMax != null) ? (int) Math.min(
				hpMax, Math.max(0, hp + hpAdd * delta / (60 * 60 * 1000))) : 0;
	}

	// Get MP
	public int getMp() {
		long delta = System.currentTimeMillis() - mLoginTime;
		Integer mp = (Integer) mChar.get("MP");
		Integer mpAdd = (Integer) mChar.get("MP_ADD");
		Integer mpMax = (Integer) mChar.get("MP_MAX");
		return (mp != null && mpAdd != null && mpMax != null) ? (int) Math.min(
				mpMax, Math.max(0, mp + mpAdd * delta / (60 * 60 * 1000))) : 0;
	}

	// Get Character ID
	public long getId() {
		long ret = 0;
		if (mChar != null) {
			ret = ((Number) mChar.get("ID")).longValue();
		}
		return ret;
	}

	/**
	 * Strips the first '@' and prefixes "string/" unless the key already contains "string". It
	 * then resolves the result in mPackageName and returns the resolved text, or the prepared key
	 * when no resource is found. It needs mContext and a package name from a context-built
	 * instance.
	 */
	public String getString(String key) {
		String ret = key.replaceFirst("@", "");
		if (!ret.contains("string")) {
			ret = "string/" + ret;
		}
		int index = mContext.getResources().getIdentifier(
				mPackageName + ":" + ret, null, null);
		if (index != 0) {
			ret = mContext.getResources().getString(index);
		}
		return ret;
	}

	/**
	 * Matches by id.equals, so only trades whose "ID" is a String equal to id are found.
	 */
	public Map<String, Object> getTrade(String id) {
		Map<String, Object> trade = null;
		if (mStockTrade != null) {
			for (Object node : mStockTrade) {
				Map<String, Object> tmp = (Map<String, Object>) node;
				if (id.equals(tmp.get("ID"))) {
					trade = tmp;
					break;
				}
			}
		}
		return trade;
	}

	/**
	 * Looks through the user's holdings list under "S" for the entry with type "T" equal to id,
	 * and returns its count "N", or 0.
	 */
	public long getStockCount(String id) {
		long count = 0;
		if (mStockUser != null && mStockUser.get("S") != null) {
			for (Object node : (List<Object>) mStockUser.get("S")) {
				Map<String, Object> tmp = (Map<String, Object>) node;
				if (id.equals(tmp.get("T"))) {
					count = ((Number) tmp.get("N")).longValue();
					break;
				}
			}
		}
		return count;
	}

	/**
	 * Builds report summaries from server maps. A failing item is logged and left out, which
	 * includes every item when mChar is null. The result is sorted newest end time first.
	 */
	public List<Report> getReportList(List<Object> list) {
		List<Report> ret = new ArrayList<Report>();
		if (list != null) {
			for (Object node : list) {
				Map<String, Object> item = (Map<String, Object>) node;
				Report report = new Report();
				// Bit 1 marks the player as attacker and bit 2 as defender, so a fight against
				// one's own city gives 3.
				int flag = 0;
				try {
					if (mChar.get("ID").equals(item.get("AID"))) {
						flag |= 1;
					}
					if (mChar.get("ID").equals(item.get("DID"))) {
						flag |= 2;
					}
					String buffer = (String) item.get("TC");
					if (buffer != null && buffer.length() > 0
							&& buffer.charAt(0) == '@') {
						buffer = getString(buffer);
						// The resolved name is written back into the caller's map, so later reads
						// of "TC" see the text and not the resource key.
						item.put("TC", buffer);
					}
					long time = 0;
					long read = 0;
					if (item.containsKey("TR")) {
						time = ((Number) item.get("TR")).longValue();
					}
					if (item.containsKey("RT")) {
						read = ((Number) item.get("RT")).longValue();
					}
					report.id = ((Number) item.get("EID")).longValue();
					report.type = flag;
					report.from_city_name = (String) item.get("FC");
					report.to_city_name = (String) item.get("TC");
					report.end_time = time;
					report.report_time = read;
					report.mode = (Integer) item.get("MO");
					ret.add(report);
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
			Collections.sort(ret, new Comparator<Report>() {
				@Override
				public int compare(Report lhs, Report rhs) {
					return (int) (rhs.end_time - lhs.end_time);
				}
			});
		}
		return ret;
	}

	public void updateReport(long id, int report_result, int report_mode,
			int report_state, long report_end_time, long report_time,
			int report_from_world, int report_to_world, Integer attacker_id,
			Integer defender_id, Integer from_city_id, Integer from_x,
			Integer from_y, Integer to_city_id, Integer to_x, Integer to_y,
			String attacker_troop_list, String defender_troop_list,
			String attacker_troop, String defender_troop,
			int report_round, Integer field, String fight_detail, int gold,
			int food, int reputation, int att_exp, int def_exp, int spd_exp,
			String report_reward,
			String attacker_name, String defender_name, String from_city_name,
			String to_city_name, int report_read, int type, int flag) {
		mReport = new Report();
		mReport.result = report_result;
		mReport.id = id;
		mReport.mode = report_mode;
		mReport.state = report_state;
		mReport.end_time = report_end_time;
		mReport.report_time = report_time;
		mReport.from_world = report_from_world;
		mReport.to_world = report_to_world;
		mReport.attacker_id = attacker_id != null ? attacker_id : 0;
		mReport.defender_id = defender_id != null ? defender_id : 0;
		mReport.from_city_id = from_city_id;
		mReport.from_x = from_x;
		mReport.from_y = from_y;
		mReport.to_city_id = to_city_id;
		mReport.to_x = to_x;
		mReport.to_y = to_y;
		mReport.attacker_troop_list = attacker_troop_list;
		mReport.defender_troop_list = defender_troop_list;
		mReport.attacker_troop = attacker_troop;
		mReport.defender_troop = defender_troop;
		mReport.round = report_round;
		mReport.field = field;
		mReport.fight_detail = fight_detail;
		mReport.gold = gold;
		mReport.food = food;
		mReport.reputation = reputation;
		mReport.att_exp = att_exp;
		mReport.def_exp = def_exp;
		mReport.spd_exp = spd_exp;
		mReport.reward = report_reward;
		mReport.attacker_name = attacker_name;
		mReport.from_city_name = from_city_name;
		mReport.defender_name = defender_name;
		mReport.to_city_name = to_city_name;
		mReport.read = report_read;
		mReport.type = type;
		mReport.flag = flag;
	}

	/**
	 * Converts server message maps into Message objects. When isUserAvailable is set, messages are
	 * grouped by userId: only the first message per user is kept, and its count grows by one for
	 * each later message from that user. For example, three messages from user 7 give one entry
	 * with count 3.
	 */
	public List<Message> getMessageList(List<Object> list,
			boolean isUserAvailable) {
		List<Message> ret = new ArrayList<Message>();
		if (list != null) {
			String name = "";
			if (mChar != null) {
				name = (String) mChar.get("NA");
			}
			for (Object node : list) {
				Map<String, Object> item = (Map<String, Object>) node;
				Message message = new Message();
				try {
					message.id = ((Number) item.get("ID")).longValue();
					message.name = (String) item.get("NA");
					message.time = ((Number) item.get("ST")).longValue();
					message.content = (String) item.get("CO");
					message.count = 1;
					if (item.containsKey("UID")) {
						message.userId = ((Number) item.get("UID")).longValue();
					}
					boolean found = false;
					if (isUserAvailable) {
						// A message whose sender is the player shows the recipient name "RN"
						// instead, and is marked read.
						if (message.name.equals(name)) {
							message.name = (String) item.get("RN");
							message.read = 1;
						}
						for (Message message2 : ret) {
							if (message2.userId == message.userId) {
								message2.count++;
								found = true;
								break;
							}
						}
					}
					if (!found) {
						ret.add(message);
					}
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	// Load High Light Type
	public void loadHighLightType() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mHighType.clear();
		for (int i = 1, l = 16; i <= l; i++) {
			if (pref.getBoolean("mon" + i, true)) {
				mHighType.add("mon" + i);
			}
		}
	}

	// Load High Light Level
	public void loadHighLightLevel() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mHighLevel.clear();
		for (int i = 1, l = 20; i <= l; i++) {
			if (pref.getBoolean("pref_level" + i, true)) {
				mHighLevel.add(i);
			}
		}
	}

	// Set High Light Level and Type
	public void setHighLight(int world) {
		MapList.MapTile map = MapList.getInstance(null).mWorld.get(world);
		for (MapList.Tile node : map.mObj.values()) {
			node.mHighlight = checkHighlight(node.mLevel, node.mType);
		}
	}

	// Check High Light Level and Type
	public boolean checkHighlight(int level, String type) {
		return level == 0
				|| (mHighLevel.contains(level) && mHighType.contains(type));
	}

}
