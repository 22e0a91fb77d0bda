/* Stand-in for the older OCR service's text-recognition listener (a binder callback). */
package aidl;

import android.os.Binder;

import com.oplus.ocrservice.OcrResult;

public final class OcrStubAdapter {
    private OcrStubAdapter() {
    }

    public abstract static class OcrListenerStub extends Binder {
        public abstract void onResult(OcrResult result);

        public abstract void onError(int errorCode, String errorMsg);
    }
}
