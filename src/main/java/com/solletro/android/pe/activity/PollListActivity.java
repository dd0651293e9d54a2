/*
 * Shows the polls held in the shared UserEntity's mPollList as an expandable list, with each group
 * a poll question ("Q") and each child one of its options ("T"). On creation it binds a
 * ServiceBinder and sends a poll query, and it re-reads mPollList into the adapter on resume and
 * whenever the window regains focus. Tapping an enabled option opens a confirm dialog that sends a
 * vote with the poll ID and the option's index. In admin mode, tapping a group header or the add
 * menu item opens an editor dialog instead; mPollId carries the edited poll's ID (0 for a new
 * poll) from dialog setup to the OK handler, which sends the admin poll message.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollListActivity extends ExpandableListActivity {
	
	private final UserEntity mUserEntity = UserEntity.getInstance();
	/**
	 * Stays null until refresh first finds a non-null poll list; after that the same adapter is
	 * reused and only its list is swapped.
	 */
	private PollAdapter mAdapter = null;
	private ServiceBinder mBinder;
	/**
	 * Read from the "ADMIN" intent extra; it picks the QPA or QP query, shows the add menu, and
	 * makes group taps open the editor.
	 */
	private boolean mAdmin = false;
	/**
	 * Written by adminClick before its dialog is shown and read when OK is pressed; 0 means a new
	 * poll.
	 */
	private long mPollId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdmin = this.getIntent().getBooleanExtra("ADMIN", false);
		// Binds through the activity returned by getParent rather than through this one.
		mBinder = new ServiceBinder(getParent());
		mBinder.bind();
		sendQueryPoll();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mBinder.setHandler();
		refresh();
	}

	@Override
	protected void onDestroy() {
		mBinder.unbind();
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			// Focus comes back after each dialog closes, so any change to mPollList made meanwhile
			// is shown.
			refresh();
		}
	}
	
	/**
	 * Does nothing while mPollList is null; the first non-null list creates and installs the
	 * adapter, and later calls hand it the current list and notify.
	 */
	public void refresh() {
		if (mUserEntity.mPollList != null) {
			if (mAdapter == null) {
				mAdapter = new PollAdapter(this,mUserEntity.mPollList);
				setListAdapter(mAdapter);
			} else
				mAdapter.refresh(mUserEntity.mPollList);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onGroupCollapse(int groupPosition) {
		// Expand and collapse both go to adminClick, so in admin mode each tap on a header opens
		// the editor; otherwise adminClick does nothing.
		adminClick(groupPosition);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onGroupExpand(int groupPosition) {
		adminClick(groupPosition);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mAdmin)
			getMenuInflater().inflate(R.menu.add_poll, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.add:
			// -1 tells adminClick to open an empty editor for a new poll.
			adminClick(-1);
			consumed = true;
		}
		return consumed;
	}
	
	@SuppressWarnings("unchecked")
	private void adminClick(int groupPosition) {
		if (mAdmin) {
			View layout = LayoutInflater.from(this).inflate(R.layout.poll_entry, null);
			DatePicker startTime, endTime;
			final EditText title = (EditText) layout.findViewById(R.id.title);
			final EditText option = (EditText) layout.findViewById(R.id.option);
			startTime = (DatePicker) layout.findViewById(R.id.start_time);
			endTime = (DatePicker) layout.findViewById(R.id.end_time);
			Calendar c = Calendar.getInstance();
			
			// For an existing poll the options are joined one per line with a trailing newline,
			// e.g. options "Yes" and "No" become "Yes\nNo\n"; the date pickers are set to today
			// and tomorrow.
			if (groupPosition >= 0) {
				Map<String,Object> group = (Map<String,Object>)mAdapter.getGroup(groupPosition);
				mPollId = ((Number)group.get("ID")).longValue();
				title.setText((String)group.get("Q"));
				String options = "";
				for (Object object:(List<Object>)group.get("O")) {
					Map<String,Object> child = (Map<String,Object>)object;
					options += child.get("T") + "\n";
				}
				option.setText(options);
				
				startTime.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
				// Adding a day rolls the month and year as needed, e.g. 31 December becomes 1
				// January of the next year.
				c.add(Calendar.DAY_OF_MONTH, 1);
				endTime.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
			} else {
				// For a new poll the fields and date pickers are not filled in here.
				mPollId = 0;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout)
			.setPositiveButton( R.string.btn_ok,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Calendar sTime = Calendar.getInstance();
						Calendar eTime = Calendar.getInstance();
						// Each chosen date is taken at 00:00:00 local time before conversion to
						// epoch milliseconds.
						sTime.set(startTime.getYear(), startTime.getMonth(), startTime.getDayOfMonth(), 0, 0, 0);
						eTime.set(endTime.getYear(), endTime.getMonth(), endTime.getDayOfMonth(), 0, 0, 0);
		   				// The option text is sent as typed, as one newline-separated string, and
		   				// the point value is always 10.
		   				sendAdminPoll(mPollId,title.getText().toString(),option.getText().toString(),10,sTime.getTimeInMillis(),eTime.getTimeInMillis());
						}
					}
				)
			.setNegativeButton(R.string.btn_cancel, null)
			.show();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Options of polls that already have a nonzero "C" are disabled by getChildView, so clicks
		// on them open no dialog; the click is consumed in both cases.
		if (v.isEnabled()) {
			final Map<String,Object> group = (Map<String,Object>)mAdapter.getGroup(groupPosition);
			final int select = childPosition;
			Map<String,Object> child = (Map<String,Object>)mAdapter.getChild(groupPosition, childPosition);
			String title = (String)group.get("Q");
			String text = (String)child.get("T");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(title);
			alert.setMessage(text);
			alert.setNegativeButton(R.string.alert_button_close, null);
			alert.setPositiveButton(R.string.alert_button_vote, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The vote carries the option's position in the group, not an ID of its own.
					sendVote(((Number)group.get("ID")).longValue(),select);	
				}
			});
			alert.show();
		}
		return true;
	}

	
	/**
	 * Adapts a list of poll maps; from each group it reads "Q", "ID", "C" and the option list "O",
	 * and from each option it reads "T" and "V".
	 */
	public static class PollAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		@SuppressWarnings("unchecked")
		private List<Object> mPollList = null;

		public PollAdapter(Context context, @SuppressWarnings("unchecked") List<Object> pollList) {
			mInflater = LayoutInflater.from(context);
			mPollList = pollList;
		}
		
		/**
		 * Swaps the list reference and tells the list view to rebind all rows.
		 */
		public void refresh(List<Object> pollList) {
			mPollList = pollList;
			notifyDataSetChanged();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder;
			if (convertView == null) {
				// Create a new view
				convertView = mInflater.inflate(R.layout.pollgroup, null);

				// Create a view holder for the new view
				holder = new GroupHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			
			Map<String,Object> group = (Map<String,Object>)mPollList.get(groupPosition);
			holder.text.setText((String)group.get("Q"));

			return convertView;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A group's children are the entries of its "O" list.
			List<Object> children = (List<Object>)((Map<String,Object>)mPollList.get(groupPosition)).get("O");
			return children.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// IDs are positions; hasStableIds returns false to match.
			return childPosition;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			
			ChildHolder holder;
			if (convertView == null) {
				// Create a new view
				convertView = mInflater.inflate(R.layout.pollchild, null);

				// Create a view holder for the new view
				holder = new ChildHolder();
				holder.text   = (TextView) convertView.findViewById(R.id.text);
				holder.vote   = (TextView) convertView.findViewById(R.id.vote_percent);
				holder.bar    = (ProgressBar) convertView.findViewById(R.id.vote_bar);
				holder.row    = convertView.findViewById(R.id.vote_row);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			
			Map<String,Object> group = (Map<String,Object>)getGroup(groupPosition);
			Map<String,Object> child = (Map<String,Object>)getChild(groupPosition,childPosition);

			if (child != null) {
				holder.text.setText((String)child.get("T"));
				// Counts are shown only when the group's total "C" is present and nonzero; percent
				// uses integer division, e.g. V=3 and C=8 give 300/8 = 37, shown as "37%(3)". Such
				// rows are disabled so they cannot be voted on.
				if (group.get("C") != null && ((Integer)group.get("C")) != 0) {
					int chosen = ((Integer)child.get("V"));
					int percent = (chosen * 100) / ((Integer)group.get("C"));
					holder.vote.setText(percent + "%" + "(" + chosen + ")");
					holder.bar.setProgress(percent);
					holder.row.setVisibility(View.VISIBLE);
					convertView.setEnabled(false);
				} else {
					// Views are recycled, so every field and the enabled flag must be reset here,
					// or a row could keep a previous poll's results.
					holder.vote.setText("");
					holder.bar.setProgress(0);
					holder.row.setVisibility(View.GONE);
					convertView.setEnabled(true);
				}
					
			}
			return convertView;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getChildrenCount(int groupPosition) {
			List<Object> children = (List<Object>)((Map<String,Object>)mPollList.get(groupPosition)).get("O");
			return children.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mPollList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// A null list yields zero groups, so the list shows empty rather than failing.
			return mPollList != null ? mPollList.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}	

		static class GroupHolder {
			TextView  text;
		}
		
		static class ChildHolder {
			TextView  text;
			TextView  vote;
			ProgressBar bar;
			View      row;
		}
	}
	
	public void sendQueryPoll() {
		Map<String, Object> send = new HashMap<String,Object>();
		if (mAdmin) {
			// The admin query uses a different operation code than the normal one.
			send.put("OP", "QPA");
		} else
			send.put("OP", "QP");
		mBinder.sendGame(send);
	}
	
	public void sendVote(long id, int select) {
		Map<String, Object> send = new HashMap<String,Object>();
		// Vote message: the poll ID under "QID" and the option index under "SEL".
		send.put("OP", "PN");
		send.put("QID", id);
		send.put("SEL", select);
		mBinder.sendGame(send);
	}
	
	public void sendAdminPoll(long id, String title, String option, int point, long start, long end) {
		Map<String, Object> send = new HashMap<String,Object>();
		// An ID of 0 marks a new poll; the start and end dates are epoch milliseconds.
		send.put("OP", "AP");
		send.put("ID", id);
		send.put("Q", title);
		send.put("O", option);
		send.put("P", point);
		send.put("ST",start);
		send.put("ET",end);
		mBinder.sendGame(send);
	}
}
