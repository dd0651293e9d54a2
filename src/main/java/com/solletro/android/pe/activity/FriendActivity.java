/*
 * Shows the names from the user's relation map whose relation value equals the RE extra, and lets
 * the player set a relation or start a private mail. Typing a name and pressing the add button or
 * Enter, or long-pressing a listed name, opens a chooser over the relation array; the choice is
 * sent as a UR request. The list is rebuilt from UserEntity whenever the screen resumes or regains
 * window focus. The service binding is held only between onResume and onPause.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FriendActivity extends ListActivity 
implements View.OnClickListener, View.OnKeyListener, TextWatcher, AdapterView.OnItemLongClickListener {

	/**
	 * Relation values; mType is matched against these.
	 */
	static final int FRIEND = 0;
	static final int ENEMY = 1;
	
	private final UserEntity mUserEntity = UserEntity.getInstance();

	private ServiceBinder mBinder;

	private ArrayAdapter<String> mAdapter;
	private int mType;
	private Button mAdd;
	private EditText mEditor;
	/**
	 * Name kept for the relation chooser's callback, which runs after addRelation has returned.
	 */
	private String mName;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend);		

		// The binder is built on the parent activity hosting this screen; binding happens in
		// onResume and ends in onPause.
		mBinder = new ServiceBinder(getParent());
		Intent intent = getIntent();
		// Defaults to -1, which matches no stored relation, since only values from 0 up are
		// listed.
		mType = intent.getIntExtra("RE", -1);
		
        mAdd = (Button)findViewById(R.id.friend_add);   
        mAdd.setOnClickListener(this);
        mEditor = (EditText)findViewById(R.id.text_editor);
        mEditor.setOnKeyListener(this);
        mEditor.addTextChangedListener(this);
        mEditor.requestFocus();
        
		refresh();
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// If the event is a key-down event on the "enter" button
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// Enter and D-pad center act like the add button.
					onClick(v);
					return true;
				default:
					break;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mBinder.bind();
		mBinder.setHandler();
		refresh();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Rebuilds the list when focus returns, such as after the relation dialog closes, so
			// it reflects any change to mFriend made meanwhile.
			refresh();
		}
	}

	/**
	 * Keeps the names whose value equals mType and is a valid index into the relation array, then
	 * replaces the adapter with a fresh one.
	 */
	private void refresh() {   
		List<String> nameList = new ArrayList<String>();
		if (mUserEntity.mFriend != null) {
			String[] relationArray = getResources().getStringArray(R.array.relation);
			Set<String> keys = mUserEntity.mFriend.keySet();
			for (String name : keys) {
				Integer value = mUserEntity.mFriend.get(name);
				if (mType == value && value >= 0 && value < relationArray.length) 
					nameList.add(name);
			}
		}
		if (nameList != null) {
			mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nameList);
			setListAdapter(mAdapter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBinder.unbind();
	} 

	@Override
	protected  void onListItemClick(ListView l, View v, int position, long id) {
		// Tapping a name opens a personal mail channel to that player.
		String name = (String)l.getAdapter().getItem(position);
		if (name != null) {
			Intent intent = new Intent(FriendActivity.this, MailActivity.class);
	        intent.putExtra("CHANNEL", MailActivity.PERSONAL);
	        intent.putExtra("NAME", name);
			startActivity(intent);
		}
	}
    
	public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id) {
		String name = (String)parent.getAdapter().getItem(position);
		addRelation(name);
		// Consumes the long press so it is not also handled as a normal click.
		return true; 
	}

	@Override
	public void onClick(View v) {
		String name = mEditor.getText().toString();
		addRelation(name);
	}

	private void addRelation(String name) {
		// Empty names are ignored.
		if (name.length() > 0) {
			mName = name;
			new AlertDialog.Builder(FriendActivity.this)
			.setTitle(R.string.friend_title)
			.setItems(R.array.relation, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Items past index 1 send a null relation; 0 and 1 send the index itself,
					// matching FRIEND and ENEMY.
					if (whichButton > 1) {
						sendRelation(mName, null);
					} else {
						sendRelation(mName, whichButton);
					}
			    }
			})	
			.setNegativeButton(R.string.btn_cancel, null)
			.show();
		}
	}

	/**
	 * Sends an OP "UR" request with the name under NA and the relation, possibly null, under RE.
	 */
	private void sendRelation(String name, Integer relation) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "UR");
		send.put("NA", name);
		send.put("RE", relation);
		mBinder.sendGame(send);	
	}

	public void afterTextChanged(Editable s) {
		// The add button is enabled only while the field has text.
		mAdd.setEnabled(mEditor.length() > 0);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
