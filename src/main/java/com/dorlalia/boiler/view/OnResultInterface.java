/*
 * Implemented by the list's owner; DragListAdapter.move calls it with its own reordered list, not
 * a copy.
 */
package com.dorlalia.boiler.view;

import java.util.ArrayList;
import java.util.Map;

/** Receives the device rows in their new order after a drag in DragListView. */
public interface OnResultInterface {
    void saveResult(ArrayList<Map<String, Object>> devicelistItems);
}
