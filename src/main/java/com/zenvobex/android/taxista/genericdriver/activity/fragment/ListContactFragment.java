/*
 * Shows a paged, searchable list of contacts that can be narrowed to one user role. setup asks for
 * the first page. loadData asks for the next one with the saved search and role. A search, or a
 * choice in the filter dialog, resets to page 0, clears the list and asks again. Each request gets
 * a number, and any reply that is not for the latest request is dropped, so a slow earlier page
 * cannot mix into a newer result. Clicking a contact passes it to the host activity through
 * OnListContactFragmentListener.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.ParseJsonUtil;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListContactFragment extends BaseFragment implements AdapterView.OnItemClickListener, EndlessListView.EndlessListener {

    public static final String FRAGMENT_TAG = "ListContactFragment";
    /**
     * Empty role string: the default, and the first filter option. The other constants are the
     * role values sent with the request.
     */
    public static final String ALL = "";
    public static final String OPERATOR = "OPERADOR";
    public static final String DRIVER = "TAXISTA";
    public static final String CALL_TAKER = "TELEFONISTA";
    public static final String MONITOR = "MONITOR";
    private static ListContactFragment listContactFragment;
    private OnListContactFragmentListener listener;
    private View view;
    private EndlessListView listContact;
    private AdapterContact adapter;
    private LinearLayout viewNote;
    private ProgressBar loading;
    private TextView note;
    /**
     * Page last requested. It starts at -1 so the first loadData sends page 0, the page whose
     * reply hides the note.
     */
    private int page = -1;
    private String filterType = ALL;
    /** The search text of the list shown, which the following pages keep. */
    private String search = "";
    /** Counts the requests sent; only the reply to the last one is shown. */
    private int requests;
    /**
     * Index chosen in the filter dialog, passed back in so the dialog reopens with it checked.
     */
    private int selectedPosition = 0;

    public static ListContactFragment newInstance() {
        ListContactFragment listContactFragment = new ListContactFragment();
        return listContactFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_list_contacts, container, false);
        setHasOptionsMenu(true);
        setup();
        return view;
    }

    public void setup() {
        viewNote = (LinearLayout) view.findViewById(R.id.viewNote);
        loading = (ProgressBar) view.findViewById(R.id.loading);
        note = (TextView) view.findViewById(R.id.note);
        listContact = (EndlessListView) view.findViewById(R.id.listContact);
        listContact.setOnItemClickListener(this);
        adapter = new AdapterContact();
        listContact.setListener(this);
        listContact.setLoadingView(R.layout.load_more);
        listContact.setAdapter(adapter);
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_search).setVisible(true);
        menu.findItem(R.id.action_filter).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The filter item opens the role dialog and consumes the event; other items go to the base
        // class.
        if (item.getItemId() == R.id.action_filter) {
            createShowFilter(selectedPosition);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (image != null)
            image.setVisibility(View.GONE);
        if (title != null) title.setText(getString(R.string.contacts));
    }

    @Override
    public void searchData(String text) {
        super.searchData(text);
        // Keeps the current role filter and restarts from page 0. Even an empty text starts a new
        // request.
        getContactsWithFilter(text, filterType);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact userItem = (Contact) parent.getAdapter().getItem(position);
        if (userItem != null) {
            listener.onContactClick(userItem);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets paging and search so the load of the recreated view starts at page 0.
        page = -1;
        search = "";
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            listener = (OnListContactFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " Implement OnListContactFragmentListener");
        }
    }

    @Override
    public void loadData() {
        try {
            // After page 1, the next call sends page 2.
            page++;
            // Paging with loadData keeps the search text and the role filter.
            getContactList(search, filterType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getContactList(String searchField, String type) {
        // Numbers this request. If the filter changes while request 3 is pending, requests becomes
        // 4, and the reply to 3 returns at the check without touching the list.
        final int request = ++requests;
        dS.getContactList(page, searchField, type, new Async.Observer<JSONObject>() {
            @Override
            public void onError(Throwable throwable) {
                // A stale error is ignored just like a stale result, so it cannot overwrite the
                // note of a newer request.
                if (request != requests) return;
                if (page == 0) {
                    loading.setVisibility(View.GONE);
                    note.setText(R.string.error_no_connection);
                }
                listContact.hideLoader();
            }

            @Override
            public void onResult(final JSONObject object) {
                // A reply to an earlier filter, search or page is dropped.
                if (request != requests) return;
                try {
                    // Contacts are under the rows key and are parsed and added one at a time. Only
                    // JSONException is caught, and then hideLoader is skipped.
                    final JSONArray jsonArray = object.getJSONArray("rows");
                    final int cant = jsonArray.length();
                    if (cant != 0) {
                        // Only the first page hides the note. The rows were already cleared by
                        // getContactsWithFilter, or the adapter is new.
                        if (page == 0) {
                            hideLoading();
                        }
                        for (int numItem = 0; numItem < cant; numItem++) {
                            final JSONObject jsonContact = jsonArray.getJSONObject(numItem);
                            listContact.addData(ParseJsonUtil.parseToContact(jsonContact));
                        }

                    } else {
                        // An empty first page shows the no-data note; an empty later page adds
                        // nothing.
                        if (page == 0) {

                            loading.setVisibility(View.GONE);
                            note.setText(getResources().getString(R.string.no_found_data));
                        }
                    }
                    listContact.hideLoader();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void createShowFilter(int selectFilter) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.filter));
        //Agrega las opciones del filtro
        dialog.setSingleChoiceItems(R.array.filter_operator, selectFilter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedPosition = which;
                switch (selectedPosition) {
                    case 0:
                        getContactsWithFilter("", ALL);
                        break;
                    case 1:
                        getContactsWithFilter("", OPERATOR);
                        break;
                    case 2:
                        getContactsWithFilter("", DRIVER);
                        break;
                    case 3:
                        getContactsWithFilter("", CALL_TAKER);
                        break;
                    case 4:
                        getContactsWithFilter("", MONITOR);
                        break;
                }
                dialog.dismiss();
            }
        });
        //Crear y mostrar el dialog con a lista de opcioanes

        dialog.create().show();
    }

    /**
     * Stores the role and search first so later loadData pages keep them. It then restarts at page
     * 0 with an empty list and the searching note showing.
     */
    public void getContactsWithFilter(String searchField, String type) {
        this.filterType = type;
        this.search = searchField;
        page = 0;
        adapter.clear();
        showLoading();
        getContactList(searchField, filterType);
    }

    /**
     * Shows the note with the searching text in place of the list; hideLoading reverses this when
     * the first rows arrive.
     */
    public void showLoading() {
        viewNote.setVisibility(View.VISIBLE);
        note.setText(getResources().getString(R.string.searching));
        listContact.setVisibility(View.GONE);
    }

    public void hideLoading() {
        viewNote.setVisibility(View.GONE);
        listContact.setVisibility(View.VISIBLE);
    }

    @Override
    public void onChatMessage(JSONObject json) {
        super.onChatMessage(json);
        // This list has no chat rows to update, so a message only plays the alert.
        playAlert();
    }

    /**
     * Built without a list, so ArrayAdapter starts with its own empty one, which clear empties
     * again for each new filter or search.
     */
    public class AdapterContact extends ArrayAdapter<Contact> {

        /**
         * One loader instance, fetched when the adapter is built and used for every row.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();

        public AdapterContact() {
            super(getActivity().getApplicationContext(), R.layout.contact_item);
        }

        @Override
        public Contact getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.contact_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.contactFullName = (TextView) view.findViewById(R.id.contact);
                holder.data = (TextView) view.findViewById(R.id.data);
                holder.typeUser = (TextView) view.findViewById(R.id.typeUser);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Contact contact = getItem(position);
            // A driver with a non-empty image URL gets a loaded picture. Others, and any failed
            // load, get the drawable built from email and first name.
            if (contact.getTypeUser() == Utils.TYPE_USER_DRIVER && !contact.getImageURL().isEmpty()) {
                imageLoader.displayImage(contact.getImageURL(), holder.image, DriverApplication.configureOptionDefaultImageLoader(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        holder.image.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        holder.image.setImageDrawable(Utils.getDrawable(contact.getEmail(), contact.getFirstName()));
                    }
                });
            } else {
                holder.image.setImageDrawable(Utils.getDrawable(contact.getEmail(), contact.getFirstName()));
            }

            String fullName = contact.getFirstName();
            // The last name is appended only when not empty, giving "First Last".
            if (!contact.getLastName().isEmpty())
                fullName += " " + contact.getLastName();
            holder.contactFullName.setText(fullName);
            holder.data.setText(contact.getEmail());
            // Shows the role with the same words used as filter values. For any other type, the
            // label keeps whatever text the view already had.
            switch (contact.getTypeUser()) {
                case Utils.TYPE_USER_OPERATOR:
                    holder.typeUser.setText("OPERADOR");
                    break;
                case Utils.TYPE_USER_DRIVER:
                    holder.typeUser.setText("TAXISTA");
                    break;
                case Utils.TYPE_USER_MONITOR:
                    holder.typeUser.setText("MONITOR");
                    break;
                case Utils.TYPE_USER_TELEFONISTA:
                    holder.typeUser.setText("TELEFONISTA");
                    break;
            }
            return view;
        }

        public class ViewHolder {
            ImageView image;
            TextView contactFullName;
            TextView data;
            TextView typeUser;
        }
    }

    /**
     * Implemented by the host activity, which onAttach checks; receives the clicked contact.
     */
    public interface OnListContactFragmentListener {
        void onContactClick(Contact contact);
    }
}
