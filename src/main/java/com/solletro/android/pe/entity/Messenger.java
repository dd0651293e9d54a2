/*
 * Turns messages posted from the networking side into UI actions on the hosting context: alert,
 * text-input and retry dialogs, toasts, activity switches, progress indicators and a window
 * refresh. Each message carries a Bundle whose "type" int is compared with MessageSend.MessageType
 * ordinals, with "title", "text" and "req" as payload. Dialog buttons that talk to the server go
 * through the LocalService given by setService, so that must be set before a user confirms or
 * retries. Several branches cast the context to Activity.
 */
package com.solletro.android.pe.entity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solletro.android.pe.R;
import com.solletro.android.pe.activity.CityActivity;
import com.solletro.android.pe.activity.RegisterActivity;
import com.solletro.android.pe.activity.WorldActivity;
import com.solletro.android.pe.activity.WorldListActivity;
import com.solletro.android.pe.net.LocalService;
import com.solletro.android.pe.net.MessageSend;

import java.util.HashMap;
import java.util.Map;

public class Messenger extends Handler {

	private final Context mContext;
	/**
	 * Null until setService is called; a dialog's server call made before then throws inside its
	 * try block and is only logged.
	 */
	private LocalService mBoundService = null;

	public Messenger(Context context) {
		mContext = context;
	}

	public void setService(LocalService service) {
		mBoundService = service;
	}

	/**
	 * Runs on the Looper of the thread that created this Handler; the dialog, toast and view calls
	 * below need that to be the UI thread.
	 */
	public void handleMessage(Message m) {
		final int type = m.getData().getInt("type");
		final String title = m.getData().getString("title");
		final String text = m.getData().getString("text");
		final String retry = m.getData().getString("req");

		if (type == MessageSend.MessageType.ALERT.ordinal()) {
			try {
				new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(R.string.alert_button_ok, null)
				.show();
			} catch (Exception e) {
				Log.e("P",e.toString());
				e.printStackTrace();
			}
		} else if (type == MessageSend.MessageType.INPUT.ordinal()) {
			try {
				LayoutInflater factory = LayoutInflater.from(mContext);
				// The inflated layout shows title as the prompt and prefills its edit field with
				// text.
				final View textConfirm = factory.inflate(R.layout.text_confirm, null);
				TextView textView = (TextView)textConfirm.findViewById(R.id.message);
				final EditText textEntry = (EditText)textConfirm.findViewById(R.id.text);
				textView.setText(title);
				textEntry.setText(text);
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.alert_confirm)
				.setView(textConfirm)
				.setPositiveButton(R.string.alert_button_ok, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			            try {
							// The reply sent on OK is a map with OP set to CONFIRM and VAL set to
							// whatever the user left in the field.
							Map<String, Object> send = new HashMap<String,Object>();
							send.put("OP", "CONFIRM");
							send.put("VAL", textEntry.getText().toString());
				            mBoundService.sendGame(send);
						} catch (Exception e) {
							Log.e("P",e.toString());
							e.printStackTrace();
						}
					}
				    })
					.setNegativeButton(R.string.alert_button_cancel, null)
					.show();
			} catch (Exception e) {
				Log.e("P",e.toString());
				e.printStackTrace();
			}
		} else if (type == MessageSend.MessageType.RETRY.ordinal()) {
			try {
				new AlertDialog.Builder(mContext)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(R.string.alert_button_retry, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			            try {
			            	// req carries the failed request as JSON; it is parsed back into a map
			            	// and sent again unchanged. If it cannot be parsed, the exception is
			            	// logged and nothing is sent.
			            	Map<String, Object> req = JSON.get().readValue(retry, Map.class);
			            	mBoundService.sendGame(req);
						} catch (Exception e) {
							Log.e("P",e.toString());
							e.printStackTrace();
						}
					}
				    })
					.setNegativeButton(R.string.alert_button_cancel, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// cancel just closes the dialog
						}
					    })
				.show();
			} catch (Exception e) {
				Log.e("P",e.toString());
				e.printStackTrace();
			}
		} else if (type == MessageSend.MessageType.TOAST.ordinal()) {
			// Texts longer than 20 characters stay up longer: a 25-character text gets
			// LENGTH_LONG, a 20-character one LENGTH_SHORT.
			Toast.makeText(mContext.getApplicationContext(), text, (text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
		} else if (type == MessageSend.MessageType.NOTIFY.ordinal()) {
			// notifications are not handled here
		} else if (type == MessageSend.MessageType.VIEW.ordinal()) {
			// view holds a layout resource id naming the screen to open; ids not in the switch are
			// ignored, and finish then has no effect.
			final int view = m.getData().getInt("view");
			final boolean finish = m.getData().getBoolean("finish");
			Intent intent = null;
			switch(view) {
			case R.layout.city:
				intent = new Intent(mContext, CityActivity.class);
				break;
			case R.layout.register:
				intent = new Intent(mContext, RegisterActivity.class);
				break;
			case R.layout.world:
				intent = new Intent(mContext, WorldActivity.class);
				break;
			case R.layout.worldlist:
				intent = new Intent(mContext, WorldListActivity.class);
				break;
			default:
				break;
			}
			if (intent != null) {
				((Activity) mContext).startActivity(intent);
				// Finishing after startActivity replaces the current screen instead of stacking
				// the new one above it.
				if (finish) {
					((Activity) mContext).finish();
				}
			}
		} else if (type == MessageSend.MessageType.PROGRESS_DIALOG.ordinal()) {
			((Activity) mContext).showDialog(0);
		} else if (type == MessageSend.MessageType.PROGRESS_SHOW.ordinal()) {
			final ProgressBar progress = (ProgressBar) ((Activity) mContext).findViewById(R.id.progress);
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		} else if (type == MessageSend.MessageType.PROGRESS_HIDE.ordinal()) {
			final ProgressBar progress = (ProgressBar) ((Activity) mContext).findViewById(R.id.progress);
			if (progress != null) {
				// INVISIBLE hides the bar but keeps its layout space, so surrounding views do not
				// shift.
				progress.setVisibility(View.INVISIBLE);
			}
		} else if (type == MessageSend.MessageType.REFRESH.ordinal()) {
			// Invalidating the decor view redraws the whole window, and the focus dispatch makes
			// its views act as if the window just regained focus.
			final View decorView = ((Activity) mContext).getWindow().getDecorView();
			if (decorView != null) {
				decorView.invalidate();
				decorView.dispatchWindowFocusChanged(true);
			}
		}
	}
}
