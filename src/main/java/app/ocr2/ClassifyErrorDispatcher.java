/*
 * Holds a classify error posted by OcrClient's classifyListenerAdapter through UiDispatcher. Its
 * code and message are stored, but run reads neither.
 */
package app.ocr2;

public class ClassifyErrorDispatcher implements Runnable  {
    public final int errorCode;
    public final OcrClient client;
    public final String errorMsg;

    public ClassifyErrorDispatcher(OcrClient client, int errorCode, String msg) {
        this.client = client;
        this.errorCode = errorCode;
        this.errorMsg = msg;
    }

    @Override
    public void run() {
        // 分类错误不转发给 listener
    }
}
