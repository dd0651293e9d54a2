/*
 * Stand-in for the AdSense-for-apps SDK's GoogleAdView (an ad service, not rebuilt here).
 * It fetches no ad: it is a plain grey box that shows the spec it was given.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

	public GoogleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
	}

	public void showAds(AdSenseSpec spec) {
		setText("Ad: " + spec);
	}
}
