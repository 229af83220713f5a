package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;

import org.json.JSONObject;

/**
 * Base of the chat screens: takes the hosting activity's service, wires the search box of the
 * chat menu to searchData and offers the new-message alert.
 */
public class BaseFragment extends Fragment {

    protected DriverService dS;

    /** Header image and title of the hosting screen, when it has them. */
    protected ImageView image;
    protected TextView title;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must be a DriverFragmentActivity, or this cast throws.
        dS = ((DriverFragmentActivity) activity).getDS();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu must already hold action_search, with a SearchView as its action view, when
        // this runs.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchData(query);
                // Returning true marks the submit as handled, so the SearchView's default submit
                // action is not run.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling.
                return false;
            }
        });
    }

    /** A chat frame (socket NewMessage) arrived while this fragment is shown. */
    public void onChatMessage(JSONObject data) {
    }

    /**
     * No-op hook for subclasses that support search.
     */
    public void searchData(String text) {
    }

    public void playAlert() {
        ((DriverFragmentActivity) getActivity()).playNewSmsSound();
    }

    /** Shows the text with a button that runs the action. */
    public void showMessageWithAction(String text, String action, final View.OnClickListener listener) {
        new AlertDialog.Builder(getActivity()).setMessage(text)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives null instead of a view.
                        listener.onClick(null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
