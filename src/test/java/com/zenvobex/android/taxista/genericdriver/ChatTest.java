/*
 * Robolectric tests of the chat screen, with MicAppTest's Mic shadow in place so a recording
 * yields a fixed clip. chat() logs driver D1 in and opens ChatActivity from the sidebar. shown()
 * returns whatever fragment is in chat_content, which changes as a test moves between the
 * conversation list, a conversation, the contact list and the group channel. The tests push socket
 * frames to D1 with server.send and read what the app sent from server.received(D1); sends() keeps
 * only the SendMessage frames, in the order they arrived. Waits are used wherever a list fills
 * from the network.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListContactFragment;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

import java.io.File;

import java.time.Duration;

/** Chat from the sidebar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicAppTest.Mic.class)
public class ChatTest extends MicAppTest {
    ChatActivity chat() {
        MainActivity m = main(D1, "secret1");
        // The Sidebar.Item ordinal is used as the row position, so the sidebar rows must follow
        // the enum's order.
        m.getSidebar().navigation.performItemClick(null, Sidebar.Item.CHAT.ordinal(), 0);
        return open(ChatActivity.class);
    }

    static Fragment shown(ChatActivity a) {
        // Idling first applies fragment transactions that a click has committed, so the lookup
        // sees the new fragment and not the old one.
        idle();
        return a.getFragmentManager().findFragmentById(R.id.chat_content);
    }

    /**
     * Fails with a NullPointerException if the fragment has no view yet.
     */
    static ListView list(Fragment f, int id) { return (ListView) f.getView().findViewById(id); }

    @Test
    public void conversationSendAndReceive() {
        ChatActivity a = chat();
        // The Pong reply shows that the socket is still answered while the chat screen is in
        // front.
        server.send(D1, "{\"action\":\"Ping\"}");   // answered while the chat shows
        waitFor(() -> server.received(D1).stream().anyMatch(f -> f.get("action").getAsString().equals("Pong")));
        ListChatFragment lf = (ListChatFragment) shown(a);
        // The adapter is set only once the conversations arrive, so both the adapter and at least
        // two rows are awaited.
        waitFor(() -> lf.listChat.getAdapter() != null && lf.listChat.getCount() >= 2);
        lf.listChat.performItemClick(null, 0, 0);   // newest: Bruno (driver 2)
        ChatFragment cf = (ChatFragment) shown(a);
        assertEquals("Bruno Diaz", a.getTitle().toString());
        ListView msgs = list(cf, R.id.listMessage);
        // The chosen conversation holds a single message before anything is sent.
        waitFor(() -> msgs.getCount() == 1);
        assertEquals("Ana, hay corte en Corrientes", ((Message) msgs.getItemAtPosition(0)).getBytes());
        ((EditText) cf.getView().findViewById(R.id.writeMessage)).setText("Voy por Lavalle");
        cf.getView().findViewById(R.id.sendMessage).performClick();
        waitFor(() -> server.received(D1).stream().anyMatch(f -> f.get("action").getAsString().equals("SendMessage")));
        // The sent message is appended to the list, so by the time the frame reaches the server
        // there are 1 + 1 = 2 rows.
        assertEquals(2, msgs.getCount());
        JsonObject sent = server.received(D1).stream().filter(f -> f.get("action").getAsString().equals("SendMessage")).findFirst().get();
        assertEquals("Voy por Lavalle", sent.get("bytes").getAsString());
        // The frame is addressed to driver 2, the other party of the open conversation.
        assertEquals(2, sent.get("receiver_id").getAsInt());
        // A NewMessage frame from sender 2 with type_message 1, a text message, which adds a third
        // row.
        String dale = "{\"action\":\"NewMessage\",\"type\":1,\"type_message\":1,\"sender_id\":2,\"type_user_sender\":1,\"filename\":\"\","
                + "\"bytes\":\"Dale\",\"sender_name\":\"Bruno Diaz\",\"created_at\":\"2024-06-03T10:00:00.000Z\",\"message_id\":\"m77\"}";
        server.send(D1, dale);
        waitFor(() -> msgs.getCount() == 3);
        // The same frame with type_message 2 is shown as an image and adds a fourth row.
        server.send(D1, dale.replace("\"type_message\":1", "\"type_message\":2"));   // an image
        waitFor(() -> msgs.getCount() == 4);
        // Row 2's view is passed in as the view to reuse for row 3, so this checks that a recycled
        // text row hides its text view when it shows an image.
        View image = msgs.getAdapter().getView(3, msgs.getAdapter().getView(2, null, msgs), msgs);   // in a text message's row
        assertEquals(View.GONE, image.findViewById(R.id.message).getVisibility());
        a.onBackPressed();
        ListChatFragment back = (ListChatFragment) shown(a);
        waitFor(() -> back.listChat.getCount() == 2);
        back.searchData("xyzzy");   // what the search box submits
        // A search with no match leaves the note showing no_found_data instead of an empty list.
        waitFor(() -> a.getString(R.string.no_found_data).equals(back.note.getText().toString()));
        back.searchData("central");
        waitFor(() -> back.listChat.getCount() == 1);
        assertTrue(back.listChat.isShown());
        opened.recreate();   // e.g. turned: the restored list only
        // After recreation the back stack must still hold exactly one entry, which shows that the
        // restored list was not stacked a second time.
        assertEquals(1, opened.get().getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void failedRequestsSayNoConnection() {
        ChatActivity a = chat();
        ListChatFragment lf = (ListChatFragment) shown(a);
        waitFor(() -> lf.listChat.getCount() >= 2);
        // With the backend stopped, every request that follows fails.
        BackendServer.stop();
        String none = a.getString(R.string.error_no_connection);
        // Both the group channel and, after going back, the contact list opened from the menu must
        // show error_no_connection in their note.
        lf.viewChatGroup.performClick();
        Fragment bf = shown(a);
        waitFor(() -> none.equals(((TextView) bf.getView().findViewById(R.id.note)).getText().toString()));
        a.onBackPressed();
        shadowOf(a).clickMenuItem(R.id.action_new_chat);
        Fragment cf = shown(a);
        waitFor(() -> none.equals(((TextView) cf.getView().findViewById(R.id.note)).getText().toString()));
    }

    @Test
    public void withoutChatTheSidebarSaysPremium() {
        // Driver 2's account has no chat, so the sidebar item only shows a toast and starts no
        // activity.
        MainActivity m = main("driver2@fleet.example", "secret2");
        m.getSidebar().navigation.performItemClick(null, Sidebar.Item.CHAT.ordinal(), 0);
        idle();
        assertEquals(m.getString(R.string.chat_only_in_premium), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void contactsFilterAudioAndGroupChannel() throws Exception {
        ChatActivity a = chat();
        shadowOf(a).clickMenuItem(R.id.action_new_chat);
        ListContactFragment cf = (ListContactFragment) shown(a);
        ListView contacts = list(cf, R.id.listContact);
        // Five contacts are listed before any filter is set.
        waitFor(() -> contacts.getCount() == 5);   // the other two drivers and three company users
        cf.createShowFilter(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // TAXISTA, at once changed to
        // The two filter dialogs together leave a single contact.
        cf.createShowFilter(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // OPERADOR
        waitFor(() -> contacts.getCount() == 1);
        // The lifecycle round trip and the reload that follows must not bring back the
        // filtered-out contacts; the sleep and idle give any request time to finish before the
        // count is checked.
        opened.pause().stop().restart().resume();   // the driver leaves the app and comes back,
        cf.loadData();   // then scrolls to the end
        Thread.sleep(500);
        idle();
        assertEquals(1, contacts.getCount());
        contacts.performItemClick(null, 0, 0);
        ListView msgs = list(shown(a), R.id.listMessage);
        // The conversation with the operator holds three messages, the third being a voice note.
        waitFor(() -> msgs.getCount() == 3);
        View row = msgs.getAdapter().getView(2, null, msgs);   // the operator's voice note
        row.findViewById(R.id.download).performClick();
        // Play becomes visible only once the download has finished.
        waitFor(() -> row.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.play).performClick();
        // Global.getAudio() holds the player that the message rows share.
        assertTrue(Global.getAudio().isAudioPlaying());
        row.findViewById(R.id.stop).performClick();   // the seek bar stops following it
        // The adapter's private handler field is read by reflection; after stop it must hold no
        // pending message with code 0, the one that moves the seek bar.
        assertFalse(((Handler) ReflectionHelpers.getField(msgs.getAdapter(), "handler")).hasMessages(0));
        // Counts the process's open file descriptors, which /proc/self/fd lists on a Linux host.
        int fds = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) msgs.getAdapter().getView(2, null, msgs);   // the note's length read each time
        // Rendering the row 20 times must open fewer than 10 new descriptors, so reading the
        // note's length does not leave a file open per call; the margin allows for unrelated
        // descriptors.
        assertTrue(new File("/proc/self/fd").list().length < fds + 10);

        // Two steps back go from the conversation to the contact list and then to the conversation
        // list.
        a.onBackPressed();
        a.onBackPressed();
        ((ListChatFragment) shown(a)).viewChatGroup.performClick();
        Fragment bf = shown(a);
        ListView irc = list(bf, R.id.listMessage);
        // The group channel starts with three messages.
        waitFor(() -> irc.getCount() == 3);
        ((EditText) bf.getView().findViewById(R.id.writeMessage)).setText("Hola grupo");
        bf.getView().findViewById(R.id.sendMessage).performClick();
        // Checked without waiting: the message is listed at once, before the server sees the
        // frame.
        assertEquals(4, irc.getCount());
        waitFor(() -> server.received(D1).stream().anyMatch(f -> f.get("action").getAsString().equals("SendMessage")));
        JsonObject sent = server.received(D1).stream().filter(f -> f.get("action").getAsString().equals("SendMessage")).findFirst().get();
        // Type 0 marks a message to the group channel, where the private NewMessage frames above
        // use type 1.
        assertEquals(0, sent.get("type").getAsInt());
        assertEquals("Hola grupo", sent.get("bytes").getAsString());

        View rec = bf.getView().findViewById(R.id.recordMessage);   // hold: the beep, then recording; release sends
        long down = SystemClock.uptimeMillis();
        // RadioTest.touch sends the event with the given down time, and RadioTest.after moves the
        // clock ahead by the given milliseconds.
        RadioTest.touch(rec, MotionEvent.ACTION_DOWN, down);
        RadioTest.after(1500);
        RadioTest.touch(rec, MotionEvent.ACTION_CANCEL, down);   // a hold taken away: nothing is sent, not even at the 10 s cap
        RadioTest.after(10500);
        // After the cancel and 10500 ms more, past the 10 s cap, the group still shows four
        // messages.
        assertEquals(4, irc.getCount());
        down = SystemClock.uptimeMillis();
        RadioTest.touch(rec, MotionEvent.ACTION_DOWN, down);
        RadioTest.after(1500);
        // A release after 1.5 s of holding sends the recording.
        RadioTest.touch(rec, MotionEvent.ACTION_UP, down);
        RadioTest.after(600);
        // The second SendMessage frame is the voice note, after the text "Hola grupo".
        waitFor(() -> sends().size() == 2);
        // The frame carries the Mic shadow's clip as Base64 with no line breaks, and type_message
        // 0.
        assertEquals(Base64.encodeToString(Mic.clip, Base64.NO_WRAP), sends().get(1).get("bytes").getAsString());
        assertEquals(0, sends().get(1).get("type_message").getAsInt());
        assertEquals(5, irc.getCount());
        // Five shown messages plus six more make 11, and the sent frames grow from 2 to 2 + 6 = 8.
        for (int i = 0; i < 6; i++) {   // 11 group messages: two pages
            ((EditText) bf.getView().findViewById(R.id.writeMessage)).setText("m" + i);
            bf.getView().findViewById(R.id.sendMessage).performClick();
        }
        waitFor(() -> sends().size() == 8);

        a.onBackPressed();
        ListChatFragment lf = (ListChatFragment) shown(a);
        waitFor(() -> lf.listChat.getCount() >= 2);
        // A message from sender 2 that arrives while the conversation list is showing.
        server.send(D1, "{\"action\":\"NewMessage\",\"type\":1,\"type_message\":1,\"sender_id\":2,\"type_user_sender\":1,\"filename\":\"\","
                + "\"bytes\":\"Ojo\",\"sender_name\":\"Bruno Diaz\",\"created_at\":\"2030-06-03T10:00:00.000Z\",\"message_id\":\"m78\"}");
        // The alert naming the sender is awaited, and row 0 of the list then shows the new text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(a.getString(R.string.new_message) + ": Bruno Diaz", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Ojo", ((TextView) lf.listChat.getAdapter().getView(0, null, lf.listChat).findViewById(R.id.message)).getText().toString());

        lf.viewChatGroup.performClick();
        ListView older = list(shown(a), R.id.listMessage);
        // Of the 11 group messages, only a first page of ten is loaded.
        waitFor(() -> older.getCount() == 10);
        // The list is first scrolled to the top, because the pull below must start from the oldest
        // message.
        older.setSelection(0);   // scrolled up to the oldest, then pulled down
        RadioTest.after(100);
        View pull = shown(a).getView().findViewById(R.id.swipyrefreshlayout);
        down = SystemClock.uptimeMillis();
        // Press at y 10, then moves to 60, 300 and 600: a downward pull on the refresh layout.
        for (int y : new int[] {10, 60, 300, 600}) RadioTest.touch(pull, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, down, y);
        RadioTest.touch(pull, MotionEvent.ACTION_UP, down, 600);
        // Runs the layout's animation frames so the refresh starts and the eleventh message is
        // loaded.
        AvailableTripsTest.frames(a);
        waitFor(() -> older.getCount() == 11);
    }

    java.util.List<JsonObject> sends() {
        // Filters the received frames in their arrival order, so index 1 is the second message the
        // app sent.
        return server.received(D1).stream().filter(f -> f.get("action").getAsString().equals("SendMessage")).collect(java.util.stream.Collectors.toList());
    }
}
