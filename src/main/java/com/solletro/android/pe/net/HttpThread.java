/*
 * Runs a dispatch loop that takes request entries from the send queue and starts one daemon thread
 * per POST, so the loop never waits on the network. Each request thread uses the shared HttpClient
 * and pushes a RECV or ERROR event onto the receive queue. A counter of requests in flight keeps
 * the progress indicator visible from the first start until the last finish. An EXIT entry or a
 * null entry ends the loop, which stop waits for.
 */
package com.solletro.android.pe.net;

import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class HttpThread {
	private final EventQueue mSendQueue;
	private WorkThread mWorkThread;
	
	static class PostThread extends Thread{
		private HttpClient mHttpClient;
		private EventQueue mRecvQueue;
		private MessageSend mMessage;
		private WorkThread mWorker;
		private String mUrl;
		private Map<String, Object> mReq;
		private final boolean mRetry;
		
		public PostThread(HttpClient client, EventQueue recv, MessageSend message, WorkThread worker, String url, Map<String, Object> req, boolean retry){
			mHttpClient = client;
			mRecvQueue = recv;
			mMessage = message;
			mWorker = worker;
			mUrl = url;
			mReq = req;
			mRetry = retry;
		}
		
		@Override
		public void run(){
			// Counter goes up before the progress is shown; with two overlapping posts it reads 1,
			// then 2, the first to finish brings it to 1 without hiding, and the second brings it
			// to 0 and hides the progress.
			mWorker.mCounter.incrementAndGet();
			if(mMessage != null) mMessage.showProgress();
			Map<String, Object> ret = mHttpClient.post(mUrl, mReq);
			if(ret != null){
				mRecvQueue.sendData(EventQueue.Action.RECV, mUrl, mReq, ret, mRetry);
			}else if(mRetry){
				mRecvQueue.sendData(EventQueue.Action.ERROR, mUrl, mReq, null, mRetry);
			}
			if(mWorker.mCounter.decrementAndGet() == 0 && mMessage != null) mMessage.hideProgress();

			// Dropping the references lets the client, the queues and the request data be
			// collected even while the thread object is still reachable.
			mHttpClient = null;
			mRecvQueue = null;
			mMessage = null;
			mWorker = null;
			mUrl = null;
			mReq = null;
		}
	};
	
	static class WorkThread extends Thread{		
		private final HttpClient mHttpClient;
		private HttpGet mHttpGet = null;
		private HttpPost mHttpPost = null;
		private final EventQueue mSendQueue;
		private final EventQueue mRecvQueue;
		private MessageSend mMessage = null;
		private final AtomicInteger mCounter = new AtomicInteger();
		
		public WorkThread(EventQueue send_queue, EventQueue recv_queue, String userAgent){
			this.mHttpClient = new HttpClient(userAgent);
			this.mSendQueue = send_queue;
			this.mRecvQueue = recv_queue;
		}
		
		@SuppressWarnings("unchecked")
		private boolean doSend(final Map<?, ?> data){			
			if(data == null){
				return false;
			}else{
				Integer act = (Integer)data.get("act");
				String url = (String)data.get("url");
				Map<String, Object> req = (Map<String, Object>)data.get("req");
				Boolean retry = (Boolean)data.get("retry");
				
				Thread t = null;
				// act is unboxed and compared with enum ordinals, so the entry must hold the
				// ordinal as an Integer.
				if(act == EventQueue.Action.POST.ordinal()){
					t = new PostThread(mHttpClient, mRecvQueue, mMessage, this, url, req, retry);
				}else if(act == EventQueue.Action.GET.ordinal()){
				}else if(act == EventQueue.Action.EXIT.ordinal()){
					return false;
				}else{
					Log.e("P", "undefined http method");
				}
				
				// Daemon threads do not keep the process alive, and stop does not wait for them.
				if(t != null){t.setDaemon(true); t.start();}
				return true;
			}
		}
		
		@Override
		public void run() {
			boolean isWork = true;
			while(isWork){
				final Map<?, ?> data = mSendQueue.take();
				isWork = doSend(data);
			}
		}
	}; 
	
	public HttpThread(final EventQueue send, final EventQueue recv, String userAgent){
		mSendQueue = send;
		mWorkThread = new WorkThread(send, recv, userAgent);
		mWorkThread.start();
	}
	
	public void stop(){			
		// Clearing first discards pending requests so that the exit marker is the next entry
		// taken; join then waits for the loop to finish.
		mSendQueue.clear();
		mSendQueue.push_exit();
		if(mWorkThread.mHttpGet != null) mWorkThread.mHttpGet.abort();
		if(mWorkThread.mHttpPost != null) mWorkThread.mHttpPost.abort();
		try {
			mWorkThread.join();
		} catch (InterruptedException e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Each PostThread copies mMessage when it is created, so a new handler affects only requests
     * dispatched after this call.
     */
    public void setHandler(final Handler handler){
    	mWorkThread.mMessage = new MessageSend(handler);
    }
}
