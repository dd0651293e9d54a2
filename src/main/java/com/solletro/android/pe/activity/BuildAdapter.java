/*
 * Shows the buildings that can be built in an expandable list, with one group row per building and
 * one child row per timed event. The constructor loads the localized labels and colors once, so
 * each row draw only reads fields. getGroupView fills the recycled row through fillData, which
 * shows each cost in red or green by what the user has, adds production, capacity and name, and
 * ends in getReq. getReq's pass or fail result is ANDed into the building's enable flag, which
 * then enables or disables the row. Child rows count each event's time down from when it was
 * stored.
 */
package com.solletro.android.pe.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.JSON;
import com.solletro.android.pe.entity.UserEntity;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the building list.
 */
public class BuildAdapter extends BaseExpandableListAdapter {

    /**
     * Shared user state, read for the remaining time format in child rows.
     */
    private final UserEntity mUserEntity = UserEntity.getInstance();
    /**
     * May be null, in which case getGroupCount reports no groups; the other lookups index it
     * directly.
     */
    private List<Build> mBuildList = null;
    private String mLevel = "";
    private String mGold;
    private String mFood;
    private String mHour;
    /**
     * Resolved colour ints, cached so cost and requirement text can be coloured without a resource
     * lookup per row.
     */
    private int mRed;
    private int mGreen;
    private int mYellow;
    private LayoutInflater mInflater;
    /**
     * Type and level of the building hosting this list, used only by getReq to flag a requirement
     * on the host itself that the host's level does not yet meet.
     */
    private String mHostType;
    private int mHostLevel;

    /**
     * View cache for a group row, stored as the row's tag so a recycled row skips the findViewById
     * calls.
     */
    static class GroupHolder {
        TextView cost_gold;
        TextView cost_food;
        TextView cost_time;
        TextView cost_point;
        TextView pro_label;
        TextView pro;
        TextView cap_label;
        TextView cap;
        TextView req_label;
        /**
         * Two slots only, one per requirement line in the row layout.
         */
        TextView req[];
        TextView desc;
        TextView name;
        TextView num;
        ImageView icon;
        ImageView icon_gold;
        ImageView icon_food;
        ImageView icon_point;
        ImageView icon_token;
        ImageView icon_time;
    }

    /**
     * View cache for an event child row, kept in the row's tag like GroupHolder.
     */
    static class ChildHolder {
        ImageView icon;
        TextView text;
        TextView time1;
        TextView time2;
        TextView detail;
    }

    /**
     * Constructor.
     * @param context the context
     * @param list building data
     * @param hostType host building type
     * @param hostLevel host building level
     */
    public BuildAdapter(Context context, List<Build> list, String hostType,
            int hostLevel) {
        mInflater = LayoutInflater.from(context);
        mBuildList = list;
        mLevel = context.getResources().getString(R.string.level);
        mGold = context.getResources().getString(R.string.gold);
        mFood = context.getResources().getString(R.string.food);
        mHour = context.getResources().getString(R.string.per_hour);
        mRed = context.getResources().getColor(R.color.red);
        mGreen = context.getResources().getColor(R.color.green);
        mYellow = context.getResources().getColor(R.color.yellow);
        mHostType = hostType;
        mHostLevel = hostLevel;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A building with no event list yields null for every child.
        return mBuildList.get(groupPosition).eventList != null ? mBuildList
                .get(groupPosition).eventList.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Reached only when getChildrenCount is above zero, so the event list is known to be non-null
     * here.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_text_icon2,
                    null);
            holder = new ChildHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.time1 = (TextView) convertView.findViewById(R.id.time1);
            holder.time2 = (TextView) convertView.findViewById(R.id.time2);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        Map<String, Object> node = mBuildList.get(groupPosition).eventList
                .get(childPosition);
        if (node != null) {
            if (node.containsKey("ICON")) {
                holder.icon.setBackgroundResource((Integer) node.get("ICON"));
            }
            holder.text.setText((String) node.get("NAME"));
            Integer timeRemain = (Integer) node.get("TR");
            Integer timeTotal = (Integer) node.get("TT");
            long time = 0;
            // Default colors of time2, used to reset time1 on a recycled row that earlier showed a
            // yellow countdown.
            ColorStateList colors = holder.time2.getTextColors();
            // TR is the remaining seconds as of the time ET was stored, in milliseconds, so the
            // elapsed seconds are taken off: TR 600 stored 120 s ago gives 480, drawn in yellow as
            // a running countdown.
            if (timeRemain != null && node.containsKey("ET")) {
                long delta = (System.currentTimeMillis()
                        - (Long) node.get("ET")) / 1000;
                time = timeRemain.intValue() - delta;
                holder.time1.setTextColor(mYellow);
            } else if (timeTotal != null) {
                time = timeTotal.intValue();
                holder.time1.setTextColor(colors);
            }
            holder.time1.setText(mUserEntity.parseTime(time));
            if (node.containsKey("TIME")) {
                Date date = new Date((Long) node.get("TIME"));
                // kk is the 1–24 hour field, so the stamp shows month, day and 24-hour time.
                holder.time2.setText(DateFormat
                        .format("MM-dd kk:mm:ss", date));
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size = 0;
        if (mBuildList.get(groupPosition).eventList != null) {
            size = mBuildList.get(groupPosition).eventList.size();
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mBuildList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        int size = 0;
        if (mBuildList != null) {
            size = mBuildList.size();
        }
        return size;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Builds or recycles a row, then folds the row's result into build.enable.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.buildrow, null);
            holder = new GroupHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.icon_gold = (ImageView) convertView
                    .findViewById(R.id.icon_gold);
            holder.icon_food = (ImageView) convertView
                    .findViewById(R.id.icon_food);
            holder.icon_time = (ImageView) convertView
                    .findViewById(R.id.icon_time);
            holder.icon_point = (ImageView) convertView
                    .findViewById(R.id.icon_point);
            holder.icon_token = (ImageView) convertView
                    .findViewById(R.id.icon_token);
            holder.num = (TextView) convertView.findViewById(R.id.num);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.cost_gold = (TextView) convertView
                    .findViewById(R.id.cost_gold);
            holder.cost_food = (TextView) convertView
                    .findViewById(R.id.cost_food);
            holder.cost_time = (TextView) convertView
                    .findViewById(R.id.cost_time);
            holder.cost_point = (TextView) convertView
                    .findViewById(R.id.cost_point);
            holder.pro_label = (TextView) convertView
                    .findViewById(R.id.pro_label);
            holder.pro = (TextView) convertView.findViewById(R.id.pro);
            holder.cap_label = (TextView) convertView
                    .findViewById(R.id.cap_label);
            holder.cap = (TextView) convertView.findViewById(R.id.cap);
            holder.req_label = (TextView) convertView
                    .findViewById(R.id.req_label);
            holder.req = new TextView[2];
            holder.req[0] = (TextView) convertView.findViewById(R.id.req1);
            holder.req[1] = (TextView) convertView.findViewById(R.id.req2);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        Build build = mBuildList.get(groupPosition);
        // The &= can only turn the flag off: a building drawn once with an unmet requirement stays
        // disabled on every later draw, even after the requirement is met.
        build.enable &= fillData(holder, build);
        convertView.setEnabled(build.enable);
        return convertView;
    }

    /**
     * Fills one group row and returns getReq's result, true when every listed requirement is met.
     */
    private boolean fillData(GroupHolder holder, Build build) {
        // A negative num leaves the text from whatever row this view last held.
        if (build.num >= 0) {
            holder.num.setText(String.valueOf(build.num));
        }
        if (build.cost_gold > 0) {
            String goldString = new StringBuilder(String
                    .valueOf(build.cost_gold)).append(" ").toString();
            // Red when the cost exceeds the user's current gold, green when it can be paid; food
            // and points follow the same rule.
            if (build.cost_gold > UserEntity.getInstance().getCurrentGold()) {
                holder.cost_gold.setTextColor(mRed);
            } else {
                holder.cost_gold.setTextColor(mGreen);
            }
            holder.cost_gold.setText(goldString);
            holder.cost_gold.setVisibility(View.VISIBLE);
            holder.icon_gold.setVisibility(View.VISIBLE);
        } else {
            holder.cost_gold.setVisibility(View.GONE);
            holder.icon_gold.setVisibility(View.GONE);
        }
        if (build.cost_food > 0) {
            String foodString = new StringBuilder(String
                    .valueOf(build.cost_food)).append(" ").toString();
            if (build.cost_food > UserEntity.getInstance().getCurrentFood()) {
                holder.cost_food.setTextColor(mRed);
            } else {
                holder.cost_food.setTextColor(mGreen);
            }
            holder.cost_food.setText(foodString);
            holder.cost_food.setVisibility(View.VISIBLE);
            holder.icon_food.setVisibility(View.VISIBLE);
        } else {
            holder.cost_food.setVisibility(View.GONE);
            holder.icon_food.setVisibility(View.GONE);
        }
        if (build.cost_time > 0) {
            String timeString = UserEntity.getInstance().parseTime(
                    build.cost_time);
            holder.cost_time.setText(timeString);
            holder.cost_time.setVisibility(View.VISIBLE);
            holder.icon_time.setVisibility(View.VISIBLE);
        } else {
            holder.cost_time.setVisibility(View.GONE);
            holder.icon_time.setVisibility(View.GONE);
        }
        String pointString;
        // Hidden first because both the price and the token branches write to this one text view;
        // either can then show it again.
        holder.cost_point.setVisibility(View.GONE);
        if (build.price > 0) {
            pointString = new StringBuilder(String.valueOf(build.price))
                    .append(" ").toString();
            if (build.price > UserEntity.getInstance().mPoint) {
                holder.cost_point.setTextColor(mRed);
            } else {
                holder.cost_point.setTextColor(mGreen);
            }
            holder.cost_point.setText(pointString);
            holder.cost_point.setVisibility(View.VISIBLE);
            holder.icon_point.setVisibility(View.VISIBLE);
        } else {
            holder.icon_point.setVisibility(View.GONE);
        }
        // When both price and token are positive, the token text and colour are the ones left on
        // screen.
        if (build.token > 0) {
            pointString = new StringBuilder(String.valueOf(build.token))
                    .append(" ").toString();
            if (build.token > UserEntity.getInstance().mToken) {
                holder.cost_point.setTextColor(mRed);
            } else {
                holder.cost_point.setTextColor(mGreen);
            }
            holder.cost_point.setText(pointString);
            holder.cost_point.setVisibility(View.VISIBLE);
            holder.icon_token.setVisibility(View.VISIBLE);
        } else {
            holder.icon_token.setVisibility(View.GONE);
        }

        setProduction(holder.pro_label, holder.pro, build.add_gold,
                build.add_food, mHour);
        setProduction(holder.cap_label, holder.cap, build.store_gold,
                build.store_food, "");
        String name = build.name;
        if (build.level >= 0) {
            // Example: level 3 turns the name into "Name (" + level label + "3)"; a negative level
            // leaves the bare name.
            name += " (" + mLevel + build.level + ")";
        }
        holder.name.setText(name);
        holder.desc.setText(build.desc);
        holder.icon.setImageBitmap(build.icon);
        return getReq(holder, build.req);
    }

    /**
     * Joins the gold and food amounts into one label, one line each, and hides the label and value
     * when both are zero or below. Example: gold 10, food 5 with the per-hour suffix gives "10
     * gold/h \n5 food/h ".
     */
    private void setProduction(TextView label, TextView hour, int gold,
            int food, String extraString) {
        String message = "";
        if (gold > 0) {
            message += String.valueOf(gold) + " " + mGold + extraString + " ";
        }
        if (food > 0) {
            if (gold > 0) {
                message += "\n";
            }
            message += String.valueOf(food) + " " + mFood + extraString + " ";
        }
        if (gold > 0 || food > 0) {
            hour.setText(message);
            label.setVisibility(View.VISIBLE);
            hour.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
            hour.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the requirement JSON as a map from building type to level, writes one line per entry
     * into req slots, and counts the met ones. Returns true when every entry passed; a null, empty
     * or entry-less map also returns true because 0 >= 0.
     */
    private boolean getReq(GroupHolder holder, String jsonReq) {
        UserEntity ue = UserEntity.getInstance();
        int passCount = 0;
        int idx = 0;
        if (jsonReq != null && jsonReq.length() > 0) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Integer> map = JSON.get().readValue(jsonReq, Map.class);
                // Cleared first so a recycled row shows no stale name when a required building
                // cannot be found.
                holder.req[0].setText("");
                holder.req[1].setText("");
                for (String key : map.keySet()) {
                    Integer lv = map.get(key);
                    Build building = ue.getGameBuilding(key, lv);
                    if (building != null) {
                        holder.req[idx].setText(new StringBuilder(
                                String.valueOf(building.name)).append(" (").append(mLevel)
                                .append(lv).append(")").toString());
                    }
                    // A requirement on the host's own type is judged by the host's level, not by
                    // the count, and is never counted as met.
                    if (mHostType != null && key.equals(mHostType)
                            && mHostLevel < lv) {
                        holder.req[idx].setTextColor(mRed);
                    } else if (ue.getBuildingCount(key, lv) > 0) {
                        ++passCount;
                        holder.req[idx].setTextColor(mGreen);
                    } else {
                        holder.req[idx].setTextColor(mRed);
                    }
                    ++idx;
                }
                // All three are shown first, then hidden by how many entries were written: none
                // hides the label and both lines, one hides the second line.
                holder.req_label.setVisibility(View.VISIBLE);
                holder.req[0].setVisibility(View.VISIBLE);
                holder.req[1].setVisibility(View.VISIBLE);
                if (idx <= 1) {
                    if (idx == 0) {
                        holder.req_label.setVisibility(View.GONE);
                        holder.req[0].setVisibility(View.GONE);
                    }
                    holder.req[1].setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("P", e.toString());
                e.printStackTrace();
                // A requirement that cannot be read or shown counts as unmet.
                return false;
            }
        } else {
            holder.req_label.setVisibility(View.GONE);
            holder.req[0].setVisibility(View.GONE);
            holder.req[1].setVisibility(View.GONE);
        }
        // Example: two requirements with one met gives passCount 1 < idx 2, so the row is
        // disabled.
        return passCount >= idx;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are plain positions, which change when the list changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
