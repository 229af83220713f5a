package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblania.common.audio.AudioPlayerWithCallback;
import com.oblania.common.audio.RadioController;
import com.oblania.common.audio.RadioStateMachine;
import com.oblania.common.audio.RadioStateMachine.State;
import com.oblania.common.audio.RadioStateMachine.Trigger;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.EndlessListView;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventDispatcher;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import me.android.tools.reflect.Inject;

/** Rules of the project's own parts that can fail on their own: Inject, location fan-out, radio states, endless list. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static class Screen {
        @Inject.Content TextView help, refresh;
        @Inject.Content TextView noSuchView;
        View clicked;

        @Inject.Listener public void help_OnClick(View v) { clicked = v; }
    }

    @Test
    public void injectBindsViewsAndClicksByIdName() {
        LinearLayout root = new LinearLayout(app);
        TextView help = new TextView(app), refresh = new TextView(app);
        help.setId(R.id.help);
        refresh.setId(R.id.refresh);
        root.addView(help);
        root.addView(refresh);
        Screen s = new Screen();
        Inject.into(s, app, root);
        assertSame(help, s.help);
        assertSame(refresh, s.refresh);
        assertNull(s.noSuchView);
        help.performClick();
        assertSame(help, s.clicked);
    }

    @Test
    public void dispatcherHandsEachLocationToEveryListener() {
        LocationEventDispatcher d = new LocationEventDispatcher();
        List<String> got = new ArrayList<>();
        LocationEventListener once = new LocationEventListener() {
            public void onLocationChanged(LocationChangedEvent e) {
                got.add("once " + e.getLocation().getProvider());
                d.removeLocationListener(this);
            }
        };
        d.addLocationListener(once);
        d.addLocationListener(e -> got.add("always " + e.getLocation().getProvider()));
        d.addLocationListener(once);
        d.fireChangeEvent(new Location("gps"));
        d.fireChangeEvent(new Location("network"));
        assertEquals(Arrays.asList("once gps", "always gps", "always network"), got);
    }

    @Test
    public void radioPlaysQueuedClipsOnlyWhileTheDriverIsNotTalking() {
        LinkedList<String> queue = new LinkedList<>();
        List<Runnable> playing = new ArrayList<>();
        RadioStateMachine m = new RadioStateMachine();
        m.setController(new RadioController(m, null, new AudioPlayerWithCallback(app) {
            @Override
            public boolean play(String path, Runnable done) {
                if (path.startsWith("bad")) return false;
                playing.add(done);
                return true;
            }
        }, queue));
        List<Object> states = new ArrayList<>();
        m.addObserver((o, state) -> states.add(state));

        m.triggerTransition(Trigger.PLAY);                 // nothing queued: stays idle
        m.triggerTransition(Trigger.RECORD);
        queue.add("a");
        m.triggerTransition(Trigger.PLAY);                 // waits while the driver talks
        assertTrue(m.isRecordingEnabled());
        m.triggerTransition(Trigger.RECORD_DONE);          // then plays
        assertFalse(m.isRecordingEnabled());
        m.triggerTransition(Trigger.RECORD);               // no talking over a clip
        queue.addAll(Arrays.asList("bad", "b"));
        playing.get(0).run();                              // the unplayable clip is skipped
        playing.get(1).run();
        assertEquals(Arrays.asList(State.RECORDING, State.PLAYING, State.IDLE), states);
        assertEquals(2, playing.size());
        assertTrue(m.isRecordingEnabled());
    }

    @Test
    public void endlessListAsksForMoreAtTheEndUntilAPageAddsNothing() {
        int[] asked = {0};
        EndlessListView list = new EndlessListView(app);
        list.setListener(() -> asked[0]++);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) rows.add("row " + i);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, rows));
        Runnable layout = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 200, 200);
        };
        layout.run();
        assertEquals(0, asked[0]);
        list.setSelection(29);
        layout.run();
        layout.run();                                      // still loading: not asked twice
        assertEquals(1, asked[0]);
        list.addData("row 30");
        list.hideLoader();
        list.setSelection(30);
        layout.run();
        assertEquals(2, asked[0]);
        list.hideLoader();                                 // that page added nothing
        list.setSelection(0);
        layout.run();
        list.setSelection(30);
        layout.run();
        assertEquals(2, asked[0]);
    }
}
