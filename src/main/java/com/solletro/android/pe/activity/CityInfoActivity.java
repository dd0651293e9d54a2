/*
 * Shows the city's icon, name, level and position and sends a rename request. The binder is bound
 * in onCreate and unbound in onDestroy, its handler set on each resume. setCallback must run
 * before setValue, which writes into the views it finds.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class CityInfoActivity extends Activity {

	private ServiceBinder mBinder;
	private final UserEntity mUserEntity = UserEntity.getInstance();

	/** UI */
	private ImageView mIcon;
	private TextView mName;
	private TextView mLevel;
	private TextView mPosition;
	private EditText mNewName;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cityinfo);
		
		// Uses the parent activity as the binder's context, so this screen runs embedded in a host
		// activity.
		mBinder = new ServiceBinder(getParent());	// service connection
		mBinder.bind();
	
		/* set up button listener */
        setCallback();
        // Must follow setCallback, which looks up the views this fills.
        setValue();
	}

    @Override
    protected void onResume() {
    	super.onResume();
		mBinder.setHandler();
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    }

	@Override
	public void onDestroy() {
		mBinder.unbind();
		super.onDestroy();
	}
	
	/**
	 * Setup buttons 
	 */
    private void setCallback() {    		
    	mIcon = (ImageView) findViewById(R.id.icon);
    	mName = (TextView) findViewById(R.id.name);
    	mLevel = (TextView) findViewById(R.id.level);
    	mPosition = (TextView) findViewById(R.id.position);
    	mNewName = (EditText) findViewById(R.id.new_name);
    	
    	Button button = (Button) findViewById(R.id.btn_rename);
    	button.setOnClickListener(mOKListener);    	
    }
	
    /** Show this city */
    private void setValue() {
    	Map<String, Object> city = mUserEntity.getCity(0);
    	
    	// With no city found, the views keep their layout defaults.
    	if(city == null)	return;
    	
        /* city name */
		String cityName = (String) city.get("NA");
		// Unboxing assumes L, X and Y are stored as Integer.
		int thisLevel = ((Integer) city.get("L")).intValue();
		int x = ((Integer) city.get("X")).intValue();
		int y = ((Integer) city.get("Y")).intValue();
		// For example x 12, y 34 gives "(12,34)".
		String place = "(" + x + "," + y + ")";
		
		// Icon chosen by the city's type T and its level.
		DBhelper.City cityLevel = mUserEntity.getGameCity((String) city.get("T"), thisLevel);
		mIcon.setImageBitmap(cityLevel.image);
		mName.setText(cityName);
		mLevel.setText(String.valueOf(thisLevel));
		mPosition.setText(place);
		// The current name as hint shows in the empty rename field.
		mNewName.setHint(cityName);
    }

	View.OnClickListener mOKListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String name = mNewName.getText().toString();
			// Empty input is ignored and the screen stays open; any text is sent and the screen
			// closes.
			if(name.length() > 0) {
				sendCityName(name);
				finish();
			}
		}
	};
	
    /** Close */
    View.OnClickListener mCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();	// not use mBinder
		}
	};
	
    /** Send city name to main connection */
    private void sendCityName(String cityName) {
        Map<String, Object> send = new HashMap<String, Object>();
        // CN carries the shared entity's city id and the new name.
        send.put("OP", "CN");
        send.put("CID",  mUserEntity.mCityId);
        send.put("NA", cityName);
       	mBinder.sendGame(send);
    }
}
