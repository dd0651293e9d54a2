/*
 * Shows one mail channel as a chat: a list of messages, newest first, above an editor and a send
 * button. The activity reads the channel, name and user id from its intent and keeps a draft for
 * each channel in its preferences. Typed text goes to the ServiceBinder as an "MS" map, and a
 * local copy is added to the list. MessageAdapter pages the history: a trailing loading row sends
 * a "QML" query, and refresh later merges whatever batch the shared UserEntity holds for the
 * channel. The binder is bound in onResume and unbound in onPause.
 */
package com.solletro.android.pe.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBuser;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MailActivity extends ListActivity implements View.OnClickListener,
		View.OnKeyListener, TextWatcher {
	/**
	 * Channel codes travel as the CHANNEL extra and in outgoing maps; they also key the
	 * singleton's per-channel maps and the draft preference.
	 */
	final static int CHATLIST = 0;
	final static int GROUP = 1;
	final static int WORLD = 2;
	final static int SYSTEM = 3;
	final static int PERSONAL = 4;

	private EditText mEditor;
	private EditText mRecipient;
	private Button mSend;
	private MessageAdapter mAdapter;
	private ServiceBinder mBinder;
	/**
	 * The singleton's mail and cursor maps are keyed by channel and shared with the list screen
	 * and with the adapter.
	 */
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private int mChannel;
	private long mUserId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message);
		// When this runs as tab content, the binder is built on the parent activity; otherwise it
		// is built on this one.
		mBinder = new ServiceBinder(getParent() != null ? getParent() : this);

		Intent i = getIntent();
		String name = i.getStringExtra("NAME");
		if (name == null)
			name = "";
		// CHANNEL is -1 when the extra is absent, and USERID defaults to 0, which later keeps UID
		// out of queries.
		mChannel = i.getIntExtra("CHANNEL", -1);
		mUserId = i.getLongExtra("USERID", 0);

		mEditor = (EditText) findViewById(R.id.text_editor);
		mEditor.setOnKeyListener(this);
		mEditor.addTextChangedListener(this);
		mEditor.requestFocus();

		mRecipient = (EditText) findViewById(R.id.name_editor);
		mAdapter = new MessageAdapter(this, mChannel, mUserId, mBinder);
		// A personal chat with no name needs a typed recipient and has no history to page, so
		// setEnd(true) drops the loading row.
		if (mChannel == PERSONAL && (name == null || name.length() == 0)) {
			mRecipient.setVisibility(View.VISIBLE);
			mRecipient.addTextChangedListener(this);
			mRecipient.requestFocus();
			mAdapter.setEnd(true);
		} else {
			mRecipient.setText(name);
			setTitle(name);
		}

		mSend = (Button) findViewById(R.id.btn_send);
		mSend.setOnClickListener(this);
		// The system channel is read-only unless the intent carries ADMIN set to true.
		if (mChannel == SYSTEM && !i.getBooleanExtra("ADMIN", false)) {
			mEditor.setVisibility(View.GONE);
			mSend.setVisibility(View.GONE);
		}
		getListView().setBackgroundColor(getResources().getColor(R.color.black));
		mUserEntity.mNewMail = false;
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In the world and group channels a tap opens a personal chat with the message's sender;
		// the loading row gives null from getItem and is ignored.
		if (mChannel == WORLD || mChannel == GROUP) {
			DBuser.Message m = (DBuser.Message) l.getAdapter().getItem(position);
			if (m != null) {
				Intent i = new Intent(this, MailActivity.class);
				i.putExtra("CHANNEL", PERSONAL);
				i.putExtra("NAME", m.name);
				startActivity(i);
			}
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter or D-pad center on key down sends the text, and returning true consumes the key so
		// the editor never gets it.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				sendText();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		// The draft key is per channel, e.g. DRAFT2 for WORLD, so every personal chat shares
		// DRAFT4.
		mEditor.setText(pref.getString("DRAFT" + mChannel, ""));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Each regain of focus pulls any new batch the singleton holds for this channel.
			mAdapter.refresh();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		String text = mEditor.getText().toString();
		if (text.length() > 0) {
			Toast.makeText(this, R.string.message_draft, Toast.LENGTH_SHORT).show();
		}
		// The draft is written even when empty, so sending a message also clears the stored draft.
		editor.putString("DRAFT" + mChannel, text);
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		// Removing this channel's batch and cursor from the singleton makes the next screen on the
		// channel start from the first page.
		mUserEntity.mMails.remove(mChannel);
		mUserEntity.mMailCursors.remove(mChannel);
		super.onDestroy();
	}

	public void onClick(View v) {
		sendText();
	}

	private void sendText() {
		String receiver = mRecipient.getText().toString();
		String text = mEditor.getText().toString();
		// Empty text sends nothing. The local copy has time 0, which getView shows as a blank
		// timestamp.
		if (text.length() > 0) {
			sendMail(mChannel, receiver, text);

			DBuser.Message msg = new DBuser.Message();
			msg.type = mChannel;
			msg.name = receiver;
			msg.time = 0;
			msg.content = text;
			msg.send = 1;
			msg.read = 1;
			mAdapter.mList.add(0, msg);
			mAdapter.notifyDataSetChanged();
			mEditor.setText("");
		}
	}

	private void sendMail(int type, String receiver, String text) {
		Map<String, Object> mapSend = new HashMap<String, Object>();
		// In the outgoing map, OP names the operation, CH the channel, NA the recipient and CO the
		// text.
		mapSend.put("OP", "MS");
		mapSend.put("CH", type);
		mapSend.put("NA", receiver);
		mapSend.put("CO", text);
		mBinder.sendGame(mapSend);
	}

	public void afterTextChanged(Editable s) {
		// This listener is registered on both editors, but only the message text counts: Send is
		// enabled only while that text is non-empty.
		mSend.setEnabled(mEditor.length() > 0);
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * The adapter backs the list with mList plus one loading row at the end until mEnd is set.
	 * Binding that row requests the next page, and mSend blocks further requests until refresh
	 * consumes a batch.
	 */
	static class MessageAdapter extends BaseAdapter {
		private final UserEntity mUserEntity = UserEntity.getInstance();
		private List<DBuser.Message> mList = new LinkedList<DBuser.Message>();
		private int mChannel = 0;
		private long mUserId = 0;
		private boolean mEnd = false;
		private boolean mSend = false;
		private ServiceBinder mBinder;
		private LayoutInflater mInflater;

		public MessageAdapter(Context context, int channel, long userId,
				ServiceBinder binder) {
			mChannel = channel;
			mUserId = userId;
			mBinder = binder;
			mInflater = LayoutInflater.from(context);
			// Clearing stale entries here makes the first page request go out with a null cursor.
			mUserEntity.mMailCursors.remove(mChannel);
			mUserEntity.mMails.remove(mChannel);
		}

		public void setEnd(boolean end) {
			mEnd = end;
		}

		/**
		 * This runs only when the singleton holds a batch for the channel. The batch is appended
		 * and the list re-sorted newest first, so times 100, 300, 200 become 300, 200, 100. The
		 * batch is then removed so it is never added twice, and mSend is cleared to allow the next
		 * request.
		 */
		public void refresh() {
			if (mUserEntity.mMails.get(mChannel) != null) {
				if (mUserEntity.mMails.get(mChannel).size() > 0) {
					List<DBuser.Message> msgList = mUserEntity.getMessageList(
							mUserEntity.mMails.get(mChannel), false);
					mList.addAll(msgList);
					Collections.sort(mList, new Comparator<DBuser.Message>() {
						public int compare(DBuser.Message object1, DBuser.Message object2) {
							return (int) (object2.time - object1.time);
						}
					});
					mUserEntity.mMails.remove(mChannel);
					mSend = false;
				}
				// An empty cursor string marks the last page, and setting mEnd then removes the
				// loading row.
				if (mUserEntity.mMailCursors.get(mChannel) != null
						&& mUserEntity.mMailCursors.get(mChannel).length() == 0) {
					mEnd = true;
				}
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			// With 3 messages and mEnd false the count is 4, and position 3 is the loading row.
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
				holder.time = (TextView) convertView.findViewById(R.id.time2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position < mList.size()) {
				DBuser.Message node = mList.get(position);
				holder.text.setText(new StringBuilder(String.valueOf(node.name)).append(": ")
						.append(node.content));
				if (node.time != 0) {
					// The time is in seconds and Date takes milliseconds, hence the factor 1000.
					Date date = new Date(node.time * 1000);
					holder.time.setText(DateFormat
							.format("MM-dd kk:mm:ss", date));
				} else {
					holder.time.setText("");
				}
			} else if (!mEnd && !mSend) {
				String cursor = mUserEntity.mMailCursors.get(mChannel);
				if (cursor != null && cursor.length() <= 0) {
					mEnd = true;
				} else {
					holder.text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					holder.text.setText(R.string.group_loading);
					holder.time.setText("");
					holder.icon.setImageResource(0);
					// The cursor is null for the first page; after that it is whatever the
					// singleton holds from the last reply.
					sendQueryMailList(mChannel, mUserId, mUserEntity.mMailCursors.get(mChannel));
					mSend = true;
				}
			}
			return convertView;
		}

		public void sendQueryMailList(Integer channel, long uid, String cursor) {
			Map<String, Object> send = new HashMap<String, Object>();
			send.put("OP", "QML");
			send.put("CH", channel);
			// UID is sent only for a positive id, so the default of 0 leaves it out.
			if (uid > 0) {
				send.put("UID", uid);
			}
			send.put("C", cursor);
			mBinder.sendGame(send);
		}

		static class ViewHolder {
			ImageView icon;
			TextView text;
			TextView time;
		}
	}
}
