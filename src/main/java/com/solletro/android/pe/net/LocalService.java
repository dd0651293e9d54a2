/*
 * A service running in the clients' own process that wires two queues together. PacketSend writes
 * requests into the send queue, HttpThread turns them into HTTP calls whose replies go into the
 * receive queue, and MainThread works with PacketRecv on that side. Clients bind through
 * LocalBinder and call the public methods directly. Destroying the service stops the threads and
 * then ends the whole process.
 */
package com.solletro.android.pe.net;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solletro.android.pe.R;

import java.util.Map;

public class LocalService extends Service {
    private NotificationManager mNM;
    private EventQueue mSendQueue = new EventQueue();
    private EventQueue mRecvQueue = new EventQueue();
    private MainThread mMainThread;
    private HttpThread mHttpThread;
    private PacketRecv mPacketRecv;
    public PacketSend mPacketSend;

    public void setGameServer(String url){
    	mPacketSend.setGameServer(url);
    }
    
	public void sendHandShake(){
		mPacketSend.sendHandShake();
	}
    
    /**
     * Passes fixed extra arguments of false and null.
     */
    public void sendGame(Map<String, Object> req){
    	mPacketSend.sendGame(req, false, null);
    }
    
	/**
	 * Returns an empty string if the package lookup throws.
	 */
	public static String getVersionName(Context context, Class<?> cls){
		String ver = "" ;
	    try {
	        ComponentName comp = new ComponentName(context, cls);
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        ver = pinfo.versionName;
	    } catch (Exception e) {
	    	Log.e("P", e.toString());
	    	e.printStackTrace();
	    }
	    return ver;
	}

    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // PacketSend is created first because PacketRecv and MainThread both take it.
        mPacketSend = new PacketSend(mSendQueue);
        mPacketRecv = new PacketRecv(mRecvQueue, this, mPacketSend);
        // The version name is used as the HTTP user agent.
        mHttpThread = new HttpThread(mSendQueue, mRecvQueue, LocalService.getVersionName(this, this.getClass()));
        mMainThread = new MainThread(this, mSendQueue, mRecvQueue, mPacketSend, mPacketRecv);
    }

    @Override
    public void onDestroy() {
    	// Stops the main thread, then the HTTP dispatch loop, then PacketSend.
    	mMainThread.stop();
    	mHttpThread.stop();
    	mPacketSend.stop();

    	// Cancel the persistent notification.
        mNM.cancel(R.string.local_service_started);

        // Ends the whole process, which also kills any daemon request threads still running.
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public LocalService getService() {
            return LocalService.this;
        }
    }

    /**
     * Synchronized so that two concurrent callers cannot leave the main thread and the HTTP thread
     * with different handlers.
     */
    synchronized public void setHandler(Handler handler){
    	mMainThread.setHandler(handler);
    	mHttpThread.setHandler(handler);
    }
}
