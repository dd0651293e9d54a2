/*
 * Lists game worlds and connects to one by sending a handshake to its chosen server. The adapter
 * parses the world list held by UserEntity, hides or unlocks test worlds depending on whether it
 * runs on the emulator, and picks each world's least loaded server. On start, the last selected
 * row is restored from the activity's own preferences, and the first enabled world whose data
 * equals the saved account server is connected automatically. A successful connect records the
 * world in UserEntity, shows a cancelable progress dialog and saves the row index.
 */
package com.solletro.android.pe.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.ServiceBinder;
import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WorldListActivity extends ListActivity {
	private ServiceBinder mBinder;
	private final UserEntity mUserEntity = UserEntity.getInstance();
	/**
	 * Row of the last successful connect, -1 when none; kept in the activity preferences.
	 */
	private int mLastSelect = -1;
	ProgressDialog mDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.worldlist);
		loadState();

		mBinder = new ServiceBinder(this);
		// Bound in onCreate and released in onDestroy, so the binding lasts through pause and
		// resume.
		mBinder.bind();

		if(mUserEntity.mWorldList!=null)
		{
			setListAdapter(new WorldAdapter(this,mUserEntity.mWorldList));
			
			// default select last server
			if( mLastSelect>=0)
				setSelection(mLastSelect);
			
			// auto connect saved server
			String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(UserEntity.PREF_ACCOUNT_SERVER,"");
			// Only the first matching enabled row is connected; an empty saved value matches only
			// a world whose data is empty.
			for(int i=0;i< getListAdapter().getCount();i++)
				if( ((WorldAdapter.WorldNode)getListAdapter().getItem(i)).enabled &&
					saved.equals( ((WorldAdapter.WorldNode)getListAdapter().getItem(i)).data ))
				{
					connect(i);
					break;
				}
		}
	}
	
	@Override
	public void onDestroy() {
		mBinder.unbind();
		if(mDialog!=null)
		{
			mDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBinder.setHandler();
	}
	
	private boolean connect(int position){
		boolean ret = false;

		// An out-of-range position returns false with no message.
		if(position>=0 && position<getListAdapter().getCount()){
			WorldAdapter.WorldNode world = (WorldAdapter.WorldNode) getListAdapter().getItem(position);
			// A null url means no server had a load of at most 100, and this shows the server-down
			// toast.
			if(world.enabled && world.url!=null)
			{	
				mUserEntity.mServer = world.name;
				mUserEntity.mDBname = world.data;
				mUserEntity.mPortal = world.portal;
				// The world fields are stored in UserEntity before the handshake.
				mBinder.sendHandShake(world.url);
				String message = String.format(getString(R.string.alert_connect), world.name);
				mDialog = new ProgressDialog(this);
				mDialog.setMessage(message);
				mDialog.setIndeterminate(true);
				// The dialog stays in mDialog so onDestroy can dismiss it.
				mDialog.setCancelable(true);
				mDialog.show();
				mLastSelect = position;
				saveState();
				ret = true;
			}
			else
				Toast.makeText(this, R.string.err_server_down,Toast.LENGTH_LONG).show();
		}
		else
			ret = false;
		return ret;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		connect(position);
	}
	private void saveState(){
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putInt("mLastSelect", mLastSelect);
		// commit writes synchronously, so the index is stored before connect returns.
		editor.commit();
	}
	private void loadState(){
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		mLastSelect = prefs.getInt("mLastSelect", -1);
	}
	private static class WorldAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
        static class WorldNode {
        	String name;
        	String data;
        	String url;
        	String portal;
        	boolean enabled;
        	int load;
        }
        private ArrayList<WorldNode> mWorldList = new ArrayList<WorldNode>();
        
        /**
         * Indexed by enabled: 0 offline, 1 online.
         */
        private int[] mStatusList = new int[] {   
        		R.drawable.stat_offline, 
        		R.drawable.stat_online
        };

        public WorldAdapter(Context context,List<Object> worldlist) {
        	mInflater = LayoutInflater.from(context);
        	if(worldlist!=null)
        	{
        		int count = worldlist.size();
	        	boolean devel = isDevelopment();
	        	for(int i=0; i<count; i++)
	        	{
	        		WorldNode world = new WorldNode();
	        		// Keys read: N name, D data, S portal, E enabled, G server list.
	        		Map<String, Object> node = (Map<String, Object>)worldlist.get(i);
	        		if(node!=null)
	        		{			
	        			world.name = (String)node.get("N");
	        			world.data = (String)node.get("D");
	        			world.url = null;
	        			world.portal = (String)node.get("S");
	        			world.load = 0;
	        			world.enabled = (Boolean)node.get("E");
	        			
	        			// On the emulator, test worlds are forced enabled; elsewhere they are left
	        			// out of the list.
	        			if(devel){
	        				if(world.data.contains("test"))
	        					world.enabled = true;
	        			}
	        			else
	        				if(world.data.contains("test"))
	        					continue;
	        			
	        			//find low load server
	        			{
	        				List<Object> servers = (List<Object>)node.get("G");
	        				if(servers!=null)
	        				{
	        					// Starting at 100 admits only servers with a load of at most 100;
	        					// <= lets a later server win a tie.
	        					int load = 100;
		        				int serverCount = servers.size();
		        				for(int j=0; j<serverCount; j++)
		        				{
		        					Map<String, Object> server = (Map<String, Object>) servers.get(j);
		        					if(server!=null && ((Integer)server.get("L")).intValue()<=load)
		        					{
		        						load = (Integer)server.get("L");
		        						world.url = (String)server.get("S");
		        					}
		        					world.load += (Integer)server.get("L");
		        				}
		        				// Load becomes the integer average of all servers, e.g. 30, 20, 20
		        				// gives 23, with the url from the last 20.
		        				if(serverCount>0)
		        					world.load = world.load/serverCount;
		        			}
	        			}
	        			
		        		mWorldList.add(world);
	        		}
	        	}
        	}
        }
        public int getCount() {
            return mWorldList.size();
        }

        public Object getItem(int position) {
            return mWorldList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_text_progress, null);

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WorldNode world = mWorldList.get(position);           
            holder.text.setText(world.name);
            // Disabled worlds show zero load, the offline icon and a disabled row.
            int load = world.enabled?world.load:0;
            holder.icon.setImageResource(mStatusList[world.enabled?1:0]);
            holder.progress.setProgress(load);
            convertView.setEnabled(world.enabled);
            return convertView;
        }

        boolean isDevelopment()
        {
        	String model = Build.PRODUCT;
        	// Build.PRODUCT is "sdk" on the stock emulator image.
        	return "sdk".equals(model);
        }
        
        static class ViewHolder {
            TextView text;
            ImageView icon;
            ProgressBar progress;
        }
    }
}
