/*
 * Shows one category of shop items as an always-expanded list and turns taps into purchase
 * requests. The category comes from the "TYPE" intent extra. refresh filters the shared UserEntity
 * shop list by that type into mItemList, which the adapter displays. refresh runs on create, on
 * resume and on every window focus gain, so the list follows changes to that shared list. Tapping
 * a group leads through an optional input dialog (rename text, title choice, world choice) to a
 * buy confirmation, and confirming sends an "IB" message through the service binder, which is
 * bound in onResume and unbound in onPause.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.DBhelper;
import com.solletro.android.pe.entity.ImageList;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopListActivity extends ExpandableListActivity {
        
    /**
     * Shared singleton holding the raw shop list this screen filters.
     */
    UserEntity mUserEntity = UserEntity.getInstance(); 
    
    /**
     * Built on the parent activity, so when hosted in ShopTabActivity it works through the hosting
     * tab screen.
     */
    private ServiceBinder mBinder;  
    
    /**
     * Backing list owned by this activity and handed to the adapter, so refresh edits it in place
     * instead of replacing it.
     */
    private List<DBhelper.Build> mItemList = new ArrayList<DBhelper.Build>();
    private BuildAdapter mAdapter = null;
    private Integer mType; 
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Application state
    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        Intent parentIntent = getIntent();
        
        super.onCreate(savedInstanceState);

        mBinder = new ServiceBinder(getParent());
        
        // -1 when launched without the extra, which matches no shop entry and leaves the list
        // empty.
        mType = parentIntent.getIntExtra("TYPE", -1); 
        
        // Filling the list before the adapter exists works because refresh skips
        // notifyDataSetChanged while mAdapter is still null.
        refresh();
        
        mAdapter = new BuildAdapter(this, mItemList, null, 0); 
        setListAdapter(mAdapter);        
        
        initExpandList();
    }

    /**
     * Rebuilds mItemList from mUserEntity.mShopList, keeping only maps whose "TY" value equals
     * mType. Because equals is called on a boxed Integer, a "TY" stored as another numeric type
     * never matches. A null shop list gives an empty list.
     */
    public void refresh() {
        mItemList.clear();
        if (mUserEntity.mShopList != null) {
            for (Object obj : mUserEntity.mShopList) {
                @SuppressWarnings("unchecked")
                Map<String, Object> node = (Map<String, Object>)obj;
                if (mType.equals(node.get("TY"))) {
                    DBhelper.Build item = new DBhelper.Build();
                    // Type 4 is the donation tab in ShopTabActivity; its "P" cost goes into token,
                    // while every other type puts it into price.
                    if (mType==4) {
                        item.token = (Integer)node.get("P");
                    } else {
                        item.price = (Integer)node.get("P");
                    }
                    item.type_id = (String)node.get("T");
                    item.time = (Integer)node.get("TI");
                    item.desc = (String)node.get("DE");
                    item.name = (String)node.get("NA");
                    item.icon_name = (String)node.get("IC");
                    item.icon = ImageList.getInstance(this).getBitmap(item.icon_name, true);
                    // -1 marks count and level as not applying to shop entries.
                    item.num = -1; 
                    item.level = -1; 
                    mItemList.add(item);
                }
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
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
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            refresh();
        }
    }
    
    /**
     * Expands each group present when it runs and hides the expand arrow, since collapsing is
     * turned into selection in onGroupCollapse.
     */
    private void initExpandList() {
        for(int i=0; i < getExpandableListAdapter().getGroupCount(); i++) {
            getExpandableListView().expandGroup(i);
        }
        getExpandableListView().setGroupIndicator(null); 
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Events
    //////////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override 
    public void onGroupCollapse (int groupPosition) {
        
        // It is a bit cheat : since we don't want to have collapse operation, we change it
        // to an expand one. 
        getExpandableListView().expandGroup(groupPosition);
        
        // A tap on an expanded group arrives as a collapse; the group object is the shop entry,
        // and only entries with enable set open a dialog.
        DBhelper.Build build = (DBhelper.Build)getExpandableListAdapter().getGroup(groupPosition);
        if (build!=null && build.enable) {
            // type_id picks the dialog: "rename" asks for free text, "title" offers R.array.title,
            // "world" and "faction" offer R.array.world, and anything else goes straight to the
            // buy confirmation with the description as message and no extra value.
            if (build.type_id.equals("rename")) {
                textEntry(build.type_id, build.name); 
            } else if (build.type_id.equals("title")) {
                titleSelect(build.type_id, build.name, R.array.title); 
            } else if (build.type_id.equals("world") || build.type_id.equals("faction")) {
                worldSelect(build.type_id, build.name, R.array.world); 
            } else {
                buyItem(build.type_id, build.name, build.desc, null);
            }
        }
    }

    
    /**
     * Free-text input; the typed text becomes both the confirmation message and the extra sent
     * with the purchase, and empty text is still sent as an empty extra.
     */
    private void textEntry(final String typeId, final String name) {

        final EditText textEntry = (EditText)LayoutInflater.from(this).inflate(R.layout.text_entry, null);
        
        new AlertDialog.Builder(this)
        .setTitle(name)
        .setView(textEntry)
        .setPositiveButton(R.string.btn_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    buyItem(typeId, name, textEntry.getText().toString(), textEntry.getText().toString()); 
                }
            })
        .setNegativeButton(R.string.btn_cancel, null)
        .show();
    }

    
    /**
     * A list choice sends the chosen title string itself as the extra; the neutral button falls
     * back to textEntry for a custom title.
     */
    private void titleSelect(final String typeId, final String name, final int arrayId) {
        
        new AlertDialog.Builder(this)
        .setTitle(name)
        .setItems(arrayId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String title = getResources().getStringArray(arrayId)[whichButton];
                buyItem(typeId, name, title, title);  
            }
        })
        .setNeutralButton(R.string.admin_input, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) { 
                textEntry(typeId, name);
            }
        })
        .setNegativeButton(R.string.btn_cancel, null)
        .show();
    }

    /**
     * Unlike titleSelect, the extra is the 1-based position, not the text: picking the third entry
     * shows its name in the confirmation and sends "3".
     */
    private void worldSelect(final String typeId, final String name, final int arrayId) {
        
        new AlertDialog.Builder(this)
        .setTitle(name)
        .setItems(arrayId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String world = getResources().getStringArray(arrayId)[whichButton];
                buyItem(typeId, name, world, String.valueOf(whichButton+1));  
            }
        })
        .setNegativeButton(R.string.btn_cancel, null)
        .show();
    }

    
    /**
     * Confirmation step shared by every path; input may be null, in which case sendBuy leaves out
     * the extra.
     */
    private void buyItem(final String typeId, final String name, final String desc, final String input) {
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(name);
        alert.setMessage(desc);
        
        alert.setNegativeButton(R.string.shop_cancel, null);
        alert.setPositiveButton(R.string.shop_buy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                
                sendBuy(typeId, input); 
            }
          });
        
        alert.show();
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // message sender (need handle related response)
    ///////////////////////////////////////////////////////////////////////////////
    public void sendBuy(String typeId, String extra) {
        // Purchase request: "OP" is "IB", "T" is the item type, quantity "N" is fixed at 1, and
        // "EX" is added only when an extra exists.
        Map<String, Object> send = new HashMap<String, Object>();
        send.put("OP", "IB");
        send.put("T", typeId);
        send.put("N", 1);
        if (extra != null) {
            send.put("EX", extra);
        }
        mBinder.sendGame(send);
    }

}
