/*
 * Binds chat messages to rows, placing each bubble right or left by whether the logged-in user
 * sent it and showing the text, image or audio views that fit its kind. Audio rows play a local
 * file through the shared Global.getAudio() player. If the file is absent, they fetch it by
 * message id through DriverService, write it into the audio directory and then prepare playback.
 * One row plays at a time: the viewHolder field points at it, and the UpdateSeekBar runnable polls
 * the player every 100 ms to move that row's seek bar until stopAudio or the stop button removes
 * it. startAudio must set viewHolder before posting the runnable, which reads it.
 */
package com.zenvobex.android.taxista.genericdriver.activity.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends ArrayAdapter<Message> {

    private Activity activity;
    private Resources res;
    private ImageLoader imageLoader;
    /**
     * Service that downloadAudio uses to fetch the audio details for a message id.
     */
    private DriverService dS;

    /**
     * Row whose seek bar the polling runnable moves; null until the first startAudio, and kept
     * after stopAudio.
     */
    private ViewHolder viewHolder;
    /**
     * Bound to the looper of the thread that builds the adapter, so UpdateSeekBar runs on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Player positions in milliseconds: the latest polled position and the total length of the
     * current audio.
     */
    private int startTime = 0;
    private int finalTime = 0;

    public ChatAdapter(Activity activity, DriverService dS) {
        super(activity,R.layout.message);
        this.activity = activity;
        this.res = activity.getResources();
        this.imageLoader= ImageLoader.getInstance();
        this.dS = dS;
    }

    @Override
    public Message getItem(int position){
        return super.getItem(position);
    }

    /**
     * Copies the items in adapter order into a new list, so adding to or removing from the result
     * leaves the adapter unchanged.
     */
    public List<Message> getListChatMessage(){

        List<Message> list = new ArrayList<Message>();

        for (int i = 0; i < getCount(); i++) {
            list.add(getItem(i));
        }

        return list;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {

            view = activity.getLayoutInflater().inflate(R.layout.message, null);

            holder = new ViewHolder();

            holder.viewAudioMessage = (LinearLayout) view.findViewById( R.id.viewAudioMessage);
            holder.sender = (TextView) view.findViewById(R.id.sender);
            holder.sender.setVisibility(View.GONE);

            holder.play = (ImageButton) view.findViewById( R.id.play );
            holder.stop = (ImageButton) view.findViewById( R.id.stop );
            holder.download = (ImageButton) view.findViewById( R.id.download );
            holder.downloading = (ProgressBar) view.findViewById( R.id.downloading );
            holder.error = (ImageButton) view.findViewById( R.id.error );

            holder.soundSeekBar = (SeekBar) view.findViewById( R.id.soundSeekBar );

            holder.contactImage = (CircularImageView) view.findViewById( R.id.contactImage);

            holder.durationSound = (TextView) view.findViewById(R.id.durationSound);
            holder.imageMessage = (ImageView) view.findViewById(R.id.imageMessage);
            holder.viewMessage = (LinearLayout) view.findViewById( R.id.viewMessage);

            holder.message = (TextView) view.findViewById(R.id.message);
            holder.time = (TextView) view.findViewById(R.id.timeGroup);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Message message = getItem(position);
        final Contact sender = message.getSender();

        // view gravity (position)
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.viewMessage.getLayoutParams();

        // Rows for the logged-in user's own messages hide the sender name; among other senders,
        // broadcast messages show it and one-to-one messages hide it.
        if (sender.getId() == Utils.getUserSession().getId()){
            // my messages (emisor)
            holder.sender.setVisibility(View.GONE);
            holder.viewMessage.setBackgroundResource(R.drawable.bubble_issuing);
            lp.gravity = Gravity.RIGHT;
        } else {

            if(message.getType() == Utils.TYPE_ONE_TO_ONE){
                // user
                holder.sender.setVisibility(View.GONE);
            } else if(message.getType() == Utils.TYPE_BROADCAST){
                // call center
                holder.sender.setVisibility(View.VISIBLE);
                holder.sender.setText(sender.getFirstName());
            }

            // others messages (receptor)
            holder.viewMessage.setBackgroundResource(R.drawable.bubble_receiver);
            lp.gravity = Gravity.LEFT;
        }

        // The gravity is changed on the existing params and then set back so the layout applies
        // it.
        holder.viewMessage.setLayoutParams(lp);

        // Each case shows its own views and hides those of the other kinds, as a recycled row may
        // have held a message of another kind.
        switch (message.getTypeMessage()){

            // text
            case Utils.TYPE_MESSAGE_TEXT:

                holder.imageMessage.setVisibility(View.GONE);
                holder.viewAudioMessage.setVisibility(View.GONE);
                holder.message.setVisibility(View.VISIBLE);
                holder.message.setText(message.getBytes());

                break;
            // image
            case Utils.TYPE_MESSAGE_IMAGE:

                holder.imageMessage.setVisibility(View.VISIBLE);
                holder.viewAudioMessage.setVisibility(View.GONE);
                holder.message.setVisibility(View.GONE);

                break;
            // audio
            case Utils.TYPE_MESSAGE_AUDIO:

                holder.imageMessage.setVisibility(View.GONE);
                holder.viewAudioMessage.setVisibility(View.VISIBLE);
                holder.message.setVisibility(View.GONE);

                // A local file skips the download; otherwise the row shows the download button,
                // and a listener that downloads this message's audio is attached.
                if(Utils.fileExists(message.getFileName())){

                    prepareAudio(holder,message);

                } else {

                    showDownloadButton(holder);
                    holder.durationSound.setText(res.getString(R.string.download_audio));

                    holder.download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            downloadAudio(message,holder);
                        }
                    });

                }

                /*
                 * Image
                 */

                if(sender.getTypeUser() == Utils.TYPE_USER_DRIVER){

                    this.imageLoader.displayImage(sender.getImageURL(),
                            holder.contactImage,
                            DriverApplication.configureOptionDefaultImageLoader(),
                            new SimpleImageLoadingListener(){

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);

                                    holder.contactImage.setImageBitmap(loadedImage);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);

                                    holder.contactImage.setImageDrawable(Utils.getDrawable(sender.getEmail(),sender.getFirstName()));
                                }
                            });

                } else {
                    holder.contactImage.setImageDrawable(Utils.getDrawable(sender.getEmail(),sender.getFirstName()));
                }

                break;
        }

        holder.time.setText(Utils.getTimeCustom(message.getCreatedAt()));

        return view;
    }

    /**
     * Shows the progress state, then asks the service for the message's audio, expecting a data
     * object with bytes and filename keys. A missing key, a name outside the audio directory, a
     * file still absent after writing or a service error each end in the error state.
     */
    public void downloadAudio(final Message message, final ViewHolder holder){

        showDownloading(holder);

        dS.getAudioDetails(message.getId(), new Async.Observer<JSONObject>() {

            @Override
            public void onResult(JSONObject json) {

                try {
                    JSONObject jsonAudio = json.getJSONObject("data");

                    String bytes = jsonAudio.getString("bytes");
                    String fileName = jsonAudio.getString("filename");

                    // A name such as ../x resolves outside the directory and is refused before
                    // anything is written.
                    if(!isInsideDirectory(Global.AUDIO_DESTINATION_DIRECTORY, fileName)){
                        showErrorAudio(holder);
                        return;
                    }

                    Global.getAudio().writeAudioToDisk(Global.AUDIO_DESTINATION_DIRECTORY,fileName,bytes);

                    // Whether the file exists after the write decides between the playable state
                    // and the error state.
                    if(Utils.fileExists(Global.AUDIO_DESTINATION_DIRECTORY + fileName)){

                        showPlayButton(holder);

                        prepareAudio(holder,message);

                    } else {
                        showErrorAudio(holder);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorAudio(holder);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.d("DOWNLOAD FILE AUDIO >> ","ERROR");
                showErrorAudio(holder);
            }
        });

    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links; the trailing
     * separator on the prefix stops a sibling such as /a/audio2 from matching base /a/audio. The
     * name is appended to directory with no separator, so directory must end in one, or a plain
     * name such as x becomes /a/audiox and is refused. Failure to resolve a path counts as
     * outside.
     */
    private static boolean isInsideDirectory(String directory, String fileName) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(directory + fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the play state and the file's formatted duration. It then wires play to start this
     * message's file with a completion hook that calls stopAudio, and stop to halt the player and
     * end seek bar polling; unlike stopAudio, stop leaves the seek bar where it was.
     */
    public void prepareAudio(final ViewHolder holder,final Message message){

        showPlayButton(holder);
        holder.durationSound.setText(Audio.formatDuration(Utils.getDurationAudioFile(message.getFileName())));

        Log.d("AUDIO >> ", Uri.parse(message.getFileName()).getPath());

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showStopButton(holder);

                startAudio(message.getFileName(),holder,new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopAudio();
                    }
                });

            }
        });

        holder.stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.getAudio().stopAudio();
                showPlayButton(holder);
                handler.removeCallbacks(UpdateSeekBar);

            }
        });
    }

    /**
     * If another audio is playing, stopAudio runs first while viewHolder still points at the old
     * row, so that row returns to the play state with its seek bar at 0. Any failure while setting
     * up or starting shows the error state on the new row.
     */
    public void startAudio(String pathAudio, ViewHolder holder, MediaPlayer.OnCompletionListener onCompletionListener) {

        try {

            if(Global.getAudio().isAudioPlaying()) {
                stopAudio();
            }

            Global.getAudio().setupAudio(pathAudio);

            // Must come before the post below, because UpdateSeekBar reads this field.
            viewHolder = holder;

            finalTime = Global.getAudio().getAudioMaxDuration(); // Duration in milliseconds
            startTime = Global.getAudio().getAudioCurrentPosition(); // Current position in milliseconds

            // The bar's range is the length in milliseconds, so each polled position maps straight
            // onto progress.
            viewHolder.soundSeekBar.setMax(finalTime);
            viewHolder.soundSeekBar.setProgress(startTime);

            Global.getAudio().startAudio(onCompletionListener);

            // Starts the 100 ms polling loop that moves the seek bar; stopAudio removes it.
            handler.postDelayed(UpdateSeekBar, 100);

        } catch (Exception e) {
            e.printStackTrace();
            showErrorAudio(holder);
        }
    }

    public void stopAudio(){

        // Exceptions are printed and swallowed, so a completion hook or a later start carries on
        // even if stopping fails.
        try {
            Global.getAudio().stopAudio();

            if(viewHolder != null){
                showPlayButton(viewHolder);
                viewHolder.soundSeekBar.setProgress(0);
            }

            handler.removeCallbacks(UpdateSeekBar);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    //handler to change seekBarTime
    private Runnable UpdateSeekBar = new Runnable() {
        // Reschedules itself, so it runs until stopAudio or the stop button removes the callback.
        public void run() {

            //get current position
            startTime = Global.getAudio().getAudioCurrentPosition();

            //set seekbar progress
            viewHolder.soundSeekBar.setProgress(startTime);

            handler.postDelayed(this, 100);
        }
    };

    /**
     * Each of the five show methods makes one of play, stop, download, downloading and error
     * visible and hides the other four, so an audio row shows one state at a time.
     */
    private void showPlayButton(ViewHolder holder){
        holder.play.setVisibility(View.VISIBLE);
        holder.stop.setVisibility(View.GONE);
        holder.download.setVisibility(View.GONE);
        holder.downloading.setVisibility(View.GONE);
        holder.error.setVisibility(View.GONE);
    }

    private void showStopButton(ViewHolder holder){
        holder.stop.setVisibility(View.VISIBLE);
        holder.play.setVisibility(View.GONE);
        holder.download.setVisibility(View.GONE);
        holder.downloading.setVisibility(View.GONE);
        holder.error.setVisibility(View.GONE);
    }

    private void showDownloadButton(ViewHolder holder){
        holder.download.setVisibility(View.VISIBLE);
        holder.stop.setVisibility(View.GONE);
        holder.play.setVisibility(View.GONE);
        holder.downloading.setVisibility(View.GONE);
        holder.error.setVisibility(View.GONE);
    }

    private void showDownloading(ViewHolder holder){
        holder.downloading.setVisibility(View.VISIBLE);
        holder.play.setVisibility(View.GONE);
        holder.stop.setVisibility(View.GONE);
        holder.download.setVisibility(View.GONE);
        holder.error.setVisibility(View.GONE);
    }

    private void showErrorAudio(ViewHolder holder){
        holder.error.setVisibility(View.VISIBLE);
        holder.downloading.setVisibility(View.GONE);
        holder.play.setVisibility(View.GONE);
        holder.stop.setVisibility(View.GONE);
        holder.download.setVisibility(View.GONE);
    }

}
