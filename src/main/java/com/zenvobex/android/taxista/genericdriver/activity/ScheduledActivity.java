/*
 * Shows the driver's scheduled operations as a paged list that grows as the driver scrolls.
 * reloadData sets page back to 0 and shows the "searching" note. Each loadData adds one to page
 * and then asks dS.getScheduledOperations for that page, so the first request is for page "1";
 * later calls come through the EndlessListView listener. Each returned row is turned into a
 * HistoryItem with Gson and added to the list. Only the page-1 result switches the screen between
 * the note, the list and a message with a reload button; later pages just append and hide the
 * list's loader.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.EndlessListView;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.model.HistoryItem;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledActivity extends DriverFragmentActivity implements AdapterView.OnItemClickListener, EndlessListView.EndlessListener {

    @Inject.Content public EndlessListView list;
    @Inject.Content public TextView emptyList;
    @Inject.Content public ProgressBar loading;
    @Inject.Content public ImageButton reload;
    @Inject.Content public LinearLayout viewNote;

    protected Resources res;
    protected Sidebar sidebar;
    protected AdapterHistory adapter;
    /**
     * Number of the last page requested. It is 0 before any request, and loadData adds one to it
     * before each fetch.
     */
    protected int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        res = getResources();
        setup();
    }

    /**
     * Hooks the adapter, the item clicks, the endless-scroll callback and the "load more" footer
     * onto the list, then starts the first fetch.
     */
    private void setup() {
        adapter = new AdapterHistory();
        list.setOnItemClickListener(this);
        list.setListener(this);
        list.setLoadingView(R.layout.load_more);
        list.setAdapter(adapter);
        sidebar = getSidebar();

        reloadData();
    }

    /**
     * Starts again from page 1. With no connection it shows the error message and sends no
     * request, so page stays at 0.
     */
    public void reloadData() {
        resetList();
        showLoading();
        if (Global.isInternetAvailable())
            loadData();
        else
            showNoFoundData(res.getString(R.string.error_no_connection));
    }

    @Override
    public void loadData() {
        // Exceptions are only printed. page has already been increased by then, so a failed call
        // still moves on to the next page number.
        try {
            page++;
            getScheduledItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void getScheduledItems() {
        dS.getScheduledOperations(String.valueOf(page), new Async.Observer<JSONObject>()
        {
            @Override
            public void onResult(JSONObject result) {
                try {
                    JSONArray rows = result.getJSONArray("rows");
                    // An empty page after the first one means there is nothing more to load. In
                    // that case only the footer loader is hidden.
                    if (rows.length() > 0) {
                        // The loading note is swapped for the list only on page 1, because later
                        // pages already have the list showing.
                        if (page == 1)
                            hideLoading();
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = (JSONObject) rows.get(i);
                            // Each row is turned back into a string and read by a new Gson
                            // instance into a HistoryItem.
                            list.addData(new Gson().fromJson(row.toString(), HistoryItem.class));
                        }
                    } else if (page == 1)
                        showNoFoundData(res.getString(R.string.no_found_data));

                    list.hideLoader();
                } catch (JSONException e) {
                    // A response with no "rows" array is treated on page 1 like a connection
                    // failure.
                    if (page == 1)
                        showNoFoundData(res.getString(R.string.error_no_connection));
                    list.hideLoader();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable error)
            {
                if (page == 1)
                    showNoFoundData(res.getString(R.string.error_no_connection));
                list.hideLoader();

                error.printStackTrace();
            }
        });
    }

    @Override public boolean onCreateOptionsMenu (Menu menu) {
        // This local res hides the Resources field of the same name inside this method.
        boolean res = super.onCreateOptionsMenu(menu);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        return res;
    }

    public void resetList() {
        // Resetting to 0 makes the next loadData ask for page 1.
        page = 0;

        if (adapter != null)
            adapter.clear();
    }

    @Override public void onBackPressed() {
        // Back first closes an open sidebar and leaves the activity only when the sidebar is
        // hidden.
        if (sidebar.isVisible())
            sidebar.hide();
        else
            super.onBackPressed();
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HistoryItem item = adapter.getItem(position);
        Intent intent = new Intent(this, HistoryDetailActivity.class);
        intent.putExtra(HistoryDetailActivity.HISTORY_ITEM, item);
        startActivity(intent);
    }

    /**
     * Restarts loading from page 1 through reloadData.
     */
    @Inject.Listener
    public void reload_OnClick (View v) {
        showLoading();

        reloadData();
    }

    /**
     * Hides the list and reload button and shows the note with the spinner and "searching" text.
     * This is the state before page 1 arrives.
     */
    public void showLoading () {
        viewNote.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        emptyList.setText(getResources().getString(R.string.searching));
        list.setVisibility(View.GONE);
        reload.setVisibility(View.GONE);
    }

    public void hideLoading () {
        viewNote.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the note visible and the list hidden, replacing the spinner with the reload button
     * and the given message.
     */
    public void showNoFoundData (String message) {
        loading.setVisibility(View.GONE);
        reload.setVisibility(View.VISIBLE);
        emptyList.setText(message);
    }

    /**
     * Row adapter for HistoryItem. getView builds every row itself from history_item.
     */
    public class AdapterHistory extends ArrayAdapter<HistoryItem> {

        public AdapterHistory() {
            // The layout id given here is not used for rows, because getView inflates its own
            // layout.
            super(getApplicationContext(), R.layout.history);
        }

        @Override public int getCount () {
            return super.getCount();
        }

        @Override public HistoryItem getItem (int position) {
            return super.getItem(position);
        }

        /**
         * Reuses convertView and its ViewHolder tag when one is passed in. The title is the pickup
         * street, the subtitle is the creation date, and the icon depends on the item type.
         */
        @Override public View getView (int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.history_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) v.findViewById(R.id.history_item_title);
                holder.subtitle = (TextView) v.findViewById(R.id.history_item_subtitle);
                holder.image = (ImageView) v.findViewById(R.id.history_item_image);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            HistoryItem item = getItem(position);
            holder.title.setText(item.getPlaceFrom().getStreet());
            holder.subtitle.setText(item.getCreatedDate());
            holder.image.setImageResource(getImageOfType(item));
            return v;
        }

        /**
         * CORPORATE and SCHEDULED items get their own icons; every other type gets the regular
         * icon.
         */
        private int getImageOfType (HistoryItem item) {
            int typeDrawable;

            switch (item.getType()) {
                case CORPORATE:
                    typeDrawable = R.drawable.ic_history_corporate;
                    break;
                case SCHEDULED:
                    typeDrawable = R.drawable.ic_history_scheduled;
                    break;
                default:
                    typeDrawable = R.drawable.ic_history_regular;
                    break;
            }
            return typeDrawable;
        }

        public class ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView image;
        }
    }
}
