/*
 * Asks the driver to confirm paying the balance in a two-button alert; the positive button calls
 * payBalance on the activity given to the constructor, and cancel only closes the dialog because
 * its listener is null.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;

/**
 * Confirms paying the balance; yes pays through the balance screen.
 */
@SuppressLint("ValidFragment")
public class PayDialog extends DialogFragment {

    /**
     * Held as the constructor argument rather than taken from getActivity.
     */
    private final BalanceActivity activity;

    public PayDialog(BalanceActivity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.pay)
                .setMessage(R.string.pay_dialog_message)
                .setPositiveButton(R.string.pay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // AlertDialog buttons dismiss the dialog after this click handler runs.
                        activity.payBalance();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
