/* Stand-in for the AI unit SDK's frame formats: how a FrameUnit's bitmap is laid out. */
package types;

import android.graphics.Bitmap;

public enum ImageFormat {
    RGBA(1),
    RGB(2),
    GRAY(3);

    private final int value;

    ImageFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ImageFormat of(Bitmap bitmap) {
        switch (bitmap.getConfig()) {
            case RGB_565:
                return RGB;
            case ALPHA_8:
                return GRAY;
            default:
                return RGBA;
        }
    }
}
