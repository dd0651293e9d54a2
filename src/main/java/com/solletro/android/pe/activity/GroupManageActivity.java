/*
 * Turns changes on a preference screen loaded from R.xml.group_manage into group requests.
 * GROUP_CREATE sends "GN" with the city id and name, GROUP_QUIT sends "GQ" only when a
 * confirmation code matches, and GROUP_DESC or GROUP_BROAD sends "GI". GROUP_CREATE is disabled
 * when mChar already has "GN", and GROUP_DESC and GROUP_BROAD are disabled when GR is missing or
 * below GROUP_RANK_COMMANDER. The binder stays bound from onCreate to onDestroy, while the change
 * listener is registered only between onResume and onPause.
 */
package com.solletro.android.pe.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class GroupManageActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final UserEntity mUserEntity = UserEntity.getInstance();
    private ServiceBinder    mBinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinder = new ServiceBinder(getParent());
        mBinder.bind();

        addPreferencesFromResource(R.xml.group_manage);

        if (mUserEntity.mChar.containsKey("GN")) {
            getPreferenceScreen().findPreference("GROUP_CREATE").setEnabled(false);
        }
        // Short-circuit evaluation keeps the Integer cast from running when GR is absent.
        if (!mUserEntity.mChar.containsKey("GR") || (Integer)mUserEntity.mChar.get("GR") < UserEntity.GROUP_RANK_COMMANDER) {
            getPreferenceScreen().findPreference("GROUP_DESC").setEnabled(false);
            getPreferenceScreen().findPreference("GROUP_BROAD").setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This pairs with the unregister in onPause, so a paused screen receives no change
        // callbacks.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {

        mBinder.unbind();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("GROUP_CREATE")) {
            sendGroupNew(mUserEntity.mCityId, sharedPreferences.getString(key, ""));
        }
        if (key.equals("GROUP_QUIT")) {
            final String    code = sharedPreferences.getString(key, "").trim();

            try {
                // The confirmation code is the user's own id in base 36
                final long  userid = Long.parseLong(code, 36);

                // Zero or negative codes are rejected as well as codes that differ from getId().
                if (userid > 0 && userid == mUserEntity.getId()) {
                    sendGroupQuit();
                } else {
                    Toast.makeText(this, R.string.pref_refcode_err, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.pref_refcode_err, Toast.LENGTH_SHORT).show();
            }
        }
        if (key.equals("GROUP_DESC")) {
            // Each call fills one field and sends the other as null, so the two settings are sent
            // separately.
            sendGroupInfo(sharedPreferences.getString(key, ""), null);
        }
        if (key.equals("GROUP_BROAD")) {
            sendGroupInfo(null, sharedPreferences.getString(key, ""));
        }
    }

    public void sendGroupNew(long cid, String name) {
        Map<String, Object> send = new HashMap<String, Object>();

        send.put("OP",  "GN");
        send.put("CID", cid);
        send.put("NA",  name);
        mBinder.sendGame(send);
    }

    public void sendGroupQuit() {
        Map<String, Object> send = new HashMap<String, Object>();

        send.put("OP", "GQ");
        mBinder.sendGame(send);
    }

    public void sendGroupInfo(String desc, String broad) {
        Map<String, Object> send = new HashMap<String, Object>();

        send.put("OP", "GI");
        send.put("DE", desc);
        send.put("BC", broad);
        mBinder.sendGame(send);
    }
}
