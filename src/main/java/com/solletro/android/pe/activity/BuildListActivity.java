/*
 * Lists the buildings a SQL query selects, with the build cost reduced by the user's bu_cost tech
 * discount, and returns the chosen type and level to the caller. The caller passes the query and
 * the target cell X and Y with a building id; with both coordinates set, buildings already at
 * their count limit are dropped. Every group is kept expanded, and tapping a row's header, which
 * would collapse it, serves as the choice. Only enabled rows, whose requirements BuildAdapter
 * found met, can be chosen.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Show the list of buildings that can be built.
 */
public class BuildListActivity extends ExpandableListActivity implements
        View.OnClickListener {
    private DBhelper mDbHelper;
    private final UserEntity mUserEntity = UserEntity.getInstance();
    private int mX;
    private int mY;
    private int mBuildingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        // -1 marks no target cell; in that case the default list layout is kept and the result is
        // set on the parent activity.
        mX = intent.getIntExtra("X", -1);
        mY = intent.getIntExtra("Y", -1);
        mBuildingId = intent.getIntExtra("BID", 0);
        String sql = intent.getStringExtra("SQL");
        mDbHelper = new DBhelper(this);
        ArrayList<Build> list = null;
        if (sql != null) {
            mDbHelper.open();
            list = mDbHelper.getBuilding(sql);
            mDbHelper.close();
        }
        if (list != null) {
            UserEntity ue = UserEntity.getInstance();
            // Example: discount 0.2 turns cost 100 into 80; the compound assignment converts back
            // to the int field, dropping fractions.
            double discount = mUserEntity.getTechValue("bu_cost", 0);
            for (int i = 0; i < list.size(); ++i) {
                // number of buildings of this type (level 0)
                list.get(i).num = ue
                        .getBuildingCount(list.get(i).type_id, 0);
                list.get(i).cost_gold *= (1 - discount);
                list.get(i).cost_food *= (1 - discount);
            }
            if (mX != -1 && mY != -1) {
                // Only this layout provides the close button, which is why the lookup below checks
                // for null.
                setContentView(R.layout.expandable_list);
                // check buildings that have a max number limitation
                checkCount(list);
            }
        }
        // A null list gives an adapter with no groups.
        BuildAdapter adapter = new BuildAdapter(this, list, null, 0);
        setListAdapter(adapter);
        Button btn = (Button) findViewById(R.id.btn_close);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        initExpandList();
    }

    /**
     * Removes buildings whose limit the user has reached; count 0 means no limit.
     */
    private void checkCount(ArrayList<Build> list) {
        UserEntity ue = UserEntity.getInstance();
        Iterator<Build> iter = list.iterator();
        while (iter.hasNext()) {
            Build unit = iter.next();
            if (unit.count != 0 && ue.getBuildingCount(unit.type_id, 0) >= unit.count) {
                iter.remove();
            }
        }
    }

    private void initExpandList() {
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); ++i) {
            getExpandableListView().expandGroup(i);
        }
        getExpandableListView().setGroupIndicator(null);
    }

    @Override
    public void onClick(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Re-expands at once so rows stay open, and treats the collapse tap as the pick.
     */
    @Override
    public void onGroupCollapse(int which) {
        getExpandableListView().expandGroup(which);
        Build build = (Build) getExpandableListAdapter().getGroup(which);
        if (build != null && build.enable) {
            Intent intent = new Intent();
            intent.putExtra("X", mX);
            intent.putExtra("Y", mY);
            intent.putExtra("BID", mBuildingId);
            intent.putExtra("T", build.type_id);
            intent.putExtra("L", build.level);
            if (mX != -1 && mY != -1) {
                setResult(Activity.RESULT_OK, intent);
            } else {
                // Without coordinates this list runs inside another activity, so the result goes
                // to that parent before finishing.
                getParent().setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    }
}
