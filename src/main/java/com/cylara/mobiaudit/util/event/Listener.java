/*
 * Single-method callback that receives one event of type T.
 */
package com.cylara.mobiaudit.util.event;

public interface Listener<T> {
    void onEvent(T event);
}
