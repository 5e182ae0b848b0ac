/*
 * Keeps one shared registry that maps action strings to lists of EventListener objects and
 * delivers events to them on the Android main thread. addEventListener registers a listener under
 * an action and skips duplicates by equals. removeEvent either clears one action or strips a
 * listener from every action. sendEvent stamps the parameter map with the action under the key
 * "action" and posts one Runnable per listener to a Handler bound to the main looper, so onEvent
 * runs later, not on the caller's thread.
 */
package com.velsabex.protocol.event;

import android.content.Context;
import android.os.Handler;

import com.velsabex.protocol.socket.SocketActionListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class EventManager {
	private Hashtable<String, Vector<EventListener>> eventMap = new Hashtable<String, Vector<EventListener>>();
	private static EventManager eventManager;
	private Context context;
	private Handler mainHandler;

	private EventManager(Context context) {
		this.context = context;
		mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Lazy singleton: the context from the first call is kept, and later arguments are ignored.
	 */
	public static EventManager getEventManager(Context context) {
		if (eventManager == null)
			eventManager = new EventManager(context);
		return eventManager;
	}

	public Context getContext() {
		return context;
	}

	public synchronized void addEventListener(String action, EventListener listener) {
		if (listener != null) {
			if (!eventMap.containsKey(action)) {
				eventMap.put(action, new Vector<EventListener>());
			}

			// A listener already equal to one in this action's list is not stored a second time.
			Iterator<EventListener> itr = eventMap.get(action).iterator();
			while (itr.hasNext()) {
				if (listener.equals(itr.next())) {
					return;
				}
			}

			eventMap.get(action).add(listener);
		}
	}

	public synchronized void removeEvent(String action) {
		if (eventMap.containsKey(action))
			eventMap.get(action).clear();
	}

	public boolean haveCommanded(String action) {
		if (eventMap.containsKey(action)) {
			return eventMap.get(action).size() > 0;
		} else {
			return false;
		}
	}

	public synchronized boolean hasListener(EventListener listener) {
		if (listener != null) {
			Iterator<String> itrKey = eventMap.keySet().iterator();
			while (itrKey.hasNext()) {
				String action = itrKey.next();
				Iterator<EventListener> itr = eventMap.get(action).iterator();
				while (itr.hasNext()) {
					if (listener.equals(itr.next())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Rebuilds each action's list without the listener; cacheList is shared across actions, so it
	 * must be cleared after each copy.
	 */
	public synchronized void removeEvent(EventListener listener) {
		if (listener != null) {
			Iterator<String> itrKey = eventMap.keySet().iterator();
			Vector<EventListener> cacheList = new Vector<EventListener>();

			while (itrKey.hasNext()) {
				String action = itrKey.next();
				Vector<EventListener> actionList = eventMap.get(action);
				Iterator<EventListener> itr = actionList.iterator();

				while (itr.hasNext()) {
					EventListener l = itr.next();
					if (!listener.equals((l))) {
						cacheList.add(l);
					}
				}

				actionList.clear();
				actionList.addAll(cacheList);
				cacheList.clear();

			}
		}
	}

	public void sendEvent(String action, Object... args) {
		if (args == null || args.length == 0) {
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		// Arguments are read as alternating key/value pairs, e.g. ("id", 5, "name", "x") gives
		// {id=5, name=x}, and each even-index item must be a String; no arguments at all means no
		// event is sent.
		for (int i = 0; i < args.length; i = i + 2) {
			params.put((String) args[i], args[i + 1]);
		}
		sendEvent(action, params);

	}

	public synchronized void sendEvent(final String action, final Map<String, Object> params) {
		// The caller's map is changed in place and then shared by every posted runnable.
		params.put("action", action);
		if (eventMap.containsKey(action)) {
			Iterator<EventListener> itr = eventMap.get(action).iterator();

			while (itr != null && itr.hasNext()) {
				EventListener listener = itr.next();
				if (listener instanceof SocketActionListener && !((SocketActionListener) listener).keepListener()) {
					// A SocketActionListener whose keepListener() is false leaves the list here
					// but is still posted below, so it gets this one event only.
					itr.remove();
				}
				if (listener != null) {
					final EventListener postListener = listener;
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							postListener.onEvent(params);
						}
					});
				}

			}
		}
	}

}
