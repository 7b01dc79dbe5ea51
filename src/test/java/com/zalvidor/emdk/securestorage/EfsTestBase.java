/*
 * Shared fixture for the storage tests: holds the two managers, resets the sdcard directory and
 * the log mark before each test, and offers helpers that make image files and insert table rows.
 */
package com.zalvidor.emdk.securestorage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalvidor.emdk.securestorage.EfsTableManager.EfsTableEntry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each test with an empty sdcard storage directory, and reads back the requests that the
 * efsd stand-in logged under $EFSD_STATE since the last mark. The log itself is kept for the run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EfsTestBase {
    protected static final EfsManager      EFS_MANAGER = EfsManager.getEfsManager();
    protected static final EfsTableManager EFS_TABLE   = EfsTableManager.getEfsTableManager();
    /**
     * Paths.get throws while the class loads if EFSD_STATE is unset.
     */
    private static final Path              EFSD_LOG    = Paths.get(System.getenv("EFSD_STATE"), "log");

    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Number of log lines present at the last mark; efsdRequests returns only the lines after it.
     */
    private int mLoggedBefore;

    @Before
    public void setUpStorage() throws IOException {
        Path sdcard = Paths.get(System.getenv("SECURE_STORAGE_SDCARD"));
        if (Files.exists(sdcard)) {
            try (Stream<Path> paths = Files.walk(sdcard)) {
                // Reverse order visits children before their parents, so every directory is empty
                // when it is deleted, the root included.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // The manager is one shared instance, so it is pointed at this test's application each
        // time.
        EFS_TABLE.setContext(context);
        markEfsd();
    }

    protected void markEfsd() throws IOException {
        // Marking by line count lets the log keep growing across the run while each test sees only
        // its own requests.
        mLoggedBefore = loggedLines().size();
    }

    protected List<String> efsdRequests() throws IOException {
        List<String> lines = loggedLines();
        return lines.subList(mLoggedBefore, lines.size());
    }

    private static List<String> loggedLines() throws IOException {
        // Before efsd has logged anything the file may not exist; the empty list then makes the
        // mark 0.
        return Files.exists(EFSD_LOG) ? Files.readAllLines(EFSD_LOG, StandardCharsets.UTF_8) : List.of();
    }

    /** Creates the image file of that name and returns its path. */
    protected static String image(String name, String storageType) throws IOException {
        String path = EFS_TABLE.getEfsPathFromEfsName(name, storageType);
        new File(path).createNewFile();
        return path;
    }

    protected static void record(String name, String storageType, boolean autoMount) {
        // Each row gets key-name, /mnt/name and size 4096; for example record("v1", ...) gives
        // key-v1 and /mnt/v1, which the expected request lines rely on. The insert must succeed.
        assertEquals(ReturnCode.OK, EFS_TABLE.insertEfsTableEntry(
            new EfsTableEntry(name, storageType, "key-" + name, "/mnt/" + name, autoMount, 4096)));
    }
}
