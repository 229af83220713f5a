/*
 * Shows the driver's available trips in a list with pinned section headers and pull-to-refresh,
 * and lets the driver join a queued trip or open a pending one. onCreate wires the views and
 * socket, builds the adapter, then calls loadTripsAvailable, which shows the loading note and
 * calls refreshList. refreshList fetches the queue rows, sorts IN_QUEUE items into listQueue and
 * PENDING items into listPending, and uploadAdapter appends each list behind its header row. The
 * counters sectionPosition and listPosition are shared by those calls, and restartLists must reset
 * them before each refill. Each bound IN_QUEUE row with time left runs a CustomCountDownTimer that
 * counts down and then marks the item as no longer joinable.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TripsAvailableSeen;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.PinnedSectionListView;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.QueueItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.google.gson.Gson;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's row click listener; rows are QueueItem objects whose typeItem is 0 for a trip
 * and 1 for a section header.
 */
public class AvailableTripsActivity extends DriverFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Note panel holding the spinner, the message text and the refresh button; it is shown instead
     * of the list while loading or when there is nothing to show.
     */
    @Inject.Content public LinearLayout viewNote;
    @Inject.Content public ProgressBar loading;
    @Inject.Content public TextView emptyList;
    @Inject.Content public ImageButton refresh;
    @Inject.Content public SwipyRefreshLayout swipyRefresh;
    @Inject.Content public PinnedSectionListView listAvailableTrips;

    protected Sidebar sidebar;
    protected Menu actionbar;

    /**
     * Matches the two headers refreshList can add: queue and pending.
     */
    final int sectionsNumber = 2;

    /**
     * Running counters that uploadAdapter uses to number sections and flat list positions;
     * restartLists zeroes them, so a new fill that skipped the reset would give headers higher
     * indices and different colors.
     */
    public int sectionPosition;
    public int listPosition;
    public boolean statusLoading = false;

    public CustomAdapter customAdapter;

    /**
     * IN_QUEUE and PENDING items from the last response, kept apart so each appears under its own
     * header, queue first.
     */
    List<QueueItem> listQueue = new ArrayList<>();
    List<QueueItem> listPending = new ArrayList<>();

    /**
     * Header background colors, picked by section index modulo 4: section 0 takes the first entry
     * and section 1 the second.
     */
    private static final int[] COLORS = new int[] {
            R.color.green_oblania,
            R.color.orange,
            R.color.yellow_gold,
            R.color.transparentLightGray
    };

    /**
     * Used both as the request code for HistoryDetailActivity and as the result code that activity
     * must return for this screen to finish.
     */
    public static int RESEND_TRIP_RESULT_CODE = 1000;

    // Advanced adapter with fast scroll sections
    private boolean isFastScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Cleared here and set back to true only in onActivityResult, just before finishing.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.available_trips);
        // Pull-to-refresh works only from the top edge, and a pull reloads without clearing the
        // visible rows or showing the loading note.
        swipyRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipyRefresh.setColorSchemeResources(R.color.green_oblania);
        swipyRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                refreshInBackGround();
            }
        });
        listAvailableTrips.setOnItemClickListener(this);
        DriverMessageHandler.instance().setActivity(this);
        connectSocket();
        sidebar = getSidebar();
        // The adapter must exist before loadTripsAvailable, because refreshList's callback clears
        // and fills it.
        initializeAdapter();
        loadTripsAvailable();
    }

    /**
     * Full reload: when offline it shows the empty note and sends no request; when online it shows
     * the loading note, zeroes the seen-trips count, empties the adapter and both lists, then
     * fetches.
     */
    public void loadTripsAvailable(){
        if(Global.isInternetAvailable()) {
            showLoading();
            TripsAvailableSeen.setCount(0);
            if(customAdapter!=null) {
                customAdapter.clear();
            }
            restartLists();
            refreshList();
        }else{
            showNoFoundData();
        }
    }

    /**
     * Pull-to-refresh path: the current rows stay visible until the response arrives, and the
     * spinner is only switched on if the pull has not already done so.
     */
    public void refreshInBackGround() {
        restartLists();
        if (!swipyRefresh.isRefreshing()) swipyRefresh.setRefreshing(true);
        refreshList();
    }

    /**
     * Must run before refreshList, or the new response's items would be added after the old ones
     * and header indices would keep counting up.
     */
    public void restartLists(){
        listQueue.clear();
        listPending.clear();
        sectionPosition = 0;
        listPosition = 0;
    }

    /**
     * Requests queue operations with the argument "0" and rebuilds the list in the callback: an
     * empty rows array shows the empty note, otherwise the adapter is refilled with the queue
     * section and then the pending section, each only if it has items.
     */
    public void refreshList() {
        dS.getQueueOperations(String.valueOf(0), new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    JSONArray rows = result.getJSONArray("rows");
                    if(rows.length()!=0){
                        // TripRegular gets one slot per row, including rows that are neither
                        // IN_QUEUE nor PENDING, so every id in the response is recorded.
                        TripsAvailableSeen.TripRegular = new long[rows.length()];
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = (JSONObject) rows.get(i);
                            QueueItem queueItem = new Gson().fromJson(row.toString(), QueueItem.class);
                            // typeItem 0 marks a trip row; header rows use 1.
                            queueItem.typeItem = 0;
                            if (queueItem.getStatus().equals("IN_QUEUE")) {
                                Log.d("QUEUE DATE "," >>>>>>>>>>>>>> "+queueItem.getQueueDate());
                                // Time left to join, in the milliseconds later given to
                                // CountDownTimer: disputeTimeTrip 30000 and queueDate 12000 give
                                // 18000; a negative result is clamped to 0, which makes
                                // showAddress show the check mark instead of a countdown.
                                long timerCount = dS.getCredentials().disputeTimeTrip - queueItem.getQueueDate();
                                Log.d("DOWN TIMER COUNT "," >>>>>>>>>>>>>> "+timerCount);
                                if(timerCount<0){ timerCount=0; }
                                queueItem.setTimerCount(timerCount);
                                listQueue.add(queueItem);
                            }else if(queueItem.getStatus().equals("PENDING")){
                                // -1 marks a pending item as having no countdown; onItemClick and
                                // showAddress also check the status, not only this value.
                                queueItem.setTimerCount(-1);
                                listPending.add(queueItem);
                            }
                            TripsAvailableSeen.TripRegular[i] = queueItem.getId();
                        }
                        // Cleared here as well because a pull-to-refresh leaves the old rows in
                        // the adapter until new data arrives.
                        customAdapter.clear();
                        customAdapter.notifyDataSetChanged();
                        if(listQueue.size()!=0)uploadAdapter(getResources().getString(R.string.queue), listQueue);
                        if(listPending.size()!=0) uploadAdapter(getResources().getString(R.string.pending), listPending);
                        // The note panel is swapped for the list only when the panel is showing,
                        // as on a first load; after a pull-to-refresh the visibility stays as it
                        // is.
                        if(viewNote.getVisibility() == View.VISIBLE) hideLoading();
                    }else{
                        showNoFoundData();
                    }
                    swipyRefresh.setRefreshing(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                swipyRefresh.setRefreshing(false);
                // An error replaces the view with a message only while the note panel is already
                // up; if rows are on screen, the old list stays.
                if(viewNote.getVisibility() == View.VISIBLE) {
                    showNoFoundData();
                    // Overrides the empty-list text that showNoFoundData has just set.
                    emptyList.setText(getResources().getString(R.string.error_no_connection));
                }
            }
        });
    }

    /**
     * Appends one header row followed by the list's items, all sharing one section index, with
     * consecutive flat positions: two queue items and then one pending item yield positions 0
     * (header), 1, 2, then 3 (header), 4, with section indices 0, 0, 0, 1, 1.
     */
    public void uploadAdapter(String titleHeader, List<QueueItem> list){
        QueueItem section = new QueueItem(1, titleHeader);
        section.sectionPosition = sectionPosition;
        section.listPosition = listPosition++;
        // Registers the header before adding it; only FastScrollAdapter keeps it, in its sections
        // array.
        customAdapter.onSectionAdded(section, sectionPosition);
        customAdapter.add(section);
        for(QueueItem queueItem : list) {
            queueItem.sectionPosition = sectionPosition;
            queueItem.listPosition = listPosition++;
            customAdapter.add(queueItem);
        }
        sectionPosition++;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        actionbar = menu;
        boolean res = super.onCreateOptionsMenu(menu);
        if (getSupportActionBar() != null) getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
        return res;
    }

    /**
     * The refresh button in the note panel does the same full reload as onCreate.
     */
    @Inject.Listener
    public void refresh_OnClick(View v){
        loadTripsAvailable();
    }

    /**
     * Plays the trip start sound, builds a DriverTrip from the message's "operation" object and
     * opens it through goToTrip; a malformed message is printed and logged to Mint, no trip opens,
     * and the sound has already played.
     */
    public void onAssignTrip(JSONObject message){
        playTripStartSound();
        try {
            DriverTrip driverTrip = null;
            final JSONObject operation = message.getJSONObject("operation");
            driverTrip = new DriverTrip(operation);
            goToTrip(driverTrip.toBundle());
        } catch (JSONException e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    @Override
    public void onBackPressed(){
        if(sidebar.isVisible()){
            sidebar.hide();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESEND_TRIP_RESULT_CODE && resultCode == RESEND_TRIP_RESULT_CODE) {
            GO_TO_SPLASH_ON_RESTART = true;
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QueueItem queueItem = (QueueItem) parent.getAdapter().getItem(position);
        if(queueItem != null && queueItem.getTypeItem() == 0){
            if(queueItem.getTimerCount()>0 && queueItem.getStatus().equals("IN_QUEUE")) {
                DriverSocketMessageSender.getInstance(dS).joinToQueue(queueItem.getId());
                queueItem.setStatus("IS_NOT_QUEUE");
            }else if(queueItem.getStatus().equals("PENDING")) {
                Intent intent = new Intent(this, HistoryDetailActivity.class);
                intent.putExtra(HistoryDetailActivity.HISTORY_ITEM, queueItem);
                startActivityForResult(intent, RESEND_TRIP_RESULT_CODE);
            }
        }
    }

    /**
     * Основной адаптер
     */
    public class CustomAdapter extends ArrayAdapter<QueueItem> implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Passes history_item as the default row layout; getView inflates that same layout itself.
         */
        public CustomAdapter(Context context) {
            super(context, R.layout.history_item);
        }

        /**
         * Подготовка разделов
         */

        protected void prepareSections(int sectionsNumber) { }

        /**
         * После добавления секции
         */

        protected void onSectionAdded(QueueItem section, int sectionPosition) { }

        /**
         * Two view types, trip (0) and header (1), so the ListView only hands a recycled row to an
         * item of the same kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // typeItem is used directly as the view type, so it must stay 0 or 1 to fit
            // getViewTypeCount.
            return this.getItem(position).typeItem;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Header rows are the ones PinnedSectionListView keeps pinned at the top while
            // scrolling.
            return viewType == 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            if(view == null){
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.history_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.history_item_title);
                holder.subtitle = (TextView) view.findViewById(R.id.history_item_subtitle);
                holder.image = (ImageView) view.findViewById(R.id.history_item_image);
                holder.viewDetail = (FrameLayout) view.findViewById(R.id.viewDetail);
                holder.itemClock = (ImageView) view.findViewById(R.id.history_item_clock);

                holder.timerCount = (TextView) view.findViewById(R.id.timerCount);
                holder.checkTripQueue = (ImageView) view.findViewById(R.id.checkTripQueue);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            QueueItem queueItem = getItem(position);
            if(queueItem.getTypeItem() == 0) {
                showAddress(holder, queueItem);
            }else if(queueItem.getTypeItem() == 1) {
                holder.viewDetail.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
                holder.title.setText(queueItem.titleHeader);
                holder.title.setTextColor(getResources().getColor(R.color.white));
                // Section index 5 gives 5 % 4 = 1, so that header gets the second color.
                view.setBackgroundColor(parent.getResources().getColor(
                        COLORS[queueItem.sectionPosition % COLORS.length]));
            }
            return view;
        }


        /**
         * Caches a row's child views together with the countdown timer currently driving that row,
         * so rebinding the row can cancel it.
         */
        public class ViewHolder{
            TextView title;
            TextView subtitle;
            ImageView image;
            ImageView itemClock;
            FrameLayout viewDetail;

            TextView timerCount;
            CustomCountDownTimer countDownTimer;
            ImageView checkTripQueue;

            /**
             * Only drops the reference; callers cancel the timer first.
             */
            public void resetCountTimer(){
                if(countDownTimer!=null){
                    countDownTimer = null;
                }
            }
        }

        /**
         * Binds a trip row. A recycled holder may still own a running timer for another item, so
         * that timer is cancelled, whatever the new item's status, before any new one starts.
         */
        public void showAddress(ViewHolder holder, QueueItem queueItem){
            holder.viewDetail.setVisibility(View.VISIBLE);
            holder.title.setText(queueItem.getPlaceFrom().getStreet());
            holder.subtitle.setTextColor(getContext().getResources().getColor(R.color.gray));
            holder.subtitle.setText(queueItem.getCreatedDate());
            int typeDrawable;
            // Corporate and scheduled trips have their own icons; any other type uses the regular
            // icon.
            switch (queueItem.getType()){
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
            holder.image.setImageResource(typeDrawable);
            if(queueItem.getStatus().equals("IN_QUEUE")){
                if(holder.countDownTimer != null){
                    holder.countDownTimer.cancel();
                    holder.resetCountTimer();
                }
                // Time above 0 starts a fresh timer from the remainder stored on the item; 0 shows
                // the check mark, the same state a finished countdown ends in.
                if(queueItem.getTimerCount()>0){
                    holder.countDownTimer = new CustomCountDownTimer(queueItem.getTimerCount(), Utils.TIMER_INTERVAL,
                            holder.checkTripQueue, holder.timerCount, holder.subtitle, queueItem);
                    holder.countDownTimer.start();
                }else{
                    holder.checkTripQueue.setVisibility(View.VISIBLE);
                }
            }else if(queueItem.getStatus().equals("PENDING")){ holder.checkTripQueue.setVisibility(View.GONE); }
            // Reached with a foreign timer only for items that are not IN_QUEUE, since the
            // IN_QUEUE branch has already cancelled or replaced any old timer.
            if(holder.countDownTimer != null && holder.countDownTimer.queueItem != queueItem){
                holder.countDownTimer.cancel();
                holder.resetCountTimer();
                holder.timerCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds SectionIndexer support so the fast-scroll thumb can jump between headers;
     * prepareSections must size the array before onSectionAdded stores any header by its section
     * index.
     */
    public class FastScrollAdapter extends CustomAdapter implements SectionIndexer {
        private QueueItem[] sections;

        public FastScrollAdapter(Context context) {
            super(context);
        }

        @Override
        protected void prepareSections(int sectionsNumber) {
            sections = new QueueItem[sectionsNumber];
        }

        @Override
        protected void onSectionAdded(QueueItem section, int sectionPosition) {
            sections[sectionPosition] = section;
        }

        @Override public QueueItem[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // An out-of-range section index falls back to the last header: asking for section 3
            // with 2 headers returns the second header's list position.
            if (section >= sections.length) {
                section = sections.length - 1;
            }
            return sections[section].listPosition;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Positions past the end fall back to the last item, and that item's section index is
            // returned.
            if (position >= getCount()) {
                position = getCount() - 1;
            }
            return getItem(position).sectionPosition;
        }
    }

    /**
     * Chooses the adapter by isFastScroll, and the fast-scroll variant also keeps the thumb always
     * visible on API 11 and up; either way customAdapter and the list share the single instance
     * that refreshList fills.
     */
    private void initializeAdapter() {
        listAvailableTrips.setFastScrollEnabled(isFastScroll);
        if(isFastScroll) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listAvailableTrips.setFastScrollAlwaysVisible(true);
            }
            customAdapter = new FastScrollAdapter(this);
            listAvailableTrips.setAdapter(customAdapter);
        } else {
            customAdapter = new CustomAdapter(this);
            listAvailableTrips.setAdapter(customAdapter);
        }
    }

    /*
    * SHOW OPTIONS LAYOUT
    * */
    public void showNoFoundData(){
        // Empty state: note panel with the empty-list text and the refresh button, list hidden.
        viewNote.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        emptyList.setVisibility(View.VISIBLE);
        emptyList.setText(getResources().getString(R.string.empty_list));
        refresh.setVisibility(View.VISIBLE);
        listAvailableTrips.setVisibility(View.GONE);
    }

    /**
     * Only swaps the note panel for the list; the spinner and text inside the hidden panel are
     * left as they are.
     */
    public void hideLoading(){
        viewNote.setVisibility(View.GONE);
        listAvailableTrips.setVisibility(View.VISIBLE);
    }

    /**
     * Note panel with spinner and loading text, with the refresh button and the list hidden until
     * refreshList's callback decides what to show.
     */
    public void showLoading(){
        viewNote.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        emptyList.setText(getResources().getString(R.string.loading));
        refresh.setVisibility(View.GONE);
        listAvailableTrips.setVisibility(View.GONE);
    }

    /**
     * Counts one queued item's remaining time down on one row, writing each tick's remainder back
     * to the item; at the end it animates to the check mark, marks the item IS_NOT_QUEUE with 0
     * left, and 8 seconds later changes the subtitle to the assigned text.
     */
    public class CustomCountDownTimer extends CountDownTimer {
        /**
         * Created on the thread that builds the timer, the UI thread in getView, so startUpdate's
         * background Timer can post view changes back to it.
         */
        private Handler mHandler = new Handler();
        private TextView timer;
        private ImageView check;
        private TextView confirm;
        private QueueItem queueItem;

        /**
         * The row switches to countdown display, check hidden and number shown, as soon as the
         * timer is built, before start() is called.
         */
        public CustomCountDownTimer(long startTime, long interval,
                                    ImageView check, TextView timer, TextView confirm, QueueItem queueItem) {
            super(startTime, interval);
            this.check = check;
            this.timer = timer;
            this.confirm = confirm;
            this.check.setVisibility(View.GONE);
            this.timer.setVisibility(View.VISIBLE);
            this.queueItem = queueItem;
        }

        @Override
        public void onFinish() {
            Utils.startScaleAnimationView(getApplicationContext(), check, timer);
            // With this status and 0 left, onItemClick no longer sends a join, since it needs
            // IN_QUEUE with time above 0.
            queueItem.setStatus("IS_NOT_QUEUE");
            queueItem.setTimerCount(0);
            startUpdate(confirm);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds remaining; 4500 ms displays as 4. The item keeps the time left, so a
            // rebound row goes on from it.
            timer.setText(""+millisUntilFinished/1000);
            queueItem.setTimerCount(millisUntilFinished);
        }

        /**
         * java.util.Timer fires on its own background thread after 8000 ms, so the text change is
         * posted through mHandler to run on the thread that owns the view; each call creates a new
         * Timer.
         */
        private void startUpdate(final TextView textView){
            Timer mTimer = new Timer();
            int duration = 8 * 1000;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(queueItem.getCreatedDate() + " " + getResources().getString(R.string.trip_assigned));
                            textView.setTextColor(getResources().getColor(R.color.orange_dark));
                        }
                    });
                }
            }, duration);
        }

    }

}
