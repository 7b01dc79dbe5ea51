/*
 * Mounts and unmounts the EFS images listed in the storage tables as external media comes and
 * goes. startWatching registers a receiver for media-mounted and eject broadcasts, prunes rows
 * whose backing file is gone, and mounts every auto-mount row of both storage types. After that,
 * the receiver remounts the sdcard rows on each media mount and unmounts them all on eject, until
 * stopWatching unregisters it and unmounts everything. Table access goes through the shared
 * EfsTableManager and mount commands through the shared EfsManager. EfsTableManager needs its
 * context set before any of this runs.
 */
package com.zalvidor.emdk.securestorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.util.Log;

import com.zalvidor.emdk.securestorage.EfsTableManager.EfsTableEntry;
import com.zalvidor.emdk.securestorage.EfsTableManager.EfsTableVisitor;

public class AutoMount {
    private static final EfsManager       EFSMANAGER        = EfsManager.getEfsManager();
    private static final EfsTableManager  EFSTABLEMANAGER   = EfsTableManager.getEfsTableManager();

    private static AutoMount              sAutoMount        = null;
    private Context                       mContext;

    public static AutoMount getAutoMount() {
        if (sAutoMount == null) {
            sAutoMount = new AutoMount();
        }
        return sAutoMount;
    }

    /**
     * Rows with the auto-mount flag cleared are skipped, and so are rows whose name does not
     * resolve inside the storage directory. The mount result is ignored, and true is always
     * returned so the walk never stops early.
     */
    private final EfsTableVisitor         mEfsTableMountedVisitor   = new EfsTableVisitor() {

        @Override
        public boolean doAction(EfsTableEntry entry) {
            Log.d("SStorage_AutoMount", "sEfsTableMountedVistor " + entry.mEfsName + ", " + entry.mIsAutoMount);
            if (entry.mIsAutoMount) {
                String efsPath = EFSTABLEMANAGER.getEfsPathFromEfsName(entry.mEfsName, entry.mStorageType);
                if (efsPath != null) {
                    EFSMANAGER.mountEfs(efsPath, entry.mMountPath, entry.mKeyName, entry.mStorageType);
                }
            }
            return true;
        }
    };

    /**
     * Every row is unmounted whatever its auto-mount flag, except rows whose path cannot be
     * resolved. It returns true so the whole table is walked.
     */
    private final EfsTableVisitor         mEfsTableUnMountedVisitor = new EfsTableVisitor() {

        @Override
        public boolean doAction(EfsTableEntry entry) {
            Log.d("SStorage_AutoMount", "sEfsTableUnMountedVistor " + entry.mEfsName);
            String efsPath = EFSTABLEMANAGER.getEfsPathFromEfsName(entry.mEfsName, entry.mStorageType);
            if (efsPath != null) {
                EFSMANAGER.unmountEfs(efsPath, entry.mMountPath, entry.mStorageType);
            }
            return true;
        }

    };

    private AutoMount() {

    }

    private BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.i("SStorage_AutoMount", "Receive storage broadcaset event: " + i.getData() + " " + i.getAction());
            // Holding the controller's entry lock serializes broadcast handling with any other
            // code that takes the same lock.
            synchronized (SecureStorageController.ENTRYLOCK) {
                if (i.getAction().compareTo("android.intent.action.MEDIA_MOUNTED") == 0) {
                    // Without SECURE_STORAGE_SDCARD nothing is mounted
                    boolean sdcardDefined = true;
                    // If the service lookup or the state query throws, the exception is dropped
                    // and sdcardDefined keeps its current value, so mounting goes ahead unless the
                    // variable was already found missing.
                    try {
                        IBinder service = ServiceManager.getService("mount");
                        IMountService iMountService = IMountService.Stub.asInterface(service);
                        String externalStorageVolume = System.getenv("SECURE_STORAGE_SDCARD");
                        if (externalStorageVolume == null) {
                            Log.w("SStorage_AutoMount", "SECURE_STORAGE_SDCARD not defined");
                            sdcardDefined = false;
                        }
                        else {
                            int encryptionState = iMountService.getStorageEncryptionState(externalStorageVolume);
                            // A state of 1 returns from the handler before either table is
                            // touched.
                            if (encryptionState == 1) {
                                Log.i("SStorage_AutoMount", "Not allow to have EFS on top of encrypted external storage");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Ignore the error
                    }

                    if (sdcardDefined) {
                        EFSTABLEMANAGER.enforceEfsTableIntegrity("sdcard");
                        EFSTABLEMANAGER.forEachEfsTableEntry(mEfsTableMountedVisitor, "sdcard", true);
                    }
                }
                else if (i.getAction().compareTo("android.intent.action.MEDIA_EJECT") == 0) {
                    EFSMANAGER.unmountAllEfs("sdcard");
                }
            }
        }

    };

    /**
     * Only the first call made while no context is held does any work, so repeated calls never
     * register the receiver twice. The file data scheme is needed because an IntentFilter with a
     * scheme matches only intents whose data uses it.
     */
    public void startWatching(Context c) {
        if (mContext == null) {
            mContext = c;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_EJECT");
            intentFilter.addDataScheme("file");
            c.registerReceiver(mExternalStorageReceiver, intentFilter);

            EFSTABLEMANAGER.enforceEfsTableIntegrity("internal");
            EFSTABLEMANAGER.enforceEfsTableIntegrity("sdcard");
            EFSTABLEMANAGER.forEachEfsTableEntry(mEfsTableMountedVisitor, true);
        }
    }

    /**
     * This is the reverse of startWatching, and clearing the context lets startWatching run again.
     * If unregistering throws, the unmount pass and the reset are both skipped and the exception
     * is only logged.
     */
    public void stopWatching() {
        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mExternalStorageReceiver);
                EFSTABLEMANAGER.forEachEfsTableEntry(mEfsTableUnMountedVisitor, true);
                mContext = null;
            }
        } catch (Exception e) {
            Log.e("SStorage_AutoMount", "Exception while unregister broadcast watcher (" + e.getMessage() + ")");
        }

    }
}
