/*
 * Watches a RecyclerView's scrolling and calls a PrefetchListener once the last visible row is
 * within five items of the list's end.
 */
package com.miveria.app.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class ScrollPrefetcher extends RecyclerView.OnScrollListener {
    public static final int PREFETCH_POINT = 5;

    private final RecyclerView mRecyclerView;
    private PrefetchListener mPrefetchListener;

    public interface PrefetchListener {

        public void onPrefetch();
    }

    public ScrollPrefetcher(RecyclerView view, PrefetchListener prefetchListener) {
        mRecyclerView = view;
        mPrefetchListener = prefetchListener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (mRecyclerView != null) {
            // The cast requires a LinearLayoutManager; any other layout manager fails here.
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView
                    .getLayoutManager();
            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItems = layoutManager.findLastVisibleItemPosition();

            // With 40 items and row 35 last visible, 40 - 35 = 5 triggers the callback, and it
            // fires again on every scroll event while inside that zone.
            if (totalItemCount - lastVisibleItems <= PREFETCH_POINT) {
                if (mPrefetchListener != null) {
                    mPrefetchListener.onPrefetch();
                }
            }
        }
        // Runs after the check, whatever it decided.
        super.onScrolled(recyclerView, dx, dy);
    }
}
