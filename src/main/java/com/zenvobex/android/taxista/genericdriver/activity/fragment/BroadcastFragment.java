/*
 * Runs a group chat screen where the driver sends text and hold-to-record voice messages to
 * everyone and reads the shared history. setup wires the views and loads the first page through
 * dS.getIrc. Pulling at the top loads older pages, which getListMessagesIRC places above what is
 * already listed, and onChatMessage appends live broadcasts from others. Sent messages are added
 * to the adapter locally before going out through DriverSocketMessageSender. The page counter
 * decides whether an empty or failed load shows the start note, the error note or an
 * end-of-history header.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.adapter.ChatAdapter;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.ParseJsonUtil;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener,
		SwipyRefreshLayout.OnRefreshListener {
	public final static String FRAGMENT_TAG = "BroadcastFragment";

	private EditText writeMessage;

	/**
	 * Size of the last page loaded; after an older page is placed on top, scrollAbove selects this
	 * index.
	 */
	private int lastPositionListView = 0;

	private Handler recordHandler = new Handler();

	private FrameLayout containerButtons;

	private View view;

	private ImageButton send, record;

	private LinearLayout viewNote;

	private ListView listMessages;

	private TextView note;

	private ProgressBar loading;

	private ChatAdapter adapter;

	private SwipyRefreshLayout swipyRefreshLayout;

	/**
	 * Index of the next history page to request; it grows after every non-empty page, and 0 means
	 * no page has been counted yet.
	 */
	private int page;

	/**
	 * Name of the current recording file inside Global.AUDIO_DESTINATION_DIRECTORY; an empty value
	 * blocks sending in stopRecording.
	 */
	private String outputFilename;

	/**
	 * Kept so stopMaxLengthTimer can remove the pending max-length stop.
	 */
	private Runnable recordRunnable;

	public static BroadcastFragment newInstance() {
		BroadcastFragment fragment = new BroadcastFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, root, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_chat, root, false);
		this.setHasOptionsMenu(true);
		this.setup();

		return this.view;
	}

	private void setup() {

		// Starting at 0 makes the first load fill the empty adapter and lets hideNote switch from
		// the note to the list.
		page = 0;

		viewNote = (LinearLayout) this.view.findViewById(R.id.viewNote);
		loading = (ProgressBar) this.view.findViewById(R.id.loading);
		note = (TextView) this.view.findViewById(R.id.note);

		swipyRefreshLayout = (SwipyRefreshLayout) this.view
				.findViewById(R.id.swipyrefreshlayout);
		// Only a pull from the top triggers onRefresh, which fetches the next page.
		swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
		swipyRefreshLayout.setColorSchemeResources(R.color.green_oblania);

		listMessages = (ListView) this.view.findViewById(R.id.listMessage);
		adapter = new ChatAdapter(getActivity(), this.dS);
		listMessages.setAdapter(adapter);

		writeMessage = (EditText) this.view.findViewById(R.id.writeMessage);
		writeMessage.addTextChangedListener(MessageWatcher);

		containerButtons = (FrameLayout) view
				.findViewById(R.id.containerButtons);
		send = (ImageButton) this.view.findViewById(R.id.sendMessage);
		send.setOnClickListener(this);
		record = (ImageButton) this.view.findViewById(R.id.recordMessage);
		// The record button uses touch events rather than clicks because recording lasts while the
		// finger is down.
		record.setOnTouchListener(this);

		this.getListMessagesIRC();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onClick(View v) {
		if (send.getId() == v.getId()) {
			if (!writeMessage.getText().toString().equals(""))
				sendBroadcastMessage(writeMessage.getText().toString());
		}
	}

	public void sendBroadcastMessage(String message) {

		Message broadcastMessage = new Message();
		broadcastMessage.setTypeMessage(Utils.TYPE_MESSAGE_TEXT)
				.setBytes(message).setFileName("")
				.setCreatedAt(Utils.getCurrentDate())
				.setSender(Utils.getUserSession());

		// The own message is shown at once; onChatMessage skips broadcasts from the current user,
		// so it is not listed twice.
		adapter.add(broadcastMessage);
		adapter.notifyDataSetChanged();

		DriverSocketMessageSender.getInstance(this.dS).broadcastText(
				broadcastMessage, dS.getCredentials().getRtaxiId());

		writeMessage.getText().clear();
		scrollDown();

		// When there was no history, the first sent message switches the screen from the note to
		// the list.
		hideNote();
	}

	private final TextWatcher MessageWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Swaps the two buttons sharing one slot: any text shows send, an empty field shows
			// record.
			if (s.length() >= 1) {
				send.setVisibility(View.VISIBLE);
				record.setVisibility(View.GONE);
			} else {
				record.setVisibility(View.VISIBLE);
				send.setVisibility(View.GONE);
			}
		}
	};

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Pressing plays the start sound; recording itself begins when that sound completes.
			startAnimationRecord();
			startRecording();
			break;

		case MotionEvent.ACTION_CANCEL:
			endAnimationRecord();
			// A hold the system cancels stops the recording; the empty name keeps it from being
			// sent.
			outputFilename = "";
			stopRecording();
			break;

		case MotionEvent.ACTION_UP:
			endAnimationRecord();

			// Stopping waits Utils.RECORD_MISSING_ENDING_FIX_INTERVAL after release, so recording
			// continues briefly after the finger lifts.
			Handler recordMissingEndingHandler = new Handler();
			recordMissingEndingHandler.postDelayed(new Runnable() {
				public void run() {
					stopRecording();
				}
			}, Utils.RECORD_MISSING_ENDING_FIX_INTERVAL);
			break;
		}

		// Returning false does not consume the event, so the button's own touch handling still
		// runs.
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops any voice message the adapter is playing once the screen is no longer visible.
		adapter.stopAudio();
	}

	public void scrollDown() {
		listMessages.setSelection(listMessages.getCount() - 1);
	}

	/**
	 * Selects lastPositionListView so the reader stays at the boundary between the newly added
	 * page and the messages listed before.
	 */
	public void scrollAbove() {
		listMessages.setStackFromBottom(false);
		listMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		listMessages.setSelection(lastPositionListView);
	}

	/**
	 * Requests the page numbered by page; a normal result or an error ends the refresh spinner.
	 */
	public void getListMessagesIRC() {
		dS.getIrc(page, new Async.Observer<JSONObject>() {

			@Override
			public void onResult(JSONObject json) {
				try {

					JSONArray messages = json.getJSONArray("data");

					if (messages.length() > 0) {

						lastPositionListView = messages.length();

						hideNote();

						// First load: the array is added from its last element to its first, so
						// its order is reversed in the list.
						if (adapter.getCount() == 0) {
							for (int i = messages.length() - 1; i >= 0; i--) {
								JSONObject messageJson = messages
										.getJSONObject(i);
								adapter.add(ParseJsonUtil
										.parseToMessage(messageJson));
								adapter.notifyDataSetChanged();
							}
						} else {
							// Later loads: the current entries are taken, the adapter is cleared,
							// the new page is added in reversed order and the taken entries are
							// added after it. With 20 listed and a page of 15, scrollAbove selects
							// index 15, the first entry that was listed before.
							List<Message> listMessages = adapter
									.getListChatMessage();

							adapter.clear();

							for (int i = messages.length() - 1; i >= 0; i--) {
								JSONObject messageJson = messages
										.getJSONObject(i);
								adapter.add(ParseJsonUtil
										.parseToMessage(messageJson));
							}

							for (Message broadcastMessage : listMessages) {
								adapter.add(broadcastMessage);
							}

							scrollAbove();

						}

						// Advanced only after a non-empty page, so an empty reply asks for the
						// same page again on the next pull.
						page++;
					} else {

						// An empty first page means there is no history yet; an empty later page
						// means the history is exhausted.
						if (page == 0) {
							loading.setVisibility(View.GONE);

							note.setText(R.string.start_a_conversation);
						} else {
							showNotExistsMoreConversations();
						}
					}

					swipyRefreshLayout.setRefreshing(false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable error) {
				error.printStackTrace();
				Log.d("ERROR >>>>>>>>", error.toString());
				swipyRefreshLayout.setRefreshing(false);
				// The no-connection note appears only before anything has loaded; later failures
				// just end the spinner.
				if (page == 0) {
					loading.setVisibility(View.GONE);
					note.setText(R.string.error_no_connection);
				}
			}
		});
	}

	public void hideNote() {
		// Acts only while page is 0. This is also where pull-to-refresh gets enabled, so it stays
		// off while the note is shown.
		if (page == 0) {
			viewNote.setVisibility(View.GONE);
			swipyRefreshLayout.setVisibility(View.VISIBLE);
			swipyRefreshLayout.setOnRefreshListener(this);
		}
	}

	@Override
	public void onChatMessage(JSONObject data) {
		super.onChatMessage(data);

		Message newMessage = ParseJsonUtil.parseToMessageBasic(data);
		// Only broadcast-type messages from other users are added; the current user's own were
		// already added by sendBroadcastMessage or messageRecording.
		if (newMessage != null && newMessage.getType() == Utils.TYPE_BROADCAST) {
			if (newMessage.getSender().getId() != Utils.getUserSession()
					.getId()) {
				adapter.add(newMessage);
				adapter.notifyDataSetChanged();
			}
		}
	}

	protected void startRecording() {
		Global.getAudio().startAudioPlaying(R.raw.prip,
				new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						// Each recording gets a freshly generated file name, and the max-length
						// timer starts along with it.
						outputFilename = Audio.generateOutputFilename();
						Global.getAudio().startAudioRecording(
								Global.AUDIO_DESTINATION_DIRECTORY
										+ outputFilename);
						startMaxLengthTimer();
					}

				});
	}

	protected void startMaxLengthTimer() {
		// Removing any earlier timer first keeps at most one pending stop.
		stopMaxLengthTimer();
		recordHandler.postDelayed(recordRunnable = new Runnable() {
			public void run() {

				stopRecording();
			}
		}, Utils.RECORD_MAX_LENGTH_INTERVAL);
	}

	protected void stopMaxLengthTimer() {
		recordHandler.removeCallbacks(recordRunnable);
	}

	protected void stopRecording() {
		// Does nothing unless a recording is running, so whichever comes second, the max-length
		// timer or the delayed stop after release, has no effect.
		if (Global.getAudio().isRecording()) {
			stopMaxLengthTimer();
			Global.getAudio().stopAudioRecording();

			// Sends only when the socket is connected, getAudioLength reports more than 500 for
			// the file and a name is set; a cancelled hold fails the last test.
			if (DriverSocketMessageSender.isConnected()
					&& Global.getAudio().getAudioLength(
							Global.AUDIO_DESTINATION_DIRECTORY + outputFilename) > 500
					&& !outputFilename.equals(""))
				messageRecording();
		}
	}

	/**
	 * Shows the recording locally first, then hands the file path and the getRtaxiId value to the
	 * socket sender.
	 */
	protected void messageRecording() {

		Message broadcastMessage = new Message();
		broadcastMessage.setTypeMessage(Utils.TYPE_MESSAGE_AUDIO)
				.setFileName(
						Global.AUDIO_DESTINATION_DIRECTORY + outputFilename)
				.setCreatedAt(Utils.getCurrentDate())
				.setSender(Utils.getUserSession());

		this.adapter.add(broadcastMessage);
		this.adapter.notifyDataSetChanged();

		this.scrollDown();

		DriverSocketMessageSender.getInstance(this.dS).broadcastAudio(
				Global.AUDIO_DESTINATION_DIRECTORY + outputFilename,
				dS.getCredentials().getRtaxiId());
	}

	public void startAnimationRecord() {
		Animation animRecord = AnimationUtils.loadAnimation(getActivity(),
				R.anim.begin_record);
		// setFillAfter keeps the buttons in the animation's end state until the next animation
		// replaces it.
		animRecord.setFillAfter(true);
		containerButtons.startAnimation(animRecord);
	}

	public void endAnimationRecord() {
		Animation animEnd = AnimationUtils.loadAnimation(getActivity(),
				R.anim.end_record);
		animEnd.setFillAfter(true);
		containerButtons.startAnimation(animEnd);
	}

	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// Every pull from the top requests the next page.
		getListMessagesIRC();
	}

	public void showNotExistsMoreConversations() {
		// The header is added only when page exceeds 1, and the getHeaderViewsCount check stops a
		// second copy from being added.
		if (page > 1) {
			LayoutInflater inflater = (LayoutInflater) listMessages.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View header = inflater.inflate(R.layout.header, null);
			if (listMessages.getHeaderViewsCount() == 0)
				listMessages.addHeaderView(header);
		}
	}
}
