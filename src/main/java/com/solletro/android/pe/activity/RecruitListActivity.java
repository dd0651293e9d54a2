/*
 * Shows the troop types one building can recruit as an always-expanded list, with each group's
 * owned count, costs and pending recruit events kept in step with the shared UserEntity. Rows are
 * loaded once in onCreate from the SQL passed in the intent. They are then refreshed on resume, on
 * regaining window focus, and once a second by RefreshHandler. Collapsing a group opens
 * RecruitActivity for that troop type. Tapping an event row offers to cancel or accelerate it, and
 * the choice is sent to the game through ServiceBinder.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

public class RecruitListActivity extends ExpandableListActivity {
    final static int RECRUIT = 3;

    private BuildAdapter mAdapter = null;
    private ArrayList<DBhelper.Build> mBuildList = null;
    private int mBuildingId;
    private String mHost;
    private int mLevel;
    private final UserEntity mUserEntity = UserEntity.getInstance();
    private ServiceBinder mBinder;
    private RefreshHandler mRefreshHandler = new RefreshHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinder = new ServiceBinder(getParent());

        // parse parameter
        final Intent intent = getIntent();
        // Missing int extras default to 0. A missing "SQL" extra leaves mBuildList null, so
        // refresh does nothing and the adapter gets no rows.
        mBuildingId = intent.getIntExtra("BID", 0);
        mHost = intent.getStringExtra("T");
        mLevel = intent.getIntExtra("L", 0);
        String sql = intent.getStringExtra("SQL");

        // load troop list from database
        DBhelper helper = new DBhelper(getApplicationContext());
        if (sql != null) {
            helper.open();
            mBuildList = helper.getTroop(sql);
            helper.close();
        }

        // Runs before the adapter exists so the first bind already shows current counts and
        // events; the null check on mAdapter in refresh skips the notify here.
        refresh();
        mAdapter = new BuildAdapter(this, mBuildList, mHost, mLevel);
        setListAdapter(mAdapter);
        initExpandList();

        // Starts the one-second refresh loop; each handled message re-arms itself, so the loop
        // lasts until onDestroy clears it.
        mRefreshHandler.sleep(1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding here and unbinding in onPause keeps the service connection limited to the time
        // the screen is in the foreground.
        mBinder.bind();
        mBinder.setHandler();
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBinder.unbind();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending refresh message so the loop does not touch this activity after it is
        // destroyed.
        mRefreshHandler.clear();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            refresh();
        }
    }

    private void initExpandList() {
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); ++i) {
            getExpandableListView().expandGroup(i);
        }
        // With every group expanded and the indicator hidden, groups read as plain rows;
        // onGroupCollapse re-expands them.
        getExpandableListView().setGroupIndicator(null);
    }

    private void refresh() {
        // refresh buildlist cost
        boolean changed = false;
        if (mBuildList != null) {
            // Gold and food use this tech discount, while build time uses the building level
            // mLevel instead.
            double discount = mUserEntity.getTechValue(mHost, 0);
            mUserEntity.getGameTroop(this);
            for (int i = 0; i < mBuildList.size(); ++i) {
                DBhelper.Build b = mBuildList.get(i);
                b.level = mUserEntity.getTechLevel(b.type_id);
                Map<String, Object> owned = mUserEntity.getTroopByType(b.type_id);
                // Costs are recomputed only when the owned count differs from the row's, so an
                // unchanged row keeps its values.
                if (owned != null && b.num != ((Integer) owned.get("N")).intValue()) {
                    b.num = (Integer) owned.get("N");
                    // Each level takes 3% off: at mLevel 5 the factor is 0.85, so 200 becomes 170.
                    // The int cast truncates. The costs start from the troop's own, so a later
                    // change of count does not take the discount off again.
                    DBhelper.Build troop = mUserEntity.getGameTroop(b.type_id);
                    b.cost_time = (int) (troop.cost_time * (1 - UserEntity.SPEED_EACH_LEVEL * mLevel));
                    b.cost_gold = (int) (troop.cost_gold * (1 - discount));
                    b.cost_food = (int) (troop.cost_food * (1 - discount));
                    changed = true;
                }
            }
        }

        // refresh event status
        for (int i = 0; mBuildList != null && i < mBuildList.size(); ++i) {
            DBhelper.Build b = mBuildList.get(i);
            // Pending recruit events are keyed by building, then sorted by their numeric key; a
            // building with no entry gets no event rows.
            SortedMap<Number, Map<String, Object>> taskList = mUserEntity.mRecruitEvent.get(mBuildingId);
            // Each row's event list is rebuilt from scratch every pass, so finished events drop
            // out. A row that had events always counts as changed, so a type with two pending
            // events triggers a redraw every second.
            if (b.eventList != null) changed = true;
            b.eventList = null;
            if (taskList == null) continue;
            Iterator<Map<String, Object>> it = taskList.values().iterator();
            while (it.hasNext()) {
                Map<String, Object> ev = it.next();
                // Events are matched to a row by comparing the event's "T" value with the row's
                // type_id.
                if (!b.type_id.equals(ev.get("T"))) continue;
                if (b.eventList == null) b.eventList = new ArrayList<Map<String, Object>>();
                b.eventList.add(ev);
                changed = true;
            }
        }

        if (changed) {
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // Re-expanding at once turns the collapse gesture into a tap that opens recruiting; a null
        // or disabled row only gets re-expanded.
        getExpandableListView().expandGroup(groupPosition);
        final DBhelper.Build b = (DBhelper.Build) getExpandableListAdapter().getGroup(groupPosition);
        if (b == null || !b.enable) return;

        Intent intent = new Intent(this, RecruitActivity.class);
        intent.putExtra("BID", mBuildingId);
        intent.putExtra("H", b.host);
        intent.putExtra("T", b.type_id);
        intent.putExtra("L", mLevel);
        startActivityForResult(intent, RECRUIT);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final Map<String, Object> node = (Map<String, Object>)
                getExpandableListAdapter().getChild(groupPosition, childPosition);
        // Returning true consumes the click even for disabled rows, so nothing else reacts to it.
        if (!v.isEnabled() || node == null) return true;

        // Stopping needs a second confirmation before the cancel is sent, while accelerate is sent
        // straight from the first dialog.
        new AlertDialog.Builder(this)
        .setTitle(R.string.alert_confirm)
        .setMessage(R.string.alert_cancel_hint)
        .setPositiveButton(
        R.string.alert_button_stop, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new AlertDialog.Builder(RecruitListActivity.this)
                .setTitle(R.string.alert_confirm)
                .setMessage(R.string.alert_cancel_recruit)
                .setPositiveButton(
                R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        sendTroopCancel((Integer)node.get("EID"));
                    }
                })
                .setNegativeButton(R.string.alert_button_cancel, null)
                .show();
            }
        })
        .setNeutralButton(R.string.btn_accelerate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sendTroopAccelerate((Integer)node.get("EID"));
            }
        })
        .setNegativeButton(R.string.alert_button_close, null)
        .show();
        return true;
    }

    /**
     * Builds a "TC" request naming the current city and the event id; any reply comes back through
     * the binder, not as a return value.
     */
    public void sendTroopCancel(int eventId) {
        Map<String, Object> send = new HashMap<String, Object>();
        send.put("OP", "TC");
        send.put("CID", mUserEntity.mCityId);
        send.put("EID", eventId);
        mBinder.sendGame(send);
    }

    public void sendTroopAccelerate(int eventId) {
        Map<String, Object> send = new HashMap<String, Object>();
        send.put("OP", "TA");
        send.put("CID", mUserEntity.mCityId);
        send.put("EID", eventId);
        mBinder.sendGame(send);
    }

    /**
     * Created during field initialisation, so it runs on the thread that constructed the activity;
     * refresh therefore always runs there.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            refresh();
            sleep(1000);
        }

        public void sleep(long delayMillis) {
            // Removing any queued message first keeps at most one refresh pending, even if sleep
            // is called twice.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        public void clear() {
            removeMessages(0);
        }
    }
}
