/*
 * Pages a list on demand. onScroll calls the listener's loadData once the last row is visible,
 * marks a load in progress and adds the loading footer. The caller then adds rows through addData
 * or addNewData and calls hideLoader to end the load. countAtLoad records the row count when
 * loading began, so hideLoader can spot a page that brought nothing and set exhausted. That blocks
 * further loads until a later add clears it.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A list that asks its listener for the next page when its last row comes into view, showing the
 * loading view as footer until hideLoader. A page that adds no rows ends the paging until new rows
 * are added. The adapter must be an ArrayAdapter.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {
    public interface EndlessListener {
        void loadData();
    }

    private EndlessListener listener;
    private View footer;
    private boolean loading, exhausted;
    private int countAtLoad;

    public EndlessListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    public void setLoadingView(int layout) {
        footer = LayoutInflater.from(getContext()).inflate(layout, this, false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list never starts a load, so the first page has to be added by the caller
        // rather than by scrolling.
        if (listener == null || loading || exhausted || getAdapter() == null || adapter().getCount() == 0) return;
        // The last row is visible when the first visible position plus the visible count reaches
        // the total. For example, rows 15 to 19 of 20 give 15 + 5 = 20.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            // Snapshot of the row count before the listener adds anything, compared later in
            // hideLoader.
            countAtLoad = adapter().getCount();
            if (footer != null) addFooterView(footer, null, false);
            listener.loadData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @SuppressWarnings("unchecked")
    public void addData(Object item) {
        adapter().add(item);
        dataAdded();
    }

    @SuppressWarnings("unchecked")
    public void addNewData(List items) {
        adapter().addAll(items);
        dataAdded();
    }

    public void hideLoader() {
        // For example, 20 rows when loading began and still 20 now means the page was empty, so
        // paging stops. A call with no load in progress leaves exhausted as it was.
        if (loading && adapter().getCount() == countAtLoad) exhausted = true;
        loading = false;
        if (footer != null) removeFooterView(footer);
    }

    private void dataAdded() {
        exhausted = false;
        adapter().notifyDataSetChanged();
    }

    private ArrayAdapter adapter() {
        ListAdapter adapter = getAdapter();
        // While a footer is attached, getAdapter returns the wrapper, so the ArrayAdapter is the
        // wrapped one.
        if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        return (ArrayAdapter) adapter;
    }
}
