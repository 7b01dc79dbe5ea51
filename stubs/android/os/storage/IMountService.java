/*
 * Stand-in for the device's mount service interface, which Android 15 no longer has. Only the
 * member that AutoMount calls is declared. Stub.asInterface gives the IMountService that a binder
 * holds locally, or null when the binder holds none.
 */
package android.os.storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMountService extends IInterface {
    int getStorageEncryptionState(String volume);

    public static abstract class Stub extends Binder implements IMountService {
        private static final String DESCRIPTOR = "android.os.storage.IMountService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMountService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IMountService ? (IMountService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
