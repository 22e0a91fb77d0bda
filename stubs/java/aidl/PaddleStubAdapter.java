/* Stand-in for the older OCR service's second recognition engine's listener (a binder callback). */
package aidl;

import android.os.Binder;

import com.oplus.ocrservice.PaddleResult;

public final class PaddleStubAdapter {
    private PaddleStubAdapter() {
    }

    public abstract static class PaddleListenerStub extends Binder {
        public abstract void onPaddleResult(PaddleResult result);
    }
}
