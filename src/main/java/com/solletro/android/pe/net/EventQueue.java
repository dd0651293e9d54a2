/*
 * Passes network events between threads as maps in an unbounded blocking queue: sendData builds a
 * map with keys act (the Action ordinal), url, req, res and retry and queues it unless an equal
 * map is already waiting, take blocks until an event is available, and push_exit queues an EXIT
 * event.
 */
package com.solletro.android.pe.net;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class EventQueue {

	public static enum Action {
		POST, GET, RECV, ERROR, EXIT
	}

	private LinkedBlockingQueue<Map<String, Object>> mQueue = new LinkedBlockingQueue<Map<String, Object>>();

	public void put(Map<String, Object> node) {
		try {
			mQueue.put(node);
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * If the wait is interrupted, the exception is logged and null is returned, so callers must
	 * handle null.
	 */
	public Map<String, Object> take() {
		Map<String, Object> node = null;
		try {
			node = mQueue.take();
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		return node;
	}

	public void clear() {
		mQueue.clear();
	}

	public int size() {
		return mQueue.size();
	}

	public void push_exit() {
		sendData(EventQueue.Action.EXIT, "", null, false);
	}

	public void sendData(Action method, String url, Map<String, Object> request,
			boolean retry) {
		sendData(method, url, request, null, retry);
	}

	public void sendData(Action method, String url, Map<String, Object> request,
			Map<String, Object> response, boolean retry) {

		Map<String, Object> node = new HashMap<String, Object>();
		boolean found = false;
		try {
			node.put("act", method.ordinal());
			node.put("url", url);
			node.put("req", request);
			node.put("res", response);
			node.put("retry", retry);

			// Skip events already waiting in the queue
			synchronized (mQueue) {
				for (Map<?, ?> n : mQueue) {
					if (node.equals(n)) {
						found = true;
						break;
					}
				}
			}

			if (!found) {
				mQueue.put(node);
			}
		} catch (Exception e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}

	}

}
