/*
 * Posted through UiDispatcher by OcrClient's detListenerAdapter with a DetResult. run only writes
 * a warning log, and the result goes nowhere.
 */
package app.ocr2;

import com.oplus.ocrservice.DetResult;

import util.OcrLog;

public class DetResultDispatcher implements Runnable {
    public final OcrClient client;
    public final DetResult result;

    public DetResultDispatcher(OcrClient client, DetResult result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public void run() {
        OcrLog.warn("OcrClient", "dispatchDetResult listener is null");
    }
}
