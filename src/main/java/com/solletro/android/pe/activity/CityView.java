package com.solletro.android.pe.activity;

import android.content.Context;
import android.util.AttributeSet;

import com.solletro.android.pe.entity.MapList;
import com.solletro.android.pe.entity.UserEntity;

/**
 * Tile view of a city map, chosen by layout index.
 */
public class CityView extends TileView {
	private Context mContext;
	
    /**
     * Constructor of main Views.  For now, doesn't inflate any Views.
     */
    public CityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Starts with layout 0 until the activity calls init with the current city's layout.
        init(context, 0);
    }


    /**
     * Initialize the city map for the given layout
     */
    public void init(Context context, int iLayout) {
    	mContext =  context;
        setFocusable(true);
        enableGray();
        
        mMap = MapList.getInstance(mContext.getApplicationContext()).mCity.get(iLayout);	// startup map
        mWidth = MapList.getInstance(mContext.getApplicationContext()).mCity.get(iLayout).mWidth;
        mHeight = MapList.getInstance(mContext.getApplicationContext()).mCity.get(iLayout).mHeight;
        // Publishes the active map so other code reading UserEntity sees the same layout.
        UserEntity.getInstance().mCityMap = mMap;
    }
	
}
