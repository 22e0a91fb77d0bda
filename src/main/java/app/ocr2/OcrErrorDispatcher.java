/*
 * Delivers an error posted by OcrClient's ocrListenerAdapter to the client's listener when
 * UiDispatcher runs it.
 */
package app.ocr2;

public class OcrErrorDispatcher implements Runnable {

    public final OcrClient client;
    public final int errorCode;
    public final String errorMsg;

    public OcrErrorDispatcher(OcrClient client, int errorCode, String msg) {
        this.client = client;
        this.errorCode = errorCode;
        this.errorMsg = msg;
    }

    @Override
    public void run() {
        // Read at run time, so the listener set at that moment is called, and a null listener
        // drops the error.
        final OcrClient.OcrListener listener = client.listener;
        if (listener != null) {
            listener.onError(errorCode, errorMsg);
        }
    }
}
