/*
 * Shows the trip in progress as labelled paragraphs in a scrolling text view. onCreate builds the
 * empty view, and prepare later decodes the trip from a bundle and sets one paragraph per
 * non-blank field, so prepare must run after onCreate. The phone line depends on the service's
 * current credentials, and the listener is hooked up only when it is a dismiss listener.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Utils;

/**
 * Details of the trip in progress: addresses, passenger, notes and amount.
 */
public class InTransactionDialog extends Dialog {

    /** Told when the dialog closes if it is also a DialogInterface.OnDismissListener. */
    public interface Listener {
    }

    private TextView details;
    private final DriverService dS;

    public InTransactionDialog(Context context, DriverTrip trip, DriverService dS) {
        super(context);
        this.dS = dS;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.details);
        setCanceledOnTouchOutside(true);
        details = new TextView(getContext());
        // Padding is 16 dp converted to pixels; at density 2.0 it comes to 32 px.
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        details.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(details);
        setContentView(scroll);
    }

    /** Fills the dialog with the trip held in args (DriverTrip.toBundle); the phone only when the account may see it. */
    public void prepare(Bundle args, Listener listener) {
        DriverTrip trip = DriverTrip.fromBundle(args);
        StringBuilder text = new StringBuilder();
        line(text, R.string.origin, place(trip.addressFrom, trip.addressFromFloor, trip.addressFromApartment));
        line(text, R.string.destination, place(trip.addressTo, trip.addressToFloor, trip.addressToApartment));
        line(text, R.string.passenger, trip.client);
        // hadUserNumber in the current credentials decides whether the passenger's phone appears.
        if (dS.getCredentials().hadUserNumber) line(text, R.string.phone_number, trip.phone);
        line(text, R.string.comments, trip.notes);
        // A null or non-positive amount is left out, so a zero price adds no line.
        if (trip.amount != null && trip.amount > 0) line(text, R.string.price, Utils.decimalFormat.format(trip.amount));
        // trim drops the blank lines that the last paragraph leaves.
        details.setText(text.toString().trim());
        if (listener instanceof DialogInterface.OnDismissListener)
            setOnDismissListener((DialogInterface.OnDismissListener) listener);
    }

    private String place(String address, String floor, String apartment) {
        // A null address becomes empty; for example, address Main 10 with floor 3 and a blank
        // apartment gives Main 10, then the floor label and 3.
        StringBuilder s = new StringBuilder(address == null ? "" : address);
        if (floor != null && !floor.trim().isEmpty())
            s.append(", ").append(getContext().getString(R.string.floor)).append(" ").append(floor);
        if (apartment != null && !apartment.trim().isEmpty())
            s.append(", ").append(getContext().getString(R.string.dept)).append(" ").append(apartment);
        return s.toString();
    }

    private void line(StringBuilder text, int label, String value) {
        // Null or blank values add nothing, so absent fields leave no empty label.
        if (value != null && !value.trim().isEmpty())
            text.append(getContext().getString(label)).append(": ").append(value).append("\n\n");
    }
}
