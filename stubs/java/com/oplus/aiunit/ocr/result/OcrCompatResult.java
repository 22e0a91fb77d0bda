/* Stand-in for the AI unit SDK's OcrCompatResult: an OCR result from the unit or from the older OCR
 * service, with the whole text. */
package com.oplus.aiunit.ocr.result;

public class OcrCompatResult {
    private final OCRResult ocrResult;
    private final String text;

    public OcrCompatResult(OCRResult ocrResult) {
        this(ocrResult, null);
    }

    public OcrCompatResult(OCRResult ocrResult, String text) {
        this.ocrResult = ocrResult;
        this.text = text;
    }

    public OCRResult getOcrResult() {
        return ocrResult;
    }

    public String getText() {
        return text;
    }
}
