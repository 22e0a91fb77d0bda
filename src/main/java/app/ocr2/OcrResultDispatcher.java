/*
 * Delivers a recognition result posted by OcrClient's ocrListenerAdapter to the client's listener
 * when UiDispatcher runs it.
 */
package app.ocr2;

import com.oplus.ocrservice.OcrResult;

public class OcrResultDispatcher implements Runnable {

    public final OcrResult ocrResult;
    public final OcrClient client;
    
    public OcrResultDispatcher(OcrClient client, OcrResult ocrResult) {
        this.client = client;
        this.ocrResult = ocrResult;
    }

    @Override
    public void run() {
        // Read at run time, so the listener present then receives the result, and a null listener
        // drops it.
        final OcrClient.OcrListener listener = client.listener;
        if (listener != null) {
            listener.onResult(ocrResult);
        }
    }
}
