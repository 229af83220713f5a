/*
 * Lists geocoder matches in an alert dialog; picking a row passes that Address to the creating
 * activity's setLocation and closes the dialog. The activity and list come through the constructor
 * rather than arguments, so they live only in these fields.
 */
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
        // Each row as a single match is shown: the street line, then where it is.
        for (int i = 0; i < lines.length; i++) {
            Address a = addresses.get(i);
            String place = "";
            // Locality, admin area and country are joined with commas, skipping null or empty
            // parts; null, Ontario, Canada gives Ontario, Canada.
            for (String part : new String[] {a.getLocality(), a.getAdminArea(), a.getCountryName()})
                if (part != null && !part.isEmpty()) place += (place.isEmpty() ? "" : ", ") + part;
            // Only the first address line is used; each row is that line, a line break, then the
            // joined place.
            lines[i] = a.getAddressLine(0) + "\n" + place;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.hoping_select)
                .setItems(lines, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index, and it matches addresses because rows were built
                        // in list order.
                        activity.setLocation(addresses.get(which));
                        dismiss();
                    }
                })
                .create();
    }
}
