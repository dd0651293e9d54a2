/*
 * Builds game requests as maps keyed by short codes and hands them to the send queue, either at
 * once or later through a timer thread. Each request gets the user context under "UC" and is
 * posted to the game server URL; when that URL ends in a slash, the op code is appended to it.
 * Delayed and repeating requests sit in the worker's timer list, which is guarded by locking the
 * list itself. The worker sleeps on that list until the earliest due time or until a new timer is
 * added. A reply carrying "UC" makes recvPacket log in again and resend the request.
 */
package com.solletro.android.pe.net;

import android.util.Log;

import com.solletro.android.pe.entity.UserEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PacketSend
{
	// retry timer
	public static final int RETRY_INTERVAL = 60;
	
	// thread
    private final WorkerThread mWorkerThread;
    private final EventQueue mSendQueue;
	
    // server info
    private final UserEntity mUserEntity = UserEntity.getInstance();
    private String mGameServer = "";
    /**
     * Next backoff delay in seconds for sendGame calls with a negative time; it grows by
     * RETRY_INTERVAL on each such call and resets on any non-negative time.
     */
    private int mRetryTime = RETRY_INTERVAL;
	
    // thread entity
    static class WorkerThread extends Thread
    {
    	private final PacketSend mPacketSend;
    	/**
    	 * Set true by run() and cleared by stop(); the loop checks it once per wake-up.
    	 */
    	private boolean mLoop = false;
    	static class Timer 
    	{
    		Map<String,Object> mRequest;
    		long mTime;
    		long mRepeat;
    		
    		/**
    		 * time and repeat are in seconds; mTime becomes an absolute wall-clock due time in
    		 * milliseconds, and mRepeat is the repeat period, or 0 for a one-shot timer.
    		 */
    		public Timer(Map<String,Object> request, long time, long repeat)
    		{
    			mRequest = request;
    			mTime = System.currentTimeMillis() + 1000 * time;
    			mRepeat = repeat;
    		}
    	}
    	private LinkedList<Timer> mTimerList = new LinkedList<Timer>();
    	
    	public WorkerThread(PacketSend packetSend) 
    	{
    		mPacketSend = packetSend;
    	}

		@Override
		public void run() 
		{
			mLoop = true;
        	while(mLoop)
        	{
        		// sendRequest fires due timers and returns the next absolute wake time; when no
        		// timers remain this is Long.MAX_VALUE, so the wait lasts until addTimer or stop
        		// notifies.
        		long wake = sendRequest();
        		synchronized(mTimerList)
        		{
        			try 
        			{
        				long time = wake - System.currentTimeMillis();
						// This check matters because wait(0) would block until notified instead of
						// returning; a wake time already past skips the wait and rescans at once.
						if (time > 0)
						{
							mTimerList.wait(time);
						}
					} 
        			catch (Exception e) 
					{
						Log.e("P", e.toString());
						e.printStackTrace();
					}
        		}
        	}
		}

		private long sendRequest() 
		{
			long time = Long.MAX_VALUE;
			long now = System.currentTimeMillis();
			LinkedList<Timer> newList = null;
			
			synchronized(mTimerList)
			{
				Iterator<Timer> iter = mTimerList.iterator();
				while(iter.hasNext())
				{
					Timer timer = iter.next();
					// Only timers strictly earlier than now count as due; a timer due exactly now
					// is caught on the next pass.
					if (timer.mTime < now)
					{
						iter.remove();
						// Sent while holding the list lock; one-shot timers are sent with retry
						// on, repeating ones without.
						mPacketSend.sendGame(timer.mRequest, timer.mRepeat == 0, null);
						
						if (timer.mRepeat > 0)
						{
							// Rescheduled timers go into a separate list because adding to
							// mTimerList while iterating it would make the iterator throw
							// ConcurrentModificationException. Example: a repeat of 30 re-arms the
							// request 30 s from now.
							Timer newTimer = new Timer(timer.mRequest, timer.mRepeat, timer.mRepeat);
							if (newList == null)
								newList = new LinkedList<Timer>();
							newList.add(newTimer);
							time = Math.min(time, newTimer.mTime);
						}
					}
					else if (time > timer.mTime)
					{
						time = Math.min(time, timer.mTime);
					}		
				}
				
				if (newList != null)
				{
					mTimerList.addAll(newList);
				}
			}
			
			return Math.max(1, time);
		}
		
		/**
		 * Notifying wakes run(), so a timer due earlier than the current sleep is not missed.
		 */
		public void addTimer(Map<String,Object> request, long time, long repeat)
		{
			Timer timer = new Timer(request, time, repeat);
			synchronized(mTimerList)
			{
				mTimerList.add(timer);
				mTimerList.notifyAll();
			}
		}
    }

    // start the timer worker thread
    public PacketSend(EventQueue sendQueue)
    {
    	mSendQueue = sendQueue;
    	mWorkerThread = new WorkerThread(this);
        mWorkerThread.start();
    }
    
    // stop timer thread
    public void stop() 
    {
    	// The worker notices mLoop only after waking; notify() ends its wait on the list, and the
    	// while check then exits without another pass.
    	mWorkerThread.mLoop = false;
        synchronized(mWorkerThread.mTimerList)
        {
        	try {
        		mWorkerThread.mTimerList.notify();
			} catch (Exception e) {
				Log.e("P", e.toString());
        		e.printStackTrace();
			}
        }
    }

    // clear all pending requests
    public void clear() 
    {
    	// Drops every pending delayed or repeating request; the worker keeps running and simply
    	// finds nothing due.
    	synchronized(mWorkerThread.mTimerList)
    	{
    		mWorkerThread.mTimerList.clear();
    	}
    }
    
    // set game server
    public void setGameServer(String gameServer)
    {
    	mGameServer = gameServer;
    }

    // recv packet
    public boolean recvPacket(Map<String,Object> request, Map<String,Object> response)
    {
    	// A response containing "UC" is treated as needing a new login: a login is sent first,
    	// then the same request is resent with the current user context, unless its op is HS, REG,
    	// QE or BIND. The request must hold a String "OP".
    	if (response.containsKey("UC"))
    	{
    		sendLogin();
    		
    		String op = (String)request.get("OP");
    		if (!op.equals("HS") && !op.equals("REG") && !op.equals("QE") && !op.equals("BIND"))
    		{
    			request.put("UC", mUserEntity.mUserContext);
    			sendGame(request, true, null);
    		}
    		
    		return true;
    	}

    	return false;
    }
    
    // send game data
    public void sendGame(Map<String,Object> req, boolean retry, String protocol)
    {
    	String op = (String)req.get("OP");
    	// protocol replaces every "http" in the server URL. Example: with a server URL ending in
    	// "/" and OP "QC", the request is posted to that URL plus "QC".
    	String url = mGameServer;
    	if (protocol != null)
    	{
    		url = url.replaceAll("http", protocol);
    	}
    	if (url.length() > 0 && url.charAt(url.length() - 1) == '/')
    	{
    		url += op;
    	}
    	
    	try {
			// A failure to add the user context is ignored, so the request still goes out.
			req.put("UC", mUserEntity.mUserContext);
		} catch (Exception e) {
			// do nothing
		}
    	mSendQueue.sendData(EventQueue.Action.POST, url, req, retry);
    }
    
    // send game data with delay
    public void sendGame(Map<String,Object> req, long time, long repeat)
    {
    	// time and repeat are in seconds. When both are zero, the request is sent now with retry
    	// on. A negative time uses the backoff: 60 s, then 120, then 180, as long as calls keep
    	// passing negative times.
    	if (time == 0 && repeat == 0)
        {
        	sendGame(req, true, null);
        }
        else
        {
        	if (time < 0)
        	{
        		time = mRetryTime;
        		mRetryTime += RETRY_INTERVAL;
        	}
        	else
        	{
        		mRetryTime = RETRY_INTERVAL;
        	}
        	
        	try {
				req.put("UC", mUserEntity.mUserContext);
			} catch (Exception e) {
				// do nothing
			}
    		// Five extra seconds are added to every delay, so the first backoff fires about 65 s
    		// later.
    		mWorkerThread.addTimer(req, time + 5, repeat);
        }
    }
    
    // send hand shake
    public void sendHandShake()
    {
    	Map<String,Object> send = new HashMap<String,Object>();
    	send.put("OP", "HS");
    	sendGame(send, false, null);
    }
    
    // send login request
    public void sendLogin()
    {
    	Map<String,Object> send = new HashMap<String,Object>();
    	send.put("OP", "IN");
    	send.put("UC", mUserEntity.mUserContext);
    	Locale locale = Locale.getDefault();
    	send.put("L", locale.getLanguage());
    	send.put("C", locale.getCountry());
		// Requires a user context of at least two characters; the code of its second character is
		// passed to Cryptography.EncryptString along with the GUID.
		send.put("I", Cryptography.EncryptString(mUserEntity.getGUID(), Math.abs(mUserEntity.mUserContext.charAt(1))));
		send.put("V", mUserEntity.mVersionCode);
    	send.put("N", mUserEntity.mVersionName);
    	sendGame(send, true, null);
    }

    // query map tiles around the position that were not around the last one
    public void sendPos(int x, int y, int lastx, int lasty)
    {
    	Map<String,Object> send = new HashMap<String,Object>();
    	List<Object> dat = new ArrayList<Object>();
    	send.put("OP", "QM");
    	for (int j = -1; j <= 1; j ++)
    	{
    		for (int i = -1; i <= 1; i ++)
    		{
    			int tmpx = x + i;
    			int tmpy = y + j;
    			boolean found = false;
    			for (int n = -1; n <= 1; n ++)
		    	{
		    		for (int m = -1; m <= 1; m ++)
		    		{
		    			if (tmpx == lastx + m &&
		    				tmpy == lasty + n)
		    			{
		    				found = true;
		    				// Leaves only the inner loop; the outer loop keeps checking, which
		    				// changes nothing once found is true.
		    				break;
		    			}
		    		}
		    	}
		    	
		    	// Example: moving from (4,5) to (5,5) queries only (6,4), (6,5) and (6,6), the
		    	// column not in the old 3x3 block; tiles with a negative coordinate are skipped.
		    	if (!found && tmpx >= 0 && tmpy >= 0)
		    	{
		    		Map<String,Integer> pt = new HashMap<String,Integer>();
		    		pt.put("X", tmpx);
		    		pt.put("Y", tmpy);
		    		pt.put("TS", 0);
		    		dat.add(pt);
		    	}
    		}
    	}
    	send.put("PT", dat);
    	sendGame(send, false, null);
	}
	
	// query city
	public void getCity(long cid, long time)
	{
		// AUTO defaults to 1; pass null to the three-argument form to leave it out.
		getCity(cid, time, 1);
	}

	// query city with optional auto flag
	public void getCity(long cid, long time, Integer autoMode)
	{
		Map<String,Object> send = new HashMap<String,Object>();
		send.put("OP", "QC");
		send.put("CID", cid);
		if (autoMode != null)
		{
			send.put("AUTO", autoMode);
		}
		// Goes through the delayed path, so a time of 0 sends at once and a negative time uses the
		// backoff.
		sendGame(send, time, 0);
	}
	
    // query fight data
    public void getFight(long time)
    {
    	Map<String,Object> send = new HashMap<String,Object>();
    	send.put("OP", "QF");
    	sendGame(send, time, 0);
    }
	
    // query tech data
    public void getTech(long time)
    {
    	Map<String,Object> send = new HashMap<String,Object>();
    	send.put("OP", "QT");
    	// Same scheduling rules as getCity and getFight; only the op code differs.
    	sendGame(send, time, 0);
    }
}
