/*
 * Turns a received Base64 voice message into an audio file and queues it for playback.
 * onReceiveMessage decodes the payload and writes it into a "RadioDigital-down" folder under the
 * public Downloads directory. Only when the write succeeds does playNext add the file's path to
 * the shared play queue and fire a PLAY trigger on the radio state machine. Both steps pass the
 * name through resolveInside, so a name that would land outside that folder is dropped.
 */
package com.zenvobex.android.taxista.genericdriver.audio;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.socket.Sender;
import com.splunk.mint.Mint;
import com.oblania.common.audio.RadioStateMachine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;

public class VoiceMessagesController {

    private static final String LOG_TAG = "VoiceMessagesController";
    private Context mContext;
    private RadioStateMachine mStateMachine;
    /**
     * The play queue is shared with the caller, and PLAY is triggered only when offer accepts the
     * path.
     */
    private Queue<String> mPlayQueue;

    public VoiceMessagesController(Context context, RadioStateMachine stateMachine, Queue<String> playQueue) {
        mContext = context;
        mStateMachine = stateMachine;
        mPlayQueue = playQueue;
    }

    /**
     * The file is written before it is queued, and only a file written whole is queued, so playback
     * never starts on a path that does not exist yet; sender and current are not used here.
     */
    public void onReceiveMessage(String filename, Sender sender, String soundFile, Credentials current) {
        if (saveFile(filename, soundFile)) playNext(filename);
    }

    private void notifyMessageReceived(Sender sender) {
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(mContext, sender.getName(), duration);
        toast.show();
    }

    private boolean saveFile(String filename, String soundFile){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RadioDigital-down");
        // The folder is created on first use; if it cannot be created, nothing is written.
        if ( !mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.d(LOG_TAG, "failed to create directory");
            return false;
        }

        File audioOut = resolveInside(mediaStorageDir, filename);
        if (audioOut == null) {
            Log.d(LOG_TAG, "invalid file name");
            return false;
        }
        // The whole payload is decoded into memory before the file is opened.
        byte[] bytes = Base64.decode(soundFile, Base64.DEFAULT);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(audioOut);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Mint.logException(e);
            e.printStackTrace();
            // A failed write still closes the stream.
            if (fos != null) try { fos.close(); } catch (IOException ignored) { }
            return false;
        }
        return true;
    }

    private void playNext(String filename) {
        // This recomputes the folder and checks the name again instead of reusing the File that
        // saveFile resolved.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RadioDigital-down");
        if ( !mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.d(LOG_TAG, "failed to create directory");
            return;
        }
        if (resolveInside(mediaStorageDir, filename) == null) {
            Log.d(LOG_TAG, "invalid file name");
            return;
        }
        // The queued path is built from the raw name, for example ".../RadioDigital-down/a.amr"
        // for "a.amr".
        final String path = mediaStorageDir.getPath() + File.separator + filename;
        if (mPlayQueue.offer(path)) {
            mStateMachine.triggerTransition(RadioStateMachine.Trigger.PLAY);
        }
    }

    /**
     * Both paths are canonicalised, so "." and ".." segments are resolved before the check, and
     * "../x" ends up outside the folder and yields null.
     */
    private static File resolveInside(File dir, String filename) {
        if (filename == null) {
            return null;
        }
        try {
            File base = dir.getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            // Appending the separator keeps a sibling such as "RadioDigital-down2/x" from passing
            // the prefix check.
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                return target;
            }
        } catch (IOException e) {
            // A canonicalisation failure is reported through Mint and treated as an invalid name.
            Mint.logException(e);
        }
        return null;
    }
}
