/*
 * Runs one conversation with the contact given in the arguments. onCreateView wires the list,
 * input and buttons and loads page zero; each later pull from the top loads the next page and
 * inserts it above the shown messages. Typed text and held-button voice clips are added to the
 * list at once and sent through the socket sender, while incoming chat frames are added only when
 * they are direct messages from this contact. The page counter and the record handler are the
 * state shared by the loading, touch and timer callbacks.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.adapter.ChatAdapter;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.ParseJsonUtil;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-to-one conversation with a contact, laid out like the broadcast screen: older pages load on
 * a pull from the top, text and held-button voice notes go through the socket.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener,
        SwipyRefreshLayout.OnRefreshListener {

    /**
     * Bundle key for the serialized Contact set by newInstance and read in onCreateView.
     */
    private static final String ARG_RECEIVER = "receiver";

    private Contact receiver;
    private View view, containerButtons, viewNote;
    private TextView note;
    private EditText writeMessage;
    private ImageButton send, record;
    private ListView listMessages;
    private SwipyRefreshLayout swipyRefreshLayout;
    private ChatAdapter adapter;
    /**
     * Next page to fetch; it rises only after a non-empty page, so an empty or failed fetch is
     * retried at the same page on the next pull.
     */
    private int page = 0;
    /**
     * Title to restore on pause, saved on resume before the contact's name replaces it.
     */
    private CharSequence screenTitle;
    /**
     * Name of the clip being recorded, set when recording starts and joined to the audio directory
     * when it stops.
     */
    private String outputFilename = "";
    private Handler recordHandler = new Handler();
    /**
     * Both the max-length timer and the post-release timer run this; stopRecording does nothing
     * when no recording is active.
     */
    private Runnable recordRunnable = new Runnable() {
        public void run() {
            stopRecording();
        }
    };

    public static ChatFragment newInstance(Contact receiver) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECEIVER, receiver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        super.onCreateView(inflater, root, savedInstanceState);
        // The receiver is read from the arguments each time the view is created.
        receiver = (Contact) getArguments().getSerializable(ARG_RECEIVER);
        view = inflater.inflate(R.layout.fragment_chat, root, false);
        // Lets the base class attach its search listener to the chat menu.
        setHasOptionsMenu(true);

        viewNote = view.findViewById(R.id.viewNote);
        note = (TextView) view.findViewById(R.id.note);
        swipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.swipyrefreshlayout);
        // Refresh works only from the top, since older pages load above.
        swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        swipyRefreshLayout.setOnRefreshListener(this);
        listMessages = (ListView) view.findViewById(R.id.listMessage);
        adapter = new ChatAdapter(getActivity(), dS);
        listMessages.setAdapter(adapter);
        writeMessage = (EditText) view.findViewById(R.id.writeMessage);
        containerButtons = view.findViewById(R.id.containerButtons);
        send = (ImageButton) view.findViewById(R.id.sendMessage);
        send.setOnClickListener(this);
        record = (ImageButton) view.findViewById(R.id.recordMessage);
        record.setOnTouchListener(this);
        writeMessage.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Empty input shows the record button and hides send; any text swaps them, so only
                // one is visible.
                send.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                record.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }
        });

        getConversation();
        return view;
    }

    /** The receiver's name is the screen's title while the conversation is shown. */
    @Override
    public void onResume() {
        super.onResume();
        screenTitle = getActivity().getTitle();
        getActivity().setTitle(receiver.getFullName());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setTitle(screenTitle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback started from the list's adapter stops once the screen is no longer visible.
        adapter.stopAudio();
    }

    /** Asks for the next page; the server sends newest first, each one goes above what is shown. */
    private void getConversation() {
        dS.getConversation(String.valueOf(receiver.getId()), page, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    JSONArray messages = json.getJSONArray("data");
                    for (int i = 0; i < messages.length(); i++) {
                        // Inserting each at index 0 reverses the newest-first order; a page m5,
                        // m4, m3 ends as m3, m4, m5 above the older rows.
                        adapter.insert(ParseJsonUtil.parseToMessage(messages.getJSONObject(i)), 0);
                    }
                    if (messages.length() > 0) {
                        showList();
                        // On page 0 the list jumps to the newest message; later, selecting
                        // messages.length() keeps the former top row in view, so after 20 older
                        // rows it selects row 20.
                        if (page == 0) scrollDown(); else listMessages.setSelection(messages.length());
                        page++;
                    } else if (page == 0) {
                        // An empty first page hides the spinner and shows the start-conversation
                        // note instead of the list.
                        view.findViewById(R.id.loading).setVisibility(View.GONE);
                        note.setText(R.string.start_a_conversation);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The refresh indicator is cleared after both success and parse failure.
                swipyRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                swipyRefreshLayout.setRefreshing(false);
                // Errors after the first page leave the shown list as it is; only a failed first
                // load shows the no-connection note.
                if (page == 0) {
                    view.findViewById(R.id.loading).setVisibility(View.GONE);
                    note.setText(R.string.error_no_connection);
                }
            }
        });
    }

    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        getConversation();
    }

    public void onClick(View v) {
        String text = writeMessage.getText().toString();
        // Empty input is ignored; text of only spaces is still sent.
        if (text.equals("")) return;
        // The message is added to the list before the socket send, as text with an empty file
        // name.
        addOwnMessage(new Message().setTypeMessage(Utils.TYPE_MESSAGE_TEXT).setBytes(text).setFileName(""));
        // The rtaxi id from the current credentials goes with the text.
        DriverSocketMessageSender.getInstance(dS).sendText(receiver, text, dS.getCredentials().getRtaxiId());
        // Clearing the field fires the watcher, which brings the record button back.
        writeMessage.getText().clear();
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateRecord(R.anim.begin_record);
                // Recording begins only when the prompt sound finishes, and the max-length timer
                // is armed at that moment.
                Global.getAudio().startAudioPlaying(R.raw.prip, new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        outputFilename = Audio.generateOutputFilename();
                        Global.getAudio().startAudioRecording(Global.AUDIO_DESTINATION_DIRECTORY + outputFilename);
                        recordHandler.postDelayed(recordRunnable, Utils.RECORD_MAX_LENGTH_INTERVAL);
                    }
                });
                break;
            case MotionEvent.ACTION_CANCEL:
                animateRecord(R.anim.end_record);
                // A hold the system cancels stops the recording without sending it.
                if (Global.getAudio().isRecording()) Global.getAudio().stopAudioRecording();
                recordHandler.removeCallbacks(recordRunnable);
                break;
            case MotionEvent.ACTION_UP:
                animateRecord(R.anim.end_record);
                // Release schedules stopRecording after a delay instead of stopping at once;
                // stopRecording removes every pending post of the runnable, so the max-length
                // timer does not fire as well.
                recordHandler.postDelayed(recordRunnable, Utils.RECORD_MISSING_ENDING_FIX_INTERVAL);
                break;
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    private void animateRecord(int anim) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), anim);
        // Fill-after keeps the buttons in the animation's end state instead of snapping back.
        animation.setFillAfter(true);
        containerButtons.startAnimation(animation);
    }

    /** Sends the clip if it is longer than 500 ms and the socket is up. */
    private void stopRecording() {
        if (!Global.getAudio().isRecording()) return;
        recordHandler.removeCallbacks(recordRunnable);
        Global.getAudio().stopAudioRecording();
        String path = Global.AUDIO_DESTINATION_DIRECTORY + outputFilename;
        // Clips of 500 ms or less, or any clip while the socket is down, are stopped but neither
        // shown nor sent.
        if (DriverSocketMessageSender.isConnected() && Global.getAudio().getAudioLength(path) > 500) {
            addOwnMessage(new Message().setTypeMessage(Utils.TYPE_MESSAGE_AUDIO).setFileName(path));
            DriverSocketMessageSender.getInstance(dS).sendAudio(receiver, path, dS.getCredentials().getRtaxiId());
        }
    }

    private void addOwnMessage(Message message) {
        // Own messages are stamped as one-to-one, with the current time and the session user as
        // sender.
        message.setType(Utils.TYPE_ONE_TO_ONE).setCreatedAt(Utils.getCurrentDate()).setSender(Utils.getUserSession());
        adapter.add(message);
        showList();
        scrollDown();
    }

    private void showList() {
        viewNote.setVisibility(View.GONE);
        swipyRefreshLayout.setVisibility(View.VISIBLE);
    }

    private void scrollDown() {
        // Selecting the last index brings the newest message into view.
        listMessages.setSelection(adapter.getCount() - 1);
    }

    /** Shows direct messages from this contact; other frames are left to the chat list. */
    @Override
    public void onChatMessage(JSONObject data) {
        super.onChatMessage(data);
        Message message = ParseJsonUtil.parseToMessageBasic(data);
        // Only one-to-one messages whose sender id equals this receiver's are added; a null parse
        // result is ignored.
        if (message != null && message.getType() == Utils.TYPE_ONE_TO_ONE && message.getSender().getId() == receiver.getId()) {
            adapter.add(message);
            showList();
            scrollDown();
        }
    }
}
