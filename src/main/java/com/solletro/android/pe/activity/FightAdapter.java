/*
 * List adapter that shows one row per troop in the shared list and computes the march figures from
 * the counts stored in it. Each row's AssignWatcher writes the typed count into its Build and
 * calls FightActivity.refresh, which reads getTime, getCostGold, getCostFood and getCanCarry back
 * from here. setTarget must be called for the distance, and so time and costs, to be non-zero.
 */
package com.solletro.android.pe.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;

public class FightAdapter extends BaseAdapter {

	private ArrayList<DBhelper.Build> mBuildList = null;
	private LayoutInflater mInflater;
	private FightActivity mActivity;
	private double mDistance;
	
	/**
	 * Row views cached in each recycled row's tag, together with the watcher bound to that row's
	 * edit field.
	 */
	static class ViewHolder {
		ImageView icon;
    	TextView name;
		TextView maxNum;
		EditText assign;
		Button btn_plus;
		Button btn_minus;
		AssignWatcher mWatcher;
	}

	public FightAdapter(Context context, ArrayList<DBhelper.Build> buildList) {
		mInflater = LayoutInflater.from(context);
		mBuildList = buildList;
		// The context must be a FightActivity, because refresh calls back into it.
		mActivity = (FightActivity)context;
	}

	public int getCount() {
		int n = 0;
		if (mBuildList != null)
			n = mBuildList.size();
		return n;
		
	}

	public Object getItem(int position) {
		return mBuildList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Straight-line distance between two map points; (0,0) to (3,4) gives 5.
	 */
	public void setTarget(int x1, int y1, int x2, int y2) {
		mDistance = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}
	
	public double getDistance() {
		return mDistance;
	}
	
	/**
	 * Travel time in seconds, set by the slowest chosen troop: distance * 3600 / lowest spd. With
	 * distance 5 and speeds 10 and 20 chosen, 5*3600/10 = 1800. Returns 0 when no troop is chosen.
	 */
	public long getTime() {
		long min = Integer.MAX_VALUE;
		long time = 0;
		for (int i = 0; i < getCount(); i++) {
			DBhelper.Build build = mBuildList.get(i);
			if (build.num > 0)
				min = Math.min(min, build.spd);  
		}
		if (min != Integer.MAX_VALUE)
			time = (long)(getDistance() * 3600 / min);
		return time;
	}
	
	/**
	 * Gold upkeep for the trip: each troop's hourly upkeep times its count, scaled by time/3600.
	 * For upkeep 2, 10 troops and 1800 s this adds 2*10*1800/3600 = 10.
	 */
	public long getCostGold() {
		long cost = 0;
		long time = getTime();
		for (int i = 0; i < getCount(); i++) {
			DBhelper.Build build = mBuildList.get(i);
			cost += build.unkeep_gold * build.num * time / 3600;
		}
		return cost;
	}
	
	/**
	 * Same formula as getCostGold, using food upkeep.
	 */
	public long getCostFood() {
		long cost = 0;
		long time = getTime();
		for (int i = 0; i < getCount(); i++) {
			DBhelper.Build build = mBuildList.get(i);
			cost += build.unkeep_food * build.num * time / 3600;
		}
		return cost;
	}

	/**
	 * Total load the chosen troops can carry, before the tech bonus that FightActivity applies.
	 */
	public long getCanCarry() {
		long limit = 0;
		for (int i = 0; i < getCount(); i++) {
			DBhelper.Build build = mBuildList.get(i);
			limit += build.carry * build.num;
		}
		return limit;
	}
	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fightrow, null);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);	
			holder.name = (TextView)convertView.findViewById(R.id.name);  
			holder.maxNum = (TextView)convertView.findViewById(R.id.max);
			holder.assign = (EditText)convertView.findViewById(R.id.assign);
			holder.btn_plus = (Button)convertView.findViewById(R.id.btn_plus);
			holder.btn_minus = (Button)convertView.findViewById(R.id.btn_minus);
			holder.mWatcher = new AssignWatcher(holder.assign, holder.btn_plus, holder.btn_minus); 
		    convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set before fillData so that text changes seen by this recycled watcher update the build
		// at this position, not the one the row showed before.
		holder.mWatcher.mPos = position;
		DBhelper.Build build = mBuildList.get(position);
		boolean enabled = fillData(holder, build);
		convertView.setEnabled(enabled);
		return convertView;
	}       
	
	private boolean fillData(ViewHolder holder, DBhelper.Build build) {
		boolean enabled = false; 
		holder.name.setText(build.name);
		holder.icon.setImageBitmap(build.icon);
		// Large owned counts are shortened: from 1,000,000,000 they are shown in millions with "m"
		// (1,500,000,000 gives 1500m), from 1,000,000 in thousands with "k".
		if (build.max >= 1000000000) 
			holder.maxNum.setText(String.valueOf(((build.max/ 1000000))) + "m");
		else if (build.max >= 1000000) 
			holder.maxNum.setText(String.valueOf(((build.max/ 1000))) + "k");
		else
			holder.maxNum.setText(String.valueOf(build.max));
		    
		// Limits the field to the owned count before showing the current selection.
		holder.mWatcher.setRange(0, build.max);
		holder.assign.setText(String.valueOf(build.num));
		return enabled;
	}
	
	private class AssignWatcher extends NumberWatcher {

		int mPos;
		
		AssignWatcher(EditText e, Button p, Button m) {
			super(e, p, m);
		}

		/**
		 * Parses the field through UserEntity.getNumber, stores the count in this row's build and
		 * redraws the activity's totals.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			DBhelper.Build build = mBuildList.get(mPos);
			int num = UserEntity.getNumber(s.toString()).intValue();
			if (build != null) {
				build.num = num;
				FightAdapter.this.refresh();
			}
		}
	}

	private void refresh() {
		mActivity.refresh();
	}

}
