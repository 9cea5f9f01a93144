/*
 * Decodes an image from a content Uri and re-encodes it as JPEG until the bytes fit a size limit,
 * returning the bytes or the error wrapped in a result. The parameters are positional: a Context,
 * the Uri, and the limit in KB as an Integer.
 */
package de.ixnovo.kaidroid.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import de.ixnovo.kaidroid.inventur.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a picture and makes it a JPEG of at most maxSize KB (the server's fotos.max-size): first
 * with less quality, then at half the width and height, until it fits.
 */
public class ShrinkFotoTask extends KaiDroidAsyncTask<Object, Void, KaiDroidAsyncTaskResult<byte[]>> {
    private static ShrinkFotoTask instance = null;

    public synchronized static ShrinkFotoTask getInstance() {
        if (null == instance)
            instance = new ShrinkFotoTask();
        return instance;
    }

    private ShrinkFotoTask() { }

    @Override
    protected KaiDroidAsyncTaskResult<byte[]> doInBackground(Object... params) {
        try {
            Context context = (Context) params[0];
            Uri uri = (Uri) params[1];
            // The limit in bytes; for example, 500 KB gives 512000.
            int maxBytes = (int) params[2] * 1024;

            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            // decodeStream returns null when the stream holds no decodable image.
            if (bitmap == null)
                throw new Exception(context.getString(R.string.alert_inv_foto_nodata));

            while (true) {
                // Tries qualities 90, 70, 50 and 30 on the same bitmap and returns the first
                // result that fits.
                for (int quality = 90; quality >= 30; quality -= 20) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                    if (bos.size() <= maxBytes)
                        return new KaiDroidAsyncTaskResult<>(bos.toByteArray());
                }
                // Stops once a side is under 64 pixels rather than halving without end.
                if (bitmap.getWidth() < 64 || bitmap.getHeight() < 64)
                    throw new Exception(context.getString(R.string.alert_inv_foto_too_big));
                // Halves both sides with filtering, so 4000x3000 becomes 2000x1500, and then the
                // quality loop runs again.
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            }
        } catch (Throwable t) {
            return new KaiDroidAsyncTaskResult<>(t);
        }
    }

    @Override
    protected synchronized void reset() {
        instance = null;
    }
}
