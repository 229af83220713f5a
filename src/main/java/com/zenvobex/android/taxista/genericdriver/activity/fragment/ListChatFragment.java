/*
 * Shows the driver's conversation list as a paged, endless list, with a separate broadcast row
 * above it. setup builds the views and adapter and asks for the first page. Later pages come
 * through loadData, which increments page. A search or a message from an unknown sender resets
 * paging to page 0. Each reply is parsed into Chat objects, sorted by newest last message and
 * added to the list; page 0 also replaces the placeholder note. Incoming chat messages update the
 * matching row or the broadcast row in place, then show a message with an action that hands the
 * sender to the host activity through OnListChatFragmentListener.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.ParseJsonUtil;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Chat;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own item-click and endless-list listener. The host activity must implement
 * OnListChatFragmentListener, or onAttach fails.
 */
public class ListChatFragment extends BaseFragment implements AdapterView.OnItemClickListener, EndlessListView.EndlessListener {

    public static final String FRAGMENT_TAG = "ListChatFragment";
    /**
     * Set in onAttach from the host activity. It is used by the broadcast row, the list rows and
     * the new-message action.
     */
    private OnListChatFragmentListener listener;

    private ListChatAdapter adapter;
    public EndlessListView listChat;
    public View view;
    public LinearLayout viewChatGroup;
    public ImageView imageGroup;
    public TextView nameGroup;
    public TextView messageGroup;
    public TextView timeGroup;
    public TextView messagesAmountGroup;
    public LinearLayout viewNote;
    public TextView note;
    private ProgressBar loading;
    private Comparator comparatorListChat;
    /**
     * Index of the page last requested. It starts at -1 so that the first loadData increment sends
     * page 0. Page 0 is the one whose reply clears the list and hides the note.
     */
    private int page = -1;
    /** The text of the last search, which the following pages keep. */
    private String search = "";

    public static ListChatFragment newInstance() {
        ListChatFragment listChatFragment = new ListChatFragment();
        return listChatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_list_chat, container, false);
        setup();
        return view;
    }

    public void setup() {

        //Comparador para ordenar
        comparatorListChat = new Comparator<Chat>() {
            @Override
            public int compare(Chat lhs, Chat rhs) {
                return rhs.getLastMessage().getCreatedAt().compareTo(lhs.getLastMessage().getCreatedAt());
            }
        };

        viewChatGroup = (LinearLayout) view.findViewById(R.id.viewChatGroup);
        viewChatGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBroadcastClick();
            }
        });

        imageGroup = (ImageView) view.findViewById(R.id.imageGroup);
        nameGroup = (TextView) view.findViewById(R.id.nameGroup);
        messageGroup = (TextView) view.findViewById(R.id.messageGroup);
        // Until a broadcast arrives, the row shows the signed-in user's full name in upper case;
        // onChatMessage later replaces it with the sender and text.
        messageGroup.setText(new StringBuilder(Utils.getUserSession().getFullName().toUpperCase()));
        timeGroup = (TextView) view.findViewById(R.id.timeGroup);
        messagesAmountGroup = (TextView) view.findViewById(R.id.messagesAmountGroup);

        viewNote = (LinearLayout) view.findViewById(R.id.viewNote);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        note = (TextView) view.findViewById(R.id.note);
        listChat = (EndlessListView) view.findViewById(R.id.listChat);
        listChat.setOnItemClickListener(this);
        // The adapter starts empty and is filled only by the replies to getListConversations.
        adapter = new ListChatAdapter(new ArrayList<Chat>());
        listChat.setListener(this);
        listChat.setLoadingView(R.layout.load_more);
        listChat.setAdapter(adapter);

        // First load: page goes from -1 to 0, so the reply is handled as the first page.
        loadData();
    }


    //region Overwrite Methods
    @Override
    public void onResume() {
        super.onResume();
        // image and title are inherited fields and may be null, so each is checked before use.
        if (image != null)
            image.setVisibility(View.GONE);
        if (title != null)
            title.setText(R.string.app_name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_new_chat).setVisible(true);
        menu.findItem(R.id.action_search).setVisible(true);
    }

    @Override
    public void searchData(String text) {
        super.searchData(text);
        // An empty text does nothing, so the list and its paging stay as they were.
        if (text.length() > 0) {
            // Page 0, which the result handler treats as the first page.
            page = 0;
            search = text;
            showLoading();
            // Clearing here removes old rows at once; the page-0 reply clears again before adding
            // the results.
            adapter.clear();
            Toast.makeText(getActivity(), getString(R.string.searching) + " " + text, Toast.LENGTH_SHORT).show();
            // Calls the request directly rather than through loadData, so page stays at 0 instead
            // of being incremented.
            getListConversations(text);
        }

    }

    /**
     * Reiniciar la lista de conversaciones con la primera página.
     * Si el adaptador esta vacio, muestra el loading.
     */
    private void refreshListConversation() {
        // Set to -1 so that the increment in loadData sends page 0, whose reply clears and refills
        // the adapter. The current search text is kept.
        page = -1;
        if (adapter.getCount() == 0) {
            showLoading();
        }
        loadData();
    }

    @Override
    public void loadData() {
        try {
            // Each call asks for the next page with the saved search text: after page 2, the next
            // call sends 3. An exception while sending is printed, and the incremented page number
            // stays.
            page++;
            getListConversations(search);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onChatMessage(JSONObject json) {
        super.onChatMessage(json);
        playAlert();
        // Modificar la lista
        final Message message = ParseJsonUtil.parseToMessageBasic(json);

        try {
            // A one-to-one message updates the sender's row. If no row has that sender, the whole
            // list is reloaded from page 0 so that the new conversation appears.
            if (message.getType() == Utils.TYPE_ONE_TO_ONE) {
                // refrescar el último mensaje
                if (!adapter.updateLastMessage(message)) {
                    //No está la persona en la lista de conversaciones
                    refreshListConversation();
                }
            }
            else if (message.getType() == Utils.TYPE_BROADCAST) {
                // Shows the sender's first name and the text, or Audio for an audio message, e.g.
                // "Name: hello".
                messageGroup.setText(new StringBuilder(message.getSender().getFirstName())
                                .append(": ")
                                .append(message.getTypeMessage() == Utils.TYPE_MESSAGE_AUDIO ? "Audio" : message.getBytes())
                );

                messageGroup.setTypeface(messageGroup.getTypeface(), Typeface.BOLD);
                messagesAmountGroup.setVisibility(View.VISIBLE);
                // The unread count lives only in the badge text: 3 becomes 4. Non-numeric text
                // makes Integer.valueOf throw, which the catch below prints.
                int cant = Integer.valueOf(messagesAmountGroup.getText().toString()).intValue() + 1;
                messagesAmountGroup.setText(String.valueOf(cant));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try, so it appears even when the list update failed. Its action opens the
        // one-to-one chat with the sender or the broadcast view, depending on message type; any
        // other type does nothing.
        showMessageWithAction(
                new StringBuilder(getString(R.string.new_message)).append(": ").append(message.getSender().getFirstName()).toString(),
                getString(R.string.see), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (message.getType()) {
                            case Utils.TYPE_ONE_TO_ONE:
                                listener.onChatClick(message.getSender());
                                break;
                            case Utils.TYPE_BROADCAST:
                                listener.onBroadcastClick();
                                break;
                        }
                    }
                });
    }
    //endregion

    //region Server
    private void getListConversations(String search) {
        // On error the first page shows the no-connection note and the load-more footer is taken
        // down.
        dS.getConversationList(page, search, new Async.Observer<JSONObject>() {
            @Override
            public void onError(Throwable throwable) {
                // Only the first page changes the note. An error on a later page just calls
                // hideLoader and keeps the rows.
                if (page == 0) {
                    loading.setVisibility(View.GONE);
                    note.setText(R.string.error_no_connection);
                }
                listChat.hideLoader();
            }

            @Override
            public void onResult(final JSONObject object) {
                try {

                    // The rows are under the data key. A missing key throws JSONException, which
                    // is caught below, and hideLoader is then skipped.
                    final JSONArray jArray = object.getJSONArray("data");
                    if (jArray.length() != 0) {
                        // A non-empty first page hides the note and clears any old rows before
                        // adding, so a refresh or search replaces the list rather than extending
                        // it.
                        if (page == 0) {
                            hideLoading();
                            if (adapter != null) adapter.clear();
                        }
                        listChat.addNewData(parseJsonToListChat(jArray));
                    } else {
                        // An empty first page shows the no-data note; an empty later page adds
                        // nothing.
                        if (page == 0) {
                            loading.setVisibility(View.GONE);
                            note.setText(getResources().getString(R.string.no_found_data));
                        }
                    }
                    listChat.hideLoader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses each element into a Chat and sorts this page, newest last message first. On a parse
     * error, the chats parsed so far are returned unsorted.
     */
    private List<Chat> parseJsonToListChat(JSONArray jsonArray) {
        List<Chat> list = new ArrayList<Chat>();
        try {
            for (int numItem = 0; numItem < jsonArray.length(); numItem++) {
                final JSONObject jsonChat = jsonArray.getJSONObject(numItem);
                list.add(ParseJsonUtil.parseToChat(jsonChat));
            }
            Collections.sort(list, comparatorListChat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Shows the note area with its progress bar in place of the list; hideLoading does the
     * reverse.
     */
    private void showLoading() {
        viewNote.setVisibility(View.VISIBLE);
        listChat.setVisibility(View.GONE);
    }

    private void hideLoading() {
        viewNote.setVisibility(View.GONE);
        listChat.setVisibility(View.VISIBLE);
    }
    //endregion


    //region Listener

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the chat with the row's receiver, the other party of the conversation.
        Chat item = (Chat) parent.getAdapter().getItem(position);
        listener.onChatClick(item.getReceiver());
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // If the host activity does not implement the interface, attaching fails with a
            // ClassCastException that names it.
            listener = (OnListChatFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " Implement OnListChatFragmentListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets paging and search so the load of the recreated view starts from page 0.
        page = -1;
        search = "";
    }


    //endregion

    //region Classes
    public class ListChatAdapter extends ArrayAdapter<Chat> {

        private ImageLoader imageLoader;
        private List<Chat> listItems;

        public ListChatAdapter(List<Chat> listItems) {
            super(getActivity().getApplicationContext(), R.layout.chat_item, listItems);
            this.listItems = listItems;
        }

        /**
         * Finds every chat whose receiver id equals the sender id. For each, it stores the message
         * as the last message, bolds the row text and raises its unread badge by one. It then
         * re-sorts all rows by last-message time so an updated chat moves to the top. It returns
         * whether any row matched.
         */
        public boolean updateLastMessage(Message msg) {
            boolean control = false;
            for (Chat item : listItems) {
                if (item.getReceiver().getId() == msg.getSender().getId()) {
                    int position = getPosition(item);
                    control = true;
                    item.setLastMessage(msg);

                    //Get view corresponding
                    View v = getViewByPosition(position, listChat);

                    TextView message = (TextView) v.findViewById(R.id.message);
                    message.setTypeface(message.getTypeface(), Typeface.BOLD);

                    TextView amount = (TextView) v.findViewById(R.id.messagesAmount);
                    amount.setVisibility(View.VISIBLE);
                    int cant = Integer.valueOf(amount.getText().toString()).intValue() + 1;
                    amount.setText(String.valueOf(cant));

                    notifyDataSetChanged();
                }
            }
            // Runs even without a match; ArrayAdapter.sort notifies the list view itself.
            sort(comparatorListChat);
            return control;
        }

        /**
         * Return the view corresponding to the position parameter
         *
         * @param pos      Position item list
         * @param listView List view
         * @return View
         */
        public View getViewByPosition(int pos, ListView listView) {
            // An on-screen row returns its child view. With first visible 5 and 4 children,
            // positions 5 to 8 map to children 0 to 3, so position 7 gives child 2. Any other
            // position gets a newly built view from the adapter that is not attached to the list.
            final int firstListItemPosition = listView.getFirstVisiblePosition();
            final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return listView.getAdapter().getView(pos, null, listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        }

        @Override
        public Chat getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given and keeps its child lookups in a ViewHolder stored as
            // the view's tag.
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.chat_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.status = (ImageView) view.findViewById(R.id.inConversation);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.message = (TextView) view.findViewById(R.id.message);
                holder.time = (TextView) view.findViewById(R.id.timeGroup);
                holder.messagesAmount = (TextView) view.findViewById(R.id.messagesAmountGroup);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Chat item = getItem(position);
            final Contact receiver = item.getReceiver();
            Message lastMessage = item.getLastMessage();
            // Only a driver with a non-empty image URL gets a loaded picture. Everyone else, and
            // any failed load, gets the drawable built from email and first name.
            if (receiver.getTypeUser() == Utils.TYPE_USER_DRIVER && !receiver.getImageURL().isEmpty()) {
                imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(receiver.getImageURL(), holder.image, DriverApplication.configureOptionDefaultImageLoader(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        holder.image.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        holder.image.setImageDrawable(Utils.getDrawable(receiver.getEmail(), receiver.getFirstName()));
                    }
                });
            } else {
                holder.image.setImageDrawable(Utils.getDrawable(receiver.getEmail(), receiver.getFirstName()));
            }

            // Set status icon with user state
            if (item.isInConversation()) {
                holder.status.setImageResource(R.drawable.status_online);
            } else {
                holder.status.setImageResource(R.drawable.status_offline);
            }
            StringBuilder txtName = new StringBuilder(receiver.getFirstName());
            // The last name is added only when it is non-null and non-empty.
            if (receiver.getLastName() != null && !receiver.getLastName().isEmpty())
                txtName.append(" ").append(receiver.getLastName());
            holder.name.setText(txtName);
            if (lastMessage != null) {
                // Any message type other than text shows as Audio. With no last message, the
                // receiver's email is shown instead.
                if (lastMessage.getTypeMessage() == Utils.TYPE_MESSAGE_TEXT) {
                    holder.message.setText(lastMessage.getBytes());
                } else {
                    holder.message.setText("Audio");
                }
            } else {
                holder.message.setText(receiver.getEmail());
            }
            // The time shown is the chat's updatedAt, not the last-message creation time that
            // comparatorListChat sorts by.
            holder.time.setText(Utils.getTimeCustom(item.getUpdatedAt()));
            return view;
        }

        /**
         * Orders rows by updatedAt, newest first, whereas updateLastMessage sorts by last-message
         * time.
         */
        public void sort() {
            super.sort(new Comparator<Chat>() {
                @Override
                public int compare(Chat lhs, Chat rhs) {
                    return rhs.getUpdatedAt().compareTo(lhs.getUpdatedAt());
                }
            });
        }

        public class ViewHolder {

            ImageView image;
            ImageView status;
            TextView name;
            TextView message;
            TextView time;
            TextView messagesAmount;
        }

    }

    /**
     * Implemented by the host activity. onChatClick receives the other party of a chat;
     * onBroadcastClick is called from the broadcast row and from broadcast notices.
     */
    public interface OnListChatFragmentListener {
        void onChatClick(Contact contact);

        void onBroadcastClick();
    }
    //endregion
}
