package com.brirario.testapplication1.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes large images subsampled, so a camera photo never has to fit in memory at full size.
 */
public class BitmapUtil {

    /**
     * Subsamples by the largest power of two that still leaves the image at least reqWidth wide:
     * a 4000 px wide image with reqWidth 1600 is decoded at 2000 px.
     */
    public static Bitmap decodeSampledBitmapFromResource(byte[] data, int reqWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
