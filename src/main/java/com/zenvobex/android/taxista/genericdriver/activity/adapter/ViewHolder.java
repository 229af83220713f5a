/*
 * Holds the views of one chat message row, so ChatAdapter finds them once per inflated view and
 * reuses them through the view's tag. The fields are package-private, so only code in this package
 * fills or reads them.
 */
package com.zenvobex.android.taxista.genericdriver.activity.adapter;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;

public class ViewHolder{

    LinearLayout viewAudioMessage;
    TextView sender;

    ImageButton play;
    ImageButton stop;
    ImageButton download;
    ProgressBar downloading;
    ImageButton error;

    SeekBar soundSeekBar;

    TextView durationSound;

    CircularImageView contactImage;

    ImageView imageMessage;

    TextView message;
    TextView time;
    LinearLayout viewMessage;
}
