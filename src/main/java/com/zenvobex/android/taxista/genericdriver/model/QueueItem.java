package com.zenvobex.android.taxista.genericdriver.model;

/**
 * A row of the available trips list: typeItem 0 is a trip (filled by Gson), 1 a section header
 * showing titleHeader.
 */
public class QueueItem extends HistoryItem {
    public int typeItem;
    public String titleHeader;
    public int sectionPosition;
    public int listPosition;

    /**
     * No setter in this class; header rows built by the constructor keep 0 here.
     */
    private long queueDate;
    private long timerCount;

    /**
     * Builds a row from typeItem and title alone; every trip field keeps its default.
     */
    public QueueItem(int typeItem, String titleHeader) {
        this.typeItem = typeItem;
        this.titleHeader = titleHeader;
    }

    public int getTypeItem() {
        return typeItem;
    }

    public long getQueueDate() {
        return queueDate;
    }

    public long getTimerCount() {
        return timerCount;
    }

    public void setTimerCount(long timerCount) {
        this.timerCount = timerCount;
    }
}
