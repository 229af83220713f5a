/*
 * Shows the driver's operation history as a list that grows one page at a time, with each page
 * requested from the data service. Setup wires the adapter and listeners. reloadData then resets
 * the page counter, shows the searching panel and, when a connection is available, requests page
 * 1. Each response is parsed from its "rows" array into HistoryItem objects that are added to the
 * list, and the page counter decides whether the empty-state panel or the list is shown. Tapping a
 * row opens the detail screen with the chosen item as an intent extra.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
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

public class HistoryActivity extends DriverFragmentActivity
        implements AdapterView.OnItemClickListener,
        EndlessListView.EndlessListener {
    /**
     * Number of the last page requested, where 0 means none yet. loadData increments it before
     * each request, so the first request asks for page 1 and the page == 1 checks pick out the
     * first response.
     */
    protected int page = 0;

    protected Resources res = null;

    @Inject.Content
    public EndlessListView list;
    protected AdapterHistory adapter;
    @Inject.Content
    public ProgressBar loading;
    @Inject.Content
    public ImageButton reload;

    @Inject.Content
    public LinearLayout viewNote;
    @Inject.Content
    public TextView emptyList;

    protected Sidebar sidebar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the superclass onCreate runs, so anything that call reads already sees false.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history);

        // Cached for the string lookups in reloadData and in the response callbacks.
        res = getResources();

        setup();
    }

    private void setup(){

        adapter = new AdapterHistory();
        list.setOnItemClickListener(this);
        // Registers this activity as the EndlessListener, whose loadData fetches the next page.
        list.setListener(this);
        list.setLoadingView(R.layout.load_more);
        list.setAdapter(adapter);

        sidebar = getSidebar();

        reloadData();
    }


    /**
     * Starts over from page 1. With no connection nothing is requested and only a message is
     * shown.
     */
    public void reloadData(){
        resetList();

        showLoading();

        if( Global.isInternetAvailable() ) {
            loadData();
        } else {
            showMessage(res.getString(R.string.error_no_connection));
        }
    }

    /**
     * Each call advances to the next page before asking for it, so two quick calls request pages 1
     * and 2 even before the first one answers. Exceptions thrown while issuing the request are
     * printed and otherwise ignored.
     */
    @Override
    public void loadData() {
        try
        {
            page++;
            getHistoryItems();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    protected void getHistoryItems() {

        // The page number is sent as a decimal string, so page 3 becomes "3".
        dS.getOperationHistory(String.valueOf(page), new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {

                try {

                    Log.d("JSON HISTORY ", data.toString());
                    JSONArray result = data.getJSONArray("rows");
                    // Only the first page decides between the list and the empty state. Rows on
                    // page 1 swap the searching panel for the list, an empty page 1 shows the
                    // not-found message, and an empty later page just stops.
                    if (result.length() > 0) {

                        if (page == 1)
                            hideLoading();

                        for (int i = 0; i < result.length(); i++) {
                            JSONObject items = (JSONObject) result.get(i);
                            // Each row is turned back into a string and mapped onto HistoryItem
                            // with a new Gson instance.
                            list.addData(new Gson().fromJson(items.toString(), HistoryItem.class));
                        }

                    } else if (page == 1) {
                        showNoFoundData(res.getString(R.string.no_found_data));
                    }

                    // Runs for every parsed response, empty or not, so the footer loader never
                    // stays up after an answer.
                    list.hideLoader();

                } catch (JSONException e) {

                    // A response without a "rows" array ends up here. On page 1 it is reported as
                    // a connection error, with the reload button shown.
                    if (page == 1) {
                        showNoFoundData(res.getString(R.string.error_no_connection));
                    }
                    list.hideLoader();

                    e.printStackTrace();
                }


            }

            @Override
            public void onError(Throwable e) {

                // As with parse errors, a failed request for a later page takes the footer loader
                // down and does not hide rows already loaded.
                if (page == 1) {
                    showNoFoundData(res.getString(R.string.error_no_connection));
                }
                list.hideLoader();

                e.printStackTrace();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        }

        return res;
    }

    /**
     * Clearing the adapter drops the rows already shown. The null check covers calls made before
     * setup has created the adapter.
     */
    public void resetList(){
        page = 0;

        if( adapter != null )
            adapter.clear();
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open sidebar. Only when the sidebar is hidden does it leave the
        // screen.
        if( sidebar.isVisible() ){
            sidebar.hide();
        } else{
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
        // The item goes under the key "historyItem", which the detail screen reads when no queue
        // item is present.
        HistoryItem item = adapter.getItem(position);


            Intent i = new Intent(this, HistoryDetailActivity.class);
            i.putExtra("historyItem",item);

            startActivity(i);

    }


    @Inject.Listener
    public void reload_OnClick(View v){
        showLoading();
        reloadData();
    }

    /**
     * Shows the note panel with the spinner and the "searching" text, and hides the list and the
     * reload button. hideLoading or showNoFoundData ends this state.
     */
    public void showLoading(){
        viewNote.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        emptyList.setText( getResources().getString(R.string.searching) );

        list.setVisibility(View.GONE);
        reload.setVisibility(View.GONE);
    }

    public void hideLoading(){
        viewNote.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }


    /**
     * Leaves the note panel visible, swaps the spinner for the reload button and puts the message
     * in place of the searching text.
     */
    public void showNoFoundData(String message){

        loading.setVisibility(View.GONE);
        reload.setVisibility(View.VISIBLE);

        emptyList.setText(message);
    }


    public class AdapterHistory extends ArrayAdapter<HistoryItem> {

        public AdapterHistory(){
            super(getApplicationContext(), R.layout.history);
        }

        @Override
        public int getCount(){
            return super.getCount();
        }

        @Override
        public HistoryItem getItem(int position){
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;

            ViewHolder holder;
            if (convertView == null) {

                vi = getLayoutInflater().inflate(R.layout.history_item, null);

                holder = new ViewHolder();
                holder.title = (TextView) vi.findViewById(R.id.history_item_title);
                holder.subtitle = (TextView) vi.findViewById(R.id.history_item_subtitle);
                holder.image = (ImageView) vi.findViewById(R.id.history_item_image);

                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            HistoryItem item = getItem(position);

            // The title is the pickup street plus the street number when the number is neither
            // null nor empty. "Main" with "12" gives "Main 12", and "Main" with "" gives "Main".
            StringBuilder txtTitle = new StringBuilder(item.getPlaceFrom().getStreet());

            if (item.getPlaceFrom().getStreetNumber() != null && !item.getPlaceFrom().getStreetNumber().isEmpty())
                txtTitle.append(" ").append(item.getPlaceFrom().getStreetNumber());


            holder.title.setText(txtTitle);
            holder.subtitle.setText(item.getCreatedDate());
            holder.image.setImageResource(getImageOfType(item));

            return vi;
        }

        /**
         * Corporate and scheduled trips have their own icons, and every other type gets the
         * regular icon.
         */
        private int getImageOfType(HistoryItem item) {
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

        /**
         * Holds the row's child views and is stored as the row's tag, so recycled rows skip
         * findViewById.
         */
        public class ViewHolder {
            TextView title;
            TextView subtitle;
            ImageView image;
        }

    }

}
