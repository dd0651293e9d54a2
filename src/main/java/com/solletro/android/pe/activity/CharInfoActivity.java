/*
 * Shows a read-only sheet of the current character: its name fields, a portrait chosen by gender,
 * and bars for HP, MP and the attack, defence and speed experience. The character map is taken
 * once from the UserEntity singleton in onCreate. Each onResume binds the service through the
 * parent activity and redraws every view from that map, so the screen shows values as of the last
 * resume. The five plus buttons only open dialogs that explain a stat; they change nothing.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Map;

public class CharInfoActivity extends Activity {

    private final UserEntity mUserEntity =UserEntity.getInstance();
    /**
     * Captured by reference in onCreate, so if UserEntity later points mChar at a new map, this
     * screen keeps reading the old one. If it is null, setValue leaves the layout untouched.
     */
    private Map<String,Object> mUser=null;

    /**
     * Built on the parent activity, which is the tab host when this screen runs inside
     * CharTabActivity. It is bound in onResume and unbound in onPause.
     */
    private ServiceBinder mBinder;

    private TextView mTitle;
    private TextView mId;
    private TextView mName;
    private TextView mReputation;
    private TextView mAlly;
    private TextView mTop;

    private ProgressBar mHpBar;
    private ProgressBar mMpBar;
    private ProgressBar mAttBar;
    private ProgressBar mDefBar;
    private ProgressBar mSpdBar;

    private TextView mHp;
    private TextView mMp;
    private TextView mAtt;
    private TextView mDef;
    private TextView mSpd;

    private TextView mAttExp;
    private TextView mDefExp;
    private TextView mSpdExp;

    ImageView mImage=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.charinfo);

        mBinder = new ServiceBinder(getParent());
        mUser = mUserEntity.mChar;
        // Views can only be looked up after setContentView.
        setCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBinder.bind();
        mBinder.setHandler();
        // Redrawing on every resume picks up stat changes made while another tab was shown.
        setValue();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBinder.unbind();
    }

    /**
     * Caches every view that setValue writes and attaches the five dialog listeners. The layout
     * must define each of these ids, because a missing one yields null and fails on first use.
     */
    private void setCallback(){
        mImage = (ImageView)findViewById(R.id.photo);
        mTitle = (TextView)findViewById(R.id.char_title);
        mId = (TextView)findViewById(R.id.char_id);
        mName = (TextView)findViewById(R.id.char_name);
        mReputation = (TextView)findViewById(R.id.char_reputation);
        mAlly = (TextView)findViewById(R.id.char_ally);
        mTop = (TextView)findViewById(R.id.char_top);

        mHpBar = (ProgressBar)findViewById(R.id.char_hp_bar);
        mMpBar = (ProgressBar)findViewById(R.id.char_mp_bar);
        mAttBar = (ProgressBar)findViewById(R.id.char_att_bar);
        mDefBar = (ProgressBar)findViewById(R.id.char_def_bar);
        mSpdBar = (ProgressBar)findViewById(R.id.char_spd_bar);

        mHp = (TextView)findViewById(R.id.char_hp);
        mMp = (TextView)findViewById(R.id.char_mp);
        mAtt = (TextView)findViewById(R.id.char_att);
        mDef = (TextView)findViewById(R.id.char_def);
        mSpd = (TextView)findViewById(R.id.char_spd);

        mAttExp = (TextView)findViewById(R.id.char_att_exp);
        mDefExp = (TextView)findViewById(R.id.char_def_exp);
        mSpdExp = (TextView)findViewById(R.id.char_spd_exp);

        Button hpAdd = (Button)findViewById(R.id.char_hp_add);
        hpAdd.setOnClickListener(mHpAddListener);
        Button mpAdd = (Button)findViewById(R.id.char_mp_add);
        mpAdd.setOnClickListener(mMpAddListener);
        Button attAdd = (Button)findViewById(R.id.char_att_add);
        attAdd.setOnClickListener(mAttAddListener);
        Button defAdd = (Button)findViewById(R.id.char_def_add);
        defAdd.setOnClickListener(mDefAddListener);
        Button spdAdd = (Button)findViewById(R.id.char_spd_add);
        spdAdd.setOnClickListener(mSpdAddListener);

    }

    /**
     * Values are cast without checks. The map must hold Integers under each MAX, NEXT and EXP key,
     * because a missing one unboxes null and throws. Keys printed through String.valueOf or
     * concatenation show "null" instead.
     */
    private void setValue(){
        if(mUser!=null){
            // character ID shown in base 36, with 'l' written as 'L'
            mId.setText(Long.toString((UserEntity.getInstance().getCharInfo("ID")),36).replaceAll("l", "L"));
            mTitle.setText((String)mUser.get("RA"));
            mName.setText((String)mUser.get("NA"));
            mReputation.setText(String.valueOf(mUser.get("RE")));
            mAlly.setText((String)mUser.get("GN"));
            mTop.setText(String.valueOf(mUser.get("TO")));

            Integer gender = (Integer)mUser.get("GE");
            // Only a gender of exactly 1 picks face1. Zero, any other number, or a missing key
            // falls back to face0.
            if(gender!=null && gender==1){
                mImage.setImageResource(R.drawable.face1);
            }else{
                mImage.setImageResource(R.drawable.face0);
            }

            // Max is set before progress because ProgressBar clamps progress to the current max.
            // Current HP comes from UserEntity, not the map: 35 with HP_MAX 120 fills about 29%
            // and reads "35 / 120".
            mHpBar.setMax((Integer)mUser.get("HP_MAX"));
            mHpBar.setProgress(mUserEntity.getHp());
            mHp.setText(new StringBuilder().append(mUserEntity.getHp()).append(" / ").append(mUser.get("HP_MAX")).toString());

            mMpBar.setMax((Integer)mUser.get("MP_MAX"));
            mMpBar.setProgress(mUserEntity.getMp());
            mMp.setText(new StringBuilder().append(mUserEntity.getMp()).append(" / ").append(mUser.get("MP_MAX")).toString());

            // This bar tracks experience toward the next level rather than the stat. ATT_EXP 40
            // with ATT_NEXT 100 gives a 40% bar and "40 / 100", while mAtt shows ATT. Defence and
            // speed follow the same pattern.
            mAttBar.setMax((Integer)mUser.get("ATT_NEXT"));
            mAttBar.setProgress((Integer)mUser.get("ATT_EXP"));
            mAtt.setText(String.valueOf(mUser.get("ATT")));
            mAttExp.setText(mUser.get("ATT_EXP")+" / "+mUser.get("ATT_NEXT"));

            mDefBar.setMax((Integer)mUser.get("DEF_NEXT"));
            mDefBar.setProgress((Integer)mUser.get("DEF_EXP"));
            mDef.setText(String.valueOf(mUser.get("DEF")));
            mDefExp.setText(mUser.get("DEF_EXP")+" / "+mUser.get("DEF_NEXT"));

            mSpdBar.setMax((Integer)mUser.get("SPD_NEXT"));
            mSpdBar.setProgress((Integer)mUser.get("SPD_EXP"));
            mSpd.setText(String.valueOf(mUser.get("SPD")));
            mSpdExp.setText(mUser.get("SPD_EXP")+" / "+mUser.get("SPD_NEXT"));

        }
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog. Nothing is sent to the
     * service.
     */
    View.OnClickListener mHpAddListener =new View.OnClickListener() {
        public void onClick(View view) {

            new AlertDialog.Builder(CharInfoActivity.this)
            .setTitle(R.string.char_hp_title)
            .setMessage(R.string.char_hp_text)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
        }
    };

    View.OnClickListener mMpAddListener =new View.OnClickListener() {
        public void onClick(View view) {

            new AlertDialog.Builder(CharInfoActivity.this)
            .setTitle(R.string.char_mp_title)
            .setMessage(R.string.char_mp_text)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
        }
    };

    View.OnClickListener mAttAddListener =new View.OnClickListener() {
        public void onClick(View view) {

            new AlertDialog.Builder(CharInfoActivity.this)
            .setTitle(R.string.char_att_title)
            .setMessage(R.string.char_att_text)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
        }
    };

    View.OnClickListener mDefAddListener =new View.OnClickListener() {
        public void onClick(View view) {

            new AlertDialog.Builder(CharInfoActivity.this)
            .setTitle(R.string.char_def_title)
            .setMessage(R.string.char_def_text)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
        }
    };

    View.OnClickListener mSpdAddListener =new View.OnClickListener() {
        public void onClick(View view) {

            new AlertDialog.Builder(CharInfoActivity.this)
            .setTitle(R.string.char_spd_title)
            .setMessage(R.string.char_spd_text)
            .setPositiveButton(R.string.alert_button_ok, null)
            .show();
        }
    };

}
