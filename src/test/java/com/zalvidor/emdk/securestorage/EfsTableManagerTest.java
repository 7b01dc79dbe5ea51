/*
 * Checks EfsTableManager's rows: one table per storage type keyed by name, read back as entries or
 * Bundles, walked by a visitor, pruned of rows whose image is gone, and names mapped to file
 * paths. Rows come from EfsTestBase.record, which derives key, mount path and size from the name.
 */
package com.zalvidor.emdk.securestorage;

import static com.zalvidor.emdk.securestorage.ReturnCode.FAIL;
import static com.zalvidor.emdk.securestorage.ReturnCode.OK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.zalvidor.emdk.securestorage.EfsTableManager.EfsTableEntry;
import com.zalvidor.emdk.securestorage.EfsTableManager.EfsTableVisitor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EfsTableManagerTest extends EfsTestBase {

    @Test
    public void rowsAreInsertedReadListedAndRemoved() {
        record("v1", "internal", true);
        // A second row with the same name and type is refused.
        assertEquals(FAIL, EFS_TABLE.insertEfsTableEntry(new EfsTableEntry("v1", "internal", "k", "/mnt/x", false, 1)));
        record("v1", "sdcard", false); // each type has a table of its own
        // A row without a key name is refused and stores nothing, as the null lookup on the next
        // line confirms.
        assertEquals(FAIL, EFS_TABLE.insertEfsTableEntry(new EfsTableEntry("v2", "internal", null, "/mnt/v2", false, 1)));
        assertNull(EFS_TABLE.getEfsTableEntry("v2", "internal"));

        EfsTableEntry entry = EFS_TABLE.getEfsTableEntry("v1", "internal");
        assertEquals("/mnt/v1", entry.mMountPath);
        assertEquals("key-v1", entry.mKeyName);
        List<Bundle> list = EFS_TABLE.getEfsList("sdcard");
        assertEquals(1, list.size());
        assertFalse(list.get(0).getBoolean("AutoMount"));
        // record gives every row a size of 4096, which the Bundle exposes under EfsSize.
        assertEquals(4096, list.get(0).getLong("EfsSize"));

        assertEquals(OK, EFS_TABLE.removeEfsTableEntry("v1", "internal"));
        assertNull(EFS_TABLE.getEfsTableEntry("v1", "internal"));
        // Removing the only internal row leaves the internal list empty.
        assertEquals(0, EFS_TABLE.getEfsList("internal").size());
    }

    @Test
    public void walksGoEitherWayAndStopWhenTheVisitorSaysSo() {
        record("v1", "internal", true);
        record("v2", "internal", true);
        record("v3", "sdcard", true);
        assertEquals(asList("v1", "v2", "v3"), walk(true, 9));
        // Descending order reverses the rows within each table, but the internal table is still
        // walked before the sdcard table.
        assertEquals(asList("v2", "v1", "v3"), walk(false, 9));
        // With limit 1 the visitor asks to stop after v1, yet the walk still enters the sdcard
        // table and shows v3.
        assertEquals(asList("v1", "v3"), walk(true, 1));
    }

    /** The names that a visitor sees when it asks to stop at its limit'th row; each table stops by itself. */
    private static List<String> walk(boolean ascending, int limit) {
        List<String> names = new ArrayList<String>();
        EFS_TABLE.forEachEfsTableEntry(new EfsTableVisitor() {
            @Override
            public boolean doAction(EfsTableEntry entry) {
                names.add(entry.mEfsName);
                // names counts across tables, so with limit 1 this is false after v1 (size 1) and
                // again after v3 (size 2).
                return names.size() < limit;
            }
        }, ascending);
        return names;
    }

    @Test
    public void integrityDropsRowsWithoutTheirImage() throws Exception {
        image("kept", "sdcard");
        record("kept", "sdcard", true);
        record("gone", "sdcard", true);
        // Only kept has an image file; gone has none, and ../outside names a path outside the
        // storage directory, so the integrity pass should drop both.
        record("../outside", "sdcard", true);
        EFS_TABLE.enforceEfsTableIntegrity("sdcard");
        List<Bundle> list = EFS_TABLE.getEfsList("sdcard");
        assertEquals(1, list.size());
        assertEquals("kept", list.get(0).getString("EfsName"));
    }

    @Test
    public void namesResolveInsideTheirStorageDirectory() {
        assertEquals(context.getFilesDir().getPath() + "/v1", EFS_TABLE.getEfsPathFromEfsName("v1", "internal"));
        // Internal images sit directly in the app's files directory; sdcard images sit in an
        // efsstorage folder under SECURE_STORAGE_SDCARD.
        assertEquals(System.getenv("SECURE_STORAGE_SDCARD") + "/efsstorage/v1", EFS_TABLE.getEfsPathFromEfsName("v1", "sdcard"));
        // A name that climbs out with .. and an empty name both resolve to null.
        assertNull(EFS_TABLE.getEfsPathFromEfsName("../v1", "internal"));
        assertNull(EFS_TABLE.getEfsPathFromEfsName("", "sdcard"));
    }
}
