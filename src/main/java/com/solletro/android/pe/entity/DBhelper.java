/*
 * Opens the game's bundled read-only SQLite database and turns its building, troop, city, tech and
 * item rows into plain records with their bitmaps and display text resolved. The file is the asset
 * game.db, copied into the app's database directory whenever the copy there is missing or its
 * stored version differs from DATABASE_VERSION. Call open() before any query method, because
 * open() sets mDb, and call close() when done. Each query method runs one query, fills a City or
 * Build per row, loads images through the ImageList singleton and resolves name and description
 * through getString.
 */
package com.solletro.android.pe.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBhelper  {
	
	
	/**
	 * checkDataBase compares this with the stored version of the copied file, so raising it makes
	 * the next open() copy the asset again.
	 */
	private static final int DATABASE_VERSION = 15;

	private static final String DB_NAME = "game.db";
	
	/**
	 * Column names for the building, troop and city tables; the ITEM_ and TECH_ constants below
	 * repeat several of the same strings, so the "show" column is both the index and the sort key
	 * everywhere.
	 */
	public static final String KEY_INDEX = "show";
    public static final String KEY_TYPE_ID = "type_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESC = "desc";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_ICON = "icon";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_REQ = "req";
    public static final String KEY_HOST = "host";
    public static final String KEY_FUNC = "func";
    public static final String KEY_TYPE = "type";
    public static final String KEY_POS = "pos";
    public static final String KEY_COUNT = "count";
    public static final String KEY_COLOR = "color";
    
    public static final String KEY_COST_TIME = "cost_time";
    public static final String KEY_COST_GOLD = "cost_gold";
    public static final String KEY_COST_FOOD = "cost_food";
    public static final String KEY_ADD_GOLD = "add_gold";
    public static final String KEY_ADD_FOOD = "add_food";
    public static final String KEY_STORE_GOLD = "store_gold";
    public static final String KEY_STORE_FOOD = "store_food";
    public static final String KEY_UNKEEP_GOLD = "unkeep_gold";
    public static final String KEY_UNKEEP_FOOD = "unkeep_food";
    
    public static final String KEY_HP = "hp";
    public static final String KEY_CARRY = "carry";
    public static final String KEY_ATT = "att";
    public static final String KEY_DEF = "def";
    public static final String KEY_SPD = "spd";
    public static final String KEY_RANGE = "range";
    public static final String KEY_ATT_TYPE = "att_type";
    public static final String KEY_DEF_TYPE = "def_type";
    
    public static final String ITEM_INDEX = "show";
    public static final String ITEM_TYPE_ID = "type_id";
    public static final String ITEM_NAME = "name";
    public static final String ITEM_DESC = "desc";
    public static final String ITEM_ICON = "icon";
    public static final String ITEM_HOST = "host";
    public static final String ITEM_REQ = "req";
    public static final String ITEM_FUNC = "func";
    public static final String ITEM_PRICE = "price";
    public static final String ITEM_TIME = "time";
    
    
    public static final String TECH_INDEX = "show";
    public static final String TECH_TYPE_ID = "type_id";
    public static final String TECH_LEVEL = "level";
    public static final String TECH_NAME = "name";
    public static final String TECH_DESC = "desc";
    public static final String TECH_ICON = "icon";
    public static final String TECH_IMAGE = "image";
    public static final String TECH_HOST = "host";
    public static final String TECH_REQ = "req";
    public static final String TECH_FUNC = "func";
    
    public static final String TECH_COST_TIME = "cost_time";
    public static final String TECH_COST_GOLD = "cost_gold";
    public static final String TECH_COST_FOOD = "cost_food";
    public static final String TECH_COST_MP = "cost_mp";
    public static final String TECH_VALUE = "value";
	
	/**
	 * Table names are used only inside this class, so callers choose rows only through the where
	 * strings they pass.
	 */
	private static final String BUILDING_TABLE = "building";
	private static final String TROOP_TABLE = "troop";
	private static final String CITY_TABLE = "city";
	private static final String TECH_TABLE = "tech";
	private static final String ITEM_TABLE = "item";
	
	/**
	 * Static and reset by every constructor, so all instances share the last value, which
	 * checkDataBase and copyDataBase read.
	 */
	private static String DB_PATH = null; 
	
	/**
	 * Uses mDb, which stays null until open() has run.
	 */
	public void reset(){
		mDbHelper.onUpgrade(mDb, 1, 1);
	}

	private final Context mContext;
	
	private final String mPackageName;

	private SQLiteDatabase mDb;

	private DatabaseHelper mDbHelper;
	
	/**
	 * Builds the helper without opening anything; no query method works until open() has set mDb.
	 */
	public DBhelper(Context context) {
		this.mContext = context;
		mPackageName = context.getApplicationContext().getPackageName();
		// copyDataBase writes to this path and DatabaseHelper opens DB_NAME from the app's
		// database directory, so the path is that directory.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
		mDbHelper = new DatabaseHelper(mContext);
	}

	/**
	 * Returns this so construction and opening can be chained; a failed copy ends in an Error, not
	 * an SQLException.
	 */
	public DBhelper open() throws SQLException {
		boolean dbExist = checkDataBase();
		if(!dbExist)
		{
			// Lets the helper create the database directory and file before copyDataBase writes
			// over that file with the asset bytes.
			mDbHelper.getReadableDatabase();
	
			try {
				copyDataBase();
			}
			 catch (IOException e) {
		        	throw new Error("Error copying database");
		       }
			// Closes the handle that was opened before the copy, so the next call opens the copied
			// file rather than the replaced one.
			mDbHelper.close();
		}
	   mDb = mDbHelper.getReadableDatabase();
		return this;
	}
	
	public void close() {
		if(mDbHelper != null)
			mDbHelper.close();
	}
	
	/**
	 * True only when the file opens read-only and its version equals DATABASE_VERSION; a missing
	 * file throws SQLiteException, which leaves checkDB null and gives false.
	 */
	private boolean checkDataBase(){
		 SQLiteDatabase checkDB = null;
		 try{
			 checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
		 }catch(SQLiteException e){
			 //database does't exist yet.
		 }

		 if(checkDB != null){
			 int version = checkDB.getVersion();
			 checkDB.close();
			 // A stale version counts as absent, so open() copies the asset over it.
			 if( version != DATABASE_VERSION)
				 checkDB = null;
		 } 
	 
		 return checkDB != null;
	 }
	
	/**
	 * Streams the asset named game.db into DB_PATH + DB_NAME 1024 bytes at a time, replacing
	 * whatever file is there.
	 */
	private void copyDataBase() throws IOException{ 
		  //Open your local db as the input stream
		  InputStream myInput = mContext.getAssets().open(DB_NAME);
		  // Path to the just created empty db
		  String outFileName = DB_PATH + DB_NAME;
		  //Open the empty db as the output stream
		  OutputStream myOutput = new FileOutputStream(outFileName);
		  //transfer bytes from the inputfile to the outputfile
		  byte[] buffer = new byte[1024];
		  int length;
		  // read returns -1 at the end of the asset, which ends the loop; each pass writes only
		  // the bytes actually read.
		  while ((length = myInput.read(buffer))>0){
		  myOutput.write(buffer, 0, length);
		  }
		  //Close the streams
		  myOutput.flush();
		  myOutput.close();
		  myInput.close();
	}
	
	/**
	 * One animation frame: delay is the number before the colon in a city image entry, name is the
	 * resource name after it.
	 */
	public static class Anim{
		public int mDelay;
		public Bitmap mImage;
		public String mName;
		
		public Anim(int delay, Bitmap image, String name){
			mDelay = delay;
			mImage = image;
			mName = name;
		}
	}
	
	/**
	 * Display data for one city row; color stays -1 and animList stays null until getCity fills
	 * them.
	 */
	public static class City{
		public String type;
		public int level;
		public String icon_name;
		public String image_name;
		public Bitmap icon;
		public Bitmap image;
		public ArrayList<Anim> animList;
		public int color;
		
		public City(){
			type = null;
			level = 0;
			icon_name = "";
			image_name = "";
			icon = null;
			image = null;
			animList = null;
			// Marks a City created outside getCity, which always overwrites this with the column
			// value.
			color = -1;
		}
	}
	
	
	/**
	 * One record type for buildings, troops, techs and items: each query method sets only the
	 * fields of its own columns, and every other field keeps the default set here. eventList is
	 * never set here and starts null.
	 */
	public static class Build implements Cloneable{
		public boolean enable;
		public int index;
		public String type_id;
		public int level;
		public String name;
		public String desc;
		public String icon_name;
		public String image_name;
		public Bitmap icon;
		public Bitmap image;
		public Map<Integer, Bitmap> imageList;
		
		public String req;
		public String func;
		
		public int cost_time;
		public int cost_gold;
		public int cost_food;
		
		public int unkeep_gold;
		public int unkeep_food;
		
		public int add_gold;
		public int add_food;
		public int store_gold;
		public int store_food;
		
		public int pos;
		public int count;
		
		public String host;

		public int hp;
		public int carry;
		public int att;
		public int def;
		public int spd;
		public int range;
		public String att_type;
		public String def_type;
		
		public float value;
		public int cost_mp;
		
		public int max;
		public int num;
		
		public int price; //item
		public int token;
		public int time;
		
		public ArrayList<Map<String, Object>> eventList;

		public Build(){
			enable = true;
			index = 0;
			type_id = "";
			level = 0;
			name = "";
			desc = "";
			icon_name = "";
			image_name = "";
			icon = null;
			image = null;
			imageList = null;
			req = "";
			func = "";
			cost_time = 0;
			cost_gold = 0;
			cost_food = 0;
			unkeep_gold = 0;
			unkeep_food = 0;
			add_gold = 0;
			add_food = 0;
			store_gold = 0;
			store_food = 0;
			pos = 0;
			count = 0;
			host = "";
			hp = 0;
			carry = 0;
			att = 0;
			def = 0;
			spd = 0;
			range = 0;
			att_type = "";
			def_type = "";
			value = 0;
			cost_mp = 0;
			max = 0;
			num = 0;
			price = 0;
			token = 0;
			time = 0;
		}
		
		/**
		 * Copies only the fields, so the copy shares its bitmaps, imageList and eventList with the
		 * source; changing one of those containers changes both records.
		 */
		@Override
		public Build clone(){
			Build b = null;
			try {
				b = (Build)super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				b = null;
			}
			return b;
		}
	}
	
	/**
	 * where is a raw SQL selection used without arguments; rows are distinct and sorted by the
	 * show column. Returns null, not an empty list, when the query throws or matches no rows.
	 */
	public ArrayList<Build> getBuilding(String where) throws SQLException {

		Cursor cur = null;
		ArrayList<Build> list = null;

		try {
			cur = mDb.query(true, BUILDING_TABLE, 
					new String[] {KEY_TYPE_ID, KEY_INDEX, KEY_LEVEL, KEY_NAME, 
					KEY_DESC, KEY_ICON, KEY_IMAGE, KEY_REQ, KEY_FUNC, KEY_POS,
					KEY_COUNT,
					KEY_COST_TIME, KEY_COST_GOLD, KEY_COST_FOOD,
					KEY_ADD_GOLD, KEY_ADD_FOOD,
					KEY_STORE_GOLD, KEY_STORE_FOOD}, 
					where, null, null, null, KEY_INDEX, null);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		if (cur != null) {
			if (cur.moveToFirst()) {
				list = new ArrayList<Build>(cur.getCount());
				do {
					Build b = new Build();
					b.type_id = cur.getString(cur.getColumnIndex(KEY_TYPE_ID));
					b.index = cur.getInt(cur.getColumnIndex(KEY_INDEX));
					b.level = cur.getInt(cur.getColumnIndex(KEY_LEVEL));
					b.name = cur.getString(cur.getColumnIndex(KEY_NAME));
					b.desc = cur.getString(cur.getColumnIndex(KEY_DESC));
					b.icon_name = cur.getString(cur.getColumnIndex(KEY_ICON));
					b.image_name = cur.getString(cur.getColumnIndex(KEY_IMAGE));
					b.pos = cur.getInt(cur.getColumnIndex(KEY_POS));
					b.count = cur.getInt(cur.getColumnIndex(KEY_COUNT));
					
					b.req = cur.getString(cur.getColumnIndex(KEY_REQ));
					b.func = cur.getString(cur.getColumnIndex(KEY_FUNC));
					b.cost_time = cur.getInt(cur.getColumnIndex(KEY_COST_TIME));
					b.cost_gold = cur.getInt(cur.getColumnIndex(KEY_COST_GOLD));
					b.cost_food = cur.getInt(cur.getColumnIndex(KEY_COST_FOOD));
					b.add_gold = cur.getInt(cur.getColumnIndex(KEY_ADD_GOLD));
					b.add_food = cur.getInt(cur.getColumnIndex(KEY_ADD_FOOD));
					b.store_gold = cur.getInt(cur.getColumnIndex(KEY_STORE_GOLD));
					b.store_food = cur.getInt(cur.getColumnIndex(KEY_STORE_FOOD));

					// The image column holds entries separated by ";". An entry "n:res" stores
					// bitmap res under key n, and an entry without a colon becomes the main image;
					// for "base;1:b1;3:b3" image comes from base and imageList is {1→b1, 3→b3}.
					b.imageList = new HashMap<Integer, Bitmap>();
					String[] images = b.image_name.split(";");
					for(int i=0; i<images.length; i++){
						String image = images[i];
						String[] imgData = image.split(":");
						if(imgData.length == 2)
						{
							Bitmap img = ImageList.getInstance(mContext).getBitmap(imgData[1], true);
							// The part before the colon must be an integer, or Integer.valueOf
							// throws NumberFormatException and the whole call fails.
							b.imageList.put(Integer.valueOf(imgData[0]), img);
						}else if(imgData.length == 1){
							b.image = ImageList.getInstance(mContext).getBitmap(imgData[0], true);
						}
					}
					
					// true caches the bitmap in ImageList, so later rows that share the same icon
					// reuse it.
					b.icon = ImageList.getInstance(mContext).getBitmap(b.icon_name, true);
					
					// The name gets no Build, so placeholders such as %l stay as written; only the
					// description has them filled from this row.
					b.name = getString(b.name);
					b.desc = getString(b.desc, b);
					
					list.add(b);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		
		return list;
	}
	
	/**
	 * Same selection, distinct and ordering rules as getBuilding, reading troop stats and upkeep
	 * instead of production values, and returning null when the query fails or finds nothing.
	 */
	public ArrayList<Build> getTroop(String where) throws SQLException {

		Cursor cur = null;
		ArrayList<Build> list = null;
		
		try {
			cur = mDb.query(true, TROOP_TABLE, 
					new String[] {KEY_TYPE_ID, KEY_INDEX, KEY_NAME, 
					KEY_DESC, KEY_ICON, KEY_IMAGE, KEY_HOST, 
					KEY_REQ, KEY_FUNC, 
					KEY_COST_TIME, KEY_COST_GOLD, KEY_COST_FOOD, KEY_UNKEEP_GOLD, KEY_UNKEEP_FOOD,
					KEY_HP, KEY_CARRY,
					KEY_ATT, KEY_DEF, KEY_SPD, KEY_RANGE,
					KEY_ATT_TYPE, KEY_DEF_TYPE}, 
					where, null, null, null, KEY_INDEX, null);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		if (cur != null) {
			if (cur.moveToFirst()) {
				list = new ArrayList<Build>(cur.getCount());
				do {
					Build b = new Build();
					b.type_id = cur.getString(cur.getColumnIndex(KEY_TYPE_ID));
					b.index = cur.getInt(cur.getColumnIndex(KEY_INDEX));
					b.name = cur.getString(cur.getColumnIndex(KEY_NAME));
					b.desc = cur.getString(cur.getColumnIndex(KEY_DESC));
					b.icon_name = cur.getString(cur.getColumnIndex(KEY_ICON));
					b.image_name = cur.getString(cur.getColumnIndex(KEY_IMAGE));
					
					b.host = cur.getString(cur.getColumnIndex(KEY_HOST));
					
					b.req = cur.getString(cur.getColumnIndex(KEY_REQ));
					b.func = cur.getString(cur.getColumnIndex(KEY_FUNC));
					
					b.cost_time = cur.getInt(cur.getColumnIndex(KEY_COST_TIME));
					b.cost_gold = cur.getInt(cur.getColumnIndex(KEY_COST_GOLD));
					b.cost_food = cur.getInt(cur.getColumnIndex(KEY_COST_FOOD));
					b.unkeep_gold = cur.getInt(cur.getColumnIndex(KEY_UNKEEP_GOLD));
					b.unkeep_food = cur.getInt(cur.getColumnIndex(KEY_UNKEEP_FOOD));
					
					b.hp = cur.getInt(cur.getColumnIndex(KEY_HP));
					b.carry = cur.getInt(cur.getColumnIndex(KEY_CARRY));
					b.att = cur.getInt(cur.getColumnIndex(KEY_ATT));
					b.def = cur.getInt(cur.getColumnIndex(KEY_DEF));
					b.spd = cur.getInt(cur.getColumnIndex(KEY_SPD));
					b.range = cur.getInt(cur.getColumnIndex(KEY_RANGE));
					b.att_type = cur.getString(cur.getColumnIndex(KEY_ATT_TYPE));
					b.def_type = cur.getString(cur.getColumnIndex(KEY_DEF_TYPE));
					
					// false leaves the icon out of the ImageList cache, so each call decodes the
					// bitmap again.
					b.icon = ImageList.getInstance(mContext).getBitmap(b.icon_name, false);
					b.name = getString(b.name);
					b.desc = getString(b.desc, b);
					
					list.add(b);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		
		return list;
	}
	
	/**
	 * Reads every city row, with no filter and no ordering; returns null when the query fails or
	 * the table is empty.
	 */
	public ArrayList<City> getCity() throws SQLException {

		Cursor cur = null;
		ArrayList<City> list = null;
		
		try {
			cur = mDb.query(true, CITY_TABLE, 
					new String[] {KEY_TYPE, KEY_LEVEL, KEY_ICON, KEY_IMAGE, KEY_COLOR},
					null, null, null, null, null, null);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		if (cur != null) {
			if (cur.moveToFirst()) {
				list = new ArrayList<City>(cur.getCount());
				do {
					City b = new City();
					b.type = cur.getString(cur.getColumnIndex(KEY_TYPE));
					b.level = cur.getInt(cur.getColumnIndex(KEY_LEVEL));
					b.color = cur.getInt(cur.getColumnIndex(KEY_COLOR));
					b.icon_name = cur.getString(cur.getColumnIndex(KEY_ICON));
					b.image_name = cur.getString(cur.getColumnIndex(KEY_IMAGE));
					
					// Same ";" and ":" format as building images, but each "n:res" entry becomes
					// an Anim that keeps its order, with n as the delay; "0:f1;120:f2" gives two
					// frames with delays 0 and 120.
					b.animList = new ArrayList<Anim>();
					String[] images = b.image_name.split(";");
					for(int i=0; i<images.length; i++){
						String image = images[i];
						String[] imgData = image.split(":");
						if(imgData.length == 2)
						{
							Anim anim = new Anim(
									Integer.valueOf(imgData[0]),
									ImageList.getInstance(mContext).getBitmap(imgData[1], true),
									imgData[1]
									);
							b.animList.add(anim);
						}else if(imgData.length == 1){
							b.image = ImageList.getInstance(mContext).getBitmap(imgData[0], true);
						}
					}
					
					b.icon = ImageList.getInstance(mContext).getBitmap(b.icon_name, true);
					
					list.add(b);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		
		return list;
	}
	
	
	/**
	 * Unlike the other readers, this returns an empty list, not null, when the query fails or
	 * matches nothing, because the list starts out empty.
	 */
	public List<Build> getTech(String where, boolean loadbmp) throws SQLException {

		Cursor cur = null;
		List<Build> list = new ArrayList<Build>();
		
		try {
			// Grouped by type_id, so each type_id yields a single row even when the table has
			// several levels for it.
			cur = mDb.query(false, TECH_TABLE, 
					new String[] {TECH_INDEX, TECH_TYPE_ID, TECH_LEVEL, TECH_NAME, 
					TECH_DESC, TECH_ICON, TECH_HOST, TECH_REQ, 
					TECH_COST_TIME, TECH_COST_GOLD, TECH_COST_FOOD,
					TECH_FUNC, TECH_VALUE, TECH_COST_MP}, 
					where, null, TECH_TYPE_ID, null, TECH_INDEX, null);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		if (cur != null) {
			if (cur.moveToFirst()) {
				list = new ArrayList<Build>(cur.getCount());
				do {
					Build b = new Build();
	
					b.index = cur.getInt(cur.getColumnIndex(TECH_INDEX));
					b.type_id = cur.getString(cur.getColumnIndex(TECH_TYPE_ID));
					b.level = cur.getInt(cur.getColumnIndex(TECH_LEVEL));
					b.name = cur.getString(cur.getColumnIndex(TECH_NAME));
					b.desc = cur.getString(cur.getColumnIndex(TECH_DESC));
					b.icon_name = cur.getString(cur.getColumnIndex(TECH_ICON));
					b.host = cur.getString(cur.getColumnIndex(TECH_HOST));
					b.req = cur.getString(cur.getColumnIndex(TECH_REQ));
					b.cost_time = cur.getInt(cur.getColumnIndex(TECH_COST_TIME));
					b.cost_gold = cur.getInt(cur.getColumnIndex(TECH_COST_GOLD));
					b.cost_food = cur.getInt(cur.getColumnIndex(TECH_COST_FOOD));
					b.func = cur.getString(cur.getColumnIndex(TECH_FUNC));
					b.value = cur.getFloat(cur.getColumnIndex(TECH_VALUE));
					b.cost_mp = cur.getInt(cur.getColumnIndex(TECH_COST_MP));
					
					// With loadbmp false the icon stays null, so callers that need only numbers or
					// text skip decoding images.
					if(loadbmp)
						b.icon = ImageList.getInstance(mContext).getBitmap(b.icon_name, false);
					
					b.name = getString(b.name);
					b.desc = getString(b.desc, b);
					
					list.add(b);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		
		return list;
	}
	
	/**
	 * Same filter and ordering as the other readers, without distinct; returns null when the query
	 * fails or finds nothing.
	 */
	public ArrayList<Build> getItem(String where) throws SQLException {

		Cursor cur = null;
		ArrayList<Build> list = null;
		
		try {
			cur = mDb.query(false, ITEM_TABLE, 
					new String[] {ITEM_INDEX, ITEM_TYPE_ID, ITEM_NAME, 
					ITEM_DESC, ITEM_ICON, ITEM_HOST, ITEM_REQ, 
					ITEM_FUNC, ITEM_PRICE, ITEM_TIME}, 
					where, null, null, null, ITEM_INDEX, null);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		if (cur != null) {
			if (cur.moveToFirst()) {
				list = new ArrayList<Build>(cur.getCount());
				do {
					Build b = new Build();
	
					b.index = cur.getInt(cur.getColumnIndex(ITEM_INDEX));
					b.type_id = cur.getString(cur.getColumnIndex(ITEM_TYPE_ID));
					b.name = cur.getString(cur.getColumnIndex(ITEM_NAME));
					b.desc = cur.getString(cur.getColumnIndex(ITEM_DESC));
					b.icon_name = cur.getString(cur.getColumnIndex(ITEM_ICON));
					b.host = cur.getString(cur.getColumnIndex(ITEM_HOST));
					b.req = cur.getString(cur.getColumnIndex(ITEM_REQ));
					b.func = cur.getString(cur.getColumnIndex(ITEM_FUNC));
					b.price = cur.getInt(cur.getColumnIndex(ITEM_PRICE));
					b.time = cur.getInt(cur.getColumnIndex(ITEM_TIME));
					
					b.icon = ImageList.getInstance(mContext).getBitmap(b.icon_name, true);
					
					b.name = getString(b.name);
					b.desc = getString(b.desc, b);
					
					list.add(b);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		
		return list;
	}
	
	/**
	 * Resolves text without filling placeholders.
	 */
	public String getString(String str){
		return getString(str, null);
	}
	
	/**
	 * Turns a resource reference into localized text and, when v is given, fills %v, %l, %i and %m
	 * from that record. Text that names no string resource is returned unchanged apart from the
	 * prefixes.
	 */
	public String getString(String str, Build v)
	{
		// "@string/wall" and "wall" both become "string/wall"; text that already contains "string"
		// keeps its form.
		String ret = str.replaceFirst("@", "");
		if(!ret.contains("string"))
			ret = "string/"+ret;

		// getIdentifier returns 0 when no resource matches, in which case ret keeps the prefixed
		// text.
		int id = mContext.getResources().getIdentifier(mPackageName+":"+ret, null, null);
		if(id != 0)
			ret = mContext.getResources().getString(id);
		
		if(v != null){
			// %v shows value as a whole percentage and %i as a truncated integer, so value 0.25
			// gives "25" and "0", and value 3.7 gives "370" and "3".
			ret = ret.replace("%v", String.valueOf((int)(v.value*100)));
			ret = ret.replace("%l", String.valueOf(v.level));
			ret = ret.replace("%i", String.valueOf((int)(v.value)));
			ret = ret.replace("%m", String.valueOf(v.cost_mp));
		}
		
		return ret;
	}
	
	/**
	 * Opens game.db at DATABASE_VERSION; both callbacks have empty bodies, so the tables come only
	 * from the copied asset.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
