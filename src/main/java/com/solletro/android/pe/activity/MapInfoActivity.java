/*
 * Shows the details of one map tile and offers the actions allowed on it. The tile is found from
 * the WORLD, X and Y extras through the MapList singleton. setValue fills the labels from the
 * tile's entity map and the cached owner data, and sends a "QU" query when the owner is not cached
 * yet. showButtons then reads the fields setValue leaves behind (mCity, mUserId, isAttackable,
 * mUser) to choose which buttons are shown and enabled. Both run again on every window focus gain,
 * so owner data cached in the meantime is shown. Action buttons start FightActivity with the
 * caller's extras plus an ACT code and close this screen; Enter returns a result to the caller
 * instead.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class MapInfoActivity extends Activity {
	
	/**
	 * Shared singleton read here for the cached user list, the player's own id and city id, the
	 * player's character map and the friend map.
	 */
	private final UserEntity mUserEntity = UserEntity.getInstance();
		
	private TextView mName, mRank, mLord, mReputation, mAlly, mLevel, mNumber;
	private Button mScout, mRob, mSiege, mEnter, mMail, mMark;
	private Button mTransport, mReinforce, mSearch, mBuildCity;
	
	/**
	 * The coordinates default to -1 and the world to 0 when the starting intent lacks the extra.
	 */
	private int mWorld = 0;
	private int mX = 0;
	private int mY = 0;
	
	/**
	 * mTile may be null. setValue then shows bg_tile and leaves mCity unset, so showButtons offers
	 * the empty-land buttons.
	 */
	private MapList.MapTile mMap;
	private MapList.Tile mTile = null;
	/**
	 * Owner data, set only in onWindowFocusChanged from mUserEntity.mUserList, so it is still null
	 * during the first setValue call from onCreate.
	 */
	private Map<String, Object> mUser = null;
	private Map<String, Object> mCity = null;
	private TableLayout mUserTable, mNpcTable;
	private ImageView mImage = null;
	private ImageView mIcon = null;
	private Number mUserId = null;
	
	private AnimationDrawable mAnimation = null;
	/**
	 * Only ever set to true in this class, by setValue when the city type is non-empty, so once
	 * set it stays true.
	 */
	private boolean isAttackable = false;
	
	private ServiceBinder mBinder;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.mapinfo);
		// Binds the view fields first, because setValue writes into them.
		setCallback();
		
		final Intent intent = getIntent();
		
		// Created before setValue because setValue may call sendQueryUser, which sends through
		// mBinder.
		mBinder = new ServiceBinder(this);
		mWorld = intent.getIntExtra("WORLD", 0);
		mX = intent.getIntExtra("X", -1);
		mY = intent.getIntExtra("Y", -1);
		
        // Picks the world's tile map by the WORLD extra. getObj returns the tile at (mX, mY) or
        // null.
        mMap = MapList.getInstance(null).mWorld.get(mWorld);
		mTile = mMap.getObj(mX, mY);
		
		// setValue must run before showButtons, which depends on the mCity, mUserId and
		// isAttackable values it sets.
		setValue();
		showButtons();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Binding here and unbinding in onPause ties the service connection to the time the screen
		// is in the foreground.
		mBinder.bind();
		
		mBinder.setHandler();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			// Rereads the owner from the cache on each focus gain. A user whose QU reply has been
			// cached since the last pass now fills the lord, rank and portrait.
			if (mUserId != null)
				mUser = mUserEntity.mUserList.get(mUserId);
			
			setValue();
			showButtons();
			
			// Animation
			if (mAnimation != null)
				mAnimation.start();
		}
	}
	
	private void setCallback() {
		mUserTable = (TableLayout)findViewById(R.id.map_user_table);
		mNpcTable = (TableLayout)findViewById(R.id.map_npc_table);
		mName = (TextView)findViewById(R.id.map_name);
		mRank = (TextView)findViewById(R.id.map_rank);
		mLord = (TextView)findViewById(R.id.map_lord);
		mReputation = (TextView)findViewById(R.id.map_reputation);
		mAlly = (TextView)findViewById(R.id.map_ally);
		mLevel = (TextView)findViewById(R.id.map_level);
		mNumber = (TextView)findViewById(R.id.map_number);
		
		Button closeButton = (Button)findViewById(R.id.btn_close);
		closeButton.setOnClickListener(mCloseListener);
		mScout = (Button)findViewById(R.id.btn_scout);
		mScout.setOnClickListener(mScoutListener);
		mRob = (Button)findViewById(R.id.btn_rob);
		mRob.setOnClickListener(mRaidListener);
		mSiege = (Button)findViewById(R.id.btn_siege);
		mSiege.setOnClickListener(mSiegeListener);
		mEnter = (Button)findViewById(R.id.btn_enter);
		mEnter.setOnClickListener(mEnterListener);
		mTransport = (Button)findViewById(R.id.btn_transport);
		mTransport.setOnClickListener(mTransportListener);
		mReinforce = (Button)findViewById(R.id.btn_reinforce);
		mReinforce.setOnClickListener(mReinforceListener);
		mMark = (Button)findViewById(R.id.btn_mark);
		mMark.setOnClickListener(mMarkListener);
		mSearch = (Button)findViewById(R.id.btn_search);
		mSearch.setOnClickListener(mSearchListener);
		mMail = (Button)findViewById(R.id.btn_mail);
		mMail.setOnClickListener(mMailListener);
		mBuildCity = (Button)findViewById(R.id.btn_build_city);
		mBuildCity.setOnClickListener(mBuildCityListener);
		mImage = (ImageView)findViewById(R.id.photo);
		mIcon = (ImageView)findViewById(R.id.icon);
	}
	
	/**
	 * Fills the labels from the tile's entity map and records mUserId and isAttackable for
	 * showButtons. With no entity the name is empty and only the position shows, e.g. " (12,7)".
	 */
	private void setValue() {
		String name = "";
		String pos = new StringBuilder(" (")
						.append(mX).append(",").append(mY)
						.append(")").toString();
		
		if (mTile != null) {
			mCity = mTile.mEntity;
			if (mCity != null) {
				// The entity map uses UID for the owner id, NA for the name, L for the level and T
				// for the city type.
				mUserId = (Number)mCity.get("UID");
				name = (String)mCity.get("NA");
				Integer level = (Integer)mCity.get("L");
				mLevel.setText(String.valueOf(level));
				
				// Looks up the city definition by type string and level. When it returns null, the
				// colour, icon, tables and isAttackable are left as they were.
				DBhelper.City city = mUserEntity.getGameCity(
								(String)mCity.get("T"),
								((Integer)mCity.get("L")).intValue());
				if (city != null) {
					mName.setTextColor(city.color);
					mIcon.setImageBitmap(city.icon);
					
					// A city type starting with '@' shows the user table. Any other non-empty type
					// shows the NPC table. An empty type shows the user table and leaves
					// isAttackable false.
					if (city.type.length() > 0) {
						final char type = city.type.charAt(0);
						if (type == '@') {
							mNpcTable.setVisibility(View.GONE);
							mUserTable.setVisibility(View.VISIBLE);
						} else {
							mNpcTable.setVisibility(View.VISIBLE);
							mUserTable.setVisibility(View.GONE);
							String[] numberArray = getResources().getStringArray(R.array.number);
							// Clamps the level to the last entry of the number array. For example,
							// with 5 entries, level 7 gives min(7, 4) = 4.
							int index = Math.min(level.intValue(), numberArray.length - 1);
							mNumber.setText(numberArray[index]);
						}
						
						isAttackable = true;
					} else {
						mNpcTable.setVisibility(View.GONE);
						mUserTable.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		// For example, the name "Fort" at (12,7) shows as "Fort (12,7)".
		mName.setText(name + pos);
		
		if (mUser != null) {
			// User information
			mRank.setText((String)mUser.get("RA"));
			mLord.setText((String)mUser.get("NA"));
			mReputation.setText(String.valueOf(mUser.get("RE")));
			mAlly.setText((String)mUser.get("GN"));
		}
		
		if (mTile != null) {
			if (mUser != null) {
				// A GE of 1 picks face1 and any other value picks face0. An owner with data always
				// gets a portrait instead of the tile image.
				final int gender = ((Integer)mUser.get("GE")).intValue();
				if (gender == 1) {
					mImage.setImageResource(R.drawable.face1);
				} else {
					mImage.setImageResource(R.drawable.face0);
				}
			} else {
				// Animation
				if (mTile.mAnimList != null && mTile.mAnimList.size() > 0) {
					mImage.setImageBitmap(mTile.mAnimList.get(0).mImage);
				} else if (mTile.mImage != null) {
					mImage.setImageBitmap(mTile.mImage);
				}
			}
		} else {
			mImage.setImageResource(R.drawable.bg_tile);
		}
		
		// Request the user data if it is not cached yet
		if (mUserId != null && mUserId.longValue() != 0) {
			if (mUserEntity.mUserList.get(mUserId) == null)
				sendQueryUser(mUserId.longValue());
		}
	}
	
	/**
	 * Nothing here enables scout, rob or siege, so they keep their layout state unless a rule
	 * below disables them. While mUser is still null for a foreign city, transport and reinforce
	 * stay enabled until a later focus pass.
	 */
	private void showButtons() {
		if (mCity != null) {
			mMail.setVisibility(View.VISIBLE);
			mSearch.setVisibility(View.GONE);
			mBuildCity.setVisibility(View.GONE);
			
			if (!isAttackable) {
				mScout.setEnabled(false);
				mRob.setEnabled(false);
				mSiege.setEnabled(false);
			}
			
			if (mUserId != null) {
				mMail.setEnabled(true);
				
				mEnter.setVisibility(View.VISIBLE);
				mTransport.setVisibility(View.VISIBLE);
				mReinforce.setVisibility(View.VISIBLE);
				
				mEnter.setEnabled(false);
				mTransport.setEnabled(true);
				mReinforce.setEnabled(true);
				
				if (mUserEntity.getId() == mUserId.longValue()) {
					// Disable scout/rob/siege
					mScout.setEnabled(false);
					mRob.setEnabled(false);
					mSiege.setEnabled(false);
					// Enable enter
					mEnter.setEnabled(true);
					// Disable mail
					mMail.setEnabled(false);
					
					// mTile is non-null here, because mCity is only set from mTile. For the
					// player's current city, transport and reinforce are disabled as well.
					if (mTile.mId == mUserEntity.mCityId) {
						mTransport.setEnabled(false);
						mReinforce.setEnabled(false);
					}
					
				} else if (mUser != null) {
					// Cannot scout, rob or siege members of the same alliance
					if (mUser.get("GN") != null &&
						mUser.get("GN").equals(mUserEntity.mChar.get("GN"))) {
						// Disable scout/rob/siege
						mScout.setEnabled(false);
						mRob.setEnabled(false);
						mSiege.setEnabled(false);
						
					} else {
						// Transport and reinforce stay enabled only when the friend map holds the
						// owner's name with a value of 0 or below. For example, 0 keeps them
						// enabled, while 1 or a missing entry disables them.
						Integer relation = null;
						if (mUserEntity.mFriend != null)
							relation = mUserEntity.mFriend.get(mUser.get("NA"));
						if (relation == null || relation.intValue() > 0) {
							mTransport.setEnabled(false);
							mReinforce.setEnabled(false);
						}
					}
				}
				
			} else {
				// Hide enter/transport/reinforce
				mEnter.setVisibility(View.GONE);
				mTransport.setVisibility(View.GONE);
				mReinforce.setVisibility(View.GONE);
				
				// Disable mail
				mMail.setEnabled(false);
			}
		} else {
			// Hide mail
			mMail.setVisibility(View.GONE);
			mSearch.setVisibility(View.GONE);
			mSearch.setVisibility(View.VISIBLE);
			mBuildCity.setVisibility(View.VISIBLE);
			
			// Hide scout/rob/siege
			mScout.setVisibility(View.GONE);
			mRob.setVisibility(View.GONE);
			mSiege.setVisibility(View.GONE);
			
			// Hide enter/transport/reinforce
			mEnter.setVisibility(View.GONE);
			mTransport.setVisibility(View.GONE);
			mReinforce.setVisibility(View.GONE);
		}
	}	
	
	View.OnClickListener mCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Forwards the original extras (WORLD, X, Y) with ACT and the NUMBER label text. That text is
	 * set in setValue only for non-'@' city types.
	 */
	View.OnClickListener mScoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(MapInfoActivity.this,
											  FightActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("ACT", FightActivity.SCOUT);
			intent.putExtra("NUMBER", mNumber.getText());
			startActivityForResult(intent, 3);
			
			MapInfoActivity.this.finish();
		}
	};
	
	View.OnClickListener mRaidListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(MapInfoActivity.this,
											  FightActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("ACT", FightActivity.ROB);
			intent.putExtra("NUMBER", mNumber.getText());
			startActivityForResult(intent, 4);
			
			MapInfoActivity.this.finish();
		}
	};
	
	View.OnClickListener mSiegeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(MapInfoActivity.this,
											  FightActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("ACT", FightActivity.SIEGE);
			intent.putExtra("NUMBER", mNumber.getText());
			startActivityForResult(intent, 5);
			
			MapInfoActivity.this.finish();
		}
	};
	
	/**
	 * Reports the tile id and coordinates to the caller with result code 2 and ACT 2, then closes.
	 */
	View.OnClickListener mEnterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("ID", mTile.mId);
			intent.putExtra("X", mTile.x);
			intent.putExtra("Y", mTile.y);
			intent.putExtra("ACT", 2);
			MapInfoActivity.this.setResult(2, intent);
			MapInfoActivity.this.finish();
		}
	};
	
	/**
	 * Unlike scout, rob and siege, transport, reinforce, search and build city send no NUMBER
	 * extra.
	 */
	View.OnClickListener mTransportListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(MapInfoActivity.this,
											  FightActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("ACT", FightActivity.TRANSPORT);
			startActivityForResult(intent, 1);
			
			MapInfoActivity.this.finish();
		}
	};
	
	View.OnClickListener mReinforceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(MapInfoActivity.this,
											  FightActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("ACT", FightActivity.REINFORCE);
			startActivityForResult(intent, 2);
			
			MapInfoActivity.this.finish();
		}
	};
	
	View.OnClickListener mSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(MapInfoActivity.this,
											  FightActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("ACT", FightActivity.SEARCH);
			startActivityForResult(intent, 5);
			
			MapInfoActivity.this.finish();
		}
	};
	
	/**
	 * Mail opens on the personal channel, addressed to the lord name currently shown, which stays empty until
	 * the user data arrives.
	 */
	View.OnClickListener mMailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MapInfoActivity.this, MailActivity.class);
			intent.putExtra("CHANNEL", MailActivity.PERSONAL);
			intent.putExtra("NAME", mLord.getText());
			startActivity(intent);
		}
	};
	
	View.OnClickListener mBuildCityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(MapInfoActivity.this,
											  FightActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("ACT", FightActivity.NEWCITY);
			startActivityForResult(intent, 6);
			
			MapInfoActivity.this.finish();
		}
	};
	
	View.OnClickListener mMarkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mark name is prefilled with the city name, or left empty for open land. OK sends
			// a MARK_UPDATE for the tile's coordinates.
			final String city = (mCity != null)? (String)mCity.get("NA"): "";
			
			LayoutInflater factory = LayoutInflater.from(MapInfoActivity.this);
			final EditText textEntry = (EditText)factory.inflate(R.layout.text_entry, null);
			textEntry.setText(city);
			
	    	new AlertDialog.Builder(MapInfoActivity.this)
			.setTitle(R.string.title_name)
			.setView(textEntry)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	sendUserMarkUpdate(mX, mY, textEntry.getText().toString(), MarkListActivity.MARK_UPDATE);
		    		Toast.makeText(MapInfoActivity.this, R.string.err_mark, Toast.LENGTH_SHORT).show();
		        }
		    })
		    .setNegativeButton(R.string.btn_cancel, null).show();
		}
	};
	
	/**
	 * Each send method builds a map keyed by OP plus its arguments and hands it to
	 * mBinder.sendGame. Here the FD operation carries the city id.
	 */
	public void sendDeclareWar(long cityId) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "FD");
		send.put("CID", cityId);
		mBinder.sendGame(send);
	}
	
	/**
	 * Asks the game server for a user by id. setValue calls it when mUserList lacks the owner.
	 */
	public void sendQueryUser(long userId) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "QU");
		send.put("UID", userId);
		mBinder.sendGame(send);
	}
	
	/**
	 * Same UMU message as MarkListActivity.sendUserMarkUpdate. act takes one of MarkListActivity's
	 * MARK_ codes.
	 */
	public void sendUserMarkUpdate(int x, int y, String name, Integer act) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "UMU");
		send.put("X", x);
		send.put("Y", y);
		send.put("NA", name);
		send.put("ACT", act);
		mBinder.sendGame(send);
	}
}
