/* Stand-in for the AI unit SDK's OCR item: a text box's text and its corners
 * (x1, y1, ..., x4, y4, clockwise from the top left). */
package com.oplus.aiunit.ocr.result;

public class OCRItem {
    public String text;
    public double[] rect;
}
