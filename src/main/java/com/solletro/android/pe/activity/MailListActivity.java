/*
 * Lists personal conversations, one row per user, below a fixed first row that starts a new
 * message. MailAdapter pulls batches from the shared UserEntity on resume and whenever focus
 * returns, and folds each message into an existing row for the same user. A trailing loading row
 * sends a "QML" query through the ServiceBinder for the next page. Tapping a row opens
 * MailActivity on the personal channel and stores the row's message id in this activity's
 * preferences. Refresh compares that stored id with unread messages to mark them read.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBuser;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MailListActivity extends ListActivity {
	private MailAdapter mAdapter;
	private ServiceBinder mBinder;
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private int mChannel = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBinder = new ServiceBinder(getParent() != null ? getParent() : this);
		mChannel = getIntent().getIntExtra("CHANNEL", -1);
		mAdapter = new MailAdapter(this, mChannel, mBinder);
		setListAdapter(mAdapter);
		mUserEntity.mNewMail = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();
		mAdapter.refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	}

	@Override
	protected void onDestroy() {
		// Removing this channel's batch and cursor from the singleton makes a later list start
		// from the first page.
		mUserEntity.mMails.remove(mChannel);
		mUserEntity.mMailCursors.remove(mChannel);
		super.onDestroy();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			mAdapter.refresh();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the compose row, so MailActivity gets no NAME and shows its recipient
		// editor.
		DBuser.Message m = (DBuser.Message) getListAdapter().getItem(position);
		if (m != null) {
			Intent i = new Intent(this, MailActivity.class);
			i.putExtra("CHANNEL", MailActivity.PERSONAL);
			if (position > 0) {
				i.putExtra("NAME", m.name);
				i.putExtra("USERID", m.userId);
			}
			startActivity(i);

			SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
			// This stores the last message id seen for the user; refresh marks an incoming unread
			// message read when its id matches, e.g. stored 57 and unread 57.
			editor.putLong("ID" + m.userId, m.id);
			editor.commit();
		}
	}

	private static class MailAdapter extends BaseAdapter {
		private final UserEntity mUserEntity = UserEntity.getInstance();
		private List<DBuser.Message> mList = new LinkedList<DBuser.Message>();
		private int mChannel = 0;
		private boolean mEnd = false;
		private final Context mContext;
		private LayoutInflater mInflater;
		private ServiceBinder mBinder;

		public MailAdapter(Context context, int channel, ServiceBinder binder) {
			mChannel = channel;
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mBinder = binder;

			// The compose row sits at index 0. Its time of 0 keeps it out of merging, and getView
			// gives it a blank timestamp.
			DBuser.Message node = new DBuser.Message();
			node.type = mChannel;
			node.content = mContext.getString(R.string.message_compose);
			node.name = mContext.getString(R.string.message_new);
			node.read = 1;
			node.time = 0;
			mList.add(0, node);
			// Picks up any batch the singleton already holds for the channel.
			refresh();
		}

		public void refresh() {
			if (mUserEntity.mMails.get(mChannel) != null) {
				if (mUserEntity.mMails.get(mChannel).size() > 0) {
					List<DBuser.Message> msgList = mUserEntity.getMessageList(
							mUserEntity.mMails.get(mChannel), true);

					// The context is the owning activity, so these are the same preferences that
					// onListItemClick writes.
					SharedPreferences pref = ((Activity) mContext).getPreferences(MODE_PRIVATE);
					Iterator<DBuser.Message> it = msgList.iterator();
					while (it.hasNext()) {
						DBuser.Message m = it.next();
						boolean merge = false;

						// Mark read message
						if (m.read == 0) {
							long id = pref.getLong("ID" + m.userId, 0);
							if (id == m.id) {
								m.read = 1;
							}
						}

						// Merge message, only replace with new message
						for (DBuser.Message p : mList) {
							// An existing row for the same user bumps its count, and takes the
							// id, time, content and read flag of a newer message; an older one
							// (a later page) leaves them. The incoming message is then dropped.
							if (p.time > 0 && p.userId == m.userId) {
								merge = true;
								if (m.time > p.time) {
									p.id = m.id;
									p.time = m.time;
									p.content = m.content;
									p.read = m.read;
								}
								// For example, a row for user 5 at time 100 with count 1, merged
								// with a message at time 150, takes time 150 and its content, and
								// its count becomes 2.
								++p.count;
								break;
							}
						}

						if (merge) {
							// Removing through the iterator keeps the loop valid; what remains are
							// users with no row yet, and they are appended below.
							it.remove();
						}
					}

					// The batch is removed so a later refresh does not merge it a second time.
					mUserEntity.mMails.remove(mChannel);
					// New rows are not re-sorted here; they keep the order that getMessageList
					// returned.
					mList.addAll(msgList);
				}
				if (mUserEntity.mMailCursors.get(mChannel) != null
						&& mUserEntity.mMailCursors.get(mChannel).length() == 0) {
					mEnd = true;
				}

				notifyDataSetChanged();
			}
		}

		public int getCount() {
			// With the compose row and 2 conversations and mEnd false, the count is 4, and
			// position 3 is the loading row.
			return mEnd ? mList.size() : mList.size() + 1;
		}

		public Object getItem(int position) {
			return position < mList.size() ? mList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_text_icon2,
						null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.detail = (TextView) convertView.findViewById(R.id.time1);
				holder.time = (TextView) convertView.findViewById(R.id.time2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position < mList.size()) {
				DBuser.Message node = mList.get(position);
				// Unread rows get the indicator icon and bold text; read rows get no icon and
				// normal weight.
				holder.icon.setImageResource(node.read != 0 ? 0
						: R.drawable.unread_msg_indicator);
				holder.text.setText(node.toString());
				if (node.read == 0) {
					holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				} else {
					holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				}
				if (node.time > 0) {
					Date date = new Date(node.time * 1000);
					holder.time.setText(DateFormat
							.format("MM-dd kk:mm:ss", date));
				} else {
					holder.time.setText("");
				}


				// The preview is cut to what fits in 160 pixels of the detail view's paint: if 25
				// of 40 characters fit, the first 25 are shown followed by " ...".
				int width = 160;
				int count = holder.detail.getPaint().breakText(node.content, true, width, null);
				if (count < node.content.length()) {
					String text = node.content.substring(0, count) + " ...";
					holder.detail.setText(text);
				} else {
					holder.detail.setText(node.content);
				}
			} else if (!mEnd
					&& (mUserEntity.mMailCursors.get(mChannel) == null || mUserEntity.mMailCursors
							.get(mChannel).length() > 0)) {
				holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				holder.text.setText(R.string.group_loading);
				holder.detail.setText("");
				holder.time.setText("");
				holder.icon.setImageResource(0);

				sendQueryMailList(mChannel, mUserEntity.mMailCursors.get(mChannel));
			} else {
				// An empty cursor means the server has no more pages; the row shows nothing until
				// the count drops it.
				mEnd = true;
				holder.text.setText("");
				holder.detail.setText("");
				holder.time.setText("");
				holder.icon.setImageResource(0);
			}

			return convertView;
		}

		public void sendQueryMailList(Integer channel, String cursor) {
			Map<String, Object> send = new HashMap<String, Object>();
			send.put("OP", "QML");
			send.put("CH", channel);
			send.put("C", cursor);
			mBinder.sendGame(send);
		}

		static class ViewHolder {
			ImageView icon;
			TextView text;
			TextView detail;
			TextView time;
		}
	}
}
