/*
 * Abstract AsyncTaskLoader base for greenDAO LazyLists of Submission. It caches the last delivered
 * list and closes any list it no longer holds, whether that list was replaced, canceled or left
 * behind by a reset. Subclasses supply loadInBackground and read pageCount.
 */
package com.soldevik.ui.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.soldevik.dao.Submission;

import de.greenrobot.dao.query.LazyList;

public abstract class SubmissionLazyListLoader extends AsyncTaskLoader<LazyList<Submission>> {

    private LazyList<Submission> lazyList;
    protected int pageCount;

    public SubmissionLazyListLoader(Context context, int pageCount) {
        super(context);
        this.pageCount = pageCount;
    }

    /**
     * Changing the page count does not start a load; the new value is used by the next load.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is handed over at once. A new load runs only when the content has changed
        // or nothing is cached yet.
        if (lazyList != null) {
            deliverResult(lazyList);
        }
        if (takeContentChanged() || lazyList == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(LazyList<Submission> list) {
        // A result that arrives after reset has no consumer, so it is closed to release it.
        if (isReset()) {
            if (list != null) {
                list.close();
            }
            return;
        }
        LazyList<Submission> oldApps = lazyList;
        lazyList = list;

        if (isStarted()) {
            super.deliverResult(list);
        }
        // The old list is closed only after the new one is delivered, so the consumer never holds
        // a closed list. The identity check keeps the list from being closed when the cached list
        // is delivered again by onStartLoading.
        if (oldApps != null && oldApps != list && !oldApps.isClosed()) {
            oldApps.close();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(LazyList<Submission> list) {
        // A canceled load's list is never delivered, so it is closed here.
        if (list != null && !list.isClosed()) {
            list.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (lazyList != null && !lazyList.isClosed()) {
            lazyList.close();
        }
        lazyList = null;
    }
}
