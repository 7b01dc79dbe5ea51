/*
 * Checks that EfsManager's key, image and mount calls reach the efsd process as logged request
 * lines and that each call maps efsd's exit status to OK or FAIL. Each test compares only the
 * requests logged since EfsTestBase's mark. Image files are made under the real storage
 * directories, so sizes and deletion can be checked on disk.
 */
package com.zalvidor.emdk.securestorage;

import static com.zalvidor.emdk.securestorage.ReturnCode.FAIL;
import static com.zalvidor.emdk.securestorage.ReturnCode.OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.security.SuperService;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

public class EfsManagerTest extends EfsTestBase {

    @Test
    public void keysAreInstalledAndRevoked() throws Exception {
        assertEquals(OK, EFS_MANAGER.installEncryptKey("k1", "00ff"));
        assertEquals(OK, EFS_MANAGER.revokeEncryptKey("k1"));
        // Requests are logged in call order, each as a single letter for the operation followed by
        // its arguments separated by spaces.
        assertEquals(asList("i k1 00ff", "r k1"), efsdRequests());
    }

    @Test
    public void aNullKeyIsSentAsAnEmptyParameter() throws Exception {
        assertEquals(OK, EFS_MANAGER.installEncryptKey("k2", null));
        // The trailing space after k2 shows that a null key becomes an empty last field rather
        // than the text null.
        assertEquals(asList("i k2 "), efsdRequests());
    }

    @Test
    public void aNonZeroExitStatusIsFail() {
        // Revoking a key that was never installed makes efsd exit non-zero, which
        // ReturnCode.convert turns into FAIL.
        assertEquals(FAIL, EFS_MANAGER.revokeEncryptKey("never-installed"));
    }

    @Test
    public void anUnavailableServiceIsFail() throws Exception {
        // Clearing the static sInstance makes SuperService.getInstance return null, the case of no
        // reachable service. The finally block restores the saved instance, since the field is
        // shared by every later test in the run.
        Field instance = SuperService.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Object service = instance.get(null);
        instance.set(null, null);
        try {
            assertEquals(FAIL, EFS_MANAGER.installEncryptKey("k3", "00ff"));
        } finally {
            instance.set(null, service);
        }
    }

    @Test
    public void imagesAreCreatedAndDeleted() throws Exception {
        String image = EFS_TABLE.getEfsPathFromEfsName("v1", "internal");
        assertEquals(OK, EFS_MANAGER.createEfs(image, "/mnt/v1", "k1", 1048576));
        // The image on disk must be exactly the requested 1048576 bytes long.
        assertEquals(1048576, new File(image).length());
        // Creating over an existing image fails rather than replacing it.
        assertEquals(FAIL, EFS_MANAGER.createEfs(image, "/mnt/v1", "k1", 1048576));
        assertEquals(OK, EFS_MANAGER.deleteEfs(image, "internal"));
        assertFalse(new File(image).exists());
        // name, path, size, key: not the argument order
        assertEquals("c " + image + " /mnt/v1 1048576 k1", efsdRequests().get(0));
    }

    @Test
    public void mountsAreMadeCheckedAndDropped() throws Exception {
        // image makes an empty file at the resolved path so the mount has a target.
        String image = image("v1", "internal");
        assertEquals(OK, EFS_MANAGER.mountEfs(image, "/mnt/v1", "k1", "internal"));
        assertEquals(OK, EFS_MANAGER.checkEfsMountStatus(image, "internal"));
        assertEquals(OK, EFS_MANAGER.unmountEfs(image, "/mnt/v1", "internal"));
        assertEquals(FAIL, EFS_MANAGER.checkEfsMountStatus(image, "internal"));
        // Once unmounted, both the status check and a repeated unmount fail.
        assertEquals(FAIL, EFS_MANAGER.unmountEfs(image, "/mnt/v1", "internal"));

        assertEquals(OK, EFS_MANAGER.mountEfs(image, "/mnt/v1", "k1", "internal"));
        assertEquals(OK, EFS_MANAGER.unmountAllEfs("internal"));
        assertEquals(FAIL, EFS_MANAGER.checkEfsMountStatus(image, "internal"));
        // The first round logs five requests (mount, check, unmount, check, unmount), so indices 5
        // and 6 are the second mount and the unmount-all, which carries only the storage type.
        assertEquals(asList("m " + image + " /mnt/v1 k1 internal", "a internal"), efsdRequests().subList(5, 7));
    }
}
