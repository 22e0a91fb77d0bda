/* Stand-in for the older OCR service's detection engine's listener (a binder callback). */
package aidl;

import android.os.Binder;

import com.oplus.ocrservice.DetResult;

public final class DetStubAdapter {
    private DetStubAdapter() {
    }

    public abstract static class DetListenerStub extends Binder {
        public abstract void onDetResult(DetResult result);
    }
}
