/*
 * A one-method callback that carries a single result; JSonManager passes whether parsing
 * succeeded.
 */
package com.jieli.stream.dv.xcam.util.json.listener;

public interface OnCompletedListener<T> {
    void onCompleted(T state);
}
