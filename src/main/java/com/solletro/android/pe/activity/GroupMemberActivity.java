/*
 * Lists the members of the player's group and lets higher-ranked players act on them through a
 * context menu on each row and an options menu. Member data is a list of maps held in the shared
 * UserEntity singleton under mGroupMember. refresh copies that list, sorts it by GR and then RE,
 * both descending, and wraps it in a new GroupMemberAdapter. Menu actions build small maps keyed
 * by OP and pass them to ServiceBinder.sendGame, which is bound in onResume and unbound in
 * onPause.
 */
package com.solletro.android.pe.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupMemberActivity extends ListActivity {
	/**
	 * Shared singleton: mChar supplies the viewer's own GR rank and getId the viewer's own ID, and
	 * these decide which menu items appear.
	 */
	private final UserEntity mUserEntity = UserEntity.getInstance();
	private ServiceBinder mBinder;
	/**
	 * Replaced by each refresh that finds a list, and read by position in the context-menu
	 * handlers.
	 */
	private GroupMemberAdapter mAdapter;
	private static final int MENU_RANK = 0;
	private static final int MENU_MAIL = 1;
	private static final int MENU_KICK = 2;
	private static final int MENU_APPROVE = 3;
	private static final int MENU_DENY = 4;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity runs as tab content, the binder is built on the parent activity;
		// otherwise it is built on this activity.
		mBinder = new ServiceBinder(getParent() != null ? getParent() : this);

		// Clearing the shared list first means refresh draws nothing until mGroupMember is filled
		// again, so a list left from an earlier visit is not shown.
		mUserEntity.mGroupMember = null;
		sendGroupMember();
		
		registerForContextMenu(getListView());
	}
	@Override
	public void onResume() {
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
		// Regaining focus, for example when a dialog closes, re-reads the shared list so changes
		// made in the meantime appear.
		if (hasWindowFocus) {
			refresh();
		}		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // ID may be any Number type, so it is read through longValue, while GR is cast to Integer.
	    Map<String,Object> node = (Map<String,Object>) mAdapter.getItem(info.position);
	    long userId = ((Number) node.get("ID")).longValue();
	    Integer myRank = (Integer) mUserEntity.mChar.get("GR");
	    Integer userRank = (Integer) node.get("GR");
	    
	    menu.setHeaderTitle(String.valueOf(node.get("NA")));
	    // Each item's group id is the row position, which onContextItemSelected uses to find the
	    // same row again. Mail is offered on every row, including the viewer's own.
	    menu.add(info.position, MENU_MAIL, 0, R.string.group_menu_mail);
	    // Rank actions are offered only on rows for other players.
	    if (userId != mUserEntity.getId()) {
	    	// A row whose GR equals GROUP_RANK_JOIN gets approve and deny instead of rank and
	    	// kick. Approve needs at least GROUP_RANK_CAPTAIN and deny at least
	    	// GROUP_RANK_COLONEL, and a viewer with no GR sees neither.
	    	if (userRank == UserEntity.GROUP_RANK_JOIN) {
	    		if (myRank != null && myRank >= UserEntity.GROUP_RANK_CAPTAIN) {
	    			menu.add(info.position, MENU_APPROVE, 0, R.string.group_menu_approve);
	    		}
	    		if (myRank != null && myRank >= UserEntity.GROUP_RANK_COLONEL) {
	    			menu.add(info.position, MENU_DENY, 0, R.string.group_menu_deny);
	    		}
	    	}
	    	else {
	    		// Changing a member's rank and kicking a member both require at least
	    		// GROUP_RANK_GENERAL.
	    		if (myRank != null && myRank >= UserEntity.GROUP_RANK_GENERAL) {
	    			menu.add(info.position, MENU_RANK, 0, R.string.group_menu_rank);
	    			menu.add(info.position, MENU_KICK, 0, R.string.group_menu_kick);
	    		}
	    	}
	    }
	   	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The group id set in onCreateContextMenu is the list position, so this fetches the row
		// the menu was opened on. name is final so the dialog listeners below can read it.
		Map<String,Object> node = (Map<String,Object>) mAdapter.getItem(item.getGroupId());
		final String name = String.valueOf(node.get("NA"));

		switch (itemId) {
		case MENU_MAIL:
			if (name != null) {
				Intent intent = new Intent(this, MailActivity.class);
				intent.putExtra("CHANNEL", MailActivity.PERSONAL);
				intent.putExtra("NAME", name);
				startActivity(intent);
			}
			break;
		case MENU_RANK: {
			// The two resource arrays are used in parallel: label i of grouprank names value i of
			// grouprankValue.
			String [] ranksAll = getResources().getStringArray(R.array.grouprank);
			int [] valuesAll = getResources().getIntArray(R.array.grouprankValue);
			final Integer rank = (Integer) mUserEntity.mChar.get("GR");
			final List<Integer> values = new ArrayList<Integer>();
			final List<CharSequence> ranks = new ArrayList<CharSequence>();
			final CharSequence [] rankArray = new CharSequence[1];
			
			// Only a viewer ranked above GROUP_RANK_MEMBER gets the picker; otherwise the item
			// does nothing.
			if (rank != null && rank > UserEntity.GROUP_RANK_MEMBER) {
				for (int i=0; i<valuesAll.length; i++) {
					// Keeps every rank up to and including the viewer's own. For example, values
					// {1, 2, 3, 4} and an own rank of 3 give the choices 1, 2 and 3, and values
					// stays aligned with the shown labels by index.
					if (valuesAll[i] <= rank) {
						values.add(valuesAll[i]);
						ranks.add(ranksAll[i]);
					}
				}
				
				// toArray reuses the one-slot array when exactly one rank is listed, and allocates
				// an array of the right size when there are more.
				final CharSequence [] rankItems = ranks.toArray(rankArray); 
				new AlertDialog.Builder(this)
					.setTitle(R.string.group_menu_rank)
					.setItems(rankItems, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) {
				    		if (values.get(which) == rank) {
								// The confirmation text is the group_transfer format with the
								// member's name filled in, and the rank is sent only on OK.
								String message = String.format(getString(R.string.group_transfer), name);
								new AlertDialog.Builder(GroupMemberActivity.this)
									.setTitle(R.string.alert_confirm)
									.setMessage(message)
									.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
				    					sendGroupRank(((Number) node.get("ID")).longValue(), values.get(which));
									}							
								})
								.setNegativeButton(R.string.alert_button_cancel, null)
								.show();    			
				    		}
				    		else {
			    				sendGroupRank(((Number) node.get("ID")).longValue(), values.get(which));
			    			}
			    	    } 
					})
					.setNegativeButton(R.string.btn_cancel, null)
					.show();				
			}			
			break;
		}
		case MENU_APPROVE:
			// Approving a join is sent as a rank change to GROUP_RANK_MEMBER.
			sendGroupRank(((Number) node.get("ID")).longValue(), UserEntity.GROUP_RANK_MEMBER);
			break;
		case MENU_KICK:
		// Kick and deny share one confirmation dialog built from the group_kick message, and both
		// send the same kick request on OK.
		case MENU_DENY: {
			String message = String.format(getString(R.string.group_kick), name);
			new AlertDialog.Builder(GroupMemberActivity.this)
				.setTitle(R.string.alert_confirm)
				.setMessage(message)
				.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					sendGroupKick(((Number) node.get("ID")).longValue());
				}							
			})
			.setNegativeButton(R.string.alert_button_cancel, null)
			.show();    			
			break;
		}
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Does nothing while the shared list is null, so any earlier adapter stays in place. The sort
	 * works on a copy, leaving the shared list's order unchanged.
	 */
	private void refresh () {
		List<Map<String,Object>> memList = new ArrayList<Map<String,Object>>();
        List<? extends Map<String,Object>> list = (List) UserEntity.getInstance().mGroupMember;
		if (list != null) {
	        memList.addAll(list);
	        Collections.sort(memList, new Comparator<Map<String, Object>>(){
				@Override
				public int compare(Map<String, Object> object1, Map<String, Object> object2) {
					// Sorts by GR descending, then RE descending. For example, {GR 5, RE 1}, {GR
					// 3, RE 20} and {GR 3, RE 10} end up in that order whatever their starting
					// order. Each map must hold Integer values under both keys for the casts and
					// unboxing.
					int ret = ((Integer)object2.get("GR")) - ((Integer)object1.get("GR"));
					if (ret==0)
						ret = ((Integer)object2.get("RE")) - ((Integer)object1.get("RE"));
					return ret;
				}
			});
	        // A new adapter is created on each refresh, so menu positions refer to this sorted
	        // copy.
	        mAdapter = new GroupMemberAdapter(this, memList);
	        setListAdapter(mAdapter);					
		}
	}
	
	public void sendGroupMember () {
		Map<String,Object> send = new HashMap<String,Object>();
		send.put("OP", "GM");
		mBinder.sendGame(send);
	}
	
	/**
	 * ID is the member's ID taken from the row, and RA is the chosen rank value.
	 */
	public void sendGroupRank (long userId, int rank) {
		Map<String,Object> send = new HashMap<String,Object>();
		send.put("OP", "GR");
		send.put("ID", userId);
		send.put("RA", rank);
		mBinder.sendGame(send);
	}

	/**
	 * Used both to kick a member and to deny a join request.
	 */
	public void sendGroupKick (long userId) {
		Map<String,Object> send = new HashMap<String,Object>();
		send.put("OP", "GK");
		send.put("ID", userId);
		mBinder.sendGame(send);
	}

	public void sendGroupPurge () {
		Map<String,Object> send = new HashMap<String,Object>();
		send.put("OP", "GP");
		mBinder.sendGame(send);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete_pending menu is inflated only for viewers with at least GROUP_RANK_GENERAL;
		// everyone else gets an empty options menu.
		Integer myRank = (Integer) mUserEntity.mChar.get("GR");
		if (myRank != null && myRank >= UserEntity.GROUP_RANK_GENERAL)
			getMenuInflater().inflate(R.menu.delete_pending, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The purge request is sent only after OK in this confirmation dialog.
	        case R.id.delete:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.menu_delete_pending);
				alert.setMessage(R.string.alert_delete_pending);
				alert.setNegativeButton(R.string.alert_button_cancel, null);
				alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendGroupPurge();
					}
				});
				alert.show();
	            break;

	    }
	    
	    return false;
	}
	
	
	/**
	 * Binds each sorted member map to a top_list_item row and uses the row position as the item
	 * id.
	 */
	private static class GroupMemberAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Drawable [] mIcon = new Drawable [2];
        private String [] [] mTitle = new String [2] [];
        private List<? extends Map<String, Object>> mList;
        
        public GroupMemberAdapter(Context context, List<? extends Map<String, Object>> list) {
            mInflater = LayoutInflater.from(context);
            mList = list;
            mIcon[0] = context.getResources().getDrawable(R.drawable.side0_0);
            mIcon[1] = context.getResources().getDrawable(R.drawable.side1_0);
            mTitle[0] = context.getResources().getStringArray(R.array.title0);
            mTitle[1] = context.getResources().getStringArray(R.array.title1);
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	
            ViewHolder holder;

            // Views are looked up once when a row is inflated; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.top_list_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.position = (TextView) convertView.findViewById(R.id.position);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.subtext = (TextView) convertView.findViewById(R.id.subtext);
                holder.score = (TextView) convertView.findViewById(R.id.score);
                holder.note = (TextView) convertView.findViewById(R.id.note);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String,Object> node = mList.get(position);
			holder.text.setText((String)node.get("NA"));
			// Each field is set on every call, blank when its key is missing, because a recycled
			// row would otherwise keep showing the previous member's text.
			if (node.containsKey("GRN"))
				holder.subtext.setText((String)node.get("GRN"));
			else
				holder.subtext.setText("");

			holder.score.setText(String.valueOf(node.get("RE")));
			// RA is shown as the note and must be a String when present.
			String title = (String)node.get("RA");
			if (title == null)
				title = "";
			holder.note.setText(title);
			// AT is read as milliseconds since the epoch and shown as month-day followed by the
			// time of day.
			if (node.get("AT") != null) {
				Date time = new Date(((Number)node.get("AT")).longValue());
				holder.time.setText(DateFormat.format("MM-dd kk:mm:ss", time));
			} else {
				holder.time.setText("");
			}

            return convertView;
        }

        static class ViewHolder {
            ImageView icon;
            TextView position;
            TextView text;
            TextView subtext;
            TextView score;
            TextView note;
            TextView time;
        }
    }
}
