// Stand-in for the WVersionManager library: fetches {"version_code": N, "content": "text"} from the
// version content URL and, when N is above the app's own versionCode, shows an update dialog.
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WVersionManager {

    private static final String TAG = "WVersionManager";
    private final Activity activity;
    private String versionContentUrl;
    private boolean dialogCancelable = true;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String url) {
        versionContentUrl = url;
    }

    public void setDialogCancelable(boolean cancelable) {
        dialogCancelable = cancelable;
    }

    public void checkVersion() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(versionContentUrl).openConnection();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = conn.getInputStream();
                    try {
                        byte[] buf = new byte[4096];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    } finally {
                        in.close();
                        conn.disconnect();
                    }
                    final JSONObject json = new JSONObject(out.toString("UTF-8"));
                    int current = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (json.getInt("version_code") > current) {
                        main.post(new Runnable() {
                            public void run() {
                                showDialog(json.optString("content"));
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w(TAG, "version check failed", e);
                }
            }
        }).start();
    }

    private void showDialog(String content) {
        if (activity.isFinishing()) return;
        // Title and labels are fixed and only two buttons appear; the library also lets the caller
        // set the labels and offers an ignore-this-version choice.
        new AlertDialog.Builder(activity)
                .setTitle("New update available")
                .setMessage(content)
                .setCancelable(dialogCancelable)
                .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The stub always opens the store page for this package, while the
                            // library opens its settable update URL, which only defaults to that
                            // page.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "no store app", e);
                        }
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
