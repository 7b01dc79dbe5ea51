/*
 * The service that the host starts. onCreate hands the service to EfsTableManager as its context
 * and starts AutoMount watching; onDestroy stops it. ENTRYLOCK is the lock that AutoMount holds
 * while it handles a storage broadcast.
 */
package com.zalvidor.emdk.securestorage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SecureStorageController extends Service {
    public static final Object ENTRYLOCK = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        EfsTableManager.getEfsTableManager().setContext(this);
        AutoMount.getAutoMount().startWatching(this);
    }

    @Override
    public void onDestroy() {
        AutoMount.getAutoMount().stopWatching();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
