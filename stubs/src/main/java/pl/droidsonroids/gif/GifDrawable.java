// Stand-in for android-gif-drawable's GifDrawable (its native decoder cannot load here). It
// rejects any resource that is not a GIF with an IOException, as the library does; a GIF is
// shown as its first frame, decoded by BitmapFactory, with no animation.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable {

    private final Bitmap frame;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifDrawable(Resources res, int id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = res.openRawResource(id);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        if (data.length < 4 || !"GIF8".equals(new String(data, 0, 4, "US-ASCII"))) {
            throw new IOException("not a GIF: resource " + id);
        }
        frame = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (frame == null) throw new IOException("undecodable GIF: resource " + id);
    }

    /** A still frame has nothing to rewind or loop. */
    public void reset() {
    }

    /**
     * This is ignored here; the library's GifDrawable sets how many times the animation plays.
     */
    public void setLoopCount(int loopCount) {
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
