/*
 * Map view of one world, backed by TileView; init loads that world's map and size from the MapList
 * singleton.
 */
package com.solletro.android.pe.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.MapList;

public class WorldView extends TileView {
	static final int GRID_LAND = 0;
	static final int GRID_FOREST = 1;
	static final int GRID_MOUNTAIN = 2;
	static final int GRID_LAKE = 3;
	static final int GRID_SWAMP = 4;
		
	private Context mContext;

	public WorldView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads the map of the given world.
	 */
	public void init(Context context, int world) {
		mContext = context;
		setFocusable(true);
		
		try
		{
			// Any exception here leaves mMap, mWidth and mHeight unset and only shows a short
			// toast.
			mMap = MapList.getInstance(mContext.getApplicationContext()).mWorld.get(world);
			mWidth = MapList.getInstance(mContext.getApplicationContext()).mWorld.get(world).mWidth;
			mHeight = MapList.getInstance(mContext.getApplicationContext()).mWorld.get(world).mHeight;
		}
		catch(Exception e)
		{
			Toast.makeText(context,R.string.info_world, Toast.LENGTH_SHORT).show();
		}
	}
}
