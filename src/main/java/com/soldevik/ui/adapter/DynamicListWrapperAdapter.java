/*
 * Presents a SwapAdapter's items in a temporarily reordered view while a drag is in progress,
 * without changing the inner adapter until the drag ends. swapElements keeps a permutation array
 * from displayed position to inner position, plus the drag's start and current end. getItem,
 * getItemId and getView read through that array. swapFinished then replays the net move on the
 * inner adapter as a chain of adjacent swaps, clears the array and notifies. Count and observers
 * pass straight through to the inner adapter.
 */
package com.soldevik.ui.adapter;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

@SuppressLint("LongLogTag")
public class DynamicListWrapperAdapter<T> extends BaseAdapter implements SwapAdapter<T> {
    private static final String TAG = DynamicListWrapperAdapter.class.getSimpleName();

    /**
     * Null outside a drag. While set, index i holds the inner position shown at displayed position
     * i, and its length is the count when the drag began.
     */
    private SwapAdapter<T> swapAdapter;
    private int[] swapPositions;
    /**
     * Start and current end of the drag; swapFinished moves the item between these two positions.
     */
    private int swapPosition1;
    private int swapPosition2;
    /**
     * Set only by the later swapElements calls. swapFinished uses it to decide whether to exchange
     * the two ends before replaying.
     */
    private boolean swapFromPosition1ToPosition2;

    private DataSetObserver observer = new DataSetObserver() {

        public void onChanged() {
            notifyDataSetChanged();
        }

        public void onInvalidated() {
            notifyDataSetInvalidated();
        }

    };

    public DynamicListWrapperAdapter(SwapAdapter<T> swapAdapter) {
        this.swapAdapter = swapAdapter;
    }

    @Override
    public int getCount() {
        return swapAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        position = getFakePosition(position);
        return swapAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        position = getFakePosition(position);
        return swapAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        position = getFakePosition(position);
        return swapAdapter.getView(position, convertView, parent);
    }

    @Override
    public void addElement(T element) {
        swapAdapter.addElement(element);
    }

    /**
     * The permutation array is built lazily by the first swapElements call instead.
     */
    @Override
    public void swapStarted() {
        // no-op
    }

    @Override
    public void swapElements(int position1, int position2) {
        // The first call of a drag records both ends, builds an identity map, sized to the
        // count at this moment, and applies the first swap to it.
        if (swapPositions == null) {
            swapPosition1 = position1;
            swapPosition2 = position2;
            swapPositions = new int[getCount()];
            for (int i = 0; i < swapPositions.length; ++i) {
                swapPositions[i] = i;
            }
            int temp = swapPositions[position1];
            swapPositions[position1] = swapPositions[position2];
            swapPositions[position2] = temp;
        } else {
            // A later call is matched against the recorded ends. A position2 equal to the start
            // moves the start to position1, and a position1 equal to the end moves the end to
            // position2. Anything else leaves both ends unchanged while the array is still swapped
            // below.
            if (swapPosition1 == position2) {
                // swap back to first position
                swapPosition1 = position1;
                swapFromPosition1ToPosition2 = false;
            } else if (swapPosition2 == position1) {
                // swap to next position
                swapPosition2 = position2;
                swapFromPosition1ToPosition2 = true;
            } else {
                String s = "Unexpected indexes: " +
                        "swapPosition1 " + swapPosition1 + " | " +
                        "swapPosition2 " + swapPosition2 + " | " +
                        "position1 " + position1 + " | " +
                        "position2 " + position2;
            }

            // swap positions
            int temp = swapPositions[position1];
            swapPositions[position1] = swapPositions[position2];
            swapPositions[position2] = temp;

            // Example: swaps (2,3) then (3,2) set the start to 3, equal to the end, so the map
            // goes back to null and displayed positions match inner ones again.
            if (swapPosition1 == swapPosition2) {
                // the item still on the first position
                // we can disable swap until next attempt to move
                swapPositions = null;
            }
        }
    }

    @Override
    public void swapFinished() {
        if (swapPositions != null) {
            // list really changed its position
            // we have to save swap to the inner adapter

            if (!swapFromPosition1ToPosition2) {
                // swap positions allowing to swap from position2 to position1
                int temp = swapPosition1;
                swapPosition1 = swapPosition2;
                swapPosition2 = temp;
            }

            // Example: start 2 and end 4 give step 1 and inner swaps (2,3) then (3,4), carrying
            // the item at 2 down to 4. Start 4 and end 1 give step -1 and swaps (4,3), (3,2),
            // (2,1).
            int step = (int) Math.signum(swapPosition2 - swapPosition1);
            for (int i = swapPosition1; i != swapPosition2; i += step) {
                swapAdapter.swapElements(i, i + step);
            }

            // Cleared before notifying so the refresh reads inner positions directly; otherwise
            // the already moved inner items would be permuted a second time.
            swapPositions = null;

            notifyDataSetChanged();
        }
    }

    private int getFakePosition(int position) {
        int fakePosition = position;

        if (swapPositions != null) {
            // Precondition: position is below the count captured when the drag began.
            fakePosition = swapPositions[position];
        }

        return fakePosition;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are registered on both adapters, so changes announced by the inner adapter
        // reach the list directly, as does this adapter's own notification after a drag.
        super.registerDataSetObserver(observer);
        swapAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        swapAdapter.unregisterDataSetObserver(observer);
    }

}
