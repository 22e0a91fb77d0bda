/*
 * Posted through UiDispatcher by OcrClient's paddleListenerAdapter with a PaddleResult. run only
 * logs a warning, so the result is never delivered.
 */
package app.ocr2;

import com.oplus.ocrservice.PaddleResult;

import util.OcrLog;

public class PaddleResultDispatcher implements Runnable {
    public final OcrClient client;
    public final PaddleResult result;

    public PaddleResultDispatcher(OcrClient client, PaddleResult result) {
        this.client = client;
        this.result = result;
    }

    @Override
    public void run() {
        OcrLog.warn("OcrClient", "dispatchPaddleResult listener is null");
    }
}
