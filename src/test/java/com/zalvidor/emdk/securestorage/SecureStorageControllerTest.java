/*
 * Drives SecureStorageController through Robolectric's service lifecycle and storage broadcasts,
 * then checks the efsd requests and table changes that result. Images and rows are set up before
 * start or before the broadcast. The @After hook destroys whichever service start created last.
 */
package com.zalvidor.emdk.securestorage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.storage.IMountService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

public class SecureStorageControllerTest extends EfsTestBase {
    private ServiceController<SecureStorageController> mService;

    private void start() {
        // create runs onCreate, which sets the table context and starts AutoMount watching, so
        // rows recorded before this call are handled at once.
        mService = Robolectric.buildService(SecureStorageController.class).create();
    }

    @After
    public void stop() {
        // Every test calls start, so mService is set; in the last test this destroys the second
        // service started there.
        mService.destroy();
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action, Uri.parse("file:///mnt/sdcard")));
        // Receivers run on the main looper, so idling it delivers the broadcast before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The registration outlives the test, so each test that broadcasts a mount sets its own. */
    private static void reportEncryptionState(int state) {
        // Registered under the name mount, so a lookup by that name gets this binder and the state
        // the test chose.
        ShadowServiceManager.addBinderService("mount", IMountService.class, new IMountService.Stub() {
            @Override
            public int getStorageEncryptionState(String volume) {
                return state;
            }
        });
    }

    @Test
    public void startMountsTheAutoMountRowsAndPrunesTheMissing() throws Exception {
        String mounted = image("v1", "internal");
        record("v1", "internal", true);
        image("v2", "internal");
        record("v2", "internal", false);
        record("gone", "sdcard", true);

        start();

        // Only v1 is mounted: v2 is not marked for auto-mount, and gone has no image, so its row
        // is removed instead.
        assertEquals(asList("m " + mounted + " /mnt/v1 key-v1 internal"), efsdRequests());
        assertNull(EFS_TABLE.getEfsTableEntry("gone", "sdcard"));
        assertNotNull(EFS_TABLE.getEfsTableEntry("v2", "internal"));
    }

    @Test
    public void mediaMountedMountsTheSdcardRows() throws Exception {
        // State 0 lets the sdcard rows mount; the next test uses 1 to show the opposite.
        reportEncryptionState(0);
        start();
        String mounted = image("s1", "sdcard");
        record("s1", "sdcard", true);
        record("gone", "sdcard", true);

        broadcast("android.intent.action.MEDIA_MOUNTED");

        assertEquals(asList("m " + mounted + " /mnt/s1 key-s1 sdcard"), efsdRequests());
        assertNull(EFS_TABLE.getEfsTableEntry("gone", "sdcard"));
    }

    @Test
    public void mediaMountedOnEncryptedStorageMountsNothing() throws Exception {
        reportEncryptionState(1);
        start();
        image("s1", "sdcard");
        record("s1", "sdcard", true);
        record("gone", "sdcard", true);

        broadcast("android.intent.action.MEDIA_MOUNTED");

        // With state 1 nothing reaches efsd, and the row without an image is not pruned either.
        assertEquals(asList(), efsdRequests());
        assertNotNull(EFS_TABLE.getEfsTableEntry("gone", "sdcard"));
    }

    @Test
    public void mediaEjectUnmountsTheSdcard() throws Exception {
        start();
        broadcast("android.intent.action.MEDIA_EJECT");
        // Eject sends a single unmount-all for the sdcard type.
        assertEquals(asList("a sdcard"), efsdRequests());
    }

    @Test
    public void stopUnmountsEveryRowAndStopsWatching() throws Exception {
        String internal = image("v1", "internal");
        record("v1", "internal", true);
        String sdcard = image("s1", "sdcard");
        record("s1", "sdcard", false);
        start();
        // Marking after start leaves the start-time mount of v1 out of the requests checked below.
        markEfsd();

        mService.destroy();
        broadcast("android.intent.action.MEDIA_EJECT");

        // Destroy unmounts every row whatever its auto-mount flag, internal first, and the later
        // eject adds nothing because watching has stopped.
        assertEquals(asList("u " + internal + " /mnt/v1 internal", "u " + sdcard + " /mnt/s1 sdcard"), efsdRequests());
        markEfsd();
        start();
        // A new start mounts v1 again, which shows the rows outlived the stop.
        assertEquals(asList("m " + internal + " /mnt/v1 key-v1 internal"), efsdRequests());
    }
}
