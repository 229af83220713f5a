/*
 * Builds a demo screen that fills a pinned-section list with generated queue entries and shows a
 * toast with the position and title of the tapped row. onCreate wires the list, resets the
 * counters, creates the adapter, and then calls getListQueue four times. Each getListQueue call
 * appends one header row (type 1) and count item rows (type 0) and stamps every row with its
 * section index and list index. The adapter draws and pins header rows differently from item rows.
 * FastScrollAdapter also exposes those stamped indexes through SectionIndexer.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.model.QueueItem;

/**
 * Driver activity showing a ListView with pinned sections
 */

public class ListViewTest extends DriverFragmentActivity implements AdapterView.OnItemClickListener {

    private PinnedSectionListView pinnedSectionListView;
    public SimpleAdapter adapter;
    /**
     * No code shown assigns this, so it stays false and initializeAdapter picks SimpleAdapter.
     */
    private boolean isFastScroll;
    final int sectionsNumber = 2;
    /**
     * sectionPosition counts the sections added so far, and listPosition is the adapter index the
     * next row will get.
     */
    public int sectionPosition, listPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_test);

        pinnedSectionListView = (PinnedSectionListView) findViewById(R.id.listViewSection);
        pinnedSectionListView.setOnItemClickListener(this);
        // At this point adapter is still null, so clear is skipped and only the counters are
        // reset.
        setupAdapter();
        // This must run before getListQueue, because getListQueue calls adapter.add.
        initializeAdapter();

        // Four sections of 1 header and 10 items give 44 rows, with headers at positions 0, 11, 22
        // and 33.
        getListQueue(10, "QUEUE");
        getListQueue(10, "PENDING");
        getListQueue(10, "OTHERS");
        getListQueue(10, "TEST");
    }

    public void setupAdapter() {
        if (adapter != null) {
            adapter.clear();
        }

        sectionPosition = 0;
        listPosition = 0;
    }

    public void getListQueue(int count, String title) {
        // type 1 is a section header, type 0 a regular item
        QueueItem sectionItem = new QueueItem(1, title);
        sectionItem.sectionPosition = sectionPosition;
        // The post-increment gives the header the current index, so on the second call the header
        // gets 11 and its items get 12 to 21.
        sectionItem.listPosition = listPosition++;
        adapter.add(sectionItem);

        for (int j = 0; j < count; j++) {
            // The label carries the section number, so the first item of the third call reads
            // "ITEM 0 Section 2".
            QueueItem queueItem = new QueueItem(0, "ITEM " + j + " Section " + sectionPosition);
            queueItem.sectionPosition = sectionPosition;
            queueItem.listPosition = listPosition++;
            adapter.add(queueItem);
        }
        // The section number is bumped only after every row of the section has been added, so all
        // of them share one sectionPosition.
        sectionPosition++;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from the list's own adapter, so the cast relies on that adapter holding
        // QueueItem rows.
        QueueItem item = (QueueItem) adapterView.getAdapter().getItem(position);
        if (item != null) {
            Toast.makeText(this, "Item " + position + ": " + item.titleHeader, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Item " + position, Toast.LENGTH_SHORT).show();
        }
    }
    private void initializeAdapter() {
        pinnedSectionListView.setFastScrollEnabled(isFastScroll);

        if (isFastScroll) {
            // setFastScrollAlwaysVisible only exists from Honeycomb onward, so older devices skip
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                pinnedSectionListView.setFastScrollAlwaysVisible(true);
            }
            adapter = new FastScrollAdapter(this);
            pinnedSectionListView.setAdapter(adapter);
        } else {
            adapter = new SimpleAdapter(this);
            pinnedSectionListView.setAdapter(adapter);
        }
    }

    /**
     * Renders type 0 rows as queue items and type 1 rows as pinned section headers, using one
     * shared row layout.
     */
    static class SimpleAdapter extends ArrayAdapter<QueueItem> implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Header backgrounds cycle through these four colours by section index.
         */
        private static final int[] COLORS = new int[]{
                R.color.green_oblania,
                R.color.orange,
                R.color.yellow_gold,
                R.color.transparentLightGray
        };

        public SimpleAdapter(Context context) {
            super(context, R.layout.history_item);
        }

        protected void prepareSections(int sectionsNumber) {
        }

        protected void onSectionAdded(QueueItem section, int sectionPosition) {
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentView = convertView;
            ViewHolder viewHolder;

            // A new row is inflated only when there is no recycled view, and its child views are
            // cached in a ViewHolder stored as the tag.
            if (currentView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                currentView = inflater.inflate(R.layout.history_item, null);

                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) currentView.findViewById(R.id.history_item_title);
                viewHolder.subtitle = (TextView) currentView.findViewById(R.id.history_item_subtitle);
                viewHolder.image = (ImageView) currentView.findViewById(R.id.history_item_image);
                viewHolder.itemClock  = (ImageView) currentView.findViewById(R.id.history_item_clock);
                viewHolder.timerCount = (TextView) currentView.findViewById(R.id.timerCount);
                viewHolder.checkTripQueue  = (ImageView) currentView.findViewById(R.id.checkTripQueue);
                currentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)currentView.getTag();
            }

            QueueItem currentItem = getItem(position);
            if(currentItem.typeItem == 0) {
                viewHolder.title.setText(currentItem.titleHeader);
                viewHolder.checkTripQueue.setVisibility(View.GONE);
            } else if(currentItem.typeItem == 1) {
                viewHolder.itemClock.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.subtitle.setVisibility(View.GONE);
                viewHolder.checkTripQueue.setVisibility(View.GONE);

                viewHolder.title.setText(currentItem.titleHeader);
                // The colour index is sectionPosition % 4, so section 5 uses index 1 (orange).
                currentView.setBackgroundColor(parent.getResources().getColor(COLORS[currentItem.sectionPosition % COLORS.length]));
            }
            return currentView;
        }

        @Override
        public int getViewTypeCount() {
            // This must match the range of typeItem, because getItemViewType returns typeItem
            // directly as the view type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).typeItem;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only header rows (type 1) stay pinned at the top while scrolling.
            return viewType == 1;
        }

        public class ViewHolder {
            TextView title;
            TextView subtitle;
            TextView timerCount;
            ImageView itemClock;
            ImageView image;
            ImageView checkTripQueue;
        }
    }

    /**
     * Adds section lookup for the fast-scroll thumb over the sections array, which prepareSections
     * sizes and onSectionAdded fills.
     */
    static class FastScrollAdapter extends SimpleAdapter implements SectionIndexer {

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

        @Override
        public QueueItem[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // An index past the end is clamped to the last section, so with 4 sections a request
            // for 6 reads sections[3].
            return sections[section >= sections.length ? sections.length - 1 : section].listPosition;
        }

        @Override
        public int getSectionForPosition(int position) {
            // A position past the end is clamped to the last row before its stamped section index
            // is read.
            return getItem(position >= getCount() ? getCount() - 1 : position).sectionPosition;
        }
    }
}
