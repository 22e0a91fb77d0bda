/*
 * Crops a bitmap through a native routine whose library is loaded when the class initializes, and
 * the shared instance lives in a nested holder class. crop passes unusable input straight back
 * without calling the native code.
 */
package com.coloros.colordirectservice.imagecrop;

import android.graphics.Bitmap;
import android.util.Log;

public class ImageCropEngine {

    public ImageCropEngine() {
    }

    public static ImageCropEngine getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @SuppressWarnings("JavaJniMissingFunction")
    private native Bitmap cropImage(Bitmap src, float[][] points);

    public Bitmap crop(Bitmap src, float[][] points) {
        // For a null or recycled bitmap, or a null or empty point array, the caller gets src
        // itself (possibly null) and not a new bitmap.
        if (src == null || src.isRecycled() || points == null || points.length == 0) {
            return src;
        }
        return cropImage(src, points);
    }

    public static class InstanceHolder {
        public static final ImageCropEngine INSTANCE = new ImageCropEngine();
    }

    static {
        try {
            System.loadLibrary("image-crop");
        } catch (Throwable ex) {
            Log.e("ImageCropEngine", ex.getMessage());
        }
    }
}
