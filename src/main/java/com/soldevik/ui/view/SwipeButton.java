/*
 * A button that opens or closes one target in a ContentLayout, either by a tap or by a vertical
 * drag. When the target is closed and the finger moves farther than the touch slop from where it
 * went down, this event and every later one in the gesture go to the layout in its coordinates,
 * the first as a down event. The target id and the open and closed labels come from XML
 * attributes. setContentLayout must be called before touches arrive, since touch handling uses the
 * layout without a null check. The label and the activated state follow the layout's callbacks.
 */
package com.soldevik.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.soldevik.R;

public class SwipeButton extends Button
        implements ContentLayout.OnContentLayoutListener {

    protected static final String TAG = "SwipeButton";

    /**
     * True from the slop crossing until the up event; while true, every event is forwarded to the
     * layout.
     */
    private boolean dragging = false;
    /**
     * Y of the down event, in this button's coordinates, used for the slop test.
     */
    private float motionY;

    /**
     * Reused buffer for the layout's screen position.
     */
    private int[] location = new int[2];

    private OnSwipeButtonListener onSwipeButtonListener;
    private String textOpen;
    private String textClose;

    /**
     * Read from the layout on down and up; decides whether a move may start a swipe and whether a
     * tap opens or closes.
     */
    private boolean closed = true;
    private ContentLayout contentLayout;
    private int touchSlop;
    /**
     * 0 when the attribute is missing, in which case all touches are ignored.
     */
    private int targetResId;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeButton, defStyle, 0);
            targetResId = a.getResourceId(0, 0);
            textOpen = a.getString(1);
            textClose = a.getString(2);
            a.recycle();
        }
        // Starts with the closed label, which is null when no attributes were given.
        setText(textClose);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ignore event if target resource id is not set or SwipeButton is disabled
        if (targetResId == 0 || !isEnabled()) {
            // Returning false on the down event means this button gets no later events of that
            // gesture.
            return false;
        }

        int action = event.getActionMasked();

        // transfer MotionEvent to ContentLayout if SwipeButton is already in drag mode
        if (dragging || action == MotionEvent.ACTION_CANCEL) {
            transwerMotionEvent(event, false);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                motionY = event.getY();
                dragging = false;
                closed = contentLayout.isClosed(targetResId);
                setPressed(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                closed = contentLayout.isClosed(targetResId);
                // Counts as a tap only when no drag started and the finger lifts inside the
                // button.
                if (!dragging && hit(event)) {
                    handleClick();
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a closed target can be opened by a swipe; once dragging, moves are
                // forwarded at the top of the method.
                if (closed && !dragging) {
                    if (startSwipeIfNeeded(event.getY())) {
                        // The move that crosses the slop is sent as a down event, so the layout's
                        // gesture starts there.
                        transwerMotionEvent(event, true);
                    }
                }
                break;
        }
        return true;
    }

    private boolean hit(MotionEvent ev) {
        // Uses local coordinates; points on the edges do not count.
        return 0 < ev.getX() &&
                ev.getX() < getWidth() &&
                0 < ev.getY() &&
                ev.getY() < getHeight();
    }

    private void handleClick() {
        if (closed) {
            // Opening changes the label at once; closing changes it through the onContentClosed
            // callback.
            contentLayout.open(targetResId);
            setText(textOpen);
            closed = false;
        } else {
            contentLayout.close();
        }
    }

    private void transwerMotionEvent(MotionEvent event, boolean asDown) {
        contentLayout.getLocationOnScreen(location);
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (asDown) {
            action = event.getAction();
            event.setAction(MotionEvent.ACTION_DOWN);
        }
        // Screen position minus the layout's screen position gives layout-local coordinates; for
        // example, raw x 500 with the layout at x 100 becomes 400.
        event.setLocation(event.getRawX() - location[0], event.getRawY() - location[1]);
        contentLayout.processTransferredTouchEvent(event);
        // Restores the event, since the switch in onTouchEvent reads it again afterwards.
        event.setLocation(x, y);
        if (asDown) {
            event.setAction(action);
        }
    }

    private boolean startSwipeIfNeeded(float y) {
        boolean result;

        // check to see if the drag is greater than our min
        if (Math.abs(motionY - y) > touchSlop) {

            // we're a go!
            getParent().requestDisallowInterceptTouchEvent(true);

            // The parent has been asked not to intercept, so the rest of the gesture stays here
            // and is forwarded.
            dragging = true;
            setText(textOpen);
            contentLayout.startSwipe(targetResId);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    private void notifyClickOrSwipe() {
    }

    public void setContentLayout(ContentLayout contentLayout) {
        this.contentLayout = contentLayout;
        // Registers for the layout's open, close and position callbacks.
        contentLayout.addOnContentLayoutListener(this);
    }

    public void setOnSwipeListener(OnSwipeButtonListener onSwipeButtonListener) {
        this.onSwipeButtonListener = onSwipeButtonListener;
    }

    @Override
    public void onContentClosed() {
        // Any close resets the label, whichever target was open.
        setText(textClose);
        setActivated(false);
    }

    @Override
    public void onContentOpened(int targetResId) {
        if (targetResId == this.targetResId) {
            setActivated(true);
        }
    }

    @Override
    public void onContentPositionChanged(float phase) {

    }

    public int getTargetResId() {
        return targetResId;
    }

    public interface OnSwipeButtonListener {
        void onSwipeButtonClickOrSwipe(SwipeButton swipeButton);
    }

}
