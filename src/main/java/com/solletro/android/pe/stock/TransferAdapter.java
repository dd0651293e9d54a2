/*
 * Shows each transfer row with its icon, name and cap, plus an editable amount. A per-row
 * AssignWatcher writes typed values straight into the DBhelper.Build objects of the list given to
 * the constructor, so the caller can read the edits from its own list. The class also works out
 * distance, travel time, upkeep and carrying capacity from the rows; setTarget must be called
 * first for the distance and time to be nonzero.
 */
package com.solletro.android.pe.stock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.activity.NumberWatcher;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;

public class TransferAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<DBhelper.Build> mBuildList = null;
	private double mDistance;

	public TransferAdapter(Context context, ArrayList<DBhelper.Build> list) {
		mInflater     = LayoutInflater.from(context);
		mBuildList = list;
	}

	@Override
	public int getCount() {
		// 配列要素数を返す
		int count = 0;
		if (mBuildList != null) {
			count = mBuildList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mBuildList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Straight-line distance between two map points, for example from (0,0) to (3,4) gives 5.
	 */
	public void setTarget(int fromX, int fromY, int toX, int toY) {
		double a = Math.pow(fromX - toX, 2);
		double b = Math.pow(fromY - toY, 2);
		mDistance = Math.sqrt(a + b);
	}

	public double getDistance() {
		return mDistance;
	}

	/**
	 * Travel time in seconds, set by the slowest row with a positive amount. For example, a
	 * distance of 10 and a lowest speed of 20 give 10*3600/20 = 1800. It returns 0 when no row has
	 * units.
	 */
	public long getTime() {
		long minSpeed = Integer.MAX_VALUE;
		for (int i=0; i<getCount(); i++) {
			DBhelper.Build troop = mBuildList.get(i);

			// 数値なしの空軍は戦力に数えない
			if (troop.num <= 0)
				continue;

			// 軍のうちもっとも遅い奴のスピードに合わせる
			minSpeed = Math.min(minSpeed, troop.spd);
		}
		long time = 0;
		if (minSpeed != Integer.MAX_VALUE) {
			time = (long) (getDistance() * 60 * 60 / minSpeed);
		}
		return time;
	}

	/**
	 * Adds up each row's hourly gold upkeep times its count, scaled by the travel time in seconds
	 * over 3600. With upkeep 2, 30 units and 1800 s, that row adds 30. Rows at 0 add nothing.
	 * getCostFood does the same with the food upkeep.
	 */
	public long getCostGold() {
		long time = getTime();
		long cost = 0;
		for (int i=0; i<getCount(); i++) {
			DBhelper.Build  build = mBuildList.get(i);
			cost += (build.unkeep_gold * build.num * time / 3600);
		}
		return cost;
	}

	public long getCostFood() {
		long time = getTime();
		long cost = 0;
		for (int i=0; i<getCount(); i++) {
			DBhelper.Build  build = mBuildList.get(i);
			cost += (build.unkeep_food * build.num * time / 3600);
		}
		return cost;
	}

	/**
	 * Total capacity is each row's per-unit carry times its count.
	 */
	public long getCanCarry() {
		long carry = 0;
		for (int i=0; i<getCount(); i++) {
			DBhelper.Build troop = mBuildList.get(i);
			carry += (troop.carry * troop.num);
		}
		return carry;
	}

	// ViewHolder
	static class ViewHolder {
		ImageView  icon;
		TextView   name;
		TextView   maxNum;
		EditText   assign;
		ImageButton btn_plus;
		ImageButton btn_minus;
		AssignWatcher mWatcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.transferrow, null);
			holder = new ViewHolder();
			holder.icon       = (ImageView)convertView.findViewById(R.id.icon);
			holder.name       = (TextView)convertView.findViewById(R.id.name);
			holder.maxNum     = (TextView)convertView.findViewById(R.id.max);
			holder.assign     = (EditText)convertView.findViewById(R.id.assign);
			holder.btn_plus   = (ImageButton)convertView.findViewById(R.id.btn_plus);
			holder.btn_minus  = (ImageButton)convertView.findViewById(R.id.btn_minus);
			// The watcher is created once per recycled view; its row position is reset on every
			// bind below.
			holder.mWatcher = new AssignWatcher(holder.assign, holder.btn_plus, holder.btn_minus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Without this, a reused view's watcher would keep writing into the row it showed before.
		holder.mWatcher.mPos = position;

		// このコンテイナにデータをセットする
		DBhelper.Build  data = mBuildList.get(position);
		boolean enable = fillData(holder, data);
		// fillData always returns false, so every row view is marked disabled.
		convertView.setEnabled(enable);
		return convertView;
	}

	private boolean fillData(ViewHolder holder, DBhelper.Build data) {
		boolean enable = false;
		holder.name.setText(data.name);
		holder.icon.setImageBitmap(data.icon);
		holder.maxNum.setText(String.valueOf(data.max));
		// Limits the field to between 0 and the row's cap before the current amount is shown.
		holder.mWatcher.setRange(0L, data.max);
		holder.assign.setText(String.valueOf(data.num));
		return enable;
	}

	// 入力された数値を該当行のデータに反映するウォッチャー
	private class AssignWatcher extends NumberWatcher {
		int mPos;
		AssignWatcher(EditText edit, ImageButton plus, ImageButton minus) {
			super(edit, plus, minus);
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			DBhelper.Build troop = mBuildList.get(mPos);
			// The text is parsed with UserEntity.getNumber and stored as the row's amount, which
			// is what the OK, Max and cost calculations read.
			int value = UserEntity.getNumber(s.toString()).intValue();
			if (troop != null) {
				troop.num = value;
			}
		}

	}
}
