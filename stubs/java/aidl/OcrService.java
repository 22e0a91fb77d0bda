/* Stand-in for the older OCR service's binder interface: creates its engines by name. Service and
 * app share this process here (com.oplus.ocrservice.OcrServiceHost), so asInterface gives the local
 * object. */
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OcrService extends IInterface {
    String DESCRIPTOR = "aidl.OcrService";

    OcrEngine createOcrEngine(String name) throws RemoteException;

    ClassifyEngine createClassifyEngine(String name) throws RemoteException;

    PaddleEngine createPaddleEngine(String name) throws RemoteException;

    DetEngine createDetEngine(String name) throws RemoteException;

    abstract class OcrServiceStub extends Binder implements OcrService {
        public OcrServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OcrService asInterface(IBinder binder) {
            return binder == null ? null : (OcrService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
