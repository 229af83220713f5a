package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.CreateTripActivity;

import java.util.List;

/**
 * Lets the driver pick one of several geocoded addresses for the new trip.
 */
@SuppressLint("ValidFragment")
public class ListAddressDialog extends DialogFragment {

    private final CreateTripActivity activity;
    private final List<Address> addresses;

    public ListAddressDialog(CreateTripActivity activity, List<Address> addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] lines = new String[addresses.size()];
        for (int i = 0; i < lines.length; i++) lines[i] = addresses.get(i).getAddressLine(0);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.hoping_select)
                .setItems(lines, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.setLocation(addresses.get(which));
                        dismiss();
                    }
                })
                .create();
    }
}
