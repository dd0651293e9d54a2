/*
 * Applies a decoded server reply to the shared UserEntity singleton and then asks the UI to
 * redraw. recvPacket receives the request map that was sent and the result map that came back. It
 * handles ERR, CHAR, RC and C first, then walks every key of the result and hands each recognised
 * one to a process method, and stores UC last. Most handlers store their payload on UserEntity and
 * call MessageSend.sendRefresh. Some also queue follow-up requests through PacketSend (getCity,
 * getFight, getTech) or rebuild MapList tiles while holding a lock on the map's mObj. An exception
 * in one handler is logged, and the remaining keys are still processed.
 */
package com.solletro.android.pe.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.JSON;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class PacketRecv {

	/**
	 * Every handler writes into this singleton, so the UI reads the results from it rather than
	 * from return values.
	 */
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private final Context mContext;
	private final PacketSend mPacketSend;
	/**
	 * Starts with a MessageSend built on a null handler and is swapped out by setHandler, so calls
	 * made before setHandler go to that handler-less instance.
	 */
	private MessageSend mMessage = null;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;

	/**
	 * If creating the player or fetching the vibrator throws, the exception is only logged, and
	 * one or both fields may stay null; soundNotify catches whatever that causes.
	 */
	public PacketRecv(EventQueue recvQueue, Context context, PacketSend packetSend) {
		this.mContext = context;
		this.mPacketSend = packetSend;
		this.mMessage = new MessageSend(null);
		
		try
		{
			mMediaPlayer = MediaPlayer.create( context, R.raw.notify);
			mMediaPlayer.setLooping(false);			
			mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		catch( Exception e )
		{
			Log.e("P", e.toString());
    		e.printStackTrace();
		}
	}
	
	public void soundNotify()
	{
		// Both preferences default to false, so neither a sound nor a vibration happens until the
		// user turns it on.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final boolean en_sound = prefs.getBoolean("PREF_NOTIFY_SOUND", false);
		final boolean en_vibrate = prefs.getBoolean("PREF_NOTIFY_VIBRATE", false);
		
		try
		{
			if( en_sound )
			{
				mMediaPlayer.start();
			}			
			if( en_vibrate )
			{
				mVibrator.vibrate(500);
			}
		}
		catch( Exception e )
		{
			Log.e("P", e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole MessageSend rather than updating it, so any later UI message goes through
	 * the new handler.
	 */
	public void setHandler(Handler handler) {
		mMessage = new MessageSend(handler);
	}

	/**
	 * Called with the request and its decoded reply; several handlers read parameters from the
	 * request (OP, CID, CH, KEY, and the PT list) because the reply alone does not carry them. ret
	 * starts false and is set false again when a handler throws.
	 */
	@SuppressWarnings("unchecked")
	public boolean recvPacket(Map<String, Object> send, Map<String, Object> result) {

		boolean ret = false;
		
		// Errors are handled before any data key, so a code such as the one that triggers
		// processError's queue clear takes effect before the rest of the reply is applied.
		if( result.containsKey("ERR") )
		{
			try
			{
				processError(result.get("ERR"));
			}
			catch( Exception e)
			{
				Log.e("P", e.toString());
	    		e.printStackTrace();
			}
		}
		
		// CHAR is applied before the key loop because BU reads GCID from mChar and the fight
		// handlers compare IDs against mChar.
		if( result.containsKey("CHAR") )
		{
			processCharInfo((String)send.get("OP"),((Map<String, Object>) result.get("CHAR")) );
		}		
		
		// RC sets mCityLayout, and processBuilding uses it to pick the city map, so RC must run
		// before BU in the loop below.
		if( result.containsKey("RC") )
		{
			Map<String, Object> resource = (Map<String, Object>)result.get("RC");
			processResource(resource);
		}
		
		if( result.containsKey("C") )
		{
			mUserEntity.mCursor = (String)result.get("C");
		}
		
		// Each key gets its own try block, so a cast failure or missing field under one key only
		// logs and lets the following keys run.
		Set<String> set = result.keySet();

		for (String key : set) {
			try {
				if (key.equals("CITY")) {
					processCityList((List<Object>) result.get(key));
				} 
				else if (key.equals("PT")) {
					processMap((List<Object>) send.get(key),(List<Object>)result.get(key));
				} 
				else if (key.equals("AD")) {
					processAd( (String)result.get(key) );
				}
				else if (key.equals("BU")) {
					// The city id comes from the request's CID, not the reply, because the
					// building list itself does not say which city it belongs to.
					processBuilding(((Number)send.get("CID")).longValue(), (List<Object>) result.get(key));
				}
				else if (key.equals("EB")) {
					processEventBuild( (List<Object>) result.get(key));
				} 
				else if (key.equals("ET")) {
					processEventRecruit( (List<Object>) result.get(key));
				} 
				else if (key.equals("FA")) {
					// Overloads are chosen by the cast: FA, FAL and FRL carry lists (second flag
					// means report list, third means active), while FI and FC below carry one map
					// each, with the second flag meaning a fight record to store.
					processFightReport( (List<Object>) result.get(key), false, true);
				} 
				else if (key.equals("FAL")) {
					processFightReport( (List<Object>) result.get(key), false,false);
				} 
				else if (key.equals("FRL")) {
					processFightReport( (List<Object>) result.get(key), true, false);
				} 
				else if (key.equals("FI")) {
					processFightReport( (Map<String,Object>) result.get("FI"), true, false);
					mMessage.sendRefresh();
				} 
				else if (key.equals("FC")) {
					processFightReport( (Map<String,Object>) result.get(key), true, true);
					mMessage.sendRefresh();
				} 
				else if (key.equals("AR")) {
					processTroop((List<Object>) result.get(key));
				} 
				else if (key.equals("MR")) {
					// The mail channel comes from the request's CH, and the cursor is read
					// straight from this reply's C.
					processMessageList(((Integer)send.get("CH")), (List<Object>) result.get(key),((String)result.get("C") ));
				} 
				else if (key.equals("TE")) {
					processTech((List<Object>) result.get(key));
				}
				else if (key.equals("ER")) {
					processEventResearch((List<Object>) result.get(key));
				}
				else if (key.equals("MU")) {
					processUser((Map<String, Object>)result.get(key));
				}
				else if (key.equals("SHOP")) {
					processShop((List<Object>) result.get(key));
				}
				else if (key.equals("POINT")) {
					processPoint((Integer)result.get(key));
				}
				else if (key.equals("TOKEN")) {
					processToken((Integer)result.get(key));
				}
				else if (key.equals("ITEM")) {
					processItem((List<Object>) result.get(key));
				}
				else if (key.equals("TOP")) {
					processTop(((String)send.get("KEY")),(List<Object>)result.get(key));
				}
				else if (key.equals("UR")) {
					processFriend((String)result.get(key));
				}
				else if (key.equals("A_U")) {
					processAdminUser((Map<String,Object>)result.get(key));
				}
				else if (key.equals("A_R")) {
					processAdminRecord((Map<String,Object>)result.get(key));
				}
				else if (key.equals("A_C")) {
					processAdminCity((List<Object>) result.get(key));
				}
				else if (key.equals("POLLS")) {
					processPollList((List<Object>)result.get(key));
				}
				else if (key.equals("GL")) {
					processGroupList((List<Object>)result.get(key));
				}
				else if (key.equals("GM")) {
					processGroupMember(result.get(key));
				}
				else if (key.equals("GV")) {
					processGroupView((Map<String, Object>)result.get(key));
				}
				else if (key.equals("SML")) {
					processMarketList((List<Object>)result.get(key));
				}
				else if (key.equals("SM")) {
					processMarketInfo((Map<String, Object>)result.get(key));
				}
				else if (key.equals("ST")) {
					processTradeList((List<Object>)result.get(key));
				}
				else if (key.equals("SU")) {
					processStockUser((Map<String, Object>)result.get(key));
				}
				else if (key.equals("SB")) {
					processStockBuy((Map<String, Object>)result.get(key));
				}
				else if (key.equals("SS")) {
					processStockSell((Map<String, Object>)result.get(key));
				}
				else if (key.equals("UM")) {
					processUserMark((List<Object>) result.get(key));
				}
			} catch (Exception e) {
				Log.e("P", e.toString());
	    		e.printStackTrace();
				ret = false;
			}
		}
		
		// UC is stored only after every other key has been handled.
		if( result.containsKey("UC") )
		{
			try {
				processHandShake((String)result.get("UC"));
			} catch (Exception e) {
				Log.e("P", e.toString());
	    		e.printStackTrace();
			}
		}

		return ret;
	}
	
	public boolean processHandShake( String context )
	{
		mUserEntity.mUserContext = context;
		return true;
	}

	public boolean processAd( String ad )
	{
		mUserEntity.mAd = ad;
		return true;
	}
	
	/**
	 * Accepts either a map with C (code), T (title) and D (text), or a bare string, which becomes
	 * code 0 with an empty title. This overload always returns false.
	 */
	@SuppressWarnings("unchecked")
	private boolean processError( Object obj ) {
		
		if( obj instanceof Map )
		{
			Map<String, Object> map = (Map<String, Object>)obj;
			Integer err = (Integer)map.get("C");
			String title = (String)map.get("T");
			String error = (String)map.get("D");
			processError(error, err, title );
		}
		else
		{
			processError((String)obj, 0, "");
		}
		
		return false;
	}
	
	private boolean processError(String error, Integer err, String title) {
		
		// For code 10, the pending send queue is cleared and the register layout is shown.
		if( err != null )
		{
			if (err.intValue() == 10) {
				mPacketSend.clear();
				mMessage.sendView(R.layout.register, true);
			}
		}
		
		if( err != null )
		{
			// Code 11 stores the text as mConfirm and opens an input prompt with the character's
			// NA, then returns early, so no alert or toast follows.
			if( err.intValue() == 11 )
			{
				mUserEntity.mConfirm = error;
				mMessage.sendInput(error, (String)mUserEntity.mChar.get("NA"));
				return true;
			}
		}
		
		if( err != null )
		{
			// Codes 21 and 22 only raise the new-report or new-mail flag and play the
			// notification, and then fall through to show the text if there is any.
			if( err.intValue() == 21 )
			{
				mUserEntity.mNewReport = true;
				soundNotify();
			}
		}
		
		if( err != null )
		{
			if( err.intValue() == 22 )
			{
				mUserEntity.mNewMail = true;
				soundNotify();
			}
		}
		
		if (error != null) {

			// Outside the game, a titled error becomes an alert; in game, or with no title, it
			// becomes a toast. A bare-string error has the non-null title "", so before login it
			// still shows as an alert.
			if (title != null && !mUserEntity.mInGame) {
				mMessage.sendAlert(title, error);
			} else {
				mMessage.sendToast(error);
			}
		}

		return true;
	}

	/**
	 * Replaces the whole character map and resets mMarkList to null, so marks must be fetched
	 * again after each CHAR.
	 */
	public boolean processCharInfo(String cmd, Map<String, Object> char_info) {

		mUserEntity.mChar = char_info;

		// An IN operation clears the send queue, dropping whatever was queued before this
		// character arrived.
		if (cmd != null && cmd.equals("IN")) {
			mPacketSend.clear();
		}

		Number city_id = (Number) char_info.get("CID");

		// A missing or zero CID keeps the current mCityId instead of wiping it.
		if( city_id != null  )
		{
			if( city_id.longValue() != 0 )
			{
				mUserEntity.mCityId = city_id.longValue();
			}
		}
		
		mUserEntity.mPoint = (Integer)char_info.get("PT");
		mUserEntity.mWorld = (Integer)char_info.get("WO");
		mUserEntity.mLoginTime = System.currentTimeMillis();
		
		mUserEntity.mMarkList = null;
		
		mMessage.sendRefresh();
		
		return true;
	}

	/**
	 * Stores the list, then looks up the layout of the current city. If no city is chosen yet
	 * (mCityId 0), the first entry becomes current.
	 */
	@SuppressWarnings("unchecked")
	public boolean processCityList(List<Object> city_list) {

		mUserEntity.mCityList = city_list;
		
		// refresh starts as 1 and is set to null when a city is picked here or when the game view
		// is first entered, and it is then passed on to getCity.
		Integer refresh = 1;
		int size = city_list.size();

		for (int i = 0; i < size; i++) {
			Map<String, Object> city = (Map<String, Object>) city_list.get(i);

			Integer cid = (Integer) city.get("CID");

			if( mUserEntity.mCityId == 0 )
			{
				mUserEntity.mCityId = cid.intValue();
				refresh = null;
			}
			
			// The loop stops at the first match, so only the matching city's CL becomes
			// mCityLayout; with no match, the layout is left unchanged.
			if (mUserEntity.mCityId == cid.intValue()) {
				
				mUserEntity.mCityLayout = (Integer)city.get("CL");
				break;
			}
		}
		
		// The first city list after login flips mInGame and switches to the city layout; later
		// lists only fetch the city again.
		if( !mUserEntity.mInGame )
		{
			mUserEntity.mInGame = true;
			mMessage.sendView(R.layout.city, true);
			refresh = null;
		}
		
		mPacketSend.getCity(mUserEntity.mCityId, 0, refresh );

		mMessage.sendRefresh();
		return true;
	}

	/**
	 * The request list holds the X/Y block coordinates that were asked for, and res_list holds one
	 * answer per block in the same order.
	 */
	@SuppressWarnings("unchecked")
	public boolean processMap( List<Object> req_list, List<Object> res_list ) {

		// The world map is chosen by mWorld, which processCharInfo sets from the character's WO.
		MapList.MapTile map = MapList.getInstance(null).mWorld.get(mUserEntity.mWorld);

		int req_size = req_list.size();
		int res_size = res_list.size();

		// Replies are matched to requests by index, so a size mismatch drops the whole reply
		// without redrawing.
		if (req_size != res_size) {
			return false;
		}
		
		if( map != null )
		{
			// The lock on mObj keeps readers of the tile store from seeing a block that is half
			// cleared and half refilled.
			synchronized( map.mObj )
			{
				for (int i = 0; i < req_size; i++) {

					Map<String, Object> req = (Map<String, Object>) req_list
							.get(i);
					Point p = new Point(((Integer)req.get("X")).intValue(), ((Integer)req.get("Y")).intValue());
		
					Map<String, Object> res = (Map<String, Object>) res_list.get(i);
					
					if (res.containsKey("MAP")) {
						List<Object> map_list = (List<Object>) res.get("MAP");
		
						int map_size = map_list.size();
		
						// each requested block covers 10 x 10 tiles
						int x = p.x * UserEntity.SIZE_BLOCK;
						int y = p.y * UserEntity.SIZE_BLOCK;
						
						// An empty MAP list leaves the block's old tiles in place; only a
						// non-empty list clears and rebuilds it. For block (2,3), the cleared area
						// starts at (2*SIZE_BLOCK, 3*SIZE_BLOCK).
						if( map_size > 0 )
						{
							map.clearObj(x, y, x + UserEntity.SIZE_BLOCK, y + UserEntity.SIZE_BLOCK);
							
							for (int j = 0; j < map_size; j++) {
		
								Map<String, Object> cell = (Map<String, Object>) map_list.get(j);
								
								String type = (String)cell.get("T");
								String name = (String)cell.get("NA");
								
								// fix contents
								if( name.length() > 0 && name.charAt(0) == '@' )
								{
									name = mUserEntity.getString(name);
									cell.put("NA", name);
									// The resolved name is kept in the cell for detail views,
									// while the tile itself gets an empty label.
									name = "";
								}
								
								// Cells without a CID get no tile at all.
								Number cid = (Number)cell.get("CID");
								if( cid != null )
								{
									byte level = ((Integer)cell.get("L")).byteValue();
									DBhelper.City data = mUserEntity.getGameCity(type, level);
									
									if( data != null )
									{
										// When the city data's type is empty or starts with '@',
										// the tile is drawn at level 0.
										if( data.type.length() <= 0 || data.type.charAt(0) == '@' )
										{
											level = 0;
										}
										
										MapList.Tile tile = new MapList.Tile(cid.longValue(), type, name, data.animList,  ((Integer)cell.get("X")).intValue(), ((Integer)cell.get("Y")).intValue(), level );
										
										if( data.animList != null && data.animList.size() > 0 )
										{
											// Gives each animated tile a random starting frame in
											// 0..size-1; for example, a list of 4 and a random
											// value of 0.6237 give 623 % 4 = 3.
											tile.mIndex= ((int)(Math.random()*1000))%data.animList.size();
										}
										else if( data.image != null )
										{
											tile.mImage = data.image;
										}
		
										tile.mEntity = cell;
										// The raw cell is attached so a tap can show its fields,
										// and highlighting depends on the possibly reset level.
										tile.mHighlight = mUserEntity.checkHighlight(level, type);
										map.setObj(tile.x, tile.y, tile, false );
									}
								}
							}
						}
					}
				}
			}
		}
		
		mMessage.sendRefresh();
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean processResource(Map<String, Object> resource) {
		mUserEntity.mResource = resource;
		
		mUserEntity.mResourceTime = System.currentTimeMillis();
		
		mUserEntity.mCityLayout = (Integer)resource.get("CL");
		mMessage.sendRefresh();
		return true;
	}

	/**
	 * Rebuilds the city map from scratch on every building list, so buildings that have been
	 * removed disappear.
	 */
	@SuppressWarnings("unchecked")
	public boolean processBuilding(long cid, List<Object> building_list) {

		MapList.MapTile map = MapList.getInstance(this.mContext.getApplicationContext()).mCity.get(mUserEntity.mCityLayout);
		
		// Needs mChar from a prior CHAR; a missing GCID throws here, and recvPacket then logs it
		// and moves on.
		long gcid = ((Number)mUserEntity.mChar.get("GCID")).longValue();
		
		mUserEntity.mCityId = cid;
		mUserEntity.mBuilding = building_list;
		// If mCityLayout names no known map, only mCityId and mBuilding are updated, but the
		// research refresh and redraw still run.
		if( map != null )
		{
			synchronized (map.mObj) {
				map.clearObj();
				map.replaceMap(2, -2, 0);
				map.replaceMap(-3, 3, 0);

				// This third replacement runs only when the shown city is not the GCID city and
				// GCID is not 0.
				if( cid != gcid && gcid != 0 )
				{
					map.replaceMap(3, -3, 0);
				}
				
				int size = building_list.size();
				for (int i = 0; i < size; i++) {
					Map<String, Object> building = (Map<String, Object>) building_list.get(i);
	
					int x = (Integer)building.get("X");
					int y = (Integer)building.get("Y");
					
					// Buildings outside the map's width or height are skipped, not clamped.
					if (x < 0 || x >= map.mWidth || y < 0 || y >= map.mHeight) {
						continue;
					}
					
					// Looks up the definition at level 1 or higher, so a building at L=0 is drawn
					// with its level 1 data.
					DBhelper.Build data = mUserEntity.getGameBuilding((String)building.get("T"), Math.max(((Integer)building.get("L")).intValue(), 1) );
	
					if (data != null) 
					{
						// A building whose func contains "l" makes replaceMap use L+1; for
						// example, L=3 passes 4.
						if( data.func.contains("l" ))
						{
							map.replaceMap(-2, 2, ((Integer)building.get("L")).intValue()+1);
						}
						
						// A single image becomes one tile at X/Y. Otherwise each entry of
						// imageList replaces the map objects keyed by its id.
						if (data.image != null) 
						{
							MapList.Tile tile = new MapList.Tile(((Integer)building.get("BID")).intValue(), (String)building.get("T"), String.valueOf(building.get("L")), data.image, x, y, null, 70 );
							
							map.setObj(x, y, tile, true );
						}
						else
						{
							Iterator<Integer> it = data.imageList.keySet().iterator();
	
							while (it.hasNext()) 
							{
								Integer id = it.next();
								
								Integer bid = (Integer) building.get("BID");
								map.replaceObj(id, bid, (String)building.get("T"), String.valueOf(building.get("L")), data.imageList.get(id) );
							}
						}
						
						// The display name is written back into the building map, which mBuilding
						// also holds.
						building.put("NA", data.name);
					}
				}
			}
		}
		
		// Research positions depend on building positions, so they are recomputed after the map
		// changes.
		refreshResearch();
		
		mMessage.sendRefresh();
		return true;
	}

	@SuppressWarnings("unchecked")
	public void processEventBuild( List<Object> event_build ) {
		mUserEntity.mEventBuild = event_build;
		
		mUserEntity.mEventBuildTime = System.currentTimeMillis();

		// mEventList is rebuilt with one point per event, in list order.
		mUserEntity.mEventList.clear();
		int size = event_build.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> event = (Map<String, Object>) event_build.get(i);
			Point point = new Point(((Integer)event.get("X")).intValue(), ((Integer)event.get("Y")).intValue());
			mUserEntity.mEventList.add(point);
			
			// Each event with TR asks for the city again, passing TR, so the view can be refreshed
			// when that event ends.
			if(event.containsKey("TR") )
			{
				int refresh = ((Integer)event.get("TR")).intValue();
				mPacketSend.getCity(mUserEntity.mCityId, refresh);
			}
		}
		
		mMessage.sendRefresh();
	}

	/**
	 * Rebuilds the recruit queue per building. Entries for one building run back to back, so only
	 * the first uses TR and later ones add TT to the previous end.
	 */
	@SuppressWarnings("unchecked")
	public boolean processEventRecruit( List<Object> event_recruit) {
		
		// Holds the running end time per BID for this packet only.
		SortedMap<Integer,Long> end_times = new TreeMap<Integer, Long>();
		int event_size = event_recruit.size();

		// Both recruit maps are cleared and refilled under one lock, so readers never see them
		// half rebuilt.
		synchronized (mUserEntity.mRecruitEvent) {

			mUserEntity.mRecruitEvent.clear();
			mUserEntity.mRecruitInBuilding.clear();
			
			for (int i = 0; i < event_size; i++) {

				Map<String, Object> recruit = (Map<String, Object>) event_recruit.get(i);

				int building = (Integer)recruit.get("BID");
				
				SortedMap<Number,Map<String,Object> > event = mUserEntity.mRecruitEvent.get(building);

				Long end_time = end_times.get(building);

				// For example, with TR=30 and then TT=20 for the same BID, the first entry ends at
				// now+30000 ms and the second at now+50000 ms.
				if (end_time == null) {
					end_time = new Long(System.currentTimeMillis() + ((Number)recruit.get("TR")).longValue() * 1000);
					event = null;
				} else {
					end_time = new Long(end_time.longValue() + (Integer)recruit.get("TT") * 1000);
				}

				end_times.put(building, end_time);

				DBhelper.Build info = mUserEntity.getGameTroop((String)recruit.get("T"));
				if (info != null) {
					recruit.put("NAME", info.name + " * " + recruit.get("N"));
					recruit.put("ICON", R.drawable.icon_training);
				}

				recruit.put("TIME", end_time);
				
				// A new sorted map is created the first time a BID appears; entries inside it are
				// keyed and ordered by EID.
				if( event == null )
				{
					event = new TreeMap<Number, Map<String,Object>>();
					mUserEntity.mRecruitEvent.put((Integer)recruit.get("BID"), event);
				}
				
				event.put((Number)recruit.get("EID"), recruit);

				// Only entries carrying TR schedule a city refresh and are placed at their
				// building's X/Y; a BID that getBuildingById cannot find gets no position.
				if (recruit.containsKey("TR")) {
					mPacketSend.getCity(mUserEntity.mCityId, ((Number) recruit.get("TR")).longValue());
					
					recruit.put("ET", System.currentTimeMillis());
					
					Map<String, Object> buildingInfo = mUserEntity.getBuildingById(building);
					
					if( buildingInfo != null )
					{
						mUserEntity.mRecruitInBuilding.put(new Point( (Integer)buildingInfo.get("X"), (Integer)buildingInfo.get("Y")), recruit );
					}
				}

			}
		}

		mMessage.sendRefresh();
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean processTroop( List<Object> troop_list) {
		mUserEntity.mTroopList = troop_list;
		mMessage.sendRefresh();
		return true;
	}

	/**
	 * Each entry goes through the map overload with the fight flag false, so nothing is stored
	 * through updateReport and the returned flags are ignored. The same list object then becomes
	 * either mReportList or mFightList.
	 */
	@SuppressWarnings("unchecked")
	public boolean processFightReport(List<Object> fight_list, boolean it_is_report, boolean it_is_active ) {
		
		int size = fight_list.size();

		if (size > 0) {

			for ( int i = 0; i < size; i++) {

				Map<String, Object> fight = (Map<String, Object>) fight_list.get(i);

				processFightReport(fight, false, it_is_active );
			}
		}

		if (it_is_report) {
			mUserEntity.mReportList = fight_list;
		} else {
			mUserEntity.mFightList = fight_list;
		}

		mMessage.sendRefresh();
		return true;
	}

	/**
	 * Normalises one fight or report map in place and returns true when it has an RT above 0. The
	 * report is stored through updateReport only when it_is_fight is set.
	 */
	@SuppressWarnings("unchecked")
	public boolean processFightReport(Map<String,Object> fight, boolean it_is_fight, boolean it_is_active) {

		boolean getContent = false;

		// side is a bit mask: 0x01 if the character's ID equals AID, 0x02 if it equals DID, and 3
		// if both match.
		int side = 0;
		if( mUserEntity.mChar != null )
		{
			if( mUserEntity.mChar.get("ID").equals(fight.get("AID")))
			{
				side |= 0x01;
			}
			
			if( mUserEntity.mChar.get("ID").equals(fight.get("DID")))
			{
				side |= 0x02;
			}
		}

		String title = (String)fight.get("TC");
		// A TC starting with '@' is resolved through getString and written back, so later readers
		// see the resolved title.
		if( title != null && title.length() > 0 && title.charAt(0) == '@' )
		{
			title = mUserEntity.getString(title);
			fight.put("TC", title);
		}
		
		long time = 0;
		long report = 0;
		// The fight is requested with the relative TR, before it is turned into absolute seconds;
		// an active entry with MO 7 is not requested.
		if (fight.containsKey("TR")) {
			time = ((Number) fight.get("TR")).longValue();

			if( it_is_active && ((Integer)fight.get("MO")).intValue() != 7 )
			{
				mPacketSend.getFight(time);
			}

			// TR goes from seconds-remaining to epoch seconds; for example, now 1,000,000,000 ms
			// and TR 120 give 1,000,120.
			time = System.currentTimeMillis()/1000 + time;
			fight.put("TR", time);
		}

		// RT is stored back as a Number, and a value above 0 marks that content exists.
		if (fight.containsKey("RT")) {
			report = ((Number) fight.get("RT")).longValue();
			if( report > 0 )
			{
				getContent = true;
			}
			fight.put("RT", report);
		}

		if( it_is_fight )
		{
			mUserEntity.updateReport(((Number) fight.get("EID")).longValue(),
							(Integer) fight.get("RES"),
							(Integer) fight.get("MO"),
							(Integer) fight.get("ST"),
							time,
							report,
							(Integer) fight.get("FW"),
							(Integer) fight.get("TW"),
							(Integer) fight.get("AID"),
							(Integer) fight.get("DID"),
							(Integer) fight.get("FID"),
							(Integer) fight.get("FX"),
							(Integer) fight.get("FY"),
							(Integer) fight.get("TID"),
							(Integer) fight.get("TX"),
							(Integer) fight.get("TY"),
							(String)fight.get("AI"),
							(String)fight.get("DI"),
							(String)fight.get("AT"),
							(String)fight.get("DT"),
							(Integer)fight.get("RO"),
							(Integer)fight.get("BF"),
							(String)fight.get("FD"),
							(Integer)fight.get("GO"),
							(Integer)fight.get("FO"),
							(Integer)fight.get("REP"),
							(Integer)fight.get("ATT_EXP"),
							(Integer)fight.get("DEF_EXP"),
							(Integer)fight.get("SPD_EXP"),
							(String) fight.get("RW"),
							(String)fight.get("FU"),
							(String)fight.get("TU"),
							(String)fight.get("FC"),
							(String)fight.get("TC"),
							0,
							side,
							(Integer)fight.get("FLAG")
							);
		}
		
		return getContent;
	}

	@SuppressWarnings("unchecked")
	public boolean processMessageList(Integer channel, List<Object> msg_list, String cursor) {
		
		// Mails and their paging cursor are kept per channel, and a new list replaces the old one
		// for that channel.
		mUserEntity.mMails.put(channel, msg_list);
		mUserEntity.mMailCursors.put(channel, cursor);
		
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processTech( List<Object> tech_list )
	{
		mUserEntity.mTechList = tech_list;
		mUserEntity.mTechTime = System.currentTimeMillis();

		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processUser( Map<String, Object> user )
	{
		mUserEntity.mUserList.put((Number)user.get("ID"), user);
		
		mMessage.sendRefresh();
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public boolean processEventResearch( List<Object> event_tech )
	{
		synchronized (mUserEntity.mResearchEvent) {
			mUserEntity.mResearchEvent.clear();
			mUserEntity.mResearchEvent.addAll(event_tech);			
		}
		
		mUserEntity.mResearchEventTime = System.currentTimeMillis();
		
		refreshResearch();
		
		mMessage.sendRefresh();
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private void refreshResearch(){
		// Rebuilds mResearchInBuilding from mResearchEvent while holding the same lock that
		// processEventResearch uses to replace the list.
		synchronized (mUserEntity.mResearchEvent) {
			mUserEntity.mResearchInBuilding.clear();
			String tech_name="";
			String htype="";
			int size = mUserEntity.mResearchEvent.size();
			
			Map<String, Object> city;
			DBhelper.Build info;
			
			// The database is opened for the whole loop and closed in finally, even when a cast
			// inside the loop throws.
			DBhelper db = new DBhelper(mContext);
			
			try
			{
				db.open();
				
				for( int i = 0; i < size; i++ )
				{
					Map<String, Object> research = (Map<String, Object>) mUserEntity.mResearchEvent.get(i);
					tech_name = "";
					htype = "";
					
					city = mUserEntity.getCity(((Integer)research.get("CID")).intValue());
					
					// The tech row is looked up by an escaped "T.L" id. With no row, the name and
					// host type stay empty.
					List<DBhelper.Build> info_list = db.getTech("id=" + DatabaseUtils.sqlEscapeString(research.get("T") + "." + research.get("L")), false);
					
					if( info_list != null && info_list.size() > 0 )
					{
						info = info_list.get(0);
						tech_name = info.name;
						htype = info.host;
					}
					
					// For the current city, the entry is named with its level and pinned to the
					// first building of the host type. For other cities, it gets a generic text
					// with the city's NA. An entry whose CID matches no city is left unnamed.
					if( city != null )
					{
						if( ((Integer)city.get("CID")).intValue() == mUserEntity.mCityId )
						{
							research.put("NAME", tech_name + " : Level " + research.get("L") );
							Map<String, Object> build = mUserEntity.getBuildingByType( htype );
							
							if( build != null )
							{
								mUserEntity.mResearchInBuilding.put(new Point((Integer)build.get("X"), (Integer)build.get("Y")), research);
							}
						}
						else
						{
							research.put("NAME", mContext.getString(R.string.tech_upgrading) + " ("+((String)city.get("NA")) +")");
						}
					}
					
					research.put("ICON", R.drawable.icon_learn);
					
					// TIME is set only once per entry, so later calls from processBuilding keep
					// the original deadline and don't ask for the tech again. For example, TR=90
					// gives TIME=now+90000.
					if( !research.containsKey("TIME") )
					{
						research.put("TIME", System.currentTimeMillis() + ((Number) research.get("TR")).longValue() * 1000);
						research.put("ET", System.currentTimeMillis());
						mPacketSend.getTech(((Number)research.get("TR")).longValue());
					}
				}
			}
			finally
			{
				db.close();
			}
		}
	}
	
	public boolean processShop( List<Object> shop )
	{
		mUserEntity.mShopList = shop;

		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processPoint( Integer point )
	{
		mUserEntity.mPoint = point;

		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processToken( Integer token )
	{
		mUserEntity.mToken = token;

		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processItem( List<Object> item )
	{
		mUserEntity.mItemList = item;

		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processTop( String type, List<Object> list )
	{
		mUserEntity.mTopList.put(type, list);

		mMessage.sendRefresh();
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public boolean processFriend( String friend )
	{
		if( friend != null )
		{
			try {
				mUserEntity.mFriend = JSON.get().readValue(friend, Map.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mMessage.sendRefresh();
		}
		return true;
	}
	
	public boolean processAdminUser( Map<String, Object> user )
	{
		mUserEntity.mAdminUser = user;
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processAdminCity( List<Object> city )
	{
		mUserEntity.mAdminCity = city;
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processAdminRecord( Map<String, Object> record )
	{
		mUserEntity.mAdminRecord = record;
		
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processPollList( List<Object> poll )
	{
		mUserEntity.mPollList = poll;
		
		mMessage.sendRefresh();
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public boolean processGroupList( List<Object> group )
	{
		mUserEntity.mGroupList = group;
		
		mMessage.sendRefresh();
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public boolean processGroupMember( Object group_member )
	{
		if( group_member instanceof List )
		{
			mUserEntity.mGroupMember = (List<Object>)group_member;
		}
		
		if( group_member instanceof Map )
		{
			Map<String, Object> char_info = ( Map<String, Object>)group_member;
			
			if( mUserEntity.mGroupMember != null  )
			{
				for( int i = 0 ; i < mUserEntity.mGroupMember.size(); i++ )
				{
					if ( ((Map<String, Object>)mUserEntity.mGroupMember.get(i)).get("ID").equals(char_info.get("ID")))
					{
						mUserEntity.mGroupMember.set(i, char_info);
					}
				}
			}
		}
		
		
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processGroupView( Map<String, Object> group )
	{
		mUserEntity.mGroupView = group;
		
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processMarketList( List<Object> list )
	{
		mUserEntity.mMarketList = list;
		
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processMarketInfo( Map<String, Object> info )
	{
		mUserEntity.mMarketInfo = info;
		
		mMessage.sendRefresh();
		return true;
	}
	
	/**
	 * Keeps the raw map and also caches PT as a double; a missing PT throws.
	 */
	public boolean processStockUser( Map<String, Object> info )
	{
		mUserEntity.mStockUser = info;
		mUserEntity.mStockPoint = ((Number)info.get("PT")).doubleValue();
		
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processTradeList( List<Object> list )
	{
		mUserEntity.mStockTrade = list;
		
		mMessage.sendRefresh();
		return true;
	}
	
	
	public boolean processStockBuy( Map<String, Object> list )
	{
		mUserEntity.mStockBuy = list;
		
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processStockSell( Map<String, Object> list )
	{
		mUserEntity.mStockSell = list;
		mMessage.sendRefresh();
		return true;
	}
	
	public boolean processUserMark( List<Object> list )
	{
		mUserEntity.mMarkList = list;
		
		mMessage.sendRefresh();
		return true;
	}
}
