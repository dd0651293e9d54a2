/*
 * Lists the player's troops in a list kept expanded, where collapsing an enabled group opens
 * RecruitActivity instead. refresh rebuilds mBuildList, which the adapter shares, from
 * UserEntity's troop list. For each entry, its T looks up a troop, which is cloned, filtered and
 * filled with the entry's count and tech level. refresh runs on create, on resume and on each
 * focus gain.
 */
package com.solletro.android.pe.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * 军队列表 tab
 * */

public class TroopListActivity extends ExpandableListActivity {
	/**
	 * Request code passed to startActivityForResult when RecruitActivity is opened.
	 */
	static final int DISMISS = 5;

	private final UserEntity mUserEntity = UserEntity.getInstance();
	private BuildAdapter mAdapter = null;

	private ArrayList<DBhelper.Build> mBuildList = new ArrayList<DBhelper.Build>();

	private ServiceBinder mBinder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// service 绑定器
		mBinder = new ServiceBinder(this.getParent());

		// duplicate with onResume()
		refresh();
		mAdapter = new BuildAdapter(this, mBuildList, null, 0);
		this.setListAdapter(mAdapter);

		initExpandList();
	}

	@Override
	public void onResume() {
		super.onResume();
		mBinder.bind();

		// 再绑定一次是为了更新 handler (调用 setHandler())
		mBinder.setHandler();
		refresh();
	}

	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
			refresh();
	}

	private void initExpandList() {
		for (int i = 0; i < this.getExpandableListAdapter().getGroupCount(); i++) {
			this.getExpandableListView().expandGroup(i);
		}

		this.getExpandableListView().setGroupIndicator(null);
	}

	private void refresh() {
		// update troops
		mUserEntity.getGameTroop(this);
		// 刷新列表
		mBuildList.clear();
		Iterator<?> iterator = mUserEntity.mTroopList.iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> node = (Map<String, Object>) iterator.next();

			DBhelper.Build build = mUserEntity.getGameTroop((String) node.get("T"));
			// The clone is what gets edited below, not the object that getGameTroop returned.
			if (build != null)
				build = build.clone();
			// unkeep 是必须的, 否则跳过
			if (build == null
					|| !(build.unkeep_food > 0 || build.unkeep_gold > 0))
				continue;

			// Example: an entry with N=12 yields a row showing 12 units, with its costs zeroed and
			// req cleared.
			build.num = (Integer) node.get("N");
			build.level = mUserEntity.getTechLevel(build.type_id);
			build.cost_gold = 0;
			build.cost_food = 0;
			build.cost_time = 0;
			build.req = null;
			mBuildList.add(build);
		}

		// mAdapter is still null during the first call from onCreate, so nothing is notified then.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// 保持展开
		this.getExpandableListView().expandGroup(groupPosition);

		// Collapse is used as a tap: the group is re-expanded first, then an enabled row opens
		// recruitment with its type and count.
		DBhelper.Build build = (DBhelper.Build) this.getExpandableListAdapter().getGroup(
				groupPosition);
		if (build != null && build.enable) {
			Intent intent = new Intent(this, RecruitActivity.class);
			intent.putExtra("T", build.type_id);
			intent.putExtra("N", build.num);
			startActivityForResult(intent, DISMISS);
		}
	}
}
