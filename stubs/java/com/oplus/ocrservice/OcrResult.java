/* Stand-in for the older OCR service's result: the text angle, the text boxes (each its text and
 * its corners as "x1,y1,...,x4,y4") and the whole text. */
package com.oplus.ocrservice;

import java.util.ArrayList;
import java.util.List;

public class OcrResult {
    public int mAngle;
    public List<Item> mItems = new ArrayList<>();
    public String mText = "";

    public static class Item {
        public String mText = "";
        public String mBoundingBox = "";
    }
}
