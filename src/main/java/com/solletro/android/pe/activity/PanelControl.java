/*
 * Drives the two sliding panels and the button bar shared by the city and world screens, and needs
 * a context that is an Activity. The constructor looks up every view and sets up the ad view for
 * the mode. setCallback then wires the buttons and calls reset, which closes both panels and calls
 * refresh. refresh syncs the fast-access buttons, the city name and the admin row with the shared
 * UserEntity. Opening a panel fills in the gold and food figures and starts a one-second clock
 * tick; closing one stops the tick and hides the ad. Back closes any open panel first, and only
 * after that, in city mode, asks whether to quit.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.UserEntity;
import com.solletro.android.pe.net.LocalService;
import com.solletro.android.pe.widget.Panel;
import com.solletro.android.pe.widget.Radar;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PanelControl implements Panel.OnPanelListener, View.OnKeyListener {
	private static final String APP_NAME = "Pocket Empires";
	private static final String COMPANY_NAME = "Example Studio";
	private static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
	private static final String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";
	private static final String[] KEYWORDS = {
		"android devices",
		"android games, android applications",
		"online games,social games,arcade games",
		"mmo,rpg,mmorpg,virtual games"
	};
	/**
	 * Request code for the place picker started with startActivityForResult; the result comes back
	 * to the hosting activity.
	 */
	static final int GET_CITY = 2;
	static final int GET_MARK = 3;
	private Context mContext;
	private TileView mTileView;
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private View mAd = null;
	private boolean mIsWorld = false;
	/**
	 * In each of these pairs, index 0 holds the gold figure and index 1 the food figure.
	 */
	private TextView[] mStock = new TextView[2];
	private TextView[] mCapacity = new TextView[2];
	private TextView[] mProduction = new TextView[2];
	private TextView[] mUnkeep = new TextView[2];
	private TextView[] mGrowth = new TextView[2];
	private TextView mTime = null;
	private Radar mRadar = null;
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	private Button mBtnPlace, mBtnWorldView, mBtnCityView;
	private Button mBtnChar, mBtnReport, mBtnGroup, mBtnMessage;
	private Button mBtnTop, mBtnFriend, mBtnHelp, mBtnShop;
	private Button mBtnMessageFast, mBtnReportFast;
	private TableRow mRowAdmin;
	private Button mBtnAdmin;
	private Panel mTopPanel, mBottomPanel;

	public PanelControl(Context context, boolean isWorld, TileView tileView) {
		mContext = context;
		mIsWorld = isWorld;
		mTileView = tileView;
		mBtnPlace = (Button) ((Activity)mContext).findViewById(R.id.btn_place);
		mBtnWorldView = (Button) ((Activity)mContext).findViewById(R.id.btn_worldview);
		mBtnCityView = (Button) ((Activity)mContext).findViewById(R.id.btn_cityview);
		mBtnChar = (Button) ((Activity)mContext).findViewById(R.id.btn_char);
		mBtnReport = (Button) ((Activity)mContext).findViewById(R.id.btn_report);
		mBtnGroup = (Button) ((Activity)mContext).findViewById(R.id.btn_ally);
		mBtnMessage = (Button) ((Activity)mContext).findViewById(R.id.btn_msg);
		mBtnTop = (Button) ((Activity)mContext).findViewById(R.id.btn_top);
		mBtnFriend = (Button) ((Activity)mContext).findViewById(R.id.btn_friend);
		mBtnHelp = (Button) ((Activity)mContext).findViewById(R.id.btn_help);
		mBtnShop = (Button) ((Activity)mContext).findViewById(R.id.btn_shop);
		mBtnMessageFast = (Button) ((Activity)mContext).findViewById(R.id.btn_msg_fast);
		mBtnReportFast = (Button) ((Activity)mContext).findViewById(R.id.btn_report_fast);
		mRowAdmin = (TableRow) ((Activity)mContext).findViewById(R.id.row_admin);
		mBtnAdmin = (Button) ((Activity)mContext).findViewById(R.id.btn_admin);
		// World mode hides its own world-view button and uses the admob view as it is. City mode
		// hides the city-view button and builds the ad request itself.
		if (mIsWorld) {
			mBtnWorldView.setVisibility(View.GONE);
			mAd = ((Activity)mContext).findViewById(R.id.admob);
		} else {
			mBtnCityView.setVisibility(View.GONE);
			GoogleAdView adSense = (GoogleAdView) ((Activity)mContext).findViewById(R.id.adsense);
			// One keyword set is picked from the clock; for example, a time ending in 1234 ms
			// gives 1234 % 4 = 2, the third entry.
			AdSenseSpec spec = new AdSenseSpec(CLIENT_ID)
			    .setCompanyName(COMPANY_NAME)
			    .setAppName(APP_NAME)
			    .setKeywords(KEYWORDS[(int)(System.currentTimeMillis() % KEYWORDS.length)])
			    .setChannel(CHANNEL_ID)
			    .setAdTestEnabled(false);
			adSense.showAds(spec);
			mAd = adSense;
		}

		mTopPanel = (Panel) ((Activity)mContext).findViewById(R.id.top_panel);
		mTopPanel.setOnPanelListener(this);
		mBottomPanel = (Panel) ((Activity)mContext).findViewById(R.id.bottom_panel);
		mBottomPanel.setOnPanelListener(this);
		mStock[0] = (TextView) ((Activity)mContext).findViewById(R.id.gold_stock);
		mStock[1] = (TextView) ((Activity)mContext).findViewById(R.id.food_stock);
		mCapacity[0] = (TextView) ((Activity)mContext).findViewById(R.id.gold_capacity);
		mCapacity[1] = (TextView) ((Activity)mContext).findViewById(R.id.food_capacity);
		mProduction[0] = (TextView) ((Activity)mContext).findViewById(R.id.gold_production);
		mProduction[1] = (TextView) ((Activity)mContext).findViewById(R.id.food_production);
		mUnkeep[0] = (TextView) ((Activity)mContext).findViewById(R.id.gold_unkeep);
		mUnkeep[1] = (TextView) ((Activity)mContext).findViewById(R.id.food_unkeep);
		mGrowth[0] = (TextView) ((Activity)mContext).findViewById(R.id.gold_growth);
		mGrowth[1] = (TextView) ((Activity)mContext).findViewById(R.id.food_growth);
		// Routes key presses on the tile view to onKey.
		tileView.setOnKeyListener(this);
		mRadar = (Radar) ((Activity)mContext).findViewById(R.id.radar);
		mTime = (TextView) ((Activity)mContext).findViewById(R.id.time);
	}
	
	/**
	 * Needs the views found by the constructor, and ends by closing both panels and refreshing.
	 */
	public void setCallback() {
		mBtnPlace.setOnClickListener(mPlaceOnClick);
		mBtnPlace.setOnLongClickListener(mCityOnLongClick);
		mBtnWorldView.setOnClickListener(mWorldViewOnClick);
		mBtnCityView.setOnClickListener(mCityViewOnClick);
		mBtnChar.setOnClickListener(mCharOnClick);
		mBtnReport.setOnClickListener(mReportOnClick);
		mBtnGroup.setOnClickListener(mGroupOnClick);
		mBtnMessage.setOnClickListener(mMessageOnClick);
		mBtnTop.setOnClickListener(mTopOnClick);
		mBtnFriend.setOnClickListener(mFriendOnClick);
		mBtnHelp.setOnClickListener(mHelpOnClick);
		mBtnShop.setOnClickListener(mShopOnClick);
		mBtnMessageFast.setOnClickListener(mMessageOnClick);
		mBtnReportFast.setOnClickListener(mReportOnClick);
		mBtnAdmin.setOnClickListener(mAdminOnClick);
		reset();
	}

	/**
	 * Reports whether either panel was open before being closed. onKey uses this to tell a Back
	 * press that only closed a panel from one that should go further.
	 */
	public boolean reset() {
		boolean isChanged = false;
		if (mTopPanel != null) {
			isChanged |= mTopPanel.isOpen();
			mTopPanel.setOpen(false, true);
		}
		if (mBottomPanel != null) {
			isChanged |= mBottomPanel.isOpen();
			mBottomPanel.setOpen(false, true);
		}
		refresh();
		return isChanged;
	}

	public void refresh() {
		// INVISIBLE rather than GONE keeps the fast buttons' space in the layout when there is
		// nothing new.
		if (mUserEntity.mNewMail)
			mBtnMessageFast.setVisibility(View.VISIBLE);
		else
			mBtnMessageFast.setVisibility(View.INVISIBLE);

		if (mUserEntity.mNewReport)
			mBtnReportFast.setVisibility(View.VISIBLE);
		else
			mBtnReportFast.setVisibility(View.INVISIBLE);

		// The first city's name labels the bottom panel handle; with no city the label is left
		// unchanged.
		Map<String, Object> city = mUserEntity.getCity(0);
		if (city != null) {
			setCityName((String) city.get("NA"));
		} 
	
		// A missing R entry hides the admin row; with no character map at all, the rank is taken
		// as 0.
		Integer rank = 0;
		if (mUserEntity.mChar != null) {
			rank = (Integer) mUserEntity.mChar.get("R");
		}
		if ((rank == null) || (rank < UserEntity.RANK_ADMIN)) {
			mRowAdmin.setVisibility(View.GONE);
		} else {
			mRowAdmin.setVisibility(View.VISIBLE);
		}
	}

	public void switchPanel() {
		// The top panel is set to the opposite of the bottom panel's state, read before the bottom
		// panel is toggled.
		mTopPanel.setOpen(!mBottomPanel.isOpen(), true);
		mBottomPanel.setOpen(!mBottomPanel.isOpen(), true);
	}
	
	/**
	 * The cast requires the bottom panel's handle to be a Button.
	 */
	public void setCityName(String name) {
		((Button) mBottomPanel.getHandle()).setText(name);
	}

	View.OnClickListener mPlaceOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, PlaceTabActivity.class);
			((Activity) mContext).startActivityForResult(intent, GET_CITY);
		}
	};

	View.OnLongClickListener mCityOnLongClick = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// In world mode a long press centres the map on the first city and consumes the press.
			// In city mode it returns false, so the plain click that opens the place list still
			// follows.
			if (mIsWorld) {
				Map<String, Object> city = mUserEntity.getCity(0);
				try {
					mTileView.setFocus((Integer)city.get("X"), (Integer)city.get("Y"));
					mTileView.redraw();
				} catch (Exception e) {
					// Missing city data or non-Integer coordinates end up here and are only
					// logged.
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
			return mIsWorld;
		}
	};

	View.OnClickListener mWorldViewOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, WorldActivity.class);
			// A negative stored coordinate means no position was kept, so the first city's
			// coordinates are sent instead. With no city, no X or Y extra is added.
			if ((mUserEntity.mX < 0) || (mUserEntity.mY < 0)) {
				Map<String, Object> city = mUserEntity.getCity(0);
				if (city != null) {
					intent.putExtra("X", (Integer)city.get("X"));
					intent.putExtra("Y", (Integer)city.get("Y"));
				}
			} else {
				intent.putExtra("X", mUserEntity.mX);
				intent.putExtra("Y", mUserEntity.mY);
			}
			intent.putExtra("WORLD", mUserEntity.mWorld);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mCityViewOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, CityActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mCharOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, CharTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mReportOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ReportTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mGroupOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, GroupTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mMessageOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, MailTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};
	
	View.OnClickListener mTopOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, TopTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mFriendOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, FriendTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mHelpOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, HelpTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mShopOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ShopTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	View.OnClickListener mAdminOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, AdminTabActivity.class);
			((Activity) mContext).startActivity(intent);
		}
	};

	@Override
	public void onPanelClosed(Panel panel) {
		// Closing either panel stops the clock, also closes the top panel and hides the ad.
		mRedrawHandler.clear();
		mTopPanel.setOpen(false, true);
		mAd.setVisibility(View.GONE);
	}

	@Override
	public void onPanelOpened(Panel panel) {
		// A zero delay starts the clock tick at once; it then repeats every second until a panel
		// closes.
		mRedrawHandler.sleep(0);
		mStock[0].setText(String.valueOf(mUserEntity.getCurrentGold()));
		mStock[1].setText(String.valueOf(mUserEntity.getCurrentFood()));
		mCapacity[0].setText(mUserEntity.getGoldMax());
		mCapacity[1].setText(mUserEntity.getFoodMax());
		mProduction[0].setText(mUserEntity.getGoldProduction());
		mProduction[1].setText(mUserEntity.getFoodProduction());
		mUnkeep[0].setText(mUserEntity.getGoldUnkeep());
		mUnkeep[1].setText(mUserEntity.getFoodUnkeep());
		mGrowth[0].setText(String.valueOf(mUserEntity.getGoldGrowth()));
		mGrowth[1].setText(String.valueOf(mUserEntity.getFoodGrowth()));
		// The ad shows only when mToken is 0 or less and the top panel is closed.
		if ((mUserEntity.mToken <= 0) && !mTopPanel.isOpen()) {
			mAd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    // Only the first down event of a Back press is handled, so holding the key does not open
	    // the dialog again and again.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			if (reset()) return true;
			// When this branch is not taken, returning false lets the Back press go on to normal
			// handling.
			if (!mIsWorld || (keyCode == KeyEvent.KEYCODE_HOME)) {
				new AlertDialog.Builder(mContext)
	                .setTitle(R.string.alert_quit_title)
	                .setMessage(R.string.alert_quit_text)
	                .setPositiveButton(R.string.alert_button_quit, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                		((Activity) mContext).stopService(new Intent(mContext, LocalService.class));
	                    	((Activity) mContext).finish();
	                    	// The service is stopped and the activity finished before the process
	                    	// is ended.
	                    	System.exit(0);
	                    }
	                })
	                .setNegativeButton(R.string.alert_button_cancel, null)
	                .show();
				return true;
			}
	    }
		return false;
	}

	/**
	 * Posts message 0 to itself. Each tick writes the time as month, two-digit day and 24-hour
	 * clock time, then queues the next tick one second later.
	 */
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Calendar time = Calendar.getInstance();
			mTime.setText(DateFormat.format("M-dd kk:mm:ss", time));
			sleep(1000);
		}

		public void sleep(long delayMillis) {
			// Removing pending ticks first keeps only one queued, so opening panels again and
			// again does not make the clock tick faster.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
		
		public void clear() {
			removeMessages(0);
		}
	}

	public void showRadar(boolean show) {
		mRadar.setVisibility(show? View.VISIBLE: View.INVISIBLE);
	}

	public void setRadarPos(int x, int y) {
		mRadar.setCurrent(x, y);
	}

	/**
	 * Rebuilds the radar markers from scratch. A null list leaves the radar empty, and each entry
	 * must be a map with Integer X and Y values.
	 */
	public void setRadarCity(List<Object> dataSet) {
		mRadar.clear();
		if (dataSet != null) {
			for (Object node : dataSet) {
				Map<String, Object> city = (Map<String, Object>) node;
				mRadar.addPos((Integer)city.get("X"), (Integer)city.get("Y"));
			}
		}
	}
}
