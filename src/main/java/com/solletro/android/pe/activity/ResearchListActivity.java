/*
 * Lists research items read from the local database through DBhelper, and lets a tap upgrade or
 * stop one through the game service. initList builds the query from the tech levels held in the
 * UserEntity singleton and keeps only each tech's next level. refresh then attaches running
 * research events to the matching rows. A one-second handler calls refresh without forcing, so the
 * list redraws only while events exist or have just ended. The binder stays bound from create to
 * destroy, and every group is expanded at start.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResearchListActivity extends ExpandableListActivity {
	private final UserEntity mUserEntity = UserEntity.getInstance();

	private ServiceBinder mBinder;

	private String mHostId;
	private int mLevel;

	private BuildAdapter mAdapter = null;

	private List<Build> mBuildList = new ArrayList<Build>();

	private RefreshHandler mRefreshHandler = new RefreshHandler();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built on the parent activity; it is bound for the whole life of this screen and unbound
		// in onDestroy.
		mBinder = new ServiceBinder(this.getParent());

		mBinder.bind();

		Intent intent = getIntent();

		mHostId  = intent.getStringExtra("T");
		mLevel   = intent.getIntExtra("L", 0);

		// initList runs before the adapter exists, so its refresh call skips the notify.
		this.initList();

		mAdapter = new BuildAdapter(this, mBuildList, mHostId, mLevel);
		setListAdapter(mAdapter);

		initExpandList();

		mRefreshHandler.sleep(1000);
	}

	public void initList() {
		String tech_id = "";

		if(mUserEntity.mTechList != null) {
			// Example: a tech entry with T a and L 2 adds 'a.2','a.3', giving " or id in
			// ('a.2','a.3')". Single quotes in type ids are doubled for SQL.
			tech_id = " or id in (";

			for(int i = 0, size = mUserEntity.mTechList.size(); i < size; ++i) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> node = (Map<String, Object>) mUserEntity.mTechList.get(i);
					String type = String.valueOf(node.get("T")).replace("'", "''");
					int level = (Integer) node.get("L");

					if(i > 0)
						tech_id += ",";

					tech_id += "'" + type + "." + level + "'";

					tech_id += ",";

					tech_id += "'" + type + "." + (level + 1) + "'";
			   } catch(Exception ex) {
					Log.e("P", ex.toString());
					ex.printStackTrace();
			   }
			}

			tech_id += ")";
		}

		// Level-1 rows are always candidates, plus the current and next levels of known techs.
		// Results are limited to shown rows and, when a host id was passed, to that host.
		String where = "show>0 and (level=1" + tech_id + ")";

		if(mHostId != null)
			where += " and host='" + mHostId.replace("'", "''") + "'";

		mBuildList.clear();

		DBhelper dbhelper = new DBhelper(this);

		dbhelper.open();

		List<Build> buildList = dbhelper.getTech(where, true);

		dbhelper.close();

		if(mUserEntity.mTechList != null) {
			for(int i = 0, size = mUserEntity.mTechList.size(); i < size; ++i) {
				@SuppressWarnings("unchecked")
				Map<String, Object> node = (Map<String, Object>) mUserEntity.mTechList.get(i);

				Iterator<Build> iter = buildList.iterator();

				while(iter.hasNext()) {
					Build b = iter.next();

					// Every row of a matching type gets the tech's current level as num.
					if(node.get("T").equals(b.type_id))
						b.num = (Integer) node.get("L");

					// This check runs on every row in each pass. A row at or below the tech's
					// current level is dropped, which leaves the next level, e.g. 'a.3' for a tech
					// at level 2.
					if(b.num >= b.level)
						iter.remove();
				 }
			}
		}

		mBuildList.addAll(buildList);

		this.refresh(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		mBinder.setHandler();

		// Forced, so returning from another screen always redraws.
		this.refresh(true);
	}

	@Override
	protected void onDestroy() {
		mBinder.unbind();
		mRefreshHandler.clear();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void initExpandList() {
		for(int i = 0; i < this.getExpandableListAdapter().getGroupCount(); i++) {
			this.getExpandableListView().expandGroup(i);
		}

		this.getExpandableListView().setGroupIndicator(null);
	}

	/**
	 * force makes a redraw. Otherwise the adapter redraws only when some row had or has events, so
	 * the 1 s tick leaves idle lists alone.
	 */
	private void refresh(boolean force) {
		// Example: with one event whose T matches a row, that row gets a one-item eventList and
		// changed becomes true. On a later tick with no events, the row's old list still sets
		// changed once; after that the ticks stay quiet.
		boolean changed = force;

		for(int i = 0; i < mBuildList.size(); ++i) {
			Build build = mBuildList.get(i);

			List<Object> event_list = mUserEntity.mResearchEvent;

			if(build.eventList != null)
				changed = true;

			// Lists are rebuilt from scratch on each pass, so finished events drop off.
			build.eventList = null;

			if(event_list != null) {
				for(int j = 0, len = event_list.size(); j < len; ++j) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) event_list.get(j);
					if(map != null && build.type_id.equals(map.get("T"))) {
						if(build.eventList == null)
							build.eventList = new ArrayList<>();

						build.eventList.add(map);
						changed = true;
					}
				}
			}
		}

		if(changed && mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			// Each focus gain re-queries the database and redraws.
			this.initList();
		}
    }

	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			refresh(false);

			this.sleep(1000);
		}

		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

		public void clear() {
			this.removeMessages(0);
		}
	};

	/**
     * A callback method invoked by the platform when a group is collapsed via the expandable list
     * view.
     *
     * @param groupPosition The group's position.
     */
	@SuppressWarnings("deprecation")
	@Override
    public void onGroupCollapse(int groupPosition) {
    	// itemClick re-expands the group, so a collapse acts like a tap on the group.
    	this.itemClick(groupPosition, false);
    }

    /**
     * A callback method invoked by the platform when the user focus and selects a child view
     * via the expandable list view.
     *
     * @param groupPosition The group's position.
     * @param childPosition The child's position.
     */
	@SuppressWarnings("deprecation")
	@Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {

		this.itemClick(groupPosition, true);

        return true;
    }

	@SuppressWarnings("deprecation")
	private void itemClick(int groupPosition, boolean isChild) {

		this.getExpandableListView().expandGroup(groupPosition);

		final Build node = (Build) this.getExpandableListAdapter().getGroup(groupPosition);

    	if(node == null)
    		return;

    	// A disabled item still opens its dialog from a child tap, but not from its group.
    	if(!node.enable && !isChild)
    		return;

		String title = node.name + " (" + this.getResources().getString(R.string.level) +
               node.level + ")";

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);
		alert.setMessage(node.desc);
		alert.setNegativeButton(R.string.alert_button_close, null);

		// A running event, or a level already reached, offers Stop (RC); otherwise the dialog
		// offers Upgrade (RU). Both send the current city id and the item type.
		if(node.eventList != null || node.num >= node.level) {
			alert.setNeutralButton(R.string.alert_button_stop, new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
			        	sendCancel(node.type_id);
			        }
		     });
		} else {
			alert.setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	sendUpgrade(node.type_id);
	            }
	        });
		}

		alert.show();
	}

	public void sendUpgrade(String type_id) {
		Map<String, Object> json = new HashMap<String, Object>();

		json.put("OP", "RU");
		json.put("CID", mUserEntity.mCityId);
		json.put("T", type_id);

		mBinder.sendGame(json);
	}

	/**
	 * Same message shape as upgrade and cancel, with OP set to RA.
	 */
	public void sendAccelerate(String type_id) {
		Map<String, Object> json = new HashMap<String, Object>();

		json.put("OP", "RA");
		json.put("CID", mUserEntity.mCityId);
		json.put("T", type_id);

		mBinder.sendGame(json);
	}

	public void sendCancel(String type_id) {
		Map<String, Object> json = new HashMap<String, Object>();

		json.put("OP", "RC");
		json.put("CID", mUserEntity.mCityId);
		json.put("T", type_id);

		mBinder.sendGame(json);
	}
}
