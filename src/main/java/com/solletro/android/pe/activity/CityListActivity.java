/*
 * Lists the user's cities and offers a coordinate form, reporting the choice to the parent
 * activity's result: code 2 with ID, X and Y for a city, code 3 with typed X and Y for the world.
 * These match the codes CityActivity reads under PanelControl.GET_CITY.
 */
package com.solletro.android.pe.activity;

import android.app.ListActivity;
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
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBuser;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Map;

public class CityListActivity extends ListActivity implements AdapterView.OnItemLongClickListener, View.OnClickListener, View.OnKeyListener, TextWatcher {
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private EditText mEditorX;
	private EditText mEditorY;
	private Button mGoto;
	
	/**
	 * Built once in onCreate and used as the adapter's backing list.
	 */
	private ArrayList<DBuser.Place> mCityList = new ArrayList<DBuser.Place>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.citylist);
		
		// With no city list, no adapter is set and the list stays empty.
		if(mUserEntity.mCityList != null) {
			for(int i=0, count=mUserEntity.mCityList.size();i<count;i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> city = (Map<String, Object>) mUserEntity.mCityList.get(i);
				// Null entries are skipped; CID is read through Number so any numeric type works,
				// while X and Y must be Integer.
				if(city != null) {
					DBuser.Place place = new DBuser.Place();
					place.id = ((Number) city.get("CID")).longValue();
					place.name = (String) city.get("NA");
					place.x = (Integer) city.get("X");
					place.y = (Integer) city.get("Y");
					mCityList.add(place);
				}
			}
			// simple_list_item_1 shows each Place through its toString.
			ArrayAdapter<DBuser.Place> array_adapter_list = new ArrayAdapter<DBuser.Place>(
					this, android.R.layout.simple_list_item_1, mCityList);
			setListAdapter(array_adapter_list);
		}
		getListView().setOnItemLongClickListener(this);
        
        mGoto = (Button) findViewById(R.id.btn_goto);
        mGoto.setOnClickListener(this);
        mEditorX = (EditText) findViewById(R.id.x);
        mEditorX.setOnKeyListener(this);
        mEditorX.addTextChangedListener(this);
        mEditorX.requestFocus();
        mEditorY = (EditText) findViewById(R.id.y);
        mEditorY.setOnKeyListener(this);
        mEditorY.addTextChangedListener(this);
	}

	/**	OnClick listener */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		DBuser.Place place = (DBuser.Place) l.getAdapter().getItem(position);
		intent.putExtra("ID", place.id);
    	intent.putExtra("X", place.x);
    	intent.putExtra("Y", place.y);
		// The result goes on the parent because this activity runs embedded in it.
		getParent().setResult(2, intent);	// enter other city
		finish();
	}

	/**	OnItemLongClick */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent();
		DBuser.Place place = (DBuser.Place) parent.getAdapter().getItem(pos);
		intent.putExtra("ID", place.id);
    	intent.putExtra("X", place.x);
    	intent.putExtra("Y", place.y);
		// ACT 3 is the only difference from a plain click.
		intent.putExtra("ACT", 3);
    	getParent().setResult(2, intent);	// enter other city
		finish();
		
		// Returning true consumes the long press so onListItemClick does not also fire.
		return true;
	}

	/** Goto button listener */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();   
		try {
			// Empty or non-numeric input throws NumberFormatException, which shows a toast and
			// keeps the screen open.
			intent.putExtra("X", Integer.parseInt(mEditorX.getText().toString()));
			intent.putExtra("Y", Integer.parseInt(mEditorY.getText().toString()));
			getParent().setResult(3, intent);	// enter world
			finish();
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.err_location, Toast.LENGTH_SHORT).show();
		}
	}
	
	/** Text Watcher */
	@Override
	public void afterTextChanged(Editable s) {
		// Runs after edits to either field; Go is enabled only while both are non-empty.
		mGoto.setEnabled(mEditorX.length() > 0 && mEditorY.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	/**	Key listener */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
    	// Only key-down is handled: Enter or centre moves from X to Y, and in Y acts as pressing
    	// Go.
    	if(event.getAction() == KeyEvent.ACTION_DOWN) {
        	switch(keyCode) {
        	case KeyEvent.KEYCODE_ENTER:
        	case KeyEvent.KEYCODE_DPAD_CENTER :
        		if(v.equals(mEditorX))	mEditorY.requestFocus();
        		else onClick(mGoto);
        		return true;
        	default:
        	}
    	}

		// Unhandled keys return false so the field still receives typing.
		return false;
	}

}
