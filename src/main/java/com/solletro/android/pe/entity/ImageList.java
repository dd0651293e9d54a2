/*
 * Keeps one process-wide instance that looks up drawable resources by name and caches decoded
 * bitmaps in a map shared by all callers.
 */
package com.solletro.android.pe.entity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class ImageList {

	private volatile static ImageList singleton = null;

	public HashMap<String, Bitmap> mBitmapList;
	
	private final Context mContext;
	private final String mPackageName;

	private ImageList(Context context){
		mBitmapList = new HashMap<String, Bitmap>();
		mContext = context;
		mPackageName = context.getApplicationContext().getPackageName();
	}

	public static ImageList getInstance() {
		return ImageList.getInstance(null);
	}

	/**
	 * The first call with a non-null context creates the instance; a null context before that
	 * returns null, and later contexts are ignored.
	 */
	public static ImageList getInstance(Context context) {
		if (singleton == null) {
			synchronized (ImageList.class) {
				if(context != null)
					singleton = new ImageList(context);
			}
		}
		return singleton;
	}
	
	public Bitmap loadBitmap(String name)
	{
		Bitmap img = null;

		if(name != null)
		{
			Resources res = mContext.getResources();
			
			String ret = name.replaceFirst("@", "");
			if(!ret.contains("drawable"))
				ret = "drawable/"+ret;
			
			int id = res.getIdentifier(mPackageName+":"+ret, null, null);
			if(id != 0)
				img = BitmapFactory.decodeResource(res, id);
		}
		
		return img;
	}
	
	/**
	 * With isSave true the result is stored even when it is null, but a null entry reads as a
	 * miss, so that name is looked up again on the next call.
	 */
	public Bitmap getBitmap(String name, boolean isSave)
	{
		Bitmap img = null;
		if(name != null)
		{
			img = mBitmapList.get(name);
			if(img == null)
			{
				img = loadBitmap(name);
				if(isSave)
					mBitmapList.put(name, img);
			}
		}
		
		return img;
	}
	
	public Drawable loadDrawable(String name)
	{
		Drawable img = null;

		if(name != null)
		{
			Resources res = mContext.getResources();
			
			String ret = name.replaceFirst("@", "");
			if(!ret.contains("drawable"))
				ret = "drawable/"+ret;
			
			int id = res.getIdentifier(mPackageName+":"+ret, null, null);
			if(id != 0)
				img = res.getDrawable(id);
		}
		
		return img;
	}
	
	public void clear(){
		mBitmapList.clear();
	}
}
