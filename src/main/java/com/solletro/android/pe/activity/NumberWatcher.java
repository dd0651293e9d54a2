/*
 * Turns an EditText and optional plus and minus buttons into a bounded number input. A tap steps
 * the value by one. A long press sets a step and starts a tick on this Handler; the tick re-posts
 * itself every 100 ms with a growing step until the release click resets the step to 0. Every
 * change, typed or stepped, passes through afterTextChanged, which strips a leading zero and
 * clamps the value to the range.
 */
package com.solletro.android.pe.activity;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.solletro.android.pe.entity.UserEntity;

public class NumberWatcher extends Handler implements TextWatcher {
	
	private long mMin, mMax;
	// Step applied while a button is held down; 0 when no long click is active
	private int mLongClick = 0;
	/**
	 * The long-click listeners return false, so releasing a long press still fires this click. A
	 * non-zero step marks that case, so no single step is added, and resetting the step to 0 stops
	 * the repeat.
	 */
	View.OnClickListener mPlusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mLongClick == 0) setNum(1);
			mLongClick = 0;
		}
	};
	View.OnClickListener mMinusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mLongClick == 0) setNum(-1);
			mLongClick = 0;
		}
	};
	View.OnLongClickListener mPlusLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			mLongClick = 1;
			update();
			return false;
		}
	};
	View.OnLongClickListener mMinusLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			mLongClick = -1;
			update();
			return false;
		}
	};
	private EditText mEdit;
	
	public NumberWatcher(EditText text, Button plus, Button minus) {
		mEdit = text;
		mEdit.addTextChangedListener(this);
		if (plus != null) {
			plus.setOnClickListener(mPlusListener);
			plus.setOnLongClickListener(mPlusLongClick);
		}
		if (minus != null) {
			minus.setOnClickListener(mMinusListener);
			minus.setOnLongClickListener(mMinusLongClick);
		}
	}

	public NumberWatcher(EditText text, ImageButton plus, ImageButton minus) {
		mEdit = text;
		mEdit.addTextChangedListener(this);
		if (plus != null) {
			plus.setOnClickListener(mPlusListener);
			plus.setOnLongClickListener(mPlusLongClick);
		}
		if (minus != null) {
			minus.setOnClickListener(mMinusListener);
			minus.setOnLongClickListener(mMinusLongClick);
		}
	}

	public void setEnabled(boolean enable) {
		mEdit.setEnabled(enable);
	}

	public void setRange(long min, long max) {
		mMin = min;
		mMax = max;
	}
	
	public void setValue(long num) {
		mEdit.setText(String.valueOf(num));
	}

	public long getValue() {
		return UserEntity.getNumber(mEdit.getText().toString()).longValue();
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		Number num = UserEntity.getNumber(s.toString());
		// Deleting from s re-enters this method, so "007" loses one zero per call: first "07",
		// then "7".
		if ((s.length() > 0) && (s.charAt(0) == '0')) s.delete(0, 1);
		// Only this field's own text is clamped. With a maximum of 10, "12" becomes "10"; a value
		// under the minimum clears the field. Both bounds are 0 until setRange is called.
		if (mEdit.getEditableText().equals(s)) {
			if (num.longValue() > mMax) {
				String maxStr = String.valueOf(mMax);
				s.replace(0, s.length(), maxStr, 0, maxStr.length());
			} else if (num.longValue() < mMin) s.clear();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nop
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nop
	}

	private void setNum(int plus) {
		if (mEdit.isEnabled()) {
			long num = UserEntity.getNumber(mEdit.getText().toString()).longValue();
			num += plus;
			mEdit.setText(String.valueOf(num));
		}
	}

	private void update() {
		sleep(100);
	}

	@Override
	public void handleMessage(Message msg) {
		// A tick left pending when a click released the button finds the step back at 0, and
		// does nothing.
		if (mEdit.isEnabled() && mLongClick != 0) {
			// Steps grow 1, 3, 5 on successive ticks, so three ticks raise the value by 9.
			update();
			setNum(mLongClick);
			// Speed up the change the longer the button is held
			mLongClick += (mLongClick > 0) ? 2 : -2;
		}
	}

	public void sleep(long delayMillis) {
		removeMessages(0);
		if (mLongClick != 0) sendMessageDelayed(obtainMessage(0), delayMillis);
	}
}
