/*
 * Lists groups page by page, with an optional name search. The adapter shows the rows gathered in
 * mList plus one trailing loading row until mEnd is set. Drawing that loading row sends a "GL"
 * request with the current mUserEntity.mCursor and search name. refresh, run each time the window
 * regains focus, appends whatever mUserEntity.mGroupList holds to mList and checks mCursor for the
 * last page. A search click or Enter clears the cursor, stored list and rows and sets the new
 * name, so the loading row reappears and asks for the first page. Tapping a group row opens
 * GroupInfoActivity with that group's "NA".
 */
package com.solletro.android.pe.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListActivity extends ListActivity implements View.OnClickListener, View.OnKeyListener, TextWatcher {

    private final UserEntity   mUserEntity = UserEntity.getInstance();
    private GroupListAdapter   mAdapter    = null;
    private ServiceBinder      mBinder;
    private EditText           mEditor;
    private Button             mSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grouplist);

        // The binder is built on the parent activity, so this screen expects to run inside a host
        // such as a tab activity.
        mBinder = new ServiceBinder(getParent());

        // With both fields null, the first loading row drawn requests the first page with a null
        // cursor and, because mName starts null, a null name.
        mUserEntity.mCursor    = null;
        mUserEntity.mGroupList = null;

        mAdapter = new GroupListAdapter(this, mBinder);
        setListAdapter(mAdapter);

        mEditor = (EditText)findViewById(R.id.text_editor);
        mEditor.setOnKeyListener(this);
        mEditor.addTextChangedListener(this);
        mEditor.requestFocus();
        mSearch = (Button)findViewById(R.id.group_search);
        mSearch.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mBinder.bind();
        mBinder.setHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mBinder.unbind();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {

        if (hasWindowFocus) {
            // Replies reach the adapter only through this call, so new rows appear after the
            // window regains focus.
            mAdapter.refresh();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // getItem returns null for the trailing loading row, so tapping that row opens nothing.
        final Map<String, Object>   group = (Map<String, Object>)l.getAdapter().getItem(position);

        if (group != null) {
            final Intent    intent  = new Intent(this, GroupInfoActivity.class);

            intent.putExtra("NAME", (String)group.get("NA"));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        // Resetting the cursor, stored list, rows and end flag leaves getCount at 1. The redraw
        // then shows only the loading row, whose getView sends "GL" with a null cursor and the new
        // name.
        mUserEntity.mCursor    = null;
        mUserEntity.mGroupList = null;
        mAdapter.clear();
        mAdapter.setEnd(false);
        mAdapter.setName(mEditor.getText().toString());
        mAdapter.notifyDataSetChanged();
    }

    @Override    // View.OnKeyListener
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only key-down is handled, so one press searches once. Returning true consumes Enter and
        // D-pad centre, and other keys pass on to the EditText. These keys call onClick directly,
        // so they search whether or not mSearch is enabled.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
              case KeyEvent.KEYCODE_ENTER:
              case KeyEvent.KEYCODE_DPAD_CENTER:
                onClick(mSearch);
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The search button is enabled only while the field holds at least one character.
        mSearch.setEnabled(mEditor.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Keeps the rows received so far in mList and uses mEnd to decide whether a trailing loading
     * row is shown.
     */
    private static class GroupListAdapter extends BaseAdapter {

        private final UserEntity            mUserEntity = UserEntity.getInstance();
        private LayoutInflater              mInflater;
        private List<Map<String, Object>>   mList       = new ArrayList<Map<String, Object>>();
        private ServiceBinder               mBinder;
        private Drawable[]                  mIcon       = new Drawable[2];  // 0:W=1 1:other
        private String                      mName       = null;
        /**
         * When true there are no more pages, and getCount leaves out the loading row.
         */
        private boolean                     mEnd        = false;

        /*
         * Constructor
         *
         */
        public GroupListAdapter(Context context, ServiceBinder binder) {
            mInflater = LayoutInflater.from(context);
            mBinder   = binder;
            mIcon[0]  = context.getResources().getDrawable(R.drawable.side0_0);
            mIcon[1]  = context.getResources().getDrawable(R.drawable.side1_0);
        }

        public void refresh() {
            // The raw List cast lets the stored list be appended to mList as a list of maps.
            final List<? extends Map<String, Object>>   list = (List) mUserEntity.mGroupList;

            if (list != null) {
                if (list.size() > 0) {
                    mList.addAll(list);
                    // Emptied once appended, so a later focus does not append the same page again.
                    list.clear();
                }
                // A non-null empty cursor marks the last page; a null cursor leaves mEnd
                // unchanged.
                if (mUserEntity.mCursor != null) {
                    if (mUserEntity.mCursor.length() == 0) {
                        mEnd = true;
                    }
                }
                notifyDataSetChanged();
            } else {
                // When no list is stored but a search name is set, the list is also treated as
                // ended, which removes the loading row.
                if (mName != null) {
                    mEnd = true;
                    notifyDataSetChanged();
                }
            }
        }

        public void clear() {
            mList.clear();
        }

        @Override
        public int getCount() {
            // For example, 3 rows with mEnd false give 4, the fourth being the loading row; with
            // mEnd true the count is 3. An empty list gives 1 or 0.
            return mEnd ? mList.size() : (mList.size() + 1);
        }

        @Override
        public Object getItem(int position) {
            return position < mList.size() ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder         holder = null;

            // A new view stores a ViewHolder as its tag, so recycled views skip the findViewById
            // lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.top_list_item, null);

                holder = new ViewHolder();

                holder.icon     = (ImageView )convertView.findViewById(R.id.icon);
                holder.position = (TextView)convertView.findViewById(R.id.position);
                holder.text     = (TextView)convertView.findViewById(R.id.text);
                holder.subtext  = (TextView)convertView.findViewById(R.id.subtext);
                holder.note     = (TextView)convertView.findViewById(R.id.note);
                holder.score    = (TextView)convertView.findViewById(R.id.score);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (position < mList.size()) {
                final Map<String, Object>   node   = mList.get(position);
                final String                member = node.get("MN") + "/" + node.get("MM");

                // equals(1) compares against an Integer, so only an Integer 1 in W selects
                // mIcon[0]; any other value selects mIcon[1].
                holder.icon.setImageDrawable(node.get("W").equals(1) ? mIcon[0] : mIcon[1]);
                // Positions are shown 1-based, so the first row reads "1".
                holder.position.setText(String.valueOf(position + 1));
                holder.text.setText((String)node.get("NA"));
                if (node.containsKey("ON")) {
                    holder.subtext.setText((String)node.get("ON"));
                } else {
                    // Recycled views still hold the previous row's text, so every branch sets or
                    // clears every field.
                    holder.subtext.setText("");
                }
                holder.note.setText(member);
                holder.score.setText(String.valueOf(node.get("RE")));
            }
            else if (!mEnd && (mUserEntity.mCursor == null || mUserEntity.mCursor.length() > 0)){
                holder.text.setText(R.string.group_loading);
                holder.icon.setImageDrawable(null);
                holder.position.setText("");
                holder.subtext.setText("");
                holder.note.setText("");
                holder.score.setText("");
                sendGroupList(mUserEntity.mCursor, mName);
            } else {
                // The empty cursor means no more pages; the count drops the loading row at the
                // next data change, and until then the row shows nothing.
                mEnd = true;
                holder.text.setText("");
                holder.icon.setImageDrawable(null);
                holder.position.setText("");
                holder.subtext.setText("");
                holder.note.setText("");
                holder.score.setText("");
            }
            return convertView;
        }

        /**
         * リスト要求
         */
        public void sendGroupList(String cursor, String name) {
            Map<String, Object>    send = new HashMap<String, Object>();

            // Clearing mEnd keeps the loading row until a reply marks the end. Storing the name
            // makes the next page's request repeat the same search.
            mEnd  = false;
            mName = name;
            send.put("OP", "GL");
            send.put("C",  cursor);
            send.put("NA", name);
            mBinder.sendGame(send);
        }

        public void setEnd(boolean end) {
            mEnd = end;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        /**
         * Caches one row's child views; each row view keeps its holder as its tag.
         */
        static class ViewHolder {
            ImageView   icon;
            TextView    position;
            TextView    text;
            TextView    subtext;
            TextView    note;
            TextView    score;
        }
    }
}
