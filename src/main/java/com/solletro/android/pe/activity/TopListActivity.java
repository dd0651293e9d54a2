/*
 * Shows one ranking list, chosen by the KEY extra, such as "-reputation" or "-point" from
 * TopTabActivity. onCreate sends a QTU request with that key through ServiceBinder. The rows are
 * later read from UserEntity's mTopList under the same key whenever the window gains focus, and
 * each time they are wrapped in a new TopListAdapter. The binder is bound in onResume and unbound
 * in onPause, using the parent activity as its context when there is one.
 */
package com.solletro.android.pe.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 排行榜 tab
 * */

public class TopListActivity extends ListActivity {
	private String mKey = null;

	private TopListAdapter mAdapter;

	private ServiceBinder mBinder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Falls back to this activity when it is not hosted inside a parent.
		mBinder = new ServiceBinder(this.getParent() != null ? this.getParent()
				: this);

		Intent intent = getIntent();
		mKey = intent.getStringExtra("KEY");

		sendQueryTop(mKey);
	}

	public void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();
	}

	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			List<? extends Map<String, Object>> list;
			// Nothing is shown until mTopList holds a list under mKey; each focus gain rebuilds
			// the adapter from whatever list is there at that moment.
			list = (List) UserEntity.getInstance().mTopList.get(mKey);
			if (list != null) {
				mAdapter = new TopListAdapter(this, list);
				setListAdapter(mAdapter);
			}
		}
	}

	public void sendQueryTop(String order) {
		// order: -reputation, -point 可为null
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "QTU");
		send.put("KEY", order);
		mBinder.sendGame(send);
	}

	private static class TopListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<? extends Map<String, Object>> mList;
		/**
		 * Index 0 is the icon for rows whose W is 1; index 1 is for all other rows.
		 */
		private Drawable mIcon[] = new Drawable[2];

		public TopListAdapter(Context context,
				List<? extends Map<String, Object>> list) {
			mInflater = LayoutInflater.from(context);
			mList = list;

			mIcon[0] = context.getResources().getDrawable(R.drawable.side0_0);
			mIcon[1] = context.getResources().getDrawable(R.drawable.side1_0);
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a view is inflated only when none is passed in, and its child
			// views are cached in a ViewHolder set as its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.top_list_item, null);

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.position = (TextView) convertView
						.findViewById(R.id.position);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.subtext = (TextView) convertView
						.findViewById(R.id.subtext);
				holder.score = (TextView) convertView.findViewById(R.id.score);
				holder.note = (TextView) convertView.findViewById(R.id.note);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> node = mList.get(position);
			// equals(1) compares against an Integer, so only an Integer value 1 selects the first
			// icon.
			holder.icon.setImageDrawable(node.get("W").equals(1) ? mIcon[0]
					: mIcon[1]);
			// Rank is 1-based: position 0 shows "1".
			holder.position.setText(String.valueOf(position + 1));
			holder.text.setText((String) node.get("NA"));
			if (node.containsKey("G")) {
				holder.subtext.setText((String) node.get("G"));
			} else {
				// Cleared explicitly because a recycled view may still show the previous row's G.
				holder.subtext.setText("");
			}

			// RA is the optional note text; a missing one shows as empty.
			String title = (String) node.get("RA");
			if (title == null)
				title = "";
			holder.score.setText(String.valueOf(node.get("RE")));
			holder.note.setText(title);

			return convertView;
		}

		static class ViewHolder {
			ImageView icon;
			TextView position;
			TextView text;// 标题
			TextView subtext;// 二级标题
			TextView score;
			TextView note;
		}
	}
}
