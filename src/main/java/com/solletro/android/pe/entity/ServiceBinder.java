/*
 * Wraps binding to LocalService so callers can send before the connection exists: a handshake URL
 * is held and requests are queued, then both are delivered once onServiceConnected runs. The
 * Messenger created here becomes the service's handler after binding, so server messages reach
 * this context's UI.
 */
package com.solletro.android.pe.entity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solletro.android.pe.net.EventQueue;
import com.solletro.android.pe.net.LocalService;
import com.solletro.android.pe.net.MessageSend;

import java.util.Map;

public class ServiceBinder {
	private MessageSend mMessage = null;
	private Messenger mHandler = null;
	private final Context mContext;
	private LocalService mBoundService = null;
	private EventQueue mSendQueue = new EventQueue();
	private String mServerUrl = null;

	public ServiceBinder(Context context) {
		mContext = context;
		mHandler = new Messenger(mContext);
		mMessage = new MessageSend(mHandler);
	}
	
	public boolean setHandler() {
		if (mBoundService != null) {
			mBoundService.setHandler(mHandler);
			mHandler.setService(mBoundService);
			return true;
		}
		return false;
	}
	
	/**
	 * Unbound, the URL is kept for onServiceConnected and false is returned; bound with a null
	 * URL, nothing is sent.
	 */
	public boolean sendHandShake(String url) {
		if (mBoundService != null) {
			if (url != null) {
				mBoundService.setGameServer(url);
				mBoundService.sendHandShake();
				return true;
			}
		} else {
			mServerUrl = url;
		}
		return false;
	}

	/**
	 * Returns true only when bound, sending earlier queued requests before req; unbound, req goes
	 * into the queue.
	 */
	public boolean sendGame(Map<String, Object> req) {
		if (mBoundService != null) {
			while (mSendQueue.size() > 0) {
				mBoundService.sendGame(mSendQueue.take());
			}
			if (req != null) {
				mBoundService.sendGame(req);
			}
			return true;
		} else {
			mSendQueue.put(req);
		}
		return false;
	}

	public void progressDialog() {
		mMessage.progressDialog();
	}

	public void confirm(String title, String text) {
		mMessage.sendInput(title, text);
	}

	public boolean bind() {
		// Flags of 0 leave out BIND_AUTO_CREATE, so the connection is made only while LocalService
		// is running.
		return mContext.bindService(new Intent(mContext, LocalService.class), mConnection, 0);
	}

	public void unbind() {
		mContext.unbindService(mConnection);
		mBoundService = null;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// once bound, send the pending handshake and flush queued requests
			mBoundService = ((LocalService.LocalBinder) service).getService();

			// The handshake goes out before the handler is set and the queue is flushed; clearing
			// mServerUrl keeps a later reconnect from repeating it unless a new URL is given.
			sendHandShake(mServerUrl);
			mServerUrl = null;
			setHandler();
			sendGame(null);
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};
}
