/*
 * Switches between a normal list and a drag mode through the static FLAG, which every instance
 * reads. In drag mode it takes all touches itself. The row under the first touch is remembered and
 * slides with the finger by translation only. On release the row is reset and its move is handed
 * to DragListAdapter.move, so the adapter must be a DragListAdapter.
 */
package com.dorlalia.boiler.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place while FLAG is true. The dragged row follows the
 * finger; on release the adapter moves it to the row under the finger.
 */
public class DragListView extends ListView {
    public static boolean FLAG;

    private int dragPosition = INVALID_POSITION;
    private View dragView;
    private float downY;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (FLAG) {
            // Intercepting keeps the child rows from getting taps while dragging is on.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!FLAG) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            dragPosition = pointToPosition((int) ev.getX(), y);
            // A touch on no row gives INVALID_POSITION, no child is found, and the gesture does
            // nothing.
            dragView = getChildAt(dragPosition - getFirstVisiblePosition());
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragView != null) {
                dragView.setTranslationY(ev.getY() - downY);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragView != null) {
                dragView.setTranslationY(0);
                int dropPosition = pointToPosition((int) ev.getX(), y);
                if (dropPosition == INVALID_POSITION) {
                    // A drop outside every row goes to the first row when it is above the list,
                    // and to the last row otherwise.
                    dropPosition = y < 0 ? 0 : getCount() - 1;
                }
                // A cancelled gesture only snaps the row back.
                if (ev.getAction() == MotionEvent.ACTION_UP && dropPosition != dragPosition) {
                    ((DragListAdapter) getAdapter()).move(dragPosition, dropPosition);
                }
            }
            dragView = null;
            dragPosition = INVALID_POSITION;
            break;
        }
        return true;
    }
}
