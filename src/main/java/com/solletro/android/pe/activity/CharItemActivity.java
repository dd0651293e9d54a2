/*
 * Lists the character's items as an expandable list and lets the player use one. refresh rebuilds
 * the Build list from the raw item maps in UserEntity, sorted by type id, and runs at creation and
 * whenever the window regains focus. The adapter wraps that same list, so refresh only has to
 * notify it. Tapping a group reaches onGroupCollapse, which re-expands it and hands an enabled
 * item to useItem. There the item's JSON function picks either a coordinate dialog or a plain
 * confirmation, and both end in sendUse, which sends an item-use request through the
 * ServiceBinder.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper.Build;
import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.JSON;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class CharItemActivity extends ExpandableListActivity {

    private ServiceBinder mBinder;

    UserEntity mUserEntity = UserEntity.getInstance();

    /**
     * Cleared and refilled in place, never replaced, so the adapter always reads the current
     * contents.
     */
    private List<Build> mItemList = new ArrayList<Build>();
    private BuildAdapter mAdapter = null;
    /**
     * Last group tapped. The dialog buttons in useItem read the type id, name and description from
     * here.
     */
    private Build mItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinder = new ServiceBinder(getParent());
        // The list is filled before the adapter exists, so this refresh skips the notify because
        // mAdapter is still null.
        refresh();
        mAdapter = new BuildAdapter(this, mItemList, null, 0);
        setListAdapter(mAdapter);
        initExpandList();

    }

    public void refresh(){
        mItemList.clear();
        if(mUserEntity.mItemList!=null){
            // Orders items by type id in plain String order, so "10" comes before "9". An item
            // whose type id repeats replaces the earlier one.
            SortedMap<String,Build> itemMap = new TreeMap<String,Build>(new Comparator<String>() {
              public int compare(String o1, String o2) {
                return o1.compareTo(o2);
              }
            });
            for(Object obj : mUserEntity.mItemList){
                Map<String,Object> node = (Map<String,Object>)obj;
                Build item = new Build();
                item.type_id = (String)node.get("T");
                item.name = (String)node.get("NA");
                item.desc = (String)node.get("DE");
                item.icon_name = (String)node.get("IC");
                item.icon = ImageList.getInstance(this).getBitmap(item.icon_name,false);
                item.num=(Integer)node.get("N");
                item.func = (String)node.get("FU");
                item.level=-1;
                // An empty function string marks an item that cannot be used, and onGroupCollapse
                // ignores taps on it.
                if(item.func.length()==0){
                    item.enable=false;
                }

                itemMap.put(item.type_id, item);
            }
            mItemList.addAll(itemMap.values());
        }

        if(mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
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
    public void onWindowFocusChanged(boolean focused){
        // Regaining focus, for example after a dialog closes, reloads the items so the counts stay
        // current.
        if(focused){
            refresh();
        }
    }

    private void initExpandList(){
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
          getExpandableListView().expandGroup(i);
        }
        // Every group is opened once here. Removing the indicator hides the expand arrow.
        getExpandableListView().setGroupIndicator(null);
    }

    // groups stay expanded; tapping a group uses its item
    @Override
    public void onGroupCollapse(int groupPosition) {
        getExpandableListView().expandGroup(groupPosition);
        mItem = (Build)getExpandableListAdapter().getGroup(groupPosition);
        if(mItem!=null && mItem.enable){
            useItem(mItem);
        }
    }

    private void useItem(final Build item){
        if(item.func!=null && item.func.length()!=0){
            Map<String,Object> func=null;
            try{
                // Invalid JSON shows an error toast and nothing is used.
                func = JSON.get().readValue(item.func,Map.class);
            }catch(Exception e){
                Toast.makeText(this,R.string.err_item_use,Toast.LENGTH_SHORT).show();
                return;
            }

            // A c_move value of 0 asks for target coordinates, with the dialog titled by the name
            // of the city returned for id 0. Any other value, or no c_move key, falls through to
            // the plain confirmation.
            if(func.containsKey("c_move")){
                Integer range=(Integer)func.get("c_move");
                if(range==0){
                    LayoutInflater inflater = LayoutInflater.from(this);
                    final View input = inflater.inflate(R.layout.place_entry, null);
                    final EditText x = (EditText)input.findViewById(R.id.x);
                    final EditText y = (EditText)input.findViewById(R.id.y);

                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle((String)mUserEntity.getCity(0L).get("NA"));
                    alert.setView(input);
                    alert.setNegativeButton(R.string.item_cancel, null);
                    alert.setPositiveButton(R.string.item_use, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try{
                                // Empty or non-numeric coordinates throw NumberFormatException,
                                // which shows a location error instead of sending.
                                sendUse(mItem.type_id,1,Integer.valueOf(x.getText().toString()),Integer.valueOf(y.getText().toString()));
                            }catch(NumberFormatException e){
                                Toast.makeText(CharItemActivity.this,R.string.err_location,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    alert.show();
                    return;
                }
            }

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(mItem.name);
            alert.setMessage(mItem.desc);
            alert.setNegativeButton(R.string.item_cancel, null);
            alert.setPositiveButton(R.string.item_use, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Items that need no target send 0,0 as their coordinates.
                    sendUse(mItem.type_id,1,0,0);
                }
            });

            alert.show();
        }
    }

    /**
     * Builds an IU request from the type id, count, coordinates and the current city id, then
     * sends it through the binder. Both callers in this class pass a count of 1.
     */
    public void sendUse(String typeID,int num,int x,int y){
        Map<String,Object> send = new HashMap<String,Object>();
        send.put("OP","IU");
        send.put("T",typeID);
        send.put("N",num);
        send.put("X",x);
        send.put("Y",y);
        send.put("CID",mUserEntity.mCityId);
        mBinder.sendGame(send);
    }
}
