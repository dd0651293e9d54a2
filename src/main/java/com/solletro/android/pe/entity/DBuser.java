/*
 * Keeps game data in one SQLite file on Android, in five tables: key/value config, saved places,
 * map units, reports and messages. The constructor only builds the helper. open() must run before
 * any table method, because every read and write goes through mDb, which stays null until then;
 * close() shuts the helper's database. Read methods run a query, log and swallow any failure, then
 * copy each cursor row into a plain public-field object (Place, Report, Message, Unit), so an
 * empty collection means either no match or a failed query. Several methods splice caller-supplied
 * SQL text directly into WHERE or SET clauses.
 */
package com.solletro.android.pe.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance owns one helper and one database handle, and every method below shares that handle.
 */
public class DBuser {	
	 //////////////////////////////////////////////////////////////////
	 // DBuser - private data
	 //////////////////////////////////////////////////////////////////
	  private SQLiteDatabase mDb;
	  /**
	   * Calling getWritableDatabase() on this helper creates the file, or runs onCreate/onUpgrade,
	   * the first time it is opened.
	   */
	  private DatabaseHelper mDbHelper;
	  private final Context mContext;
	  /**
	   * Raising this number makes SQLiteOpenHelper call onUpgrade with the file's stored version.
	   * Each new upgrade step there should be keyed on oldVersion being below the new number.
	   */
	  private static final int DATABASE_VERSION = 3;
	  /**
	   * Kept as a String because SQLiteDatabase.query takes its limit as text. It caps report
	   * summaries, grouped messages, message reads and the pruning in getMessage at 100 rows.
	   */
	  public static final String QUERY_LIMIT = "100";
	  
	  ////////////////////////////////////////////////////////////////////
	  //config table
	  private static final String CONFIG_TABLE = "config";
      public static final String CFG_ID = "id";
      public static final String CFG_NAME = "name";
      public static final String CFG_VALUE = "value";
	  /**
	   * The name column is unique and case-insensitive, so "Sound" and "sound" are the same entry.
	   * setConfig's update-then-insert depends on this.
	   */
	  private static final String CREATE_MAIN_TABLE =
		"CREATE TABLE IF NOT EXISTS " + CONFIG_TABLE + " (" + 
	    CFG_ID + " integer primary key autoincrement, " + 
	    CFG_NAME + " text not null unique collate nocase, " +
	    CFG_VALUE + " text" + 
	    ");";
	  
	  ////////////////////////////////////////////////////////////////////
	  //place table
	  private static final String PLACE_TABLE = "place";
      public static final String PLA_ID = "id";
      public static final String PLA_NAME = "name";
      public static final String PLA_X = "x";
      public static final String PLA_Y = "y";
	  /**
	   * The (x, y) pair is unique, so a second place at the same coordinates is rejected and
	   * insertPlace returns -1. Names are case-insensitive but may repeat.
	   */
	  private static final String CREATE_PLACE_TABLE =
	    "CREATE TABLE IF NOT EXISTS " + PLACE_TABLE + " (" +   	    
	    PLA_ID + " integer primary key autoincrement, " +
	    PLA_NAME + " text collate nocase, " +
	    PLA_X + " integer, " +
	    PLA_Y + " integer, " +
	    "UNIQUE (`" + PLA_X + "`," + "`" + PLA_Y + "`)" + " );";
	  
	  ////////////////////////////////////////////////////////////////////
	  //map table
	  private static final String MAP_TABLE = "city";
      public static final String CITY_ID = "id";
      public static final String CITY_X = "x";
      public static final String CITY_Y = "y";
      public static final String CITY_NAME = "name";
      public static final String CITY_TYPE = "type";
      public static final String CITY_LEVEL = "level";
      public static final String CITY_STATE = "state";
      public static final String CITY_USER_ID = "user_id";
      public static final String CITY_TIMESTAMP = "time_stamp";
	  /**
	   * The id has no autoincrement and callers supply it (insertUnit does), so inserting an
	   * existing id fails. user_id defaults to 0, and time_stamp holds whatever insertUnit passes,
	   * which is a long.
	   */
	  private static final String CREATE_MAP_TABLE =
	    "CREATE TABLE IF NOT EXISTS " + MAP_TABLE + " (" +   	    
	    CITY_ID + " integer primary key, " +
	    CITY_NAME + " text, " +
	    CITY_X + " integer, " +
	    CITY_Y + " integer, " +
	    CITY_TYPE + " text, " +
	    CITY_LEVEL + " integer, " +
	    CITY_STATE + " integer, " +
	    CITY_USER_ID + " integer default 0, " +
	    CITY_TIMESTAMP + " datetime" +	    
	    ");";
	  
	  ////////////////////////////////////////////////////////////////////
	  //report table
	  public static final String KEY_SERIAL = "serial";
	  public static final String KEY_COUNT = "count";
	  
	  private static final String REPORT_TABLE = "report";
      public static final String REP_ID = "id";
      public static final String REP_RESULT = "result";
      public static final String REP_MODE = "mode";
      public static final String REP_STATE = "state";
      public static final String REP_END_TIME = "end_time";
      public static final String REP_TIME = "report_time";
      
      public static final String REP_FROM_WORLD = "from_world";
      public static final String REP_TO_WORLD = "to_world";
      public static final String REP_ATTACKER_ID = "attacker_id";
      public static final String REP_DEFENDER_ID = "defender_id";
      public static final String REP_FROM_CITY_ID = "from_city_id";
      public static final String REP_FROM_X = "from_x";
      public static final String REP_FROM_Y = "from_y";
      public static final String REP_TO_CITY_ID = "to_city_id";
      public static final String REP_TO_X = "to_x";
      public static final String REP_TO_Y = "to_y";
      
      public static final String REP_ATTACKER_TROOP_LIST = "attacker_troop_list";
      public static final String REP_DEFENDER_TROOP_LIST = "defender_troop_list";
      public static final String REP_ATTACKER_TROOP = "attacker_troop";
      public static final String REP_DEFENDER_TROOP = "defender_troop";
      public static final String REP_ROUND = "round";
      
      public static final String REP_FIELD = "field";
      public static final String REP_DETAIL = "fight_detail";
      public static final String REP_GOLD = "gold";
      public static final String REP_FOOD = "food";
      public static final String REP_REPUTATION = "reputation";
      
      public static final String REP_ATT_EXP = "att_exp";
      public static final String REP_DEF_EXP = "def_exp";
      public static final String REP_SPD_EXP = "spd_exp";
      
      public static final String REP_REWARD = "reward";
      public static final String REP_ATTACKER_NAME = "attacker_name";
      public static final String REP_FROM_CITY_NAME = "from_city_name";
      public static final String REP_DEFENDER_NAME = "defender_name";
      public static final String REP_TO_CITY_NAME = "to_city_name";
      public static final String REP_READ = "read";
      public static final String REP_TYPE = "type";
	  	  
	  /**
	   * Unlike the other tables, id is declared "long primary key" rather than "integer primary
	   * key". It is therefore a separate unique column and not SQLite's rowid. The field column is
	   * already part of this statement, so new files need no ALTER.
	   */
	  private static final String CREATE_REPORT_TABLE =
	    "CREATE TABLE IF NOT EXISTS " + REPORT_TABLE + " (" +
	    REP_ID + " long primary key, " +
	    REP_RESULT + " integer, " +
	    REP_MODE + " integer, " +
	    REP_STATE + " integer, " +
	    REP_END_TIME + " integer, " +
	    REP_TIME + " integer, " +
	    
	    REP_FROM_WORLD + " integer, " +
	    REP_TO_WORLD + " integer, " +
	    REP_ATTACKER_ID + " integer, " +
	    REP_DEFENDER_ID + " integer, " +
	    REP_FROM_CITY_ID + " integer, " +
	    REP_FROM_X + " integer, " +
	    REP_FROM_Y + " integer, " +
	    REP_TO_CITY_ID + " integer, " +
	    REP_TO_X + " integer, " +
	    REP_TO_Y + " integer, " +
	    
	    REP_ATTACKER_TROOP_LIST + " text, " +
	    REP_DEFENDER_TROOP_LIST + " text, " +
	    REP_ATTACKER_TROOP + " text, " +
	    REP_DEFENDER_TROOP + " text, " +
	    REP_ROUND + " integer, " +
	    
	    REP_FIELD + " integer default 0, " +
	    REP_DETAIL + " text, " +
	    REP_GOLD + " integer, " +
	    REP_FOOD + " integer, " +
	    REP_REPUTATION + " integer, " +
	    
	    REP_ATT_EXP + " integer, " +
	    REP_DEF_EXP + " integer, " +
	    REP_SPD_EXP + " integer, " +
	    
	    REP_REWARD + " text, " +
	    REP_ATTACKER_NAME + " text collate nocase, " +
	    REP_FROM_CITY_NAME + " text collate nocase, " +
	    REP_DEFENDER_NAME + " text collate nocase, " +
	    REP_TO_CITY_NAME + " text collate nocase, " +
	    REP_READ + " bool default false, " +
	    REP_TYPE + " integer" +
	    ");";
	  
	  /**
	   * Adds the field column that files at version 1 lack. Existing rows get 0 from the default.
	   */
	  private static final String ALTER_REPORT_TABLE =
			"ALTER TABLE " + REPORT_TABLE + " ADD COLUMN " +
			REP_FIELD + " integer default 0;";  
	  
	  /**
	   * Has no WHERE clause, so it empties the whole report table.
	   */
	  private static final String CLEAR_REPORT_TABLE =
		"DELETE FROM " + REPORT_TABLE;
	  
	  ////////////////////////////////////////////////////////////////////
	  //message table
	  private static final String MESSAGE_TABLE = "message";
      public static final String MSG_ID = "id";
      public static final String MSG_TYPE = "type";
      public static final String MSG_TIME = "time";
      public static final String MSG_NAME = "name";
      public static final String MSG_TITLE = "title";
      public static final String MSG_CONTENT = "content";
      public static final String MSG_SEND = "send";
      public static final String MSG_READ = "read";
	  /**
	   * The autoincrement id grows with each insert. send and read are flags that insertMsg writes
	   * from booleans.
	   */
	  private static final String CREATE_MESSAGE_TABLE =
	    "CREATE TABLE IF NOT EXISTS " + MESSAGE_TABLE + " (" +   	    
	    MSG_ID + " integer primary key autoincrement, " +
	    MSG_TYPE + " integer, " +
	    MSG_TIME + " integer, " +
	    MSG_NAME + " text, " +
	    MSG_TITLE + " text, " +
	    MSG_CONTENT + " text, " +
	    MSG_SEND + " bool default false, " +
	    MSG_READ + " bool default false" +
	    ");";
	  
	 ////////////////////////////////////////////////////////////////////////
	 private static class DatabaseHelper extends SQLiteOpenHelper
	 {
	    /**
	     * A null CursorFactory makes queries return the platform's default cursors.
	     */
	    DatabaseHelper(Context context, String db_name)
	    {
	      super(context, db_name, null, DATABASE_VERSION);
	    }
	    
	    @Override
	    public void onCreate(SQLiteDatabase db)
	    {
	      // Every statement uses IF NOT EXISTS, so running this on an existing file only adds the
	      // tables it is missing. onUpgrade relies on that.
	      db.execSQL(CREATE_MAIN_TABLE);
	      db.execSQL(CREATE_MAP_TABLE);
	      db.execSQL(CREATE_REPORT_TABLE);
	      db.execSQL(CREATE_PLACE_TABLE);
	      db.execSQL(CREATE_MESSAGE_TABLE);
	    }
	
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	    {        
	      // Runs first so that any table a newer version introduced exists before the steps below
	      // touch the report table.
	      onCreate(db);
	      
	      // Each step runs for a file older than its version: a file at 1 gains the column and
	      // is cleared, one at 2 is only cleared.
	      if (oldVersion < 2)
	      {
	    	db.execSQL(ALTER_REPORT_TABLE);
	    	db.setVersion(newVersion);
	      }
	      
	      if (oldVersion < 3)
	      {
	    	db.execSQL(CLEAR_REPORT_TABLE);
	    	db.setVersion(newVersion);
	      }
	    }
	  }
	 
	 
	 ////////////////////////////////////////////////////////////////////////
	 public DBuser(Context context, String db_name)
	 {
	    // No file is opened here; the database is created or upgraded only when open() calls the
	    // helper.
	    this.mContext = context;
	    this.mDbHelper = new DatabaseHelper(mContext, db_name);
	 }
	
	 //---opens the database---
	 public DBuser open() throws SQLException
	 {
	    // May throw if the file cannot be opened for writing. Returning this allows new
	    // DBuser(ctx, name).open().
	    mDb = mDbHelper.getWritableDatabase();
	    return this;
	 }
	
	 //---closes the database---
	 public void close()
	 {
	    // Closing the helper closes the database it handed out. mDb still points to that closed
	    // handle, so open() must be called again before further use.
	    if (mDbHelper != null)
	    {
	    	mDbHelper.close();
	    }
	 }
	  
	 
	 //////////////////////////////////////////////////////////////////
	 // config
	 //////////////////////////////////////////////////////////////////
	 //---set an config value---
	 public void setConfig(String name, String value)
	 {
	    // Only the value goes in at first, so the update below cannot touch the name column.
	    ContentValues content = new ContentValues();
	    content.put(CFG_VALUE, value);
	    
	    //update the existing entry
	    String where = CFG_NAME + "=?";
	    String[] args = new String[] {name};
	    // update returns the number of rows the name matched. Because of the unique nocase name,
	    // that number is 0 or 1.
	    long count = mDb.update(CONFIG_TABLE, content, where, args);	    
	    
	    // Example: on an empty table, setConfig("lang", "en") updates 0 rows, so a row lang=en is
	    // inserted. A later setConfig("LANG", "fr") matches that row through nocase and updates it
	    // in place.
	    if (count == 0)
	    {  	
	    	//insert new entry into config table
	    	content.put(CFG_NAME, name);		    
	    	mDb.insert(CONFIG_TABLE, null, content);
	    }	    
	 }
	 
	 //---get all config values---
	 public HashMap<String, String> getConfig() throws SQLException
	 {
		// If the query throws, cur stays null and an empty map is returned rather than an
		// exception.
		Cursor cur = null;
		
		try
		{
			// The unique name column already makes each row distinct, so the map gets one key per
			// stored name, spelled as it was stored.
			cur = mDb.query(true, CONFIG_TABLE, new String[] {CFG_NAME, CFG_VALUE},
					null, null, null, null, null, null);
			
		}
		catch(Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		
		//set config map
	    HashMap<String, String> configMap = new HashMap<String, String>();
	    if (cur != null)
	    {
	      // moveToFirst is false on an empty result. The loop is then skipped, but the cursor is
	      // still closed below.
	      if (cur.moveToFirst())
          {
        	do
	    	{
	    		  String key = cur.getString(cur.getColumnIndex(CFG_NAME));
	    		  String value = cur.getString(cur.getColumnIndex(CFG_VALUE));
	    		  configMap.put(key, value);
	    		
	    	}while(cur.moveToNext());
          }
	      
	      cur.close();
	    }
	    
	    return configMap;
	 }	 
	 
	 
    //////////////////////////////////////////////////////////////////
	// place
	//////////////////////////////////////////////////////////////////
	public static class Place
	{
		/**
		 * The id stays 0 for a Place that did not come from the table. delPlace treats 0 as "all
		 * places".
		 */
		public long id = 0L;
		public String name = "";
		
		public int x = 0;
		public int y = 0;
		  
	    @Override
	    public String toString()
	    {
	    	// Example: name "Home", x 3, y 4 gives "Home (3,4)".
	    	String ret = name + " (" + x + "," + y + ")";
	    	return ret;
	    }
	 }
	  
	  //---get place list---
	  public ArrayList<Place> getPlaceList() throws SQLException
	  {
		// Built before the query so that a failed query still returns an empty list rather than
		// null.
		Cursor cur = null;
		ArrayList<Place> list = new ArrayList<Place>();
		
		try
		{
			//query all places, newest first
			cur = mDb.query(true, PLACE_TABLE, new String[] {
					PLA_ID,
					PLA_NAME,
					PLA_X,
					PLA_Y
					},
					null, null, null, null, PLA_ID + " desc", null);
			
		}
		catch(Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		
		if (cur != null)
	    {
	      if (cur.moveToFirst())
          {
        	do
	    	{
	    		 Place place = new Place();
	    		 // The id is read as an int and widened into the long field.
	    		 place.id = cur.getInt(cur.getColumnIndex(PLA_ID));
	    		 place.name = cur.getString(cur.getColumnIndex(PLA_NAME));
	    		 place.x = cur.getInt(cur.getColumnIndex(PLA_X));
	    		 place.y = cur.getInt(cur.getColumnIndex(PLA_Y));	    		
	    		 list.add(place);
	    	}while(cur.moveToNext());
          }
	      
	      cur.close();
	    }
	    
	    return list;
	 }
	  
	 //---insert a place into the database---
	 public long insertPlace(String name, int x, int y)
	 {
	    // SQLite keeps name, x and y as given. A coordinate pair already present fails the unique
	    // constraint.
	    ContentValues content = new ContentValues();
	    content.put(PLA_NAME, name);
    	content.put(PLA_X, x);
    	content.put(PLA_Y, y);
	    
	    //insert new place into place table
	    long ret = mDb.insert(PLACE_TABLE, null, content);
	    return ret;
	 }
	  
	 //---update a place record---
	 public long updatePlace(long id, String name)
	 {
	    // Only the name changes; the coordinates, and therefore the unique key, stay as they were.
	    ContentValues content = new ContentValues();
	    content.put(PLA_NAME, name);	    
	    String sql = PLA_ID + "=?";
	    String[] where = new String[] {String.valueOf(id)};
	    
	    //update the place name
	    long ret = mDb.update(PLACE_TABLE, content, sql, where);
	    return ret;
	 }
	    
	 //---deletes place record---
	 public void delPlace(long id) throws SQLException
	 {
		String sql = "";
		// The id is 0 only for "delete everything", since autoincrement ids start at 1. Example:
		// delPlace(7) runs "DELETE FROM place WHERE id=7", while delPlace(0) empties the table.
		if (id != 0)
		{
			sql = "DELETE FROM " + PLACE_TABLE + " " + "WHERE " + PLA_ID + "=" + id;
		}
		else
		{
			sql = "DELETE FROM " + PLACE_TABLE;
		}
	    mDb.execSQL(sql);
	 }	 
	 
	 
	 //////////////////////////////////////////////////////////////////
	 // report
	 //////////////////////////////////////////////////////////////////
	 public static class Report
	 {
		/**
		 * FLAG_ values 1 and 2 are separate bits, so flag can hold both at once as 3. STATE_READ
		 * and STATE_UNREAD are the 1/0 values of the read column.
		 */
		public static final int FLAG_ATT_REVIVE = 1;
		public static final int FLAG_DEF_REVIVE = 2;
		public static final int STATE_READ = 1;
		public static final int STATE_UNREAD = 0;
		public int att_exp;
		public int attacker_id;
		public String attacker_name;
		public String attacker_troop;
		public String attacker_troop_list;
		/**
		 * checked, color, count, flag, title, to_army_id and to_event_id have no report column,
		 * and none of the methods here fill them.
		 */
		public boolean checked;
		public int color;
		public int count;
		public int def_exp;
		public int defender_id;
		public String defender_name;
		public String defender_troop;
		public String defender_troop_list;
		public long end_time;
		public int field;
		public String fight_detail;
		public int flag;
		public int food;
		public int from_city_id;
		public String from_city_name;
		public int from_world;
		public int from_x;
		public int from_y;
		public int gold;
		public long id;
		public int mode;
		public int read;
		public long report_time;
		public int reputation;
		public int result;
		public String reward;
		public int round;
		public int spd_exp;
		public int state;
		public String title;
		public int to_army_id;
		public int to_city_id;
		public String to_city_name;
		public int to_event_id;
		public int to_world;
		public int to_x;
		public int to_y;
		public int type;
	 }
	 
	 //---get report list---
	 public ArrayList<Report> getReportList(boolean isFight) throws SQLException
	 {
		String where = null;
		String orderby = null;
		// isFight picks between two views. The first holds rows with end_time of at least 0 and
		// state above 0, earliest end first. The second holds rows with report_time above 0,
		// newest first. Both are capped at QUERY_LIMIT.
		if (isFight)
		{
			where = REP_END_TIME + ">" + "= 0 and " + REP_STATE + ">" + "0";
			orderby = REP_END_TIME + " asc";
		}
		else
		{
			where = REP_TIME + "> 0";
			orderby = REP_TIME + " desc";
		}
		// Summary columns only. result, state, coordinates, troop strings and detail are not
		// fetched and keep their defaults in each Report.
		String[] cols = new String[] {REP_ID,
				REP_MODE,
				REP_END_TIME,
				REP_TIME,
				REP_FROM_WORLD,
				REP_TO_WORLD,
				REP_ATTACKER_ID,
				REP_DEFENDER_ID,
				REP_FROM_CITY_ID,
				REP_TO_CITY_ID,
				
				REP_ATTACKER_NAME,
				REP_FROM_CITY_NAME,
				REP_DEFENDER_NAME,
				REP_TO_CITY_NAME,
				REP_READ,
				REP_TYPE
		};
		
		Cursor cur = null;
		try
		{
			//query the report summaries
			cur = mDb.query(true, REPORT_TABLE, cols,
				where, null, null, null, orderby, QUERY_LIMIT);
			
		}
		catch(Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		
    	//set report list
		ArrayList<Report> list = new ArrayList<Report>();
	    if (cur != null)
	    {
	      if (cur.moveToFirst())
          {
        	do
	    	{
	    		Report report = new Report();
	    		  
	    		report.id = cur.getLong(cur.getColumnIndex(REP_ID));
	    		// Only the time column used by the chosen view is copied. The other time field
	    		// stays 0.
	    		if (isFight)
	    		{	    			
	    			report.end_time = cur.getLong(cur.getColumnIndex(REP_END_TIME));
	    		}
	    		else
	    		{	    			
	    			report.report_time = cur.getLong(cur.getColumnIndex(REP_TIME));
	    		}
	    		report.mode = cur.getInt(cur.getColumnIndex(REP_MODE));
	    		report.from_world = cur.getInt(cur.getColumnIndex(REP_FROM_WORLD));
	    		report.to_world = cur.getInt(cur.getColumnIndex(REP_TO_WORLD));	    		
	    		report.attacker_id = cur.getInt(cur.getColumnIndex(REP_ATTACKER_ID));
	    		report.defender_id = cur.getInt(cur.getColumnIndex(REP_DEFENDER_ID));
	    		report.from_city_id = cur.getInt(cur.getColumnIndex(REP_FROM_CITY_ID));
	    		report.to_city_id = cur.getInt(cur.getColumnIndex(REP_TO_CITY_ID));
	    		
	    		report.attacker_name = cur.getString(cur.getColumnIndex(REP_ATTACKER_NAME));
	    	    report.from_city_name = cur.getString(cur.getColumnIndex(REP_FROM_CITY_NAME));
	    	    report.defender_name = cur.getString(cur.getColumnIndex(REP_DEFENDER_NAME));
	    	    report.to_city_name = cur.getString(cur.getColumnIndex(REP_TO_CITY_NAME));
	    	    
	    	    report.read = cur.getInt(cur.getColumnIndex(REP_READ));
	    	    report.type = cur.getInt(cur.getColumnIndex(REP_TYPE));
	    	    
	    		list.add(report);
	    	}while(cur.moveToNext());
          }
	      
	      cur.close();
	    }	    
	    
	    return list;
	 }
     
	 //---get report---
	 public ArrayList<Report> getReport(String where, String orderby) throws SQLException
	 {
		// Unlike getReportList, this fetches every column. where and orderby are raw SQL text from
		// the caller.
		String[] cols = new String[] {REP_ID,
				REP_RESULT,
				REP_MODE,
				REP_STATE,
				REP_END_TIME,
				REP_TIME,
				REP_FROM_WORLD,
				REP_TO_WORLD,
				REP_ATTACKER_ID,
				REP_DEFENDER_ID,
				REP_FROM_CITY_ID,
				REP_FROM_X,
				REP_FROM_Y,
				REP_TO_CITY_ID,
				REP_TO_X,
				REP_TO_Y,
				REP_ATTACKER_TROOP_LIST,
				REP_DEFENDER_TROOP_LIST,
				REP_ATTACKER_TROOP,
				REP_DEFENDER_TROOP,
				REP_ROUND,
				REP_FIELD,
				REP_DETAIL,
				REP_GOLD,
				REP_FOOD,
				REP_REPUTATION,
				REP_ATT_EXP,
				REP_DEF_EXP,
				REP_SPD_EXP,
				REP_REWARD,
				REP_ATTACKER_NAME,
				REP_FROM_CITY_NAME,
				REP_DEFENDER_NAME,
				REP_TO_CITY_NAME,
				REP_READ,
				REP_TYPE
		};
		
		Cursor cur = null;		
		try
		{
			//query the full reports
			cur = mDb.query(true, REPORT_TABLE, cols,
				where, null, null, null, orderby, null);
			
		}
		catch(Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		
		//set report list
		ArrayList<Report> list = new ArrayList<Report>();
	    if (cur != null)
	    {
	      if (cur.moveToFirst())
          {
        	do
	    	{
	    		Report report = new Report();
	    		
	    		report.id = cur.getLong(cur.getColumnIndex(REP_ID));
	    		report.result = cur.getInt(cur.getColumnIndex(REP_RESULT));
	    		report.mode = cur.getInt(cur.getColumnIndex(REP_MODE));
	    		report.state = cur.getInt(cur.getColumnIndex(REP_STATE));
	    		report.end_time = cur.getLong(cur.getColumnIndex(REP_END_TIME));
	    		report.report_time = cur.getLong(cur.getColumnIndex(REP_TIME));	    		
	    		
	    		report.from_world = cur.getInt(cur.getColumnIndex(REP_FROM_WORLD));
	    		report.to_world = cur.getInt(cur.getColumnIndex(REP_TO_WORLD));
	    		report.attacker_id = cur.getInt(cur.getColumnIndex(REP_ATTACKER_ID));
	    		report.defender_id = cur.getInt(cur.getColumnIndex(REP_DEFENDER_ID));
	    		report.from_city_id = cur.getInt(cur.getColumnIndex(REP_FROM_CITY_ID));
	    		report.from_x = cur.getInt(cur.getColumnIndex(REP_FROM_X));
	    		report.from_y = cur.getInt(cur.getColumnIndex(REP_FROM_Y));
	    		report.to_city_id = cur.getInt(cur.getColumnIndex(REP_TO_CITY_ID));
	    		report.to_x = cur.getInt(cur.getColumnIndex(REP_TO_X));
	    		report.to_y = cur.getInt(cur.getColumnIndex(REP_TO_Y));
	    		
	    		report.attacker_troop_list = cur.getString(cur.getColumnIndex(REP_ATTACKER_TROOP_LIST));
	    		report.defender_troop_list = cur.getString(cur.getColumnIndex(REP_DEFENDER_TROOP_LIST));
	    		report.attacker_troop = cur.getString(cur.getColumnIndex(REP_ATTACKER_TROOP));
	    		report.defender_troop = cur.getString(cur.getColumnIndex(REP_DEFENDER_TROOP));
	    		report.round = cur.getInt(cur.getColumnIndex(REP_ROUND));
	    		
	    		report.field = cur.getInt(cur.getColumnIndex(REP_FIELD));
	    		report.fight_detail = cur.getString(cur.getColumnIndex(REP_DETAIL));
	    		report.gold = cur.getInt(cur.getColumnIndex(REP_GOLD));
	    		report.food = cur.getInt(cur.getColumnIndex(REP_FOOD));
	    		report.reputation = cur.getInt(cur.getColumnIndex(REP_REPUTATION));
	    		
	    		report.att_exp = cur.getInt(cur.getColumnIndex(REP_ATT_EXP));
	    		report.def_exp = cur.getInt(cur.getColumnIndex(REP_DEF_EXP));
	    		report.spd_exp = cur.getInt(cur.getColumnIndex(REP_SPD_EXP));
	    		
	    		report.reward = cur.getString(cur.getColumnIndex(REP_REWARD));
	    		report.attacker_name = cur.getString(cur.getColumnIndex(REP_ATTACKER_NAME));
	    		report.from_city_name = cur.getString(cur.getColumnIndex(REP_FROM_CITY_NAME));
	    		report.defender_name = cur.getString(cur.getColumnIndex(REP_DEFENDER_NAME));
	    		report.to_city_name = cur.getString(cur.getColumnIndex(REP_TO_CITY_NAME));
	    		report.read = cur.getInt(cur.getColumnIndex(REP_READ));
	    		report.type = cur.getInt(cur.getColumnIndex(REP_TYPE));	    		
	    		list.add(report);
	    	}while(cur.moveToNext());
          }
	      
	      cur.close();
	    }
	    
	    return list;
	 }
	 
	 //---set report---
	 public void setReport(String update, String where) throws SQLException
	 {
		// Example: setReport("read=1", "id=5") runs "UPDATE report SET read=1 WHERE id=5". An
		// empty where leaves a dangling WHERE, and execSQL then throws SQLException.
		String sql = "UPDATE " + REPORT_TABLE + " " + "SET " + update + " " + 
			"WHERE " + where;
		mDb.execSQL(sql);
	 }
	
	 //---update a report, or insert it if missing; returns the new row id or 0 if updated---
	 public long updateReport(long id, int result, int mode, int state, long end_time, long report_time, int from_world,
			 int to_world,
			 Integer attacker_id, Integer defender_id,
			 Integer from_city_id, Integer from_x, Integer from_y,
			 Integer to_city_id, Integer to_x, Integer to_y,
			 String attacker_troop_list, String defender_troop_list, String attacker_troop, String defender_troop, int round,
			 Integer field, String fight_detail, int gold, int food, int reputation,
			 int att_exp, int def_exp, int spd_exp,
			 String reward,
			 String attacker_name, String defender_name,
			 String from_city_name, String to_city_name,
			 int read, int type)
	 {
	    // The two side ids become 0 when passed null. The other Integer arguments are put as
	    // given, so a null there is stored as SQL NULL.
	    ContentValues content = new ContentValues();
	    
	    content.put(REP_RESULT, result);	    
	    content.put(REP_MODE, mode);
	    content.put(REP_STATE, state);	    
	    content.put(REP_END_TIME, end_time);
	    content.put(REP_TIME, report_time);
	    
	    content.put(REP_FROM_WORLD, from_world);
	    content.put(REP_TO_WORLD, to_world);
	    content.put(REP_ATTACKER_ID, (attacker_id != null) ? attacker_id : 0);
	    content.put(REP_DEFENDER_ID, (defender_id != null) ? defender_id : 0);
	    content.put(REP_FROM_CITY_ID, from_city_id);	    
	    content.put(REP_FROM_X, from_x);
	    content.put(REP_FROM_Y, from_y);
	    content.put(REP_TO_CITY_ID, to_city_id);
	    content.put(REP_TO_X, to_x);
	    content.put(REP_TO_Y, to_y);
	    
	    content.put(REP_ATTACKER_TROOP_LIST, attacker_troop_list);
	    content.put(REP_DEFENDER_TROOP_LIST, defender_troop_list);
	    content.put(REP_ATTACKER_TROOP, attacker_troop);
	    content.put(REP_DEFENDER_TROOP, defender_troop);
	    content.put(REP_ROUND, round);
	    
	    content.put(REP_FIELD, field);
	    content.put(REP_DETAIL, fight_detail);
	    content.put(REP_GOLD, gold);
	    content.put(REP_FOOD, food);
	    content.put(REP_REPUTATION, reputation);
	    
	    content.put(REP_ATT_EXP, att_exp);
	    content.put(REP_DEF_EXP, def_exp);
	    content.put(REP_SPD_EXP, spd_exp);
	    
	    content.put(REP_REWARD, reward);
	    content.put(REP_ATTACKER_NAME, attacker_name);
	    content.put(REP_FROM_CITY_NAME, from_city_name);
	    content.put(REP_DEFENDER_NAME, defender_name);
	    content.put(REP_TO_CITY_NAME, to_city_name);
	    content.put(REP_READ, read);
	    content.put(REP_TYPE, type);
	    
	    //write report
	    long ret = 0L;
	    // Matches on the id column, with the long written as digits. Because update reports every
	    // matched row, an existing report is overwritten whether or not its values differ.
	    long count = mDb.update(REPORT_TABLE, content, REP_ID + "=" + id, null);
	    // Only when no row has this id is the id added and the row inserted. insert then returns
	    // SQLite's rowid, which for this table is separate from the id column, or -1 on failure.
	    if (count == 0)
	    {	    	
	    	content.put(REP_ID, id);
		    ret = mDb.insert(REPORT_TABLE, null, content);
	    }
	    return ret;
	 }
	  
	 //---deletes report---
	 public void delReport(String where) throws SQLException
	 {
		// where is caller-supplied SQL; an empty string leaves a dangling WHERE and the statement
		// throws.
		String sql = "DELETE FROM " + REPORT_TABLE + " " + "WHERE " + where;
	    mDb.execSQL(sql);
	 }

	 
	//////////////////////////////////////////////////////////////////
	// message
	//////////////////////////////////////////////////////////////////
	public static class Message
	{
		public long id = 0L;
		/**
		 * count is filled only by getMessageList, where it is the group size. Messages from
		 * getMessage keep 0.
		 */
		public int count;
		public int type = 0;
		public long time = 0L;
		public String name = "";
		public String title = "";
		public String content = "";
		public int send = 0;
		public int read = 0;
		public long userId = 0L;
		  
	    @Override
	    public String toString()
	    {
	    	String ret = name;
	    	// Example: name "Support" with count 3 gives "Support (3)"; with count 1 it is just
	    	// "Support".
	    	if (count > 1)
	    	{
	    		ret += " (" + count + ")";
	    	}
	    	
	    	return ret;
	    }
	}	 
	
	 //---get message list, grouped by type and name---
	 public ArrayList<Message> getMessageList(String where) throws SQLException
	 {
		// One row per (type, name) group. time becomes the group's latest time, and read becomes
		// the group's minimum, so with 0/1 flags a group reads 0 when any of its messages is
		// unread. SQLite takes send, title and content from one row of the group, and with both
		// max() and min() in the query, which row is not fixed.
		String[] cols = new String[] {"count(*) as count",
				MSG_TYPE,
				MSG_SEND,
				"max(" + MSG_TIME + ") as " + MSG_TIME,
				MSG_NAME,
				MSG_TITLE,
				MSG_CONTENT,
				"min(" + MSG_READ + ") as " + MSG_READ
		};
		String groupby = MSG_TYPE + "," + MSG_NAME;
		// Sorts on the aliased max(time), so the group with the latest message comes first. At
		// most QUERY_LIMIT groups are returned.
		String orderby = MSG_TIME + " desc";
		
		Cursor cur = null;
		try
		{
			cur = mDb.query(true, MESSAGE_TABLE, cols, where, null, groupby, null, orderby, QUERY_LIMIT);
		}
		catch(Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		
		//set message list
		ArrayList<Message> list = new ArrayList<Message>();				
	    if (cur != null)
	    {
	      if (cur.moveToFirst())
          {        	
	    	do
	    	{
	    		 Message msg = new Message();
	    		 // Matches the "count" alias given to count(*) above.
	    		 msg.count = cur.getInt(cur.getColumnIndex("count"));
	    		 msg.type = cur.getInt(cur.getColumnIndex(MSG_TYPE));
	    		 msg.send = cur.getInt(cur.getColumnIndex(MSG_SEND));
	    		 msg.time = cur.getLong(cur.getColumnIndex(MSG_TIME));
	    		 msg.name = cur.getString(cur.getColumnIndex(MSG_NAME));
	    		 msg.title = cur.getString(cur.getColumnIndex(MSG_TITLE));
	    		 msg.content = cur.getString(cur.getColumnIndex(MSG_CONTENT));	    			    		  
	    		 msg.read = cur.getInt(cur.getColumnIndex(MSG_READ));
	    		 list.add(msg);
	    	}while(cur.moveToNext());
          }	      
	      cur.close();
	    }
	    
	    return list;
	 }
	 	 
     //---get message---
	 public ArrayList<Message> getMessage(String where, boolean limit) throws SQLException
	 {
		Cursor cur = null; 
		try
		{
			// Pruning runs before the read, inside the same try. If the delete throws, the query
			// is skipped too and an empty list is returned.
			if (limit)
			{
				//limit storage: keep only the newest matching messages
				String delsql = "DELETE FROM " + MESSAGE_TABLE + 
					" WHERE " + MSG_ID + " NOT IN" +
					" (SELECT " + MSG_ID +
					" FROM " + MESSAGE_TABLE +
					" WHERE " + where +
					" ORDER BY " + MSG_TIME + " desc" +
					" LIMIT " + QUERY_LIMIT + ")" +
					" and " + where;				
					mDb.execSQL(delsql);
			}
			
			// Fetches the newest QUERY_LIMIT matches in descending time order.
			cur = mDb.query(true, MESSAGE_TABLE,
				new String[] {MSG_ID, MSG_TYPE, MSG_TIME, MSG_NAME, MSG_TITLE, MSG_CONTENT, MSG_SEND, MSG_READ},
				where, null, null, null, MSG_TIME + " desc", QUERY_LIMIT);
		}
		catch(Exception e)
		{
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		
		//set message list, oldest first
		ArrayList<Message> list = new ArrayList<Message>();
	    if (cur != null)
	    {
	      // Walking from the last row back to the first turns the descending query into an
	      // oldest-first list.
	      if (cur.moveToLast())
          {        	
	    	do
	    	{
	    		 Message msg = new Message();
	    		 msg.id = cur.getLong(cur.getColumnIndex(MSG_ID));
	    		 msg.type = cur.getInt(cur.getColumnIndex(MSG_TYPE));	    		
	    		 msg.time = cur.getLong(cur.getColumnIndex(MSG_TIME));
	    		 msg.name = cur.getString(cur.getColumnIndex(MSG_NAME));
	    		 msg.title = cur.getString(cur.getColumnIndex(MSG_TITLE));
	    		 msg.content = cur.getString(cur.getColumnIndex(MSG_CONTENT));
	    		 msg.send = cur.getInt(cur.getColumnIndex(MSG_SEND));
	    		 msg.read = cur.getInt(cur.getColumnIndex(MSG_READ));
	    		 list.add(msg);
	    	}while(cur.moveToPrevious());
          }
	      
	      cur.close();
	    }
	    
	    return list;
	 }
	
	 //---insert a message into the database---
	 public long insertMsg(int type, long time, String name, String title, String content, boolean send, boolean read)
	 {
	    // ContentValues stores the two booleans as 1 and 0, which is what getMessageList's
	    // min(read) compares.
	    ContentValues content_val = new ContentValues();
	    content_val.put(MSG_TYPE, type);
	    content_val.put(MSG_TIME, time);
	    content_val.put(MSG_NAME, name);
	    content_val.put(MSG_TITLE, title);
	    content_val.put(MSG_CONTENT, content);
	    content_val.put(MSG_SEND, send);
	    content_val.put(MSG_READ, read);
	    
	    //insert new message into message table
	    long ret = mDb.insert(MESSAGE_TABLE, null, content_val);
	    return ret;
	 }
	 
	 //---set message---
	 public void setMessage(String update, String where) throws SQLException
	 {
		// Same pattern as setReport. Both update and where are raw SQL, and an empty where makes
		// execSQL throw.
		String sql = "UPDATE " + MESSAGE_TABLE + " " + "SET " + update + " " + 
			"WHERE " + where;
		mDb.execSQL(sql);
	 }
	  
	 //---deletes message---
	 public void delMessage(String where) throws SQLException
	 {
		// Deletes every message that matches the caller's where clause.
		String sql = "DELETE FROM " + MESSAGE_TABLE + " " + "WHERE " + where;
	    mDb.execSQL(sql);
	 }
	  
	  
	//////////////////////////////////////////////////////////////////
	// Unit
	//////////////////////////////////////////////////////////////////
	public static class Unit
	{
		public long id = 0L;
		public String type = "";
		public String name = "";
		  
		public int x = 0;
		public int y = 0;
		  
		public int level = 0;
		public int state = 0;
		/**
		 * Holds the user_id column, which is 0 when the unit was stored without a user.
		 */
		public long userId = 0L;
		public long time = 0L;
	}
	  
	  //---get unit list---
	  public ArrayList<Unit> getUnitList(String where) throws SQLException
	  {
	    Cursor cur = null;		
	    try
		{
	      //query the matching units
	      cur = mDb.query(true, MAP_TABLE, new String[] {
			  CITY_ID,
			  CITY_NAME,
			  CITY_X,
			  CITY_Y,
			  CITY_TYPE,
			  CITY_LEVEL,
			  CITY_STATE,
			  CITY_USER_ID,
			  CITY_TIMESTAMP
			 },
			 where, null, null, null, null, null);
		}
	    catch(Exception e)
		{
	      Log.e("P", e.toString());
	      e.printStackTrace();
		}
		
		//set unit list
		ArrayList<Unit> list = new ArrayList<Unit>();
		if (cur != null)
		{
	      if (cur.moveToFirst())
	      {
	    	do
	    	{
		      Unit unit = new Unit();
		      // The id is read as an int and widened into the long field.
		      unit.id = cur.getInt(cur.getColumnIndex(CITY_ID));
		      unit.type = cur.getString(cur.getColumnIndex(CITY_TYPE));
			  unit.name = cur.getString(cur.getColumnIndex(CITY_NAME));
			  unit.x = cur.getInt(cur.getColumnIndex(CITY_X));
			  unit.y = cur.getInt(cur.getColumnIndex(CITY_Y));
			  unit.level = cur.getInt(cur.getColumnIndex(CITY_LEVEL));
			  unit.state = cur.getInt(cur.getColumnIndex(CITY_STATE));
			  unit.userId = cur.getLong(cur.getColumnIndex(CITY_USER_ID));
			  unit.time = cur.getLong(cur.getColumnIndex(CITY_TIMESTAMP));		      
			  list.add(unit);		      
		    }while(cur.moveToNext());
	      }		  
	      cur.close();
	    }
		  
	    return list;
	  }
	
	  //---insert a unit into the database---
	  public long insertUnit(long id, String type, String name,
			int x, int y, int level, int state, Integer userId, long time)
	  {
	    ContentValues content_val = new ContentValues();		    		    
	    // The caller's id becomes the integer primary key, so on success insert returns this same
	    // id. If the id already exists, the insert fails, returns -1, and the existing row stays
	    // as it was.
	    content_val.put(CITY_ID, id);
	    content_val.put(CITY_TYPE, type);
	    content_val.put(CITY_NAME, name);
	    content_val.put(CITY_X, x);
	    content_val.put(CITY_Y, y);
	    content_val.put(CITY_LEVEL, level);
	    content_val.put(CITY_STATE, state);
	    // A null userId is stored as 0, matching the column default.
	    content_val.put(CITY_USER_ID, (userId == null) ? 0 : userId);
	    content_val.put(CITY_TIMESTAMP, time);
	    
	    //insert new unit into map table
	    long ret = mDb.insert(MAP_TABLE, null, content_val);
	    return ret;
	  }
	  
	  //---deletes unit---
	  public void delUnit(String where) throws SQLException
	  {
		// Deletes units matching the caller's where clause; an empty string leaves a dangling
		// WHERE, and the statement throws.
		String sql = "DELETE FROM " + MAP_TABLE + " " +  "WHERE " + where;
	    mDb.execSQL(sql);
	  }
}
