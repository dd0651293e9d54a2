/*
 * Shows the player's technologies in a list kept expanded and counts down research time. initList
 * builds an SQL id filter from the user's tech entries and loads the matching rows through
 * DBhelper. It then marks each owned type as not researchable, copies its research time, and
 * refills the shared mBuildList that the adapter displays. refresh recomputes the seconds left
 * from mUserEntity.mTechTime, and RefreshHandler calls it once a second until onDestroy clears its
 * queue.
 */
package com.solletro.android.pe.activity;

import android.app.ExpandableListActivity;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TechListActivity extends ExpandableListActivity {
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private BuildAdapter mAdapter = null;
	/**
	 * The adapter is built over this same list object, so initList refills it in place instead of
	 * replacing it.
	 */
	private List<DBhelper.Build> mBuildList = new ArrayList<DBhelper.Build>();

	private RefreshHandler mRefreshHandler = new RefreshHandler();

	private ServiceBinder mBinder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 绑定到 service
		mBinder = new ServiceBinder(this.getParent());
		mBinder.bind();

		// initList runs before the adapter is built so that initExpandList, which loops over the
		// adapter's group count, sees the loaded data.
		initList();
		mAdapter = new BuildAdapter(this, mBuildList, null, 0);
		this.setListAdapter(mAdapter);

		initExpandList();

		// 更新梯度倒计时
		mRefreshHandler.sleep(1000);
	}

	@Override
	public void onResume() {
		super.onResume();

		// 更新 handler (调用 setHandler())
		mBinder.setHandler();

		initList();
		refresh(true);
	}

	protected void onDestroy() {
		// Releases the binding made once in onCreate, and clear drops the pending tick so
		// handleMessage stops rescheduling itself.
		mBinder.unbind();
		mRefreshHandler.clear();

		super.onDestroy();
	}

	private void initExpandList() {
		for (int i = 0; i < this.getExpandableListAdapter().getGroupCount(); i++) {
			this.getExpandableListView().expandGroup(i);
		}

		this.getExpandableListView().setGroupIndicator(null);
	}

	public void initList() {
		// 仅列出的科技
		String selection = null;
		if (mUserEntity.mTechList != null) {
			// For one entry with T=3 and L=2 the filter becomes id in ('3.2'), each id quoted and
			// escaped by sqlEscapeString; an entry that throws is logged and left out.
			selection = "id in (";
			int count = mUserEntity.mTechList.size();
			for (int i = 0; i < count; i++) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> node = (Map<String, Object>) mUserEntity.mTechList
							.get(i);
					if (i > 0)
						selection += ",";
					selection += DatabaseUtils.sqlEscapeString(node.get("T")
							+ "." + node.get("L"));
				} catch (Exception e) {
					Log.e("P", e.toString());
					e.printStackTrace();
				}
			}
			selection += ")";
		}

		mBuildList.clear();

		DBhelper dbHelper = new DBhelper(this);
		dbHelper.open();
		List<DBhelper.Build> techs = dbHelper.getTech(selection, true);
		dbHelper.close();

		if (mUserEntity.mTechList != null) {
			int count = mUserEntity.mTechList.size();
			for (int i = 0; i < count; i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> node = (Map<String, Object>) mUserEntity.mTechList
						.get(i);

				// Only the first loaded row with a matching type_id is changed; the break leaves
				// any later match as loaded.
				for (DBhelper.Build tech : techs) {
					if (!node.get("T").equals(tech.type_id))
						continue;

					// 置不可研究
					tech.num = -1;
					tech.cost_gold = 0;
					tech.cost_food = 0;
					tech.cost_time = 0;
					tech.req = null;
					tech.enable = false;// 不可研究

					// 研究时间
					Integer time = (Integer) node.get("TR");
					// TR is optional; without it the row keeps the time it was loaded with.
					if (time != null) {
						tech.time = time.intValue();
					}
					break;
				}
			}
		}

		mBuildList.addAll(techs);
	}

	private void refresh(boolean all) {
		for (DBhelper.Build build : mBuildList) {
			if (build.time <= 0)
				continue; // 科技不在研究中,跳过

			// 剩余研究时间 = 总研究时间 - 已研究的时间
			build.cost_time = (int) (build.time - (System
					.currentTimeMillis() - mUserEntity.mTechTime) / 1000);
			// Example: time 600 with mTechTime 30000 ms ago gives 600 - 30 = 570 seconds left.
			// Once the result is negative the row is dropped, and the loop must stop because the
			// list was just changed inside its own for-each; the next tick handles the remaining
			// rows.
			if (build.cost_time < 0) {
				mBuildList.remove(build);
				break;// 重新刷新
			}

			// Any row still counting forces a redraw, so the one-second ticks, which pass
			// all=false, only redraw while research is running.
			all = true;
		}

		// 控制是否刷新
		if (all && mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			initList();
			refresh(true);
		}
	}

	/**
	 * RefreshHandler 科技列表倒计时
	 **/
	class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			refresh(false);
			sleep(1000);
		}

		/**
		 * Removing queued what=0 messages first keeps at most one tick pending, however often
		 * sleep is called.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}

		public void clear() {
			this.removeMessages(0);
		}
	};
}
