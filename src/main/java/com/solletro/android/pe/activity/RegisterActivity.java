/*
 * Lets a player create a game character or rebind an existing account. The OK button checks the
 * name, race, gender and password locally and sends a "REG" request through ServiceBinder. The
 * rebind dialog checks a name and password and sends "BIND". The binder is bound for the whole
 * life of the activity, and its handler is set again whenever the window regains focus.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends Activity {
    private ServiceBinder mBinder;
    private EditText mCharName;
    private RadioGroup mRaceGroup;
    /**
     * -1 means no race has been chosen yet; the OK listener rejects any negative value, and
     * mGender uses the same rule.
     */
    private int mRace = -1;
    private RadioGroup mGenderGroup;
    private int mGender = -1;
    private EditText mPassword;
    /**
     * The last rebind entries are kept so that reopening the dialog refills them.
     */
    private String mBindPass = "";
    private String mBindName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // create service binder
        mBinder = new ServiceBinder(this);
        // Bound once here and released in onDestroy, so the connection lasts while the activity
        // exists, even when it is paused.
        mBinder.bind();

        // set button callback
        setCallback();
    }

    @Override
    public void onDestroy() {
        mBinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            // Focus also comes back when one of this screen's dialogs closes, so the handler is
            // set again after every dialog.
            mBinder.setHandler();
        }
    }

    /**
     * Must run after setContentView, because the views are looked up by id in the inflated layout.
     */
    private void setCallback() {
        mCharName = (EditText) findViewById(R.id.reg_charname);
        mRaceGroup = (RadioGroup) findViewById(R.id.reg_race);
        mGenderGroup = (RadioGroup) findViewById(R.id.reg_gender);

        Button okButton = (Button) findViewById(R.id.reg_ok);
        okButton.setOnClickListener(mOKListener);

        mRaceGroup.setOnCheckedChangeListener(mRaceListener);
        mGenderGroup.setOnCheckedChangeListener(mGenderListener);

        mPassword = (EditText) findViewById(R.id.reg_password);
        Button hintButton = (Button) findViewById(R.id.pass_hint);
        hintButton.setOnClickListener(mHintListener);

        Button rebindButton = (Button) findViewById(R.id.reg_rebind);
        rebindButton.setOnClickListener(mRebindListener);
    }

    View.OnClickListener mOKListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Trimming makes a name of only spaces count as empty.
            final String name = mCharName.getText().toString().trim();
            final String password = mPassword.getText().toString().trim();
            Map<String, Object> req = new HashMap<String, Object>();
            // Checks run in order, and only the first failure is shown; nothing is sent unless all
            // pass.
            if (name.length() == 0) {
                Toast.makeText(RegisterActivity.this, R.string.reg_name_empty,
                        Toast.LENGTH_SHORT).show();
            } else if (mRace < 0) {
                Toast.makeText(RegisterActivity.this, R.string.reg_race_empty,
                        Toast.LENGTH_SHORT).show();
            } else if (mGender < 0) {
                Toast.makeText(RegisterActivity.this, R.string.reg_gender_empty,
                        Toast.LENGTH_SHORT).show();
            } else if (password.length() < UserEntity.SIZE_PASSWORD) {
                Toast.makeText(RegisterActivity.this, R.string.reg_password_empty,
                        Toast.LENGTH_SHORT).show();
            } else {
                req.put("OP", "REG");
                // Race is sent one-based: east gives 1 and west gives 2. Gender is sent as stored,
                // 0 for female and 1 for male.
                req.put("WO", mRace+1);
                req.put("GE", mGender);
                req.put("NA", name);
                req.put("PASS", password);
                mBinder.sendGame(req);
            }
        }
    };

    View.OnClickListener mRebindListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            LayoutInflater factory = LayoutInflater.from(RegisterActivity.this);
            final View textConfirm = factory.inflate(R.layout.rebind_entry, null);
            TextView textView = (TextView) textConfirm.findViewById(R.id.message);
            final EditText nameEntry = (EditText) textConfirm.findViewById(R.id.name);
            final EditText passwordEntry = (EditText) textConfirm.findViewById(R.id.password);
            textView.setText(R.string.reg_rebind_desc);
            nameEntry.setText(mBindName);
            passwordEntry.setText(mBindPass);

            new AlertDialog.Builder(RegisterActivity.this)
            .setTitle(R.string.alert_confirm)
            .setView(textConfirm)
            .setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Map<String, Object> send = new HashMap<String, Object>();
                    // The entries are saved before validation, so even rejected values are
                    // refilled the next time the dialog opens.
                    mBindName = nameEntry.getText().toString().trim();
                    mBindPass = passwordEntry.getText().toString().trim();
                    if (mBindName.length() == 0) {
                        Toast.makeText(RegisterActivity.this, R.string.reg_name_empty,
                                Toast.LENGTH_SHORT).show();
                    } else if (mBindPass.length() < UserEntity.SIZE_PASSWORD) {
                        Toast.makeText(RegisterActivity.this, R.string.reg_password_empty,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        send.put("OP", "BIND");
                        send.put("NA", mBindName);
                        send.put("PASS", mBindPass);
                        mBinder.sendGame(send);
                    }
                }
            })
            .setNegativeButton(R.string.alert_button_cancel, null)
            .show();
        }
    };

    RadioGroup.OnCheckedChangeListener mRaceListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ids other than the two buttons, such as the -1 passed when the check is cleared,
            // leave the previous choice in place.
            switch (checkedId) {
            case R.id.reg_race_east:
                mRace = 0;
                break;
            case R.id.reg_race_west:
                mRace = 1;
                break;
            }
        }
    };

    RadioGroup.OnCheckedChangeListener mGenderListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
            case R.id.reg_gender_female:
                mGender = 0;
                break;
            case R.id.reg_gender_male:
                mGender = 1;
                break;
            }
        }
    };

    View.OnClickListener mHintListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(RegisterActivity.this)
            .setTitle(R.string.reg_password_title)
            .setMessage(R.string.reg_password_desc)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
        }
    };

    /**
     * Returns the network provider's cached fix without asking for a new one; the platform returns
     * null when no fix is cached.
     */
    private Location getLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location myLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return myLocation;
    }
}
