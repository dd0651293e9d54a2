/*
 * Shows one building's upgrade, downgrade and destroy options and hands the chosen action back to
 * the parent activity. onCreate reads the building id from the BID extra; initUpgrade loads the
 * building and its level rows from the shared UserEntity; setValue fills the cost, production and
 * requirement views; and setEvent switches the screen into countdown mode when the building
 * already has an event. Each confirmed action copies the incoming extras into a new Intent, adds
 * an OP code, sets it as the parent's result and finishes. A RefreshHandler redraws the countdown
 * once a second until onDestroy clears it.
 */
package com.solletro.android.pe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.JSON;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Map;

public class UpgradeActivity extends Activity {

    /**
     * Return codes of fillData: RES_ERR when no Build is given, RES_OK when both costs are
     * affordable, ERR_GOLD or ERR_FOOD when the current stock falls short.
     */
    final static int RES_ERR = -1;
    final static int RES_OK = 0;
    final static int ERR_GOLD = 1;
    final static int ERR_FOOD = 2;
    /**
     * Factor applied to a level's costs for the downgrade section, so a 1000 gold cost is shown as
     * 500.
     */
    final static float REFUND = 0.5f;

    private final UserEntity mUserEntity = UserEntity.getInstance();

    private String mTypeId;
    private int mLevel;
    private String mLevelTag;
    private String mGold;
    private String mFood;
    private String mHour;
    private int mRed, mGreen, mYellow;
    private int mBuildingId;
    /**
     * Next-level row saved by setValue, so the upgrade click can check its costs again against the
     * stock at click time.
     */
    private Build mBuild = null;
    private int mEventId = 0;
    /**
     * Millisecond baseline taken from mEventBuildTime; refresh measures elapsed time from it.
     */
    private long mLastUpdate = 0;
    private Integer mTimeRemain = 0;
    private Integer mTimeTotal = 0;
    /**
     * Points at the cost-time view of the upgrade or downgrade section, chosen by setEvent, and is
     * reused to show the countdown.
     */
    private TextView mTimer = null;
    private Button mUpgrade;
    private Button mDowngrade;
    private Button mBomb;
    private Button mAccelerate;
    private Button mCancel;
    private RefreshHandler mRefreshHandler = new RefreshHandler();
    private Build mLevelUp = null;
    private Build mLevelDown = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent i = this.getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade);
        //parse arguments
        mBuildingId = i.getIntExtra("BID", 0);
        initUpgrade(mBuildingId);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending tick so the handler stops calling refresh on a destroyed screen.
        mRefreshHandler.clear();
        super.onDestroy();
    }

    private void initUpgrade(int bid) {
        //get building info
        Map<String, Object> b = this.mUserEntity.getBuildingById(bid);
        // With no building for this id, the screen closes before any view or listener is set up.
        if (b == null) {
            this.finish();
            return;
        }
        this.mTypeId = (String)b.get("T");
        this.mLevel = (Integer)b.get("L");
        this.mLevelTag = this.getResources().getString(R.string.level);
        this.mGold = this.getResources().getString(R.string.gold);
        this.mFood = this.getResources().getString(R.string.food);
        this.mHour = this.getResources().getString(R.string.per_hour);
        this.mRed = this.getResources().getColor(R.color.red);
        this.mGreen = this.getResources().getColor(R.color.green);
        this.mYellow = this.getResources().getColor(R.color.yellow);
        //get build buttons
        this.mUpgrade = (Button)this.findViewById(R.id.btn_upgrade);
        this.mDowngrade = (Button)this.findViewById(R.id.btn_downgrade);
        this.mBomb = (Button)this.findViewById(R.id.btn_destroy);
        this.mUpgrade.setOnClickListener(this.mUpgradeOnClick);
        this.mDowngrade.setOnClickListener(this.mDowngradeOnClick);
        this.mBomb.setOnClickListener(this.mBombOnClick);
        //get levels
        this.mLevelUp = this.mUserEntity.getGameBuilding(this.mTypeId, this.mLevel + 1);
        if (this.mLevelUp != null &&
                (this.mLevelUp.index==0
                || this.mLevelUp.level > 10))
            this.mLevelUp = null;
        // Row for the current level, used both for this level's output and for the downgrade
        // section.
        this.mLevelDown = this.mUserEntity.getGameBuilding(this.mTypeId, this.mLevel);
        //initialize builds
        this.setValue(this.mLevelUp, this.mLevelDown);
        // Runs after setValue because it hides the build buttons and shows cancel and accelerate,
        // overriding the layout setValue just chose.
        this.setEvent(bid);
    }

    /**
     * Fills the upgrade section from up and the downgrade section from down, and hides each
     * section whose row is null.
     */
    private void setValue(Build up, Build down) {
        boolean isUpgrade = false, isDowngrade = false;
        // Icon, name and description come from the next-level row when one exists. The level in
        // the title is always the current mLevel.
        Build base = (up != null)?up:down;
        if (base != null) {
            // set name, level, icon, desc
            ((ImageView)this.findViewById(R.id.icon)).setImageBitmap(base.icon);
            ((TextView)this.findViewById(R.id.name)).setText(base.name
                    +" ("+this.mLevelTag+this.mLevel+")");
            ((TextView)this.findViewById(R.id.desc)).setText(base.desc);
        }
        if (up != null) {
            // Tech bonus subtracted from 1 to give the cost multiplier; a value of 0.1 makes the
            // costs 90 percent of the base.
            double discount = this.mUserEntity.getTechValue("bu_cost", 0.0);
            //set requirements
            boolean isAbleToUpgrade = this.getReq((TextView)this.findViewById(R.id.req_label),
                    (TextView)this.findViewById(R.id.req1),
                    (TextView)this.findViewById(R.id.req2),
                    up.req);
            // The upgrade button is enabled only when every required building is present,
            // independent of whether the player can pay.
            this.mUpgrade.setEnabled(isAbleToUpgrade);
            //set production
            this.setProduction((TextView)this.findViewById(R.id.pro_label_up),
                    (TextView)this.findViewById(R.id.pro_up),
                    up.add_gold, up.add_food, this.mHour);
            this.setProduction((TextView)this.findViewById(R.id.cap_label_up),
                    (TextView)this.findViewById(R.id.cap_up),
                    up.store_gold, up.store_food, "");
            //set cost
            ((TextView)this.findViewById(R.id.up_level)).setText(this.mLevelTag+" "+up.level);
            this.fillData((ImageView)this.findViewById(R.id.icon_gold_up),
                    (ImageView)this.findViewById(R.id.icon_food_up),
                    (TextView)this.findViewById(R.id.cost_gold_up),
                    (TextView)this.findViewById(R.id.cost_food_up),
                    (TextView)this.findViewById(R.id.cost_time_up),
                    up, 1-discount, true);
            isUpgrade = true;
            // Only an offered upgrade sets mBuild, so it stays null when the building is at its
            // top level.
            this.mBuild = up;
        }
        if (down != null) {
            this.setProduction((TextView)this.findViewById(R.id.pro_label_this),
                    (TextView)this.findViewById(R.id.pro_this),
                    down.add_gold, down.add_food, this.mHour);
            this.setProduction((TextView)this.findViewById(R.id.cap_label_this),
                    (TextView)this.findViewById(R.id.cap_this),
                    down.store_gold, down.store_food, "");
            // set downgrade cost
            ((TextView)this.findViewById(R.id.down_level)).setText(this.mLevelTag+" "+(down.level-1));
            // showRed is false here, so downgrade amounts are always green, because they are a
            // refund rather than a cost.
            this.fillData((ImageView)this.findViewById(R.id.icon_gold_down),
                    (ImageView)this.findViewById(R.id.icon_food_down),
                    (TextView)this.findViewById(R.id.cost_gold_down),
                    (TextView)this.findViewById(R.id.cost_food_down),
                    (TextView)this.findViewById(R.id.cost_time_down),
                    down, REFUND, false);
            isDowngrade = true;
        }
        // set cost of destroy
        ((TextView)this.findViewById(R.id.level_0))
            .setText(this.mLevelTag+" "+0);
        ((TextView)this.findViewById(R.id.cost_time_0))
            .setText(this.mUserEntity.parseTime(1));
        // set layout
        this.findViewById(R.id.upgrade).setVisibility(isUpgrade?View.VISIBLE:View.GONE);
        this.findViewById(R.id.downgrade).setVisibility(isDowngrade?View.VISIBLE:View.GONE);
        // All three event buttons start hidden; setEvent makes the relevant ones visible again.
        this.findViewById(R.id.btn_accelerate).setVisibility(View.GONE);
        this.findViewById(R.id.btn_upcancel).setVisibility(View.GONE);
        this.findViewById(R.id.btn_downcancel).setVisibility(View.GONE);
    }

    /**
     * Writes the scaled gold, food and time costs into the given views and reports affordability
     * through the return code.
     */
    private int fillData(ImageView goldIcon, ImageView foodIcon,
                TextView gold, TextView food, TextView time,
                Build build, double discount, boolean showRed) {
        int ret = RES_OK;
        if (build == null) ret = RES_ERR;
        else {
            // set cost of building
            if (build.cost_gold > 0) {
                // The cast truncates, so a 999 cost with a 0.5 factor shows 499.
                int cost_gold = (int)(build.cost_gold*discount);
                String t = String.valueOf(cost_gold)+" ";
                // The food check runs after this one and overwrites ret, so when both resources
                // are short the result is ERR_FOOD.
                if (showRed && cost_gold > mUserEntity.getCurrentGold()) {
                    gold.setTextColor(this.mRed);
                    ret = ERR_GOLD;
                } else gold.setTextColor(this.mGreen);
                gold.setText(t);
            } else {
                // A zero cost hides both the icon and the amount instead of showing 0.
                goldIcon.setVisibility(View.GONE);
                gold.setVisibility(View.GONE);
            }
            if (build.cost_food > 0) {
                int cost_food = (int)(build.cost_food*discount);
                String t = String.valueOf(cost_food)+" ";
                if (showRed && cost_food > mUserEntity.getCurrentFood()) {
                    food.setTextColor(this.mRed);
                    ret = ERR_FOOD;
                } else food.setTextColor(this.mGreen);
                food.setText(t);
            } else {
                foodIcon.setVisibility(View.GONE);
                food.setVisibility(View.GONE);
            }
            // The build time is scaled by the same factor as the resources.
            long cost_time = (long)(build.cost_time*discount);
            String t = mUserEntity.parseTime(cost_time);
            time.setText(t);
        }
        return ret;
    }

    /**
     * Builds one line per positive resource, for example gold 10 and food 5 give "10 " plus the
     * gold label and per, then a newline and the same for food. When both are zero, the label and
     * data views are hidden.
     */
    private void setProduction(TextView label, TextView data,
            int gold, int food, String per) {
        String production = "";
        if (gold > 0)
            production = production + String.valueOf(gold)+" "+this.mGold
                + per+" ";
        if (food > 0) {
            if (gold > 0) production = production + "\n";
            production = production + String.valueOf(food)+" "+this.mFood
            + per+" ";
        }
        if (gold > 0 || food > 0) {
            data.setText(production);
            label.setVisibility(View.VISIBLE);
            data.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
            data.setVisibility(View.GONE);
        }
    }

    /**
     * Parses req as a JSON map from building type to required level, writes each entry into the
     * next message view in green or red, and returns whether every entry is satisfied.
     */
    private boolean getReq(TextView title, TextView msg1, TextView msg2, String req) {
        Map<String, Integer> reqMap = null;
        int count = 0;
        int complete = 0;
        TextView[] msg = { msg1, msg2 };
        try {
            // An empty map leaves the loop with count 0, which hides the title and both message
            // views.
            reqMap = JSON.get().readValue(req, Map.class);
            msg[0].setText("");
            msg[1].setText("");
            for (String type : reqMap.keySet()) {
                Integer level = reqMap.get(type);
                Build b = mUserEntity.getGameBuilding(type, level);
                if (b != null) {
                    msg[count].setText(b.name +" ("+this.mLevelTag+level+")");
                }
                // A requirement counts as met when the player owns at least one building of that
                // type and level, as reported by getBuildingCount.
                if (mUserEntity.getBuildingCount(type, level) > 0) {
                    complete++;
                    msg[count].setTextColor(this.mGreen);
                } else msg[count].setTextColor(this.mRed);
                count++;
            }
            // Unused message views are hidden: one entry hides msg2, and no entries also hide the
            // title and msg1.
            if (count <= 1) {
                if (count == 0) {
                    title.setVisibility(View.GONE);
                    msg[0].setVisibility(View.GONE);
                }
                msg[1].setVisibility(View.GONE);
            }
        } catch(Exception e) {
            Log.e("P", e.toString());
            e.printStackTrace();
        }
        // If parsing throws before the loop, both counters stay at 0 and this returns true, as it
        // does for an empty map.
        return complete >= count;
    }

    /**
     * When the building has a running event, records its id and times, turns the matching
     * cost-time view into a yellow countdown, and swaps the build buttons for cancel and
     * accelerate.
     */
    private void setEvent(int bid) {
        Map<String, Object> e = this.mUserEntity.getEventByBuildingId(bid);
        if (e != null) {
            this.mEventId = (Integer)e.get("EID");
            this.mTimeRemain = (Integer)e.get("TR");
            this.mTimeTotal = (Integer)e.get("TT");
            // An event whose FL value is below TL uses the upgrade views and gets both cancel and
            // accelerate; otherwise only the downgrade cancel is shown.
            if ((Integer)e.get("FL") < (Integer)e.get("TL")) {
                this.mTimer = (TextView)this.findViewById(R.id.cost_time_up);
                this.mCancel = (Button)this.findViewById(R.id.btn_upcancel);
                this.mCancel.setVisibility(View.VISIBLE);
                this.mCancel.setOnClickListener(this.mCancelOnClick);
                this.mAccelerate = (Button)this.findViewById(R.id.btn_accelerate);
                this.mAccelerate.setVisibility(View.VISIBLE);
                this.mAccelerate.setOnClickListener(this.mAccelerateOnClick);
            } else {
                this.mTimer = (TextView)this.findViewById(R.id.cost_time_down);
                this.mCancel = (Button)this.findViewById(R.id.btn_downcancel);
                this.mCancel.setVisibility(View.VISIBLE);
                this.mCancel.setOnClickListener(this.mCancelOnClick);
            }
            this.mTimer.setTextColor(this.mYellow);
            // The countdown is measured from when events were last loaded, not from when this
            // screen opened.
            this.mLastUpdate = this.mUserEntity.mEventBuildTime;
            // The repeating tick starts only while time remains; otherwise refresh draws once.
            this.refresh(this.mTimeRemain != null && this.mTimeRemain > 0);
            this.mTimer.setVisibility(View.VISIBLE);
            this.mUpgrade.setVisibility(View.GONE);
            this.mDowngrade.setVisibility(View.GONE);
            this.mBomb.setVisibility(View.GONE);
        }
    }
    /**
     * Re-runs fillData with the current stock, so costs shown when the screen opened cannot pass a
     * check the player now fails. Only RES_OK sends OP BU back.
     */
    OnClickListener mUpgradeOnClick = new OnClickListener() {
        public void onClick(View v) {
            //check ability to upgrade
            double discount = UpgradeActivity.this.mUserEntity.getTechValue("bu_cost", 0.0);
            int ret = fillData((ImageView)UpgradeActivity.this.findViewById(R.id.icon_gold_up),
                    (ImageView)UpgradeActivity.this.findViewById(R.id.icon_food_up),
                    (TextView)UpgradeActivity.this.findViewById(R.id.cost_gold_up),
                    (TextView)UpgradeActivity.this.findViewById(R.id.cost_food_up),
                    (TextView)UpgradeActivity.this.findViewById(R.id.cost_time_up),
                    UpgradeActivity.this.mBuild, 1-discount, true);
            // RES_ERR, when mBuild is null, matches no branch, so the click does nothing.
            if (ret == RES_OK) {
                Intent i = new Intent();
                i.putExtras(getIntent());
                i.putExtra("OP", "BU");
                // The result goes to the parent activity that embeds this one, along with the
                // original extras such as BID.
                UpgradeActivity.this.getParent().setResult(RESULT_OK, i);
                UpgradeActivity.this.finish();
            } else if (ret == ERR_GOLD) {
                Toast.makeText(getApplicationContext(), R.string.err_gold, Toast.LENGTH_SHORT).show();
            } else if (ret == ERR_FOOD) {
                Toast.makeText(getApplicationContext(), R.string.err_food, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Asks for confirmation, then returns OP BD with the original extras.
     */
    OnClickListener mDowngradeOnClick = new OnClickListener() {
        public void onClick(View v) {
            new AlertDialog.Builder(UpgradeActivity.this)
            .setTitle(R.string.alert_confirm)
            .setMessage(R.string.alert_downgrade)
            .setPositiveButton(
                    R.string.alert_button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            Intent i = new Intent();
                            i.putExtras(getIntent());
                            i.putExtra("OP", "BD");
                            UpgradeActivity.this.getParent().setResult(RESULT_OK, i);
                            UpgradeActivity.this.finish();
                        }
                    }).setNegativeButton(
                    R.string.alert_button_cancel, null).show();
        }
    };
    OnClickListener mAccelerateOnClick = new OnClickListener() {
        public void onClick(View v) {
            // mEventId stays 0 unless setEvent found an event, so the click is ignored without
            // one.
            if (UpgradeActivity.this.mEventId != 0) {
                new AlertDialog.Builder(UpgradeActivity.this)
                .setTitle(R.string.alert_confirm)
                .setMessage(R.string.alert_accelerate)
                .setPositiveButton(
                        R.string.alert_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Intent i = new Intent();
                                i.putExtras(getIntent());
                                i.putExtra("OP", "BA");
                                // Accelerate also passes the current city id and the event id
                                // along with the original extras.
                                i.putExtra("CID", UpgradeActivity.this.mUserEntity.mCityId);
                                i.putExtra("EID", UpgradeActivity.this.mEventId);
                                UpgradeActivity.this.getParent().setResult(RESULT_OK, i);
                                UpgradeActivity.this.finish();
                            }
                        }).setNegativeButton(
                        R.string.alert_button_cancel, null).show();
            }
        }
    };
    /**
     * Cancels the running event after confirmation by returning OP BC and the event id.
     */
    OnClickListener mCancelOnClick = new OnClickListener() {
        public void onClick(View v) {
            if (UpgradeActivity.this.mEventId != 0) {
                new AlertDialog.Builder(UpgradeActivity.this)
                .setTitle(R.string.alert_confirm)
                .setMessage(R.string.alert_downgrade)
                .setPositiveButton(
                        R.string.alert_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                Intent i = new Intent();
                                i.putExtras(getIntent());
                                i.putExtra("OP", "BC");
                                i.putExtra("EID", UpgradeActivity.this.mEventId);
                                UpgradeActivity.this.getParent().setResult(RESULT_OK, i);
                                UpgradeActivity.this.finish();
                            }
                        }).setNegativeButton(
                        R.string.alert_button_cancel, null).show();
            }
        }
    };
    /**
     * Destroying needs a typed confirmation code. The dialog message changes when the city's T
     * value is non-empty.
     */
    OnClickListener mBombOnClick = new OnClickListener() {
        @SuppressWarnings("unchecked")
        public void onClick(View v) {
            try {
                View confirm = LayoutInflater.from(UpgradeActivity.this)
                    .inflate(R.layout.text_confirm, null);
                TextView message = (TextView)confirm.findViewById(R.id.message);
                final EditText text = (EditText)confirm.findViewById(R.id.text);
                Map<String, Object> info = mUserEntity.getCity(0);
                String cityType = (String)info.get("T");
                if (cityType.length() > 0) {
                    message.setText(R.string.alert_destroy_fortress);
                }
                new AlertDialog.Builder(UpgradeActivity.this)
                .setTitle(R.string.alert_destroy)
                .setView(confirm)
                .setPositiveButton(
                        R.string.alert_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                try {
                                    String refcode = text.getText().toString().trim();
                                    // The code is read as a base 36 number, so "1Z" becomes
                                    // 1*36+35 = 71. Only a positive value equal to the player's id
                                    // lets OP BB through.
                                    long user = Long.parseLong(refcode, 36);
                                    if (user > 0 && user == mUserEntity.getId()) {
                                        Intent i = new Intent();
                                        i.putExtras(getIntent());
                                        i.putExtra("OP", "BB");
                                        UpgradeActivity.this.getParent().setResult(RESULT_OK, i);
                                        UpgradeActivity.this.finish();
                                    } else {
                                        Toast.makeText(UpgradeActivity.this,
                                                R.string.pref_refcode_err,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (Exception ne) {
                                    Toast.makeText(UpgradeActivity.this,
                                            R.string.pref_refcode_err,
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }).setNegativeButton(
                        R.string.alert_button_cancel, null).show();
            } catch (Exception e) {
                Log.e("P", e.toString());
                e.printStackTrace();
            }
        }
    };
    /**
     * Drives the once-a-second countdown on the main thread by posting message 0 to itself.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // refresh(true) already schedules the next tick, and sleep then schedules it again;
            // because sleep removes any pending message 0 first, only one tick is ever queued.
            UpgradeActivity.this.refresh(true);
            sleep(1000);
        }

        /**
         * Replaces any pending tick with a single new one after delayMillis.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
        public void clear() {
            this.removeMessages(0);
        }
    };
    /**
     * Sets mTimer to the remaining time and, when nexttime is true, schedules the next tick.
     * Precondition: mTimer was set by setEvent.
     */
    void refresh(boolean nexttime) {
        String lbl = "";
        if (this.mTimeRemain != null) {
            //count down
            long d = this.mTimeRemain - (System.currentTimeMillis() - this.mLastUpdate) / 1000;
            // Once the countdown passes zero the label is set empty, but the ticks keep coming
            // until onDestroy.
            if (d >= 0) {
                lbl = this.mUserEntity.parseTime(d);
            }
        } else if (this.mTimeTotal != null) {
            // With no remaining time, the total time is shown as a fixed value.
            lbl = this.mUserEntity.parseTime(this.mTimeTotal);
        }
        this.mTimer.setText(lbl);
        if (nexttime) mRefreshHandler.sleep(1000);
    }
}
