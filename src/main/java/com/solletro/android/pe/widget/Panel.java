/*
 * A LinearLayout with a handle view and a content view that it takes from its own children, using
 * resource ids read from XML attributes along with the position, slide duration and two handle
 * drawables. Once inflated, the content is moved above or below the handle and the handle's click
 * toggles the panel. The open state is simply the content's visibility, so every open or close
 * goes through setOpen. setOpen swaps the handle background, slides the content in only when it
 * opens, and then tells the listener.
 */
package com.solletro.android.pe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.solletro.android.pe.R;

/**
 * A sliding panel: a tap on its handle opens or closes its content, and the listener is told of
 * each change. "position" top puts the content above the handle, bottom below it.
 */
public class Panel extends LinearLayout implements View.OnClickListener {

	public interface OnPanelListener {
		void onPanelClosed(Panel panel);
		void onPanelOpened(Panel panel);
	}

	/**
	 * Position 0 is also the default; any other value puts the content after the handle.
	 */
	private static final int TOP = 0;

	private final int mHandleId, mContentId, mPosition, mDuration;
	private final Drawable mOpenedHandle, mClosedHandle;
	private View mHandle, mContent;
	private OnPanelListener mListener;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		// The duration is in milliseconds and defaults to 250 when the attribute is absent.
		mDuration = a.getInteger(R.styleable.Panel_animationDuration, 250);
		mPosition = a.getInteger(R.styleable.Panel_position, TOP);
		mHandleId = a.getResourceId(R.styleable.Panel_handle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_content, 0);
		mOpenedHandle = a.getDrawable(R.styleable.Panel_openedHandle);
		mClosedHandle = a.getDrawable(R.styleable.Panel_closedHandle);
		// Recycled only after every attribute has been read from it.
		a.recycle();
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		mContent = findViewById(mContentId);
		// Taking the content out first makes getChildCount below count only the other children, so
		// a non-top panel appends it after them.
		removeView(mContent);
		addView(mContent, mPosition == TOP ? 0 : getChildCount());
		mHandle.setOnClickListener(this);
		// Runs during inflation, before any listener can have been set, so a visible content is
		// hidden without a callback or animation.
		setOpen(false, false);
	}

	public void setOnPanelListener(OnPanelListener listener) {
		mListener = listener;
	}

	public View getHandle() {
		return mHandle;
	}

	public boolean isOpen() {
		// No separate flag is kept, so changing the content's visibility from outside also changes
		// this answer.
		return mContent.getVisibility() == VISIBLE;
	}

	@Override
	public void onClick(View v) {
		setOpen(!isOpen(), true);
	}

	/**
	 * Shows or hides the content, sliding it from the handle when animate is set. The listener
	 * hears only of real changes.
	 */
	public void setOpen(boolean open, boolean animate) {
		// Must be worked out before the visibility is set below, or it would always be false.
		boolean changed = open != isOpen();
		mContent.setVisibility(open ? VISIBLE : GONE);
		Drawable handle = open ? mOpenedHandle : mClosedHandle;
		// A missing drawable leaves the handle's current background as it is.
		if (handle != null) {
			mHandle.setBackgroundDrawable(handle);
		}
		// The handle background above is still refreshed when nothing changed.
		if (!changed) {
			return;
		}
		if (animate && open) {
			// For a top panel the slide starts one content height up (-1 of its own height, so
			// -200 px for a 200 px content) and ends in place. Closing is never animated.
			float from = mPosition == TOP ? -1 : 1;
			TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, from,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			slide.setDuration(mDuration);
			mContent.startAnimation(slide);
		}
		if (mListener != null) {
			if (open) {
				mListener.onPanelOpened(this);
			} else {
				mListener.onPanelClosed(this);
			}
		}
	}
}
