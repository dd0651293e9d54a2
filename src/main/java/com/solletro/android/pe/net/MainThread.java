/*
 * Runs a background thread that takes events from the receive queue and routes each one: received
 * packets go to PacketRecv and then PacketSend, connection errors become a retry message for the
 * UI, and an exit event ends the loop. The constructor starts the thread. stop() clears the queue,
 * pushes an exit event and waits for the thread to finish. Call setHandler before any event that
 * produces a UI message arrives, because until then the worker's MessageSend holds no handler.
 */
package com.solletro.android.pe.net;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.solletro.android.pe.R;
import com.solletro.android.pe.entity.JSON;

import java.util.Map;

public class MainThread
{
	// thread
	private final WorkerThread mWorkerThread;
    private final EventQueue mRecvQueue;
    private final PacketSend mPacketSend;
    public final PacketRecv mPacketRecv;
    
    // start the worker thread that processes received events
    public MainThread(Context context, EventQueue sendQueue, EventQueue recvQueue, PacketSend send, PacketRecv recv)
    {
    	mRecvQueue = recvQueue;
    	mPacketSend = send;
        mPacketRecv = recv;
        mWorkerThread = new WorkerThread(context, sendQueue, recvQueue, mPacketSend, mPacketRecv);
        mWorkerThread.start();
    }
    
    // set the handler that receives ui messages
    public void setHandler(Handler handler) 
    {
    	// Replaces the worker's MessageSend, so UI messages from later events go to this handler;
    	// PacketRecv gets the same handler.
    	mWorkerThread.mMessage = new MessageSend(handler);
    	mPacketRecv.setHandler(handler);
    }

    // close main thread
    public void stop() 
    {
    	// Clearing first drops pending events, so the exit event is taken next instead of waiting
    	// behind stale ones.
    	mRecvQueue.clear();
    	mRecvQueue.push_exit();
        try {
			// Blocks the caller until the worker's loop has ended on the exit event.
			mWorkerThread.join();
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
    }
    
    // thread entity
    static class WorkerThread extends Thread
    {
        private final Context mContext;
        private final EventQueue mRecvQueue;
        private final PacketSend mPacketSend;
        private final PacketRecv mPacketRecv;
        public MessageSend mMessage;

        public WorkerThread(Context context, EventQueue sendQueue, EventQueue recvQueue, PacketSend send, PacketRecv recv)
        {
        	mContext = context;
        	mRecvQueue = recvQueue;
        	mPacketSend = send;
        	mPacketRecv = recv;
        	mMessage = new MessageSend(null);
        }
        
        // do update message
        @SuppressWarnings("unchecked")
		private boolean doUpdate(Map<String,Object> data)
        {        
        	// A null event ends the loop, since returning false stops run().
        	if(data == null)
        		return false;
        	
        	Integer act = 0;
        	String url = "";
        	String req = "";

        	try {
		    	act = (Integer)data.get("act");
				url = (String)data.get("url");
				Map<String,Object> request = (Map<String,Object>)data.get("req");
				Map<String,Object> response = (Map<String,Object>)data.get("res");
				// The request is serialized before dispatch so the retry message can carry it as
				// JSON text; req stays empty if this or an earlier cast fails.
				req = JSON.get().writeValueAsString(request);
					
				// act holds the ordinal of an EventQueue.Action, so it is compared with ordinals
				// rather than enum constants.
				if (act == EventQueue.Action.RECV.ordinal())
				{
					mPacketRecv.recvPacket(request, response);
					// PacketRecv sees the response first; PacketSend may then log in again and
					// resend the request.
					mPacketSend.recvPacket(request, response);
				}
				else if (act == EventQueue.Action.ERROR.ordinal())
				{
					String conn = mContext.getText(R.string.err_conn).toString();
					String title = mContext.getText(R.string.err_conn_title).toString();
					mMessage.sendRetry(title, conn, url, req);
				}
				else if (act == EventQueue.Action.EXIT.ordinal())
				{
					return false;
				}
				else 
				{
					Log.e("P", "undefined update method");
				}
			}
        	catch(Exception e)
        	{
        		Log.e("P", e.toString()); 
				e.printStackTrace();

				// Any failure while handling, including a bad cast, hides the progress indicator
				// and offers a retry with whatever url and request text were read before it; the
				// loop keeps running.
				String conn = mContext.getText(R.string.err_conn).toString();
				String title = mContext.getText(R.string.err_conn_title).toString();
				mMessage.hideProgress();
				mMessage.sendRetry(title, conn, url, req);
        	}
        	
        	return true;
        }
        
        public void run() 
        {
        	boolean loop = true;
        	while(loop)
    		{
    			try {
    				Map<String,Object> response = mRecvQueue.take();
    				// The loop ends normally only when doUpdate returns false (exit or null
    				// event); an exception from take() also ends it.
    				loop = doUpdate(response);
				} catch (Exception e) {
					Log.e("P", e.toString());
	        		e.printStackTrace();
	        		break;
				}
        	}
        }
    }
}
