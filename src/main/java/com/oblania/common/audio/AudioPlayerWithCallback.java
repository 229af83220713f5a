package com.oblania.common.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/** Plays one audio file and runs a callback when it ends. */
public class AudioPlayerWithCallback {
    private final Context context;

    public AudioPlayerWithCallback(Context context) {
        this.context = context;
    }

    /** False, with no callback, when the file cannot be played. */
    public boolean play(String path, final Runnable onCompletion) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.fromFile(new File(path)));
            player.prepare();
        } catch (Exception e) {
            // Released on any failure, such as a missing file or an unsupported format, so no
            // player is left open.
            player.release();
            return false;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Released before the callback, so the callback can start the next player while
                // this one is already freed.
                mp.release();
                onCompletion.run();
            }
        });
        player.start();
        return true;
    }
}
