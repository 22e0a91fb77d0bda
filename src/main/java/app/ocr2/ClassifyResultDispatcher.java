/*
 * Holds the labels posted by OcrClient's classifyListenerAdapter through UiDispatcher. run never
 * reads them, so no caller sees classify results.
 */
package app.ocr2;

import com.oplus.ocrservice.ClassifyLabel;

public class ClassifyResultDispatcher implements Runnable {

    public final ClassifyLabel[] labelResult;
    public final OcrClient client;

    public ClassifyResultDispatcher(OcrClient client, ClassifyLabel[] classifyResult) {
        this.client = client;
        this.labelResult = classifyResult;
    }

    @Override
    public void run() {
        // 分类结果不转发给 listener
    }
}
