/*
 * Routes events by integer id to registered listeners and always calls them on the main thread.
 * Registration is synchronized, and sending either delivers directly or posts to a Handler on the
 * main looper.
 */
package com.alnoVo.DanMuKu.Main;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/** Events between the floating pages by numeric id (1010 login changed, ...), delivered on the main thread. */
public class EventManager {
    private static EventManager instance;

    /**
     * Listener lists per id; register skips a listener already in the list, so each object is
     * called once per event.
     */
    private final SparseArray<List<EventListener>> listeners = new SparseArray<List<EventListener>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public synchronized void register(int id, EventListener listener) {
        List<EventListener> list = listeners.get(id);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(id, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregister(int id, EventListener listener) {
        List<EventListener> list = listeners.get(id);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void sendEvent(final int id, final Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread, delivery finishes before sendEvent returns; from other threads
            // it happens later, and a listener unregistered in the meantime is not called.
            deliver(id, args);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(id, args);
                }
            });
        }
    }

    private void deliver(int id, Object[] args) {
        List<EventListener> copy;
        synchronized (this) {
            List<EventListener> list = listeners.get(id);
            if (list == null) {
                return;
            }
            // A copy taken under the lock lets a listener register or unregister inside onEvent
            // without disturbing the loop, and the lock is not held while listeners run.
            copy = new ArrayList<EventListener>(list);
        }
        for (EventListener listener : copy) {
            listener.onEvent(id, args);
        }
    }
}
