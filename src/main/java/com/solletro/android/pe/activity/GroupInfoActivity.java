/*
 * Shows the details of the group named by the "NAME" extra. onCreate clears mUserEntity.mGroupView
 * and sends a "GV" request for that name. setValue copies whatever map mGroupView holds into the
 * views, and it runs in onResume and again whenever the window gains focus, so a reply stored
 * later appears on the next focus change. The join button sends "GJ" and closes the screen. Inside
 * a parent activity the binder uses that parent and both buttons are hidden; on its own, the rank
 * row is hidden instead.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.HashMap;
import java.util.Map;

public class GroupInfoActivity extends Activity {

    private final UserEntity    mUserEntity  = UserEntity.getInstance();
    private ServiceBinder       mBinder;
    private String              mGroupName;
    private Button              mBtnJoin;
    private Button              mBtnClose;
    private TextView            mName;
    private TextView            mLeader;
    private TextView            mMember;
    private TextView            mReputation;
    private TextView            mRank;
    private TextView            mFortress;
    private TextView            mDesc;
    private TextView            mBroad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupinfo);

        // getParent() is non-null when this screen runs inside a host activity such as a tab; the
        // binder then works through the host, otherwise through this activity.
        mBinder = new ServiceBinder(getParent() != null ? getParent() : this);

        setCallback();

        // 前回のグループ情報を消す
        mUserEntity.mGroupView = null;

        // While mGroupView is null, setValue skips every field and only sets button visibility, so
        // an earlier group's data never shows while this reply is pending. Without a "NAME" extra,
        // no request is sent at all.
        mGroupName = getIntent().getStringExtra("NAME");
        if (mGroupName != null) {
            sendGroupView(mGroupName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mBinder.bind();
        mBinder.setHandler();

        setValue();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mBinder.unbind();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        // Rerunning setValue on focus gain is what picks up a reply stored in mGroupView after
        // onResume has already run.
        if (hasWindowFocus) {
            setValue();
        }
    }

    View.OnClickListener mJoinListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The join request is handed to the binder before finish(), and onPause unbinds only
            // after that.
            sendGroupJoin(mGroupName);
            finish();
        }
    };

    View.OnClickListener mCloseListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private void setCallback() {
        mName       = (TextView)findViewById(R.id.group_name);
        mLeader     = (TextView)findViewById(R.id.group_leader);
        mMember     = (TextView)findViewById(R.id.group_member);
        mReputation = (TextView)findViewById(R.id.group_reputation);
        mRank       = (TextView)findViewById(R.id.group_rank);
        mFortress   = (TextView)findViewById(R.id.group_fortress);
        mDesc       = (TextView)findViewById(R.id.group_desc);
        mBroad      = (TextView)findViewById(R.id.group_broad);

        mBtnJoin    = (Button)findViewById(R.id.btn_join);
        mBtnJoin.setOnClickListener(mJoinListener);
        mBtnClose   = (Button)findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(mCloseListener);
    }

    private void setValue() {
        final Map<String, Object>   group = mUserEntity.mGroupView;

        if (group != null) {
            // Joins MN and MM with a slash, e.g. 12 and 30 give "12/30"; a missing key appears as
            // "null".
            final String    member = group.get("MN") + "/" + group.get("MM");

            setTitle(String.valueOf(group.get("NA")));

            mName.setText(String.valueOf(group.get("NA")));
            mLeader.setText(String.valueOf(group.get("ON")));
            mMember.setText(member);
            mReputation.setText(String.valueOf(group.get("RE")));
            // Unlike the other fields, the rank text comes from the user's own mChar entry "GRN"
            // and not from the group map.
            mRank.setText(String.valueOf(mUserEntity.mChar.get("GRN")));
            mFortress.setText(String.valueOf(group.get("CN")));
            mDesc.setText(String.valueOf(group.get("DE")));

            if (group.containsKey("BC")) {
                mBroad.setText(String.valueOf(group.get("BC")));
            } else {
                // Nothing here makes broad_view visible again, so once a group without "BC" hides
                // it, it stays hidden for this activity instance.
                findViewById(R.id.broad_view).setVisibility(View.GONE);
            }

            // 自分の勢力のグループで、未加入の場合のみ加入ボタンを表示
            if (!group.get("W").equals(mUserEntity.mChar.get("WO"))) {
                mBtnJoin.setVisibility(View.GONE);
            }
            // The cast unboxes GR, so GR must hold an Integer; the null check before it keeps a
            // missing GR from throwing. Either this test or the one above can hide the button, and
            // nothing here shows it again.
            if (mUserEntity.mChar.get("GR") != null && (Integer)mUserEntity.mChar.get("GR") >= UserEntity.GROUP_RANK_MEMBER) {
                mBtnJoin.setVisibility(View.GONE);
            }
        }

        // タブ内に表示される場合はボタンを隠し、単独表示ではランク行を隠す
        if (getParent() != null) {
            mBtnJoin.setVisibility(View.GONE);
            mBtnClose.setVisibility(View.GONE);
        } else {
            findViewById(R.id.group_rank_row).setVisibility(View.GONE);
        }
    }

    /**
     * グループ参加リクエスト
     */
    public void sendGroupJoin(String name) {
        Map<String, Object>    send = new HashMap<String, Object>();

        send.put("OP", "GJ");
        send.put("NA", name);
        mBinder.sendGame(send);
    }

    /**
     * グループ情報問い合わせ
     */
    public void sendGroupView(String name) {
        Map<String, Object>    send = new HashMap<String, Object>();

        send.put("OP", "GV");
        send.put("NA", name);
        mBinder.sendGame(send);
    }
}
