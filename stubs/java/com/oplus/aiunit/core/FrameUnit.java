/* Stand-in for the AI unit SDK's FrameUnit: one named input of a frame (a bitmap) and its format. */
package com.oplus.aiunit.core;

import android.graphics.Bitmap;

import types.ImageFormat;

public class FrameUnit {
    private final Bitmap bitmap;
    private final String name;

    public FrameUnit(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    /** An ImageFormat value. */
    public int getFormat() {
        return ImageFormat.of(bitmap).getValue();
    }
}
