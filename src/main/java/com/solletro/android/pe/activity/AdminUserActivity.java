/*
 * Admin tool that works on up to two users, each looked up by a base-36 ref code or by name
 * through an "AQ" query sent to the game service. Whenever the window regains focus, refresh
 * copies the admin user and city data held in UserEntity into the slot of the last lookup button.
 * Apply checks the chosen operation, the ref codes and the reason. It then either asks for a date,
 * a title or free text, or goes straight on. Every path ends in sendAction, which confirms with a
 * dialog and sends an "AN" message.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AdminUserActivity extends Activity {

	private final UserEntity mUserEntity	= UserEntity.getInstance();
	private String mAction 	= "";
	/**
	 * Index 0 is the first user slot and index 1 the second; the same indexes are used by the ref
	 * code, name and detail arrays.
	 */
	private long[] mUserId 	= new long[2];	
	private EditText [] mRefCode	= new EditText[2];
	private EditText [] mName 		= new EditText[2];
	private TextView [] mDetail 	= new TextView[2];
	private EditText mWhy;
	private ServiceBinder mBinder;
	/**
	 * This is the id of the last lookup button pressed; refresh uses it to pick which slot to
	 * fill.
	 */
	private int mBtnId;
	/**
	 * These hold the last picked date, used as the date picker's starting value.
	 */
	private int mYear, mMonth, mDay;

	// The listener we are to notify when a date is selected.
	private DatePickerDialog.OnDateSetListener mDateSetListener =
		new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month,
							int day) {
				Date now = new Date();
				Date date = new Date();
				mYear = year;
				mMonth = month;
				mDay = day;
				// Date counts years from 1900 and months from 0, which matches the month given by
				// the picker. The day goes to 1 first, so a 31st today does not roll a shorter
				// month over into the next.
				date.setDate(1);
				date.setYear(year - 1900);
				date.setMonth(month);
				date.setDate(day);
				// TIME is the number of seconds from now to the picked date at the current time of
				// day. For example, picking tomorrow gives about 86400, and a past date gives a
				// negative number.
				sendAction(mAction, mUserId[0], mUserId[1], null, null, mWhy.getText().toString(), (date.getTime() - now.getTime()) / 1000);

			}
		};
		
    AdapterView.OnItemSelectedListener mActionListener = new AdapterView.OnItemSelectedListener () {
		@Override
        public void onItemSelected(AdapterView<?> parent,
        	View view, int pos, long id) {
        	mAction = (String) parent.getItemAtPosition(pos);
        	// SWITCH_PHONE is the only operation that shows the second ref code row.
        	if(mAction.equals("SWITCH_PHONE"))
        		findViewById(R.id.refrow2).setVisibility(View.VISIBLE);
        	else
        		findViewById(R.id.refrow2).setVisibility(View.GONE);
        }
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
        	mAction = "";			
		}
     };
     
   	 View.OnClickListener mRefListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
		  		mBtnId = v.getId();
		  		if(mBtnId == R.id.btn_by_ref1) {
		  			// A ref code is a base-36 number, so "zz" parses to 35*36+35 = 1295. Text that
		  			// does not parse shows a toast and sends no query.
		  			mUserId[0] = Long.parseLong (mRefCode[0].getText().toString(), 36);
		  			sendAdminQuery (mUserId[0], null);
		  		} else {
		  			mUserId[1] = Long.parseLong (mRefCode[1].getText().toString(), 36);
		  			sendAdminQuery (mUserId[1], null);
		  		}
			} catch (NumberFormatException n) {
				Toast.makeText(AdminUserActivity.this, "Invalid ref code", Toast.LENGTH_SHORT).show();
			}
	  	}
     };
     
   	 View.OnClickListener mNameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	  		mBtnId = v.getId();
	  		if(mBtnId == R.id.btn_by_name1) {
	  			// An empty name field sends nothing.
	  			if(mName[0].getText().length() > 0)
	  				sendAdminQuery (null, mName[0].getText().toString());
	  		} else {
	  			if(mName[1].getText().length() > 0)
	  				sendAdminQuery (null, mName[1].getText().toString());
	  		}
	  	}
     };
 	 View.OnClickListener mApplyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checks run in order: an operation must be chosen, the first ref code must parse,
			// the second is optional, and a reason must be entered.
			if (mAction.length() == 0) {
				Toast.makeText(AdminUserActivity.this, "Please select operation", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				mUserId[0] = Long.parseLong (mRefCode[0].getText().toString(), 36);
			} catch (NumberFormatException n) {
				Toast.makeText(AdminUserActivity.this, "Invalid ref code", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				mUserId[1] = Long.parseLong (mRefCode[1].getText().toString(), 36);
			} catch (NumberFormatException n) {
				// second ref code is optional; keep the previous value
			}
			
			if(mWhy.getText().length() == 0) {
				Toast.makeText(AdminUserActivity.this, "Input Why", Toast.LENGTH_SHORT).show();
			} else if(mAction.equals("BAN")
					|| mAction.equals("BAN_REF")
					|| mAction.equals("SILENCE")) {
				// Ban and silence operations need an end date; the picker opens on the last date
				// picked.
				new DatePickerDialog (AdminUserActivity.this, mDateSetListener, mYear, mMonth, mDay).show();
			} else if(mAction.equals("SET_TITLE")) {
				titleSelect();
			} else if(mAction.equals("ADD_REP")
					|| mAction.equals("PASSWORD")
					|| mAction.equals("ADD_TOKEN")
					|| mAction.equals("ADD_GEM")
					|| mAction.equals("RENAME")
					|| mAction.equals("CHANGE_WORLD")) {

				// These operations need a typed value, which textEntry sends as VAL with UID2 set
				// to 0.
				textEntry();
			} else
				sendAction(mAction, mUserId[0], mUserId[1], null, null, mWhy.getText().toString(), 0);
		}
     };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding to the service
		mBinder = new ServiceBinder(getParent());
		// Binding lasts the whole life of the activity and is released in onDestroy; onResume only
		// sets the handler again.
		mBinder.bind();
		
        setContentView(R.layout.admin_user);

        final Spinner operation = (Spinner) findViewById(R.id.operation);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.admin, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operation.setAdapter(adapter);
        operation.setOnItemSelectedListener(mActionListener);
        
        Button button = (Button) findViewById(R.id.btn_apply);
        button.setOnClickListener(mApplyListener);

        Button button1 = (Button) findViewById(R.id.btn_by_ref1);
        button1.setOnClickListener(mRefListener);
        Button button2 = (Button) findViewById(R.id.btn_by_name1);
        button2.setOnClickListener(mNameListener);

        Button button3 = (Button) findViewById(R.id.btn_by_ref2);
        button3.setOnClickListener(mRefListener);
        Button button4 = (Button) findViewById(R.id.btn_by_name2);
        button4.setOnClickListener(mNameListener);
        
        mRefCode[0] = (EditText) findViewById(R.id.refcode1);
        mRefCode[1] = (EditText) findViewById(R.id.refcode2);

        mName[0]	= (EditText) findViewById(R.id.name1);
        mName[1]	= (EditText) findViewById(R.id.name2);
        mDetail[0] 	= (TextView) findViewById(R.id.detail1);
        mDetail[1] 	= (TextView) findViewById(R.id.detail2);

	    mWhy		= (EditText) findViewById(R.id.why);

	    // Init to current time
		Calendar c = Calendar.getInstance();
		// Seeds the picker with today until the user picks a date.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	    
    }

	@Override
    protected void onResume(){
    	super.onResume();
    	
		mBinder.setHandler();
    }
    
	@Override
    public void onDestroy() {
		// Unbind from the service
		mBinder.unbind();
		super.onDestroy();
    }

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// refresh shows whatever admin data UserEntity holds at the moment focus returns, for
		// example after a dialog closes.
		if(hasWindowFocus) refresh();
	}

	private void refresh() {
		// Slot 0 is used when the last button was ref1 or name1; any other value, including 0
		// before any lookup, picks slot 1.
		int i = (mBtnId == R.id.btn_by_ref1 || mBtnId == R.id.btn_by_name1) ? 0 : 1;
		String text = "";

	    if (mUserEntity.mAdminCity != null) {
        	text += "<City>";
	    	// Each city node is read as a map with NA, L, X and Y, shown as a line such as "name
	    	// <Lv.3> (10,20)".
	    	for(Object node : mUserEntity.mAdminCity) {
				@SuppressWarnings("unchecked")
				Map<String, Object> city = (Map<String, Object>) node;
        		text += city.get("NA");
        		text += (" <Lv." + city.get("L") + ">");
        		text += " (" + city.get("X") + "," + city.get("Y") +")";
        		text += "\n";
	    	}
	    }
	    if (mUserEntity.mAdminUser != null) {
			text += "\n<User>";
			for(String key : mUserEntity.mAdminUser.keySet()) {
				text += key;
				text += " : ";
				text += mUserEntity.mAdminUser.get(key);
				text += "\n";
				// NA and ID are copied back into the slot's input fields. The id is written in
				// base 36, so 1295 becomes "zz", which the ref listeners can parse again.
				if(key.equals("NA"))
					mName[i].setText((String)mUserEntity.mAdminUser.get(key));
				if(key.equals("ID"))
					mRefCode[i].setText(Long.toString(((Number)mUserEntity.mAdminUser.get(key)).longValue(), 36));
			}
	    }
	    mDetail[i].setText(text);
	}
	
	/**
	 * Picking a list entry sends that title string as VAL for the first user. The neutral button
	 * switches to free-text entry instead.
	 */
	private void titleSelect() {
	    new AlertDialog.Builder(this)
	    	.setTitle(R.string.admin_title)
	    	.setItems(R.array.title,
		    	new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                	String title = getResources().getStringArray(R.array.title)[whichButton];	                	
	                	sendAction(mAction, mUserId[0], 0, null, title, mWhy.getText().toString(), 0);
	                }
	    		}
	    	)
	    	.setNeutralButton(R.string.admin_input,
	    			new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				textEntry();
		    			}		    		
	    	})
	    	.setNegativeButton(R.string.btn_cancel, null).show();
	}
	
	private void textEntry() {
		// The cast requires the root of text_entry to be an EditText.
		final EditText textEntry = (EditText)LayoutInflater.from(this).inflate(R.layout.text_entry, null);
		new AlertDialog.Builder(this)
    		.setTitle(mAction)
    		.setView(textEntry)
	        .setPositiveButton(R.string.btn_ok,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
		                sendAction(mAction, mUserId[0], 0, null, textEntry.getText().toString(), mWhy.getText().toString(), 0);	                    
	            	}
	        	}
	        ).setNegativeButton(R.string.btn_cancel, null).show();
	}
	
	/**
	 * Nothing is sent unless the user presses OK in the confirmation dialog, which shows the
	 * action and its value.
	 */
	private void sendAction (String act, long userId1, long userId2, Map<String, Object> target, String value, String why, long time) {
		new AlertDialog.Builder(this).setTitle(act).setMessage(value)
			.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {					
		    		Map<String, Object> send = new HashMap<String, Object>();	    		
		    		// "AN" carries an admin action, while sendAdminQuery uses "AQ" for lookups.
		    		send.put("OP", "AN");
		    		send.put("ACT", act);
		    		send.put("UID1", userId1);
		    		send.put("UID2", userId2);
		    		// Every caller in this class passes null for the target.
		    		send.put("TAR", target);
		    		send.put("VAL", value);
		    		// WHY is read from the reason field when OK is pressed.
		    		send.put("WHY", mWhy.getText().toString());
		    		send.put("TIME", time);
		    		mBinder.sendGame(send);
				}
		}).setNegativeButton(R.string.alert_button_cancel, null).show();
	}

	/**
	 * Exactly one of the two arguments is set by the callers: a ref lookup passes a null name, and
	 * a name lookup passes a null id.
	 */
	private void sendAdminQuery (Long userId, String name) {
		Map<String, Object> send = new HashMap<String, Object>();	    		
        send.put("OP", "AQ");
        send.put("UID", userId);
        send.put("NA", name);
        mBinder.sendGame(send);
	}
    
}
