/*
 * Lists the player's saved map marks and adds a form for jumping to typed X/Y coordinates. The
 * marks come from UserEntity.mMarkList, which is requested with a "UMQ" message when it is null.
 * The list is rebuilt from that cache into mPlaceList on every window focus gain. Tapping a mark
 * or pressing Go sets result 3 with the coordinates on the parent activity, so this screen expects
 * to run embedded in one. A long press renames or deletes a mark, and the menu clears all marks;
 * each of these sends a "UMU" message with a MARK_ action code.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBuser;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MarkListActivity extends ListActivity
						implements AdapterView.OnItemLongClickListener,
								View.OnClickListener, View.OnKeyListener, TextWatcher {
	
	private final UserEntity mUserEntity = UserEntity.getInstance();
	/**
	 * This same list instance backs mAdapter, so it is cleared and refilled in place and then
	 * announced with notifyDataSetChanged.
	 */
	private ArrayList<DBuser.Place> mPlaceList = new ArrayList<DBuser.Place>();
	private ArrayAdapter<DBuser.Place> mAdapter;
	private ServiceBinder mBinder;
	private Button mGoto;
	private EditText mEditorX, mEditorY;
	
	/**
	 * ACT codes carried by UMU messages. MapInfoActivity also sends MARK_UPDATE.
	 */
	public static final int MARK_UPDATE = 0;
	public static final int MARK_DELETE = 1;
	public static final int MARK_CLEAR = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.citylist);
		getListView().setOnItemLongClickListener(this);
		
		// The binder is built on the parent activity when this screen is embedded, otherwise on
		// this activity.
		mBinder = new ServiceBinder(getParent()!= null ? getParent(): this);
		
		// Button
		mGoto = (Button)findViewById(R.id.btn_goto);
		mGoto.setOnClickListener(this);
		
		mEditorX = (EditText)findViewById(R.id.x);
		mEditorX.setOnKeyListener(this);
		mEditorX.addTextChangedListener(this);
		
		mEditorX.requestFocus();
		
		mEditorY = (EditText)findViewById(R.id.y);
		mEditorY.setOnKeyListener(this);
		mEditorY.addTextChangedListener(this);
		
		// Query the mark list if it is not loaded yet
		if (mUserEntity.mMarkList == null)
			sendUserMarkQuery();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mBinder.bind();
		
		mBinder.setHandler();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// Returns the tapped mark's coordinates to the parent with result code 3, then closes.
		final DBuser.Place place = (DBuser.Place)l.getAdapter().getItem(position);
		intent.putExtra("ID", place.id);
		intent.putExtra("X", place.x);
		intent.putExtra("Y", place.y);
		getParent().setResult(3, intent);
		finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			// Rebuilds from the cache on each focus gain. Null entries are skipped, and each node
			// needs Integer X and Y values and a String NA.
			mPlaceList.clear();
			
			if (mUserEntity.mMarkList != null) {
				final int num = mUserEntity.mMarkList.size();
				for (int i = 0; i < num; i++) {
					@SuppressWarnings("unchecked")
					final Map<String, Object> node =
							(Map<String, Object>)(mUserEntity.mMarkList.get(i));
					if (node != null) {
						DBuser.Place mark = new DBuser.Place();
						mark.name = (String)node.get("NA");
						mark.x = ((Integer)node.get("X")).intValue();
						mark.y = ((Integer)node.get("Y")).intValue();

						mPlaceList.add(mark);
					}
				}
				
				// The adapter is created on the first pass that finds a cached list. Later passes
				// only notify it of the change.
				if (mAdapter == null) {
					mAdapter = new ArrayAdapter<DBuser.Place>(this,
							android.R.layout.simple_list_item_1, mPlaceList);
					setListAdapter(mAdapter);
				} else
					mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_all, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
	        case R.id.delete:
	        	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        	alert.setTitle(R.string.alert_confirm);
	        	alert.setMessage(R.string.alert_delete_marks);
	        	alert.setNegativeButton(R.string.alert_button_cancel, null);
	        	alert.setPositiveButton(R.string.alert_button_ok,
	        					new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int whichButton) {
	        			// Clearing concerns all marks, so it sends no coordinates or name: -1, -1
	        			// and null.
	        			sendUserMarkUpdate(-1, -1, null, MARK_CLEAR);
	        		}
		        });
	        	alert.show();
	            result = true;
	            break;
        }
        return result;
    }
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   final int position, long id) {
		final DBuser.Place place = (DBuser.Place)((Adapter)parent.getAdapter()).getItem(position);
		// Returning false leaves the long press unconsumed.
		if (place == null)
			return false;
		
		final String city = place.name;
		
		LayoutInflater factory = LayoutInflater.from(this);
		final EditText textEntry = (EditText)factory.inflate(R.layout.text_entry, null);
		textEntry.setText(city);
		
    	// OK renames the mark to the edited text. Delete sends the mark's stored name rather than
    	// the edited text, and Cancel does nothing.
    	new AlertDialog.Builder(this)
		.setTitle(place.toString())
		.setView(textEntry)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	sendUserMarkUpdate(place.x, place.y, textEntry.getText().toString(), MARK_UPDATE);
	        }
	    })
	    .setNeutralButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	sendUserMarkUpdate(place.x, place.y, place.name, MARK_DELETE);
		        }
		})
	    .setNegativeButton(R.string.btn_cancel, null).show();
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		final Intent intent = new Intent();
		try {
			// Both fields must parse as integers. An empty or non-numeric field throws
			// NumberFormatException, shows err_location and keeps the screen open. For example,
			// "12" and "7" give X=12 and Y=7.
			intent.putExtra("X", Integer.parseInt(mEditorX.getText().toString()));
			intent.putExtra("Y", Integer.parseInt(mEditorY.getText().toString()));
			getParent().setResult(3, intent);
			finish();
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.err_location, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs for edits in either field and enables Go only when both fields hold text. The Enter
		// key path below calls onClick directly, so the parse guard is still needed.
		mGoto.setEnabled(mEditorX.length() > 0 && mEditorY.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        // On key down, Enter or the D-pad centre in the X field moves focus to Y; in the Y field
        // it submits like Go. Both cases consume the key, and all other keys and key-up events
        // pass through.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    {
                        if (v.equals(mEditorX))
                        	mEditorY.requestFocus();
                        else onClick(mGoto);
                        return true;
                    }
            }
        }
        return false;
	}
	
	/**
	 * Requests the mark list from the game server.
	 */
	public void sendUserMarkQuery() {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "UMQ");
		mBinder.sendGame(send);
	}
	
	public void sendUserMarkUpdate(int x, int y, String name, Integer act) {
		Map<String, Object> send = new HashMap<String, Object>();
		send.put("OP", "UMU");
		send.put("X", x);
		send.put("Y", y);
		send.put("NA", name);
		send.put("ACT", act);
		mBinder.sendGame(send);
	}
}
