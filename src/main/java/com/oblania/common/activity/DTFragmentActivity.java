package com.oblania.common.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.oblania.common.R;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

/**
 * The base fragment activity for our application. Common spinner and dialog handling methods go in here.
 */
public abstract class DTFragmentActivity extends ActionBarActivity {

    /**
     * Custom listener for the alert dialogs.
     */
    public class AlertListener implements DialogInterface.OnClickListener {

        /**
         * Forwards the fixed index given at construction, 1 for positive and 0 for negative, not
         * the index the dialog reports.
         */
        final DialogInterface.OnClickListener wrapped;
        final int which;

        public AlertListener(final DialogInterface.OnClickListener wrapped, final int which) {
            this.wrapped = wrapped;
            this.which = which;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (wrapped != null) {
                // The wrapped listener runs first, then the tracked alert is cleared so the next
                // showAlert does not dismiss a finished dialog.
                wrapped.onClick(dialog, this.which);
            }
            hideAlert();
        }

    }

    /** The m alert. */
    private AlertDialog mAlert;

    /** The m spinner. */
    private ProgressDialog mSpinner;

    /**
     * Executor that posts the actions to the UI thread.
     */
    private Executor mDumbExecutor = new Executor() {

        // runOnUiThread runs the command at once when already on the UI thread, and otherwise
        // posts it to the UI thread's queue.
        @Override
        public void execute(final Runnable command) {
            runOnUiThread(command);
        }

    };

    /*
     * (non-Javadoc)
     * @see android.support.v7.app.ActionBarActivity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            setupActionbar(actionbar);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the actionbar on support library.
     * 
     * @param actionbar
     */
    private void setupActionbar(final ActionBar actionbar) {
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        // Any failure reading the activity's manifest label falls back to app_name.
        try {
            actionbar.setTitle(getPackageManager().getActivityInfo(getComponentName(), 0).labelRes); // use label from manifest
        } catch (Exception e) {
            actionbar.setTitle(R.string.app_name); // show app label at least
            e.printStackTrace();
        }
    }

    /**
     * Override and add custom functionality on back
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    };

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // The up button is handled as back, so it returns to the previous screen rather than a
        // declared parent.
        case android.R.id.home:
            // User pressed the up button
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows an info dialog with the given message.
     * 
     * @param message
     *            The message of the dialog.
     */
    protected void showInfo(final String message) {
        showInfo(null, message);
    }

    /**
     * Shows an info dialog with the given title and message.
     * 
     * @param title
     *            The title of the dialog
     * @param message
     *            The message of the dialog.
     */
    protected void showInfo(final String title, final String message) {
        showInfo(title, message, null);
    }

    /**
     * Shows an info dialog with the given message and a notice, using the given listener to react to press events.
     * 
     * @param title
     *            The title of the dialog
     * @param message
     *            The message of the dialog.
     * @param listener
     *            The listener with the functionality to run on press.
     */
    protected void showInfo(final String title, final String message, final DialogInterface.OnClickListener listener) {
        // buildAlert makes the dialog non-cancelable, so only this button closes it.
        final AlertDialog.Builder builder = buildAlert(title, message, listener).setPositiveButton("Ok", new AlertListener(listener,
                1));
        showAlert(builder.create());
    }

    protected void showChoice(final String message, final String positiveStr, final String negativeStr,
            final DialogInterface.OnClickListener listener) {
        showChoice(null, message, positiveStr, negativeStr, listener);
    }

    /**
     * Shows an yes-no dialog with the given message, using the given listener to react to press events.
     * 
     * @param message
     *            The message of the dialog.
     * @param positiveStr
     *            The string for the positive button
     * @param negativeStr
     *            The string for the negative button
     * @param listener
     *            The listener with the functionality to run on press, receiving 1 for the positive button and 0 for the
     *            negative one
     */
    protected void showChoice(final String title, final String message, final String positiveStr, final String negativeStr,
            final DialogInterface.OnClickListener listener) {
        // The listener receives 1 for positive and 0 for negative, not the
        // DialogInterface.BUTTON_* values.
        final AlertDialog.Builder builder = buildAlert(title, message, listener)
                .setPositiveButton(positiveStr, new AlertListener(listener, 1))
                .setNegativeButton(negativeStr, new AlertListener(listener, 0));
        showAlert(builder.create());
    }

    /**
     * Shows an alert, hiding the one already showing
     * 
     * @param alert
     *            the alert to show
     */
    protected void showAlert(final AlertDialog alert) {
        // Only one alert is tracked at a time, so the current one is dismissed before the new one
        // replaces it. A finishing activity shows nothing. Failures are reported to Mint and not
        // thrown.
        try {
            if (!isFinishing()) {
                hideAlert();
                mAlert = alert;
                alert.show();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            Mint.logExceptionMessage("ShowAlert", "Show Alert failed", e);
        }
    }

    /**
     * Builds an alert with the given data
     * 
     * @param title
     *            dialog title or null
     * @param message
     *            message for the dialog
     * @param listener
     *            listener for the dialog
     * @return the builder to modify it or to call create()
     */
    protected AlertDialog.Builder buildAlert(final String title, final String message, final DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false);
    }

    protected void hideAlert() {
        // Only the alert shown through showAlert is tracked and dismissed here.
        if (isShowingAlert()) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    /**
     * Hides the spinner, only if its showing.
     */
    protected void hideSpinner() {
        if (isShowingSpinner()) {
            // mSpinner is cleared only after a successful dismiss. If dismiss throws,
            // isShowingSpinner stays true.
            try {
                mSpinner.dismiss();
                mSpinner = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks if there's a dialog being displayed on top.
     * 
     * @return if there's a dialog.
     */
    protected boolean isShowingAlert() {
        return mAlert != null;
    }

    /**
     * Checks if there's a spinner being displayed on top.
     * 
     * @return if there's a spinner.
     */
    protected boolean isShowingSpinner() {
        return mSpinner != null;
    }

    /**
     * Shows a spinner on top. Convenience method with a standard message, defined in strings.spinner_message.
     */
    protected void showSpinner() {
        showSpinner(null, getString(R.string.spinner_message));
    }

    /**
     * Shows a spinner on top of the screen. Convenience method passing title = null.
     * 
     * @param message
     *            the spinner message.
     */
    protected void showSpinner(final String message) {
        showSpinner(null, message);
    }

    /**
     * Shows a spinner on top of the screen. If already showing a spinner, it first closes the current one.
     * 
     * @param title
     *            the spinner title.
     * @param message
     *            the spinner message.
     */
    protected void showSpinner(final String title, final String message) {
        // Closing the previous spinner first keeps a single tracked spinner, so hideSpinner can
        // reach every one shown.
        if (isShowingSpinner()) {
            hideSpinner();
        }

        mSpinner = ProgressDialog.show(this, title, message, true);
    }

    /**
     * Gets the async object that can be used to execute action asyncronously
     * 
     * @return
     */
    public Async getAsync() {
        // Each call returns a new Async whose callbacks run on the UI thread.
        return new Async(getSyncdExecutor());
    }

    /**
     * Gets an executor that is syncron with the Ui Thread, this method should be used when executing Ui code in async ways.
     * 
     * @return the executor
     */
    public Executor getSyncdExecutor() {
        return mDumbExecutor;
    }

    /**
     * Shows a message for the given amount of time.
     * 
     * @param stringId
     *            The resource id of the string
     * @param messageTime
     *            One of Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public void showMessage(final int stringId, final int messageTime) {
        // The application context keeps the toast from holding this activity.
        Toast.makeText(getApplicationContext(), stringId, messageTime).show();
    }

    /**
     * Shows a message for the given amount of time.
     * 
     * @param string
     *            The text to show
     * @param messageTime
     *            One of Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public void showMessage(final String string, final int messageTime) {
        Toast.makeText(getApplicationContext(), string, messageTime).show();
    }

    /**
     * Shows a message for the long amount of time.
     * 
     * @param stringId
     *            The resource id of the string
     */
    public void showMessage(final int stringId) {
        showMessage(stringId, Toast.LENGTH_LONG);
    }

    /**
     * Shows a message for the long amount of time.
     * 
     * @param string
     *            The text to show
     */
    public void showMessage(final String string) {
        showMessage(string, Toast.LENGTH_LONG);
    }

}
