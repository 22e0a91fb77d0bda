/* Stand-in for the older OCR service's text-recognition engine (a binder interface): recognizes a
 * bitmap and answers through the listener. */
package aidl;

import android.graphics.Bitmap;
import android.os.RemoteException;

public interface OcrEngine {
    void recognize(Bitmap bitmap, int ocrType, boolean highQuality, OcrStubAdapter.OcrListenerStub listener)
            throws RemoteException;

    void recognizeWithQuality(Bitmap bitmap, int ocrType, boolean highQuality, OcrStubAdapter.OcrListenerStub listener)
            throws RemoteException;
}
