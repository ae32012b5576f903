/*
 * Receives the tapped button's index, counted from 0 in the names array.
 */
package com.dorlalia.boiler.view;

/** Told which device button SyncHorizontalScrollView selected. */
public interface OnCallbackInterface {
    void callRefresh(int index);
}
