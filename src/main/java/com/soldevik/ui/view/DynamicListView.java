package com.soldevik.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose items are reordered by dragging: a long press picks an item up, moving the finger
 * swaps it with its neighbours one step at a time, lifting the finger puts it down. The swaps go to
 * the OnSwapElementsListener in adapter positions (header views not counted).
 */
public class DynamicListView extends ListView {

    public interface OnSwapElementsListener {
        void onSwapStarted();

        void onSwapElements(int indexA, int indexB);

        void onSwapFinished();
    }

    private static final int NO_DRAG = -1;

    private OnSwapElementsListener onSwapElementsListener;
    private int startPosition = NO_DRAG;
    private int dragPosition = NO_DRAG;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - getHeaderViewsCount();
                if (onSwapElementsListener == null || index < 0 || index >= getItemsCount()) {
                    return false;
                }
                startPosition = index;
                dragPosition = index;
                onSwapElementsListener.onSwapStarted();
                // A swap of the item with itself marks where the drag starts.
                onSwapElementsListener.onSwapElements(index, index);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    public void setOnSwapElementsListener(OnSwapElementsListener onSwapElementsListener) {
        this.onSwapElementsListener = onSwapElementsListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragPosition != NO_DRAG || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == NO_DRAG) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTo((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startPosition = NO_DRAG;
                dragPosition = NO_DRAG;
                onSwapElementsListener.onSwapFinished();
                // The list's own touch handling ends with the drag.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                break;
            default:
                break;
        }
        return true;
    }

    private void dragTo(int x, int y) {
        int position = pointToPosition(x, y);
        if (position != INVALID_POSITION) {
            int target = Math.max(0, Math.min(position - getHeaderViewsCount(), getItemsCount() - 1));
            while (dragPosition != target) {
                int next = dragPosition + (target > dragPosition ? 1 : -1);
                onSwapElementsListener.onSwapElements(dragPosition, next);
                dragPosition = next;
                if (dragPosition == startPosition) {
                    // Back at the start: the drag goes on as if it began here.
                    onSwapElementsListener.onSwapElements(startPosition, startPosition);
                }
            }
            invalidateViews();
        }
        // Near the top or bottom edge the list scrolls, so items beyond the screen can be reached.
        int edge = getHeight() / 8;
        if (y < edge) {
            smoothScrollBy(-edge, 0);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge, 0);
        }
    }

    private int getItemsCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }
}
