package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose section header rows (the pinned view types) stay drawn at the top while their
 * section scrolls under them; the next header pushes the pinned one up.
 */
public class PinnedSectionListView extends ListView {
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedType = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first, so the pinned header is painted over them.
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition(), top = getPaddingTop();
        // Skipped too while the rows are stale, after a data change and before the next layout.
        if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0
                || first + getChildCount() > adapter.getCount()) return;
        PinnedSectionListAdapter pinned = (PinnedSectionListAdapter) adapter;
        // Walks back from the first visible row to the nearest pinned-type row, which heads the
        // section now at the top.
        int section = first;
        while (section >= 0 && !pinned.isItemViewTypePinned(adapter.getItemViewType(section))) section--;
        // No header above, or the header row itself still sits fully in place.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= top)) return;

        int type = adapter.getItemViewType(section);
        // The previous view is reused as convertView only for the same view type; a view of
        // another type cannot be rebound.
        pinnedView = adapter.getView(section, type == pinnedType ? pinnedView : null, this);
        pinnedType = type;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Exact content width and unconstrained height, so the header takes its natural height.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = pinnedView.getMeasuredHeight();
        // Laid out at the origin; the canvas translate below places it.
        pinnedView.layout(0, 0, width, height);

        // The next visible header pushes the pinned one up as it reaches it.
        int offset = 0;
        // Starts at 1 because child 0 is the top row, which may be the pinned header itself.
        for (int i = 1; i < getChildCount(); i++) {
            if (pinned.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
                // E.g. height 40 and the next header's top 25 below the padding gives offset -15.
                // Math.min caps it at 0 so the header only moves up.
                offset = Math.min(0, getChildAt(i).getTop() - top - height);
                break;
            }
        }
        canvas.save();
        // Shifted by the padding because the view was laid out at 0,0.
        canvas.translate(getPaddingLeft(), top + offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
