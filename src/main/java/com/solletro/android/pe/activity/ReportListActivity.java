/*
 * Shows the player's reports in one of two modes chosen by the ISFIGHT extra: a paged history
 * list, or a fight list that is redrawn every second. ReportAdapter copies rows out of the shared
 * UserEntity singleton on each refresh. In history mode it keeps a trailing loading row, and
 * drawing that row sends the next page request with the stored cursor. Requests go to the game
 * service as maps through the ServiceBinder, which is bound in onResume and unbound in onPause.
 * Tapping a row opens ReportActivity and asks for that fight's detail; checked rows can be deleted
 * from the options menu after a confirmation.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBuser.Report;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReportListActivity extends ListActivity {
	private final UserEntity mUserEntity = UserEntity.getInstance();

	private ServiceBinder mBinder;
	private ReportAdapter mAdapter;
	private RefreshHandler mRefreshHandler = new RefreshHandler();

	boolean mIsFight = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built on the parent activity, which is the hosting tab activity when this list runs
		// inside ReportTabActivity.
		mBinder = new ServiceBinder(getParent());

		Intent intent = getIntent();

		mIsFight = intent.getBooleanExtra("ISFIGHT", false);

		// Clearing the shared cursor and batch in history mode makes the adapter's first loading
		// row request page one with a null cursor, instead of reusing state from an earlier visit.
		if(!mIsFight) {
			mUserEntity.mCursor = null;
			mUserEntity.mReportList = null;
		}

		mAdapter = new ReportAdapter(this, mIsFight, mBinder);
		setListAdapter(mAdapter);

		// Fight mode starts the one-second redraw tick, which keeps countdown times current. It
		// asks for active entries at once, because fight lists show no loading row that could
		// trigger the request.
		if(mIsFight) {
			mRefreshHandler.sleep(1000);
			mAdapter.sendQueryReportList(null, true);
		}

		mUserEntity.mNewReport = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();

		// Refreshing on resume and again on focus gain picks up any batch that arrived while
		// another screen was on top.
		mAdapter.refresh();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if(hasWindowFocus)
			mAdapter.refresh();
    }

	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}

    @Override
	protected void onDestroy() {
		mRefreshHandler.clear();
		super.onDestroy();
	}

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The trailing loading row yields null and is ignored.
		Report report = (Report) this.getListAdapter().getItem(position);
		if(report == null)
			return;

		Intent intent = new Intent(this, ReportActivity.class);

		// Title and color are the values getView last wrote into the report, so they exist once
		// the row has been drawn.
		intent.putExtra("ID", report.id);
		intent.putExtra("TITLE", report.title);
		intent.putExtra("COLOR", report.color);
		startActivityForResult(intent, 3);

		// Clears the previous detail held in the singleton before asking for this report's fight
		// detail with QF.
		mUserEntity.mReport = null;

		sendQueryFight(report.id);

		if(!mIsFight) {
			SharedPreferences reportSet = this.getPreferences(MODE_PRIVATE);
			int mark = reportSet.getInt("ID_" + report.id, 0);

			SharedPreferences.Editor reportEdit = this.getPreferences(MODE_PRIVATE).edit();
			// Bit 0 of the per-report int preference "ID_<id>" marks the report read, and other
			// bits are kept; for example, a stored 0 becomes 1. The adapter's refresh reads the
			// same bit for later batches.
			mark = mark | (1 << 0);
			reportEdit.putInt("ID_" + report.id, mark);
			reportEdit.commit();
			report.read = Report.STATE_READ;
		}
	}

    private void sendQueryFight(long id) {
		Map<String, Object> json = new HashMap<String, Object>();

		json.put("OP", "QF");
		json.put("EID", id);

		mBinder.sendGame(json);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Only history mode offers deletion; returning false shows no menu for the fight list.
    	if(!mIsFight) {
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.delete_report, menu);
    		return true;
    	}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.delete:
			// This first call only checks for a selection. The confirm handler repeats it with
			// check false to actually send FD, then drops the rows locally.
			if(sendFightDelete(true)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.menu_delete_reports);
				alert.setMessage(R.string.alert_delete_reports);
				alert.setNegativeButton(R.string.alert_button_cancel, null);
				alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendFightDelete(false);
						mAdapter.deleteReports();
					}
				});

				alert.show();
			} else {
				Toast.makeText(this, R.string.info_select_reports, Toast.LENGTH_SHORT).show();
			}
			break;
		}

		return false;
	}

	/**
	 * Collects the ids of checked reports over every adapter row. With check true nothing is sent;
	 * with false, an FD message carrying IDS is sent, but only if at least one id was found.
	 * Returns whether any row is checked.
	 */
	private boolean sendFightDelete(boolean  check) {
		Map<String, Object> send = new HashMap<String, Object>();
		List<Number> ids = new ArrayList<Number>();
		boolean anyChecked = false;

		send.put("OP", "FD");

		for(int i  = 0; i < mAdapter.getCount(); ++i) {
			Report report = (Report) mAdapter.getItem(i);

			if(report != null && report.checked) {
				anyChecked = true;
				ids.add(report.id);
			}
		}

		if(ids.size() > 0) {
			send.put("IDS", ids);

			if(!check)
				mBinder.sendGame(send);
		}

		return anyChecked;
	}

    /**
     * Redraws the list every second once started. sleep drops any pending tick first, so repeated
     * calls never stack. Only fight mode starts it, and onDestroy stops it.
     */
    class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			mAdapter.redraw();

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
	 * Rows live in the adapter's own mReportList: history mode appends each batch once, while
	 * fight mode replaces the whole list on every refresh.
	 */
	static class ReportAdapter extends BaseAdapter {
		static class ViewHolder {
			CheckBox check;
			TextView text;
			TextView time1;
			TextView time2;
		}

		private LayoutInflater    mInflater;
		private final Context     mContext;
		private final UserEntity  mUserEntity = UserEntity.getInstance();

		List<Report> mReportList = new ArrayList<Report>();

		private ServiceBinder mBinder;

		private int mYellow, mRed, mGreen, mWhite;
		private boolean mIsFight   = false;
		/**
		 * Labels indexed by a report's mode value; index 0 shows blank.
		 */
		private final String[] mMode = new String[8];
		private boolean mEnd = false;

		public ReportAdapter(Context context, boolean isfight, ServiceBinder binder) {
			mMode[0] = "";
			mMode[1] = context.getString(R.string.btn_transport);
			mMode[2] = context.getString(R.string.btn_reinforce);
			mMode[3] = context.getString(R.string.btn_scout);
			mMode[4] = context.getString(R.string.btn_rob);
			mMode[5] = context.getString(R.string.btn_siege);
			mMode[6] = context.getString(R.string.btn_build_city);
			mMode[7] = context.getString(R.string.btn_search);

			mContext  = context;
			mInflater = LayoutInflater.from(context);

			mYellow = context.getResources().getColor(R.color.yellow);
			mRed    = context.getResources().getColor(R.color.red);
			mGreen  = context.getResources().getColor(R.color.green);
			mWhite  = context.getResources().getColor(R.color.white);

			mIsFight = isfight;
			mBinder  = binder;

			this.refresh();
		}

		/**
		 * In history mode, a pending batch in mUserEntity.mReportList gets its read flags from the
		 * preference bits, is appended, and is then nulled so the next refresh does not add it
		 * twice. A non-null empty cursor means no more pages, which sets mEnd and removes the
		 * loading row.
		 */
		public void refresh() {
			if(mIsFight) {
				mReportList.clear();
				mReportList.addAll(mUserEntity.getReportList(mUserEntity.mFightList));

				this.notifyDataSetChanged();
			} else if(mUserEntity.mReportList != null) {
				if(mUserEntity.mReportList.size() > 0) {
					List<Report> reportList = mUserEntity.getReportList(mUserEntity.mReportList);

					SharedPreferences reportSet = ((Activity) mContext).getPreferences(Context.MODE_PRIVATE);
					for(Report report : reportList) {
						int mark = reportSet.getInt("ID_" + report.id, 0);

						if((mark & (1 << 0)) != 0)
							report.read = Report.STATE_READ;
					}

					mUserEntity.mReportList = null;
					mReportList.addAll(reportList);
				}

				if(mUserEntity.mCursor != null && mUserEntity.mCursor.length() == 0)
					mEnd = true;

				this.notifyDataSetChanged();
			}
		}

		public void redraw() {
			this.notifyDataSetChanged();
		}

		public int getCount() {
			// History mode shows one extra loading row until the end is reached. Example: 20
			// reports with more pages to come gives 21 rows, with row 20 as the placeholder.
			return ((mEnd || mIsFight) ? mReportList.size() : mReportList.size() + 1);
		}

		public Object getItem(int position) {
			return ((position < mReportList.size()) ? mReportList.get(position) :
				                                          null);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_text_choice, null);

				// Creates a ViewHolder and store references to the child views
				// we want to bind data to.
				holder = new ViewHolder();

				holder.check = (CheckBox) convertView.findViewById(R.id.check);
				holder.text  = (TextView) convertView.findViewById(R.id.text);
				holder.time1 = (TextView) convertView.findViewById(R.id.time1);
				holder.time2 = (TextView) convertView.findViewById(R.id.time2);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.

			holder.check.setOnClickListener(new View.OnClickListener() {
	             @Override
				public void onClick(View v) {
	            	 // The listener is set on every bind because views are recycled and must
	            	 // toggle the row now shown. The bounds check skips the placeholder row.
	            	 if(position < mReportList.size())
	            		 mReportList.get(position).checked = !mReportList.get(position).checked;
	             }
	        });


			if(position < mReportList.size()) {
				Report node = mReportList.get(position);

				String from = "";
				String to = "";
				String count = "";

				if(node.from_city_name != null && node.from_city_name.length() > 0)
					from = node.from_city_name;
				else
					from = "...";

				if(node.to_city_name != null && node.to_city_name.length() > 0)
					to = node.to_city_name;
				else
					to = "...";

				// Example: from A to B with count 3 gives "A > B (3)"; a count of 1 adds no
				// suffix.
				if(node.count > 1)
					count = " (" + node.count + ")";

				node.title = from + " > " + to + count;

                holder.text.setText(node.title);

                int color;
                // Attack rows are yellow, defend rows red, and every other type green. The color
                // is kept on the report so onListItemClick can pass it on.
                switch(node.type) {
                case UserEntity.FIGHT_ATTACK: color = mYellow; break;
                case UserEntity.FIGHT_DEFEND: color = mRed; break;
                default: color = mGreen;
                }

                node.color = color;

                if(node.read == Report.STATE_UNREAD)
                	holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                else
                	holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                holder.text.setTextColor(color);

				holder.time2.setText("");
				// Times are in seconds, hence the multiply by 1000. A report time is shown as a
				// date when present. Otherwise a future end_time shows the time left (for example,
				// 90 s ahead passes 90 to parseTime), and a past end_time shows its own date.
				if(node.report_time > 0) {
					Date date = new Date(node.report_time * 1000);

                    holder.time2.setText(DateFormat.format("MM-dd kk:mm:ss", date));
				} else if(node.end_time > 0) {

					long t = node.end_time - System.currentTimeMillis() / 1000;
					if(t > 0) {
						holder.time2.setText(mUserEntity.parseTime(t));
					} else {
						Date date = new Date(node.end_time * 1000);

	                    holder.time2.setText(DateFormat.format("MM-dd kk:mm:ss", date));
					}
                }

				holder.time1.setText(mMode[node.mode]);

                holder.check.setVisibility(View.VISIBLE);
                holder.check.setChecked(node.checked);
			} else {
				// Reaching the placeholder either records the end, or shows the loading text and
				// requests the next page with the stored cursor. Drawing this row is what drives
				// paging.
				if((mEnd || mIsFight ||
					(mUserEntity.mCursor != null && mUserEntity.mCursor.length() <= 0))) {

					mEnd = true;
				} else {
					holder.check.setVisibility(View.INVISIBLE);
					holder.text.setText(R.string.group_loading);
					holder.text.setTextColor(mWhite);
					holder.time1.setText("");
					holder.time2.setText("");

					sendQueryReportList(mUserEntity.mCursor, mIsFight);
				}
			}

			// Fight rows never offer a checkbox.
			if(mIsFight) {
				holder.check.setVisibility(View.GONE);
			}

			return convertView;
		}

	    public void sendQueryReportList(String cursor, boolean active) {
			Map<String, Object> json = new HashMap<String, Object>();

			json.put("OP", "QRL");
			json.put("ACTIVE", active);
			json.put("C", cursor);

			mBinder.sendGame(json);
		}

	    /**
	     * Removes checked rows locally right after FD is sent, without waiting for a reply.
	     */
	    public void deleteReports() {
	    	Iterator<Report> iter = mReportList.iterator();
	    	while(iter.hasNext()) {
	    		Report report = iter.next();
	    		if(report != null && report.checked)
	    			iter.remove();
	    	}

	    	this.notifyDataSetChanged();
	    }
	}
}
