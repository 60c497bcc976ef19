/*
 * Broadcasts events to the listeners added through its registry; both share one map, so registry
 * changes apply to the next dispatch.
 */
package com.cylara.mobiaudit.util.event;

import java.util.HashMap;

public class ObservableValue<T> {


    private HashMap<Object, Listener<T>> listeners = null;

    public ObservableValue() {
        listeners = new HashMap<Object, Listener<T>>();
        registry = new ListenerRegistry<T>(listeners);
    }

    private final ListenerRegistry registry;

    public ListenerRegistry getRegistry() {
        return registry;
    }

    /**
     * Calls each listener once, in HashMap iteration order, which is not the order they were
     * added.
     */
    public void dispatch(T event){
        for (Listener<T> listener : listeners.values())
            listener.onEvent(event);
    }
}
