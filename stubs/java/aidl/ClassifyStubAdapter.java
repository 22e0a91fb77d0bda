/* Stand-in for the older OCR service's classification listener (a binder callback). */
package aidl;

import android.os.Binder;

import com.oplus.ocrservice.ClassifyLabel;

public final class ClassifyStubAdapter {
    private ClassifyStubAdapter() {
    }

    public abstract static class ClassifyListenerStub extends Binder {
        public abstract void onClassifyResult(ClassifyLabel[] labels);

        public abstract void onError(int errorCode, String errorMsg);
    }
}
