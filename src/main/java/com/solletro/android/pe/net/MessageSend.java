/*
 * Packs UI requests into android.os.Message objects for one Handler. Each method builds a Bundle
 * whose int "type" is a MessageType ordinal, adds the fields that type needs, and posts it to the
 * handler's queue so the UI work runs on the handler's thread. The handler must be non-null, since
 * every method calls obtainMessage on it.
 */
package com.solletro.android.pe.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageSend 
{
	/**
	 * The receiver sees only ordinals, so reordering or inserting constants changes the numbers
	 * that sender and receiver must agree on; add new constants at the end.
	 */
	public enum MessageType
	{
		ALERT,
		RETRY,
		TOAST,
		NOTIFY,
		VIEW,
		PROGRESS_DIALOG,
		PROGRESS_SHOW,
		PROGRESS_HIDE,
		REFRESH,
		INPUT,
	}
	
    // handler
    private final Handler mHandler;

    /**
     * The handler is fixed for the life of the instance; MainThread swaps in a new MessageSend
     * rather than changing it.
     */
    public MessageSend(Handler handler)
    {
    	mHandler = handler;
    }
    
    public void sendToast(String str)
    {
    	// obtainMessage reuses a pooled Message already targeted at this handler, so sendMessage
    	// delivers it there.
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.TOAST.ordinal());
        bundle.putString("text", str);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    public void sendAlert(String title, String text)
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.ALERT.ordinal());
        bundle.putString("title", title);
        bundle.putString("text", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    public void sendInput(String title, String text)
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.INPUT.ordinal());
        bundle.putString("title", title);
        bundle.putString("text", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Carries url and req besides the title and text so the receiver has what it needs to send the
     * same request again.
     */
    public void sendRetry(String title, String text, String url, String req)
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.RETRY.ordinal());
        bundle.putString("title", title);
        bundle.putString("text", text);
        bundle.putString("url", url);
        bundle.putString("req", req);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    public void sendNotify(String title, String text)
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.NOTIFY.ordinal());
        bundle.putString("title", title);
        bundle.putString("text", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    /**
     * view is an int chosen by the caller; finish is passed through unchanged as a flag for the
     * receiver.
     */
    public void sendView(int view, boolean finish)
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.VIEW.ordinal());
        bundle.putInt("view", view);
        bundle.putBoolean("finish", finish);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Progress and refresh messages carry only their type, with no other fields.
     */
    public void progressDialog()
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.PROGRESS_DIALOG.ordinal());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    public void showProgress()
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.PROGRESS_SHOW.ordinal());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    public void hideProgress()
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.PROGRESS_HIDE.ordinal());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
    
    public void sendRefresh()
    {
    	Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", MessageType.REFRESH.ordinal());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
