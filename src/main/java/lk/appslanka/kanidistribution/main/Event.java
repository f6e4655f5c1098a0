/*
 * Routes badge updates to listeners by event name. Each name maps to at most one listener, and
 * doEvent passes the counts and visibility to it.
 */
package lk.appslanka.kanidistribution.main;

import java.util.HashMap;
import java.util.Map;

public class Event {

    private Map<String, OnEventListener> observers = new HashMap<>();

    public void addEventListener(String eventName, OnEventListener listener) {
        // Registering a second listener under the same name replaces the first.
        observers.put(eventName, listener);
    }

    public void doEvent(String eventName, int res, int total, boolean visible) {
        if(observers != null && observers.get(eventName) != null)
            observers.get(eventName).onUpdateBadge(res, total, visible);
    }
    public void removeAllEventListener() {
        observers.clear();
    }

}
