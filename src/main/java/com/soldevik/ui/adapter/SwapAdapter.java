package com.soldevik.ui.adapter;

import android.widget.ListAdapter;

/**
 * Extra methods for adapter. Used for swapping adapter items
 * 
 * 
 */

public interface SwapAdapter<T> extends ListAdapter {

	/**
	 * Exchanges the items at the two given adapter positions.
	 */
	void swapElements(int startPosition, int endPosition);

	void addElement(T element);

	void swapStarted();

	void swapFinished();

}
