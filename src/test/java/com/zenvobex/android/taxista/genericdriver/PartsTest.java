package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;

import com.oblania.common.audio.AudioPlayerWithCallback;
import com.oblania.common.audio.RadioController;
import com.oblania.common.audio.RadioStateMachine;
import com.oblania.common.audio.RadioStateMachine.State;
import com.oblania.common.audio.RadioStateMachine.Trigger;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.EndlessListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** Rules of the radio and the endless list that the job tests do not reach: a clip arriving while the driver talks or that cannot
 *  play, and the end of the list reached again while a page loads. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void radioPlaysQueuedClipsOnlyWhileTheDriverIsNotTalking() {
        LinkedList<String> queue = new LinkedList<>();
        List<Runnable> playing = new ArrayList<>();
        RadioStateMachine m = new RadioStateMachine();
        // play() refuses paths starting with "bad" as unplayable. Otherwise it keeps the done
        // callback, so the test decides when each clip ends.
        m.setController(new RadioController(m, null, new AudioPlayerWithCallback(app) {
            @Override
            public boolean play(String path, Runnable done) {
                if (path.startsWith("bad")) return false;
                playing.add(done);
                return true;
            }
        }, queue));
        List<Object> states = new ArrayList<>();
        // Records every state the machine publishes.
        m.addObserver((o, state) -> states.add(state));

        // PLAY with an empty queue publishes nothing, which is why IDLE appears only once.
        m.triggerTransition(Trigger.PLAY);                 // nothing queued: stays idle
        m.triggerTransition(Trigger.RECORD);
        queue.add("a");
        m.triggerTransition(Trigger.PLAY);                 // waits while the driver talks
        assertTrue(m.isRecordingEnabled());
        // RECORD_DONE with a clip queued goes straight to PLAYING.
        m.triggerTransition(Trigger.RECORD_DONE);          // then plays
        assertFalse(m.isRecordingEnabled());
        // RECORD is ignored while a clip plays.
        m.triggerTransition(Trigger.RECORD);               // no talking over a clip
        queue.addAll(Arrays.asList("bad", "b"));
        // Ending "a" takes "bad", which fails, so "b" starts without any state being published.
        playing.get(0).run();                              // the unplayable clip is skipped
        // Ending "b" with an empty queue returns to IDLE and allows recording again.
        playing.get(1).run();
        assertEquals(Arrays.asList(State.RECORDING, State.PLAYING, State.IDLE), states);
        // Only "a" and "b" ever reached play's done list.
        assertEquals(2, playing.size());
        assertTrue(m.isRecordingEnabled());
    }

    @Test
    public void endlessListAsksOnceForMoreWhileAPageLoads() {
        int[] asked = {0};
        EndlessListView list = new EndlessListView(app);
        list.setListener(() -> asked[0]++);
        List<String> rows = new ArrayList<>();
        // 30 rows overflow a 200 px list, so the end is not visible at first.
        for (int i = 0; i < 30; i++) rows.add("row " + i);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, rows));
        Runnable layout = () -> {
            // The view has no window, so measure and layout are run by hand. The scroll check runs
            // on layout.
            list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 200, 200);
        };
        layout.run();
        // The top rows are visible, so nothing is asked yet.
        assertEquals(0, asked[0]);
        list.setSelection(29);
        layout.run();
        // Reaching row 29 asks once.
        assertEquals(1, asked[0]);
        list.setSelection(20);                             // scrolled up and down again while the page loads
        layout.run();
        list.setSelection(29);
        layout.run();
        // No second request is made until the page arrives.
        assertEquals(1, asked[0]);
    }
}
