/*
 * Wraps MediaRecorder and MediaPlayer for chat voice clips. Recording runs from
 * startAudioRecording to stopAudioRecording, and isRecording stays true while the recorder field
 * is set. Playback needs setupAudio before startAudio; stopAudio releases the player, so the
 * position reads 0 afterwards. Clips travel as Base64 text: getAudioFileBytes encodes a file, and
 * writeAudioToDisk decodes that text back into a file.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Chat audio: records voice clips, plays clips and the short raw cue sounds, and converts clips
 * to and from the Base64 text they travel in.
 */
public class Audio {
    private final Context context;
    private MediaRecorder recorder;
    private MediaPlayer player;

    public Audio(Context context) {
        this.context = context;
    }

    public static String getAudioFileBytes(String path) {
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            // Reads the whole clip into one array sized from the file length.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            file.close();
            // NO_WRAP yields a single line with no breaks. Null is returned instead if the file
            // cannot be read.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String generateOutputFilename() {
        // Names are built from the current time, and the extension matches the THREE_GPP format
        // used when recording.
        return "audio_" + System.currentTimeMillis() + ".3gp";
    }

    /** Milliseconds as m:ss, e.g. 65000 gives "1:05". */
    public static String formatDuration(int ms) {
        // Partial seconds are dropped, so 59999 ms shows as 0:59.
        int seconds = ms / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Plays a raw resource once, e.g. the cue before recording, then calls the listener. */
    public void startAudioPlaying(int rawRes, final MediaPlayer.OnCompletionListener listener) {
        MediaPlayer cue = MediaPlayer.create(context, rawRes);
        cue.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The cue player is released before the listener runs, so the listener should not
                // use the player it receives.
                mp.release();
                listener.onCompletion(mp);
            }
        });
        cue.start();
    }

    public void startAudioRecording(String path) {
        // Creates the parent folder first so the output file can be opened there.
        new File(path).getParentFile().mkdirs();
        recorder = new MediaRecorder();
        // MediaRecorder needs source, format, encoder and output file set in this order before
        // prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the recorder is released and cleared, so isRecording reports false.
            recorder.release();
            recorder = null;
        }
    }

    public void stopAudioRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Nothing was captured (released too soon).
            e.printStackTrace();
        }
        // Released even when stop throws, so no recorder is left behind and isRecording turns
        // false.
        recorder.release();
        recorder = null;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** Length of the clip in milliseconds, 0 if it cannot be read. */
    public long getAudioLength(String path) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
            // The temporary player is released in finally on both the success and failure paths.
            return mp.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            mp.release();
        }
    }

    public void writeAudioToDisk(String dir, String name, String base64) {
        new File(dir).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            // DEFAULT decoding also accepts text without line breaks, as produced by NO_WRAP.
            out.write(Base64.decode(base64, Base64.DEFAULT));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Loads a clip for startAudio, dropping any clip loaded before. */
    public void setupAudio(String path) throws IOException {
        // Releases any earlier player first, so only one clip holds a player at a time.
        stopAudio();
        player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
    }

    public void startAudio(MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
        player.start();
    }

    public void stopAudio() {
        if (player == null) return;
        // Stops only while playing; release frees the player in either case.
        if (player.isPlaying()) player.stop();
        player.release();
        player = null;
    }

    public boolean isAudioPlaying() {
        return player != null && player.isPlaying();
    }

    public int getAudioMaxDuration() {
        // Needs a clip loaded by setupAudio, because the player field is null before that and
        // after stopAudio.
        return player.getDuration();
    }

    /** 0 once stopped. */
    public int getAudioCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }
}
