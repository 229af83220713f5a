package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** ListViewTest lists four sections whose header stays pinned at the top while its rows scroll; a tap toasts the row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListViewTestTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String title(PinnedSectionListView list, int child) {
        return ((TextView) list.getChildAt(child).findViewById(R.id.history_item_title)).getText().toString();
    }

    /** The colour the user sees at the list's top right corner. */
    private static int topColor(PinnedSectionListView list) {
        Bitmap b = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(b));
        // Sampled two pixels in from the top and right edges, so the point lies inside the pinned
        // header's area at the top of the list.
        return b.getPixel(list.getWidth() - 2, 2);
    }

    @Test
    public void sectionsWithPinnedHeadersAndATapToasts() {
        ListViewTest screen = Robolectric.buildActivity(ListViewTest.class, new Intent(app, ListViewTest.class)).setup().get();
        PinnedSectionListView list = screen.findViewById(R.id.listViewSection);
        // Lets the main looper run the layout and any posted work before children and counts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Four sections of 11 positions each, a header and ten rows, give 44; the headers sit at
        // positions 0, 11, 22 and 33.
        assertEquals(44, list.getCount());
        assertEquals("QUEUE", title(list, 0));
        assertEquals("ITEM 0 Section 0", title(list, 1));
        String[] headers = {"QUEUE", "PENDING", "OTHERS", "TEST"};
        for (int s = 0; s < 4; s++) assertEquals(headers[s], screen.adapter.getItem(11 * s).titleHeader);

        // Scrolled into the second section, its orange header is drawn over the top of its rows.
        list.setSelection(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ITEM 3 Section 1", title(list, 0));
        assertEquals(app.getColor(R.color.orange), topColor(list));

        // Child 1 is the view just under position 15, so it is position 16, row 4 of section 1;
        // the id passed is also 16.
        list.performItemClick(list.getChildAt(1), 16, 16);
        assertEquals("Item 16: ITEM 4 Section 1", ShadowToast.getTextOfLatestToast());
    }
}
