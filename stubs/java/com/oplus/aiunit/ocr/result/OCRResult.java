/* Stand-in for the AI unit SDK's OCR result: the text angle and the text boxes (null when none). */
package com.oplus.aiunit.ocr.result;

public class OCRResult {
    public int angle;
    public OCRItem[] items;
}
