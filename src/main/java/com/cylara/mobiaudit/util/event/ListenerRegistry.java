/*
 * Adds and removes listeners, keyed by any object, in a map its creator supplies and keeps, so the
 * creator sees every change.
 */
package com.cylara.mobiaudit.util.event;

import java.util.HashMap;

public class ListenerRegistry<T> {
    private final HashMap<Object, Listener<T>> listeners;

    public ListenerRegistry(HashMap<Object, Listener<T>> listeners) {
        this.listeners = listeners;
    }

    public void remove(Object object) {
        listeners.remove(object);
    }

    /**
     * Adding under a key already present replaces that key's listener.
     */
    public void add(Object object, Listener<T> listener) {
        listeners.put(object, listener);
    }
}
