/* Stand-in for the AI unit service's messenger interface (a binder interface): the service pushes a
 * unit's later answers to the client through send(). Service and client share this process here,
 * so asInterface gives the local object. */
package quatebex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.oplus.aiunit.core.FramePackage;

public interface IAIMessenger extends IInterface {
    String DESCRIPTOR = "quatebex.IAIMessenger";

    int send(FramePackage framePackage) throws RemoteException;

    abstract class Stub extends Binder implements IAIMessenger {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAIMessenger asInterface(IBinder binder) {
            return binder == null ? null : (IAIMessenger) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
