/*
 * Records EFS images in a per-storage-type SQLite file named .efstable inside that type's storage
 * directory, and resolves EFS names to paths in that directory. Every public operation opens the
 * table, does its work and closes it, so no connection outlives a call. The synchronized methods
 * share the singleton's monitor and may call one another: insert does so through getEfsTableEntry,
 * and integrity enforcement through removeEfsTableEntry. Rows become EfsTableEntry objects, which
 * are handed to an EfsTableVisitor, returned singly, or copied into Bundles. setContext must be
 * called first, because directory lookups read the context.
 */
package com.zalvidor.emdk.securestorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EfsTableManager {

    private static EfsTableManager sEfsTableManager = null;

    private EfsTableManager() {

    }

    public static synchronized EfsTableManager getEfsTableManager() {
        if (sEfsTableManager == null) {
            sEfsTableManager = new EfsTableManager();
        }
        return sEfsTableManager;
    }

    private Context mContext;

    public void setContext(Context c) {
        mContext = c;
    }

    /**
     * "internal" maps to the app files directory. Any other type maps to
     * SECURE_STORAGE_SDCARD/efsstorage when that variable is set, otherwise to the app external
     * files directory. The directory is created if absent. Null is returned when it cannot be
     * made, or when a null context, type or external directory raises an exception.
     */
    protected File getEfsDirFile(String storageType) {
        File efsDirFile = null;
        try {
            if (storageType.compareTo("internal") == 0) {
                efsDirFile = mContext.getFilesDir();
            }
            else {
                if (System.getenv("SECURE_STORAGE_SDCARD") != null) {
                    efsDirFile = new File(System.getenv("SECURE_STORAGE_SDCARD"), "/efsstorage");
                }
                else {
                    efsDirFile = mContext.getExternalFilesDir(null);
                }
            }
            if (!efsDirFile.exists()) {
                if (!efsDirFile.mkdirs()) {
                    throw new Exception("cannot create dir " + efsDirFile.getPath());
                }
            }
        } catch (Exception e) {
            Log.d("SStorage_EfsTableManager", "Failed to get efs dir file: " + storageType + ", " + e.getMessage());
            efsDirFile = null;
        }

        return efsDirFile;
    }

    /**
     * The table always uses the fixed name .efstable inside the directory chosen by getEfsDirFile.
     */
    protected File getEfsTableFile(String storageType) {
        File efsTableFile = null;
        try {
            efsTableFile = new File(getEfsDirFile(storageType), ".efstable");
        } catch (Exception e) {
            Log.d("SStorage_EfsTableManager", "Failed to get efs table file: " + storageType + ", " + e.getMessage());
            efsTableFile = null;
        }

        return efsTableFile;
    }

    /**
     * The name is resolved against the storage directory, and both paths are canonicalized; the
     * result must start with the directory plus a separator. For directory /d, "v1" yields /d/v1.
     * "../v1" canonicalizes to /v1 and an empty name to /d itself, so both return null. An
     * unavailable directory also returns null.
     */
    public String getEfsPathFromEfsName(String name, String storageType) {
        String efsPath = null;
        try {
            File efsDirFile = getEfsDirFile(storageType);
            String efsDirCanonical = efsDirFile.getCanonicalPath();
            String efsFileCanonical = new File(efsDirFile, name).getCanonicalPath();
            if (!efsFileCanonical.startsWith(efsDirCanonical + File.separator)) {
                throw new Exception("efs name outside of efs dir");
            }
            // The returned path is built from the plain directory path, not the canonical one.
            efsPath = efsDirFile.getPath() + "/" + name;
        } catch (Exception e) {
            Log.d("SStorage_EfsTableManager", "Failed to get efs path: " + name + ", " + e.getMessage());
            efsPath = null;
        }

        return efsPath;
    }

    /**
     * The EfsTable schema is created on first open. A SQLite failure returns null, and callers
     * then hit an exception that their own handlers catch.
     */
    protected SQLiteDatabase openOrCreateEfsTable(String storageType) {
        File efsTableFile = getEfsTableFile(storageType);
        SQLiteDatabase efsTable = null;
        try {
            efsTable = SQLiteDatabase.openOrCreateDatabase(efsTableFile.getPath(), null);
            efsTable.execSQL( //
                "create table if not exists EfsTable (" //
                    + "_ID integer primary key autoincrement, " //
                    + "EfsName text not null, " //
                    + "MountPath text not null, " //
                    + "KeyName text not null, " //
                    + "StorageType text not null, " //
                    + "AutoMount integer, " //
                    + "EfsSize integer " //
                    + ");");
        } catch (SQLiteException e) {
            Log.d("SStorage_EfsTableManager", "Failed to open/create efs table: " + storageType + ", " + e.getMessage());
            efsTable = null;
        }
        return efsTable;
    }

    /**
     * Any exception, including one from a null table left by a failed open, is swallowed, so error
     * paths can call this without checking.
     */
    protected void closeTable(SQLiteDatabase efsTable) {
        try {
            efsTable.close();
        } catch (Exception e) {
            // Should not happen
        }
    }

    /**
     * A row whose name already exists in the same storage type's table is refused with FAIL. The
     * duplicate check opens a second connection through getEfsTableEntry, which the reentrant
     * monitor permits. The auto-mount flag is stored as 1 or 0.
     */
    public synchronized ReturnCode insertEfsTableEntry(EfsTableEntry newEfsTblEntry) {
        ReturnCode retCode = ReturnCode.OK;
        SQLiteDatabase efsTable = null;

        try {
            efsTable = openOrCreateEfsTable(newEfsTblEntry.mStorageType);
            if (getEfsTableEntry(newEfsTblEntry.mEfsName, newEfsTblEntry.mStorageType) != null) {
                retCode = ReturnCode.FAIL;
                closeTable(efsTable);
                Log.d("SStorage_EfsTableManager", "Failed to insert efsTableEntry: " + newEfsTblEntry.mEfsName + " exists");
            }
            else {
                ContentValues initialValues = new ContentValues();
                initialValues.put("EfsName", newEfsTblEntry.mEfsName);
                initialValues.put("StorageType", newEfsTblEntry.mStorageType);
                initialValues.put("KeyName", newEfsTblEntry.mKeyName);
                initialValues.put("MountPath", newEfsTblEntry.mMountPath);
                initialValues.put("AutoMount", newEfsTblEntry.mIsAutoMount ? 1 : 0);
                initialValues.put("EfsSize", newEfsTblEntry.mEfsSize);

                if (efsTable.insert("EfsTable", null, initialValues) == -1) {
                    retCode = ReturnCode.FAIL;
                }
                closeTable(efsTable);
            }
        } catch (Exception e) {
            retCode = ReturnCode.FAIL;
            closeTable(efsTable);
            Log.d("SStorage_EfsTableManager", "Failed to insert efsTableEntry: " + newEfsTblEntry.mEfsName + ", " + e.getMessage());
        }
        return retCode;
    }

    /**
     * Every row with that name in this storage type's table is deleted. An absent name still
     * returns OK.
     */
    public synchronized ReturnCode removeEfsTableEntry(String name, String storageType) {
        ReturnCode retCode = ReturnCode.OK;
        SQLiteDatabase efsTable = null;

        try {
            efsTable = openOrCreateEfsTable(storageType);
            efsTable.delete("EfsTable", "EfsName=?", new String[] { String.valueOf(name) });
            closeTable(efsTable);

        } catch (Exception e) {
            retCode = ReturnCode.FAIL;
            closeTable(efsTable);
            Log.d("SStorage_EfsTableManager", "Failed to remove efs table entry: " + name + ", " + e.getMessage());
        }
        return retCode;
    }

    /**
     * Columns are looked up by name, so column order does not matter. Any AutoMount value other
     * than 1 reads as false.
     */
    protected EfsTableEntry getEfsTableEntryFromCursor(Cursor c) {
        int efsNameIdx = c.getColumnIndex("EfsName");
        int mountPathIdx = c.getColumnIndex("MountPath");
        int keyNameIdx = c.getColumnIndex("KeyName");
        int storageTypeIdx = c.getColumnIndex("StorageType");
        int autoMountIdx = c.getColumnIndex("AutoMount");
        int efsSizeIdx = c.getColumnIndex("EfsSize");
        return new EfsTableEntry(c.getString(efsNameIdx), c.getString(storageTypeIdx), c.getString(keyNameIdx),
            c.getString(mountPathIdx), c.getInt(autoMountIdx) == 1, c.getLong(efsSizeIdx));
    }

    /**
     * A visitor returning false stops the walk at that row. Ascending starts from the cursor's
     * first row and descending from its last; with no ORDER BY, the base order is whatever SQLite
     * returns. Any exception, including one from a null table, ends the walk silently.
     */
    protected void forEachEfsTableEntryExt(EfsTableVisitor v, SQLiteDatabase efsTable, boolean ascending) {
        try {
            EfsTableEntry efsEntry;
            Cursor c = efsTable.query("EfsTable", null, null, null, null, null, null);
            if (ascending) {
                for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                    efsEntry = getEfsTableEntryFromCursor(c);
                    if (!v.doAction(efsEntry)) {
                        break;
                    }
                }
            }
            else {
                for (c.moveToLast(); !c.isBeforeFirst(); c.moveToPrevious()) {
                    efsEntry = getEfsTableEntryFromCursor(c);
                    if (!v.doAction(efsEntry)) {
                        break;
                    }
                }
            }
            c.close();
        } catch (Exception e) {
        }
    }

    /**
     * The table is closed after the walk even if the walk failed.
     */
    public synchronized void forEachEfsTableEntry(EfsTableVisitor v, String storageType, boolean ascending) {
        SQLiteDatabase efsTable = openOrCreateEfsTable(storageType);
        forEachEfsTableEntryExt(v, efsTable, ascending);
        closeTable(efsTable);
    }

    /**
     * This method is not synchronized itself. Each storage type's walk takes the monitor
     * separately, internal first, so another call can run between the two.
     */
    public void forEachEfsTableEntry(EfsTableVisitor v, boolean ascending) {
        forEachEfsTableEntry(v, "internal", ascending);
        forEachEfsTableEntry(v, "sdcard", ascending);
    }

    /**
     * Drops rows whose name does not resolve inside the directory or whose file is missing. Doomed
     * rows are collected first, and the cursor and table are closed before each removal reopens
     * the table, so nothing is deleted while the cursor is open. Removal is by name, so every row
     * sharing a doomed name goes.
     */
    public synchronized void enforceEfsTableIntegrity(String storageType) {
        SQLiteDatabase efsTable = null;
        try {
            List<EfsTableEntry> efsToBeDeletedList = new ArrayList<EfsTableEntry>();
            efsTable = openOrCreateEfsTable(storageType);
            Cursor c = efsTable.query("EfsTable", null, null, null, null, null, null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                EfsTableEntry efsEntry = getEfsTableEntryFromCursor(c);
                String efsPath = getEfsPathFromEfsName(efsEntry.mEfsName, storageType);
                if (efsPath == null || !new File(efsPath).exists()) {
                    efsToBeDeletedList.add(efsEntry);
                }
            }
            c.close();
            closeTable(efsTable);

            for (int i = 0; i < efsToBeDeletedList.size(); i++) {
                Log.e("SStorage_EfsTableManager", "checkEfsTableIntegrity(): entry " + efsToBeDeletedList.get(i).mEfsName
                    + " doesn't have its corresponding Efs file. Delete the entry");
                removeEfsTableEntry(efsToBeDeletedList.get(i).mEfsName, storageType);
            }
        } catch (Exception e) {
            closeTable(efsTable);
        }
    }

    /**
     * Returns the first matching row. It returns null when no row matches or any step fails.
     */
    public synchronized EfsTableEntry getEfsTableEntry(String name, String storageType) {
        SQLiteDatabase efsTable = null;
        EfsTableEntry efsTableEntry = null;
        try {
            efsTable = openOrCreateEfsTable(storageType);
            Cursor c = efsTable.rawQuery("SELECT * FROM EfsTable WHERE EfsName=?", new String[] { String.valueOf(name) });
            if (c.getCount() == 0) {
                c.close();
                closeTable(efsTable);
                efsTableEntry = null;
            }
            else {
                c.moveToFirst();
                efsTableEntry = getEfsTableEntryFromCursor(c);
                c.close();
                closeTable(efsTable);
            }
        } catch (Exception e) {
            Log.d("SStorage_EfsTableManager", "Failed to get efs table entry: " + name + ", " + e.getMessage());
            efsTableEntry = null;
            closeTable(efsTable);
        }
        return efsTableEntry;

    }

    /**
     * Each row is copied into a Bundle keyed by column name. The list is unmodifiable, and any
     * failure yields an empty list rather than null.
     */
    public synchronized List<Bundle> getEfsList(String storageType) {
        SQLiteDatabase efsTable = null;
        List<Bundle> ret = null;
        try {
            List<Bundle> efsList = new ArrayList<Bundle>();
            efsTable = openOrCreateEfsTable(storageType);
            Cursor c = efsTable.query("EfsTable", null, null, null, null, null, null);

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                EfsTableEntry efsEntry = getEfsTableEntryFromCursor(c);
                Bundle b = new Bundle();
                b.putString("EfsName", efsEntry.mEfsName);
                b.putString("MountPath", efsEntry.mMountPath);
                b.putBoolean("AutoMount", efsEntry.mIsAutoMount);
                b.putString("StorageType", efsEntry.mStorageType);
                b.putString("KeyName", efsEntry.mKeyName);
                b.putLong("EfsSize", efsEntry.mEfsSize);
                efsList.add(b);
            }
            c.close();
            closeTable(efsTable);
            ret = Collections.unmodifiableList(efsList);
        } catch (Exception e) {
            closeTable(efsTable);
            ret = Collections.unmodifiableList(new ArrayList<Bundle>());
        }
        return ret;

    }

    /**
     * doAction receives rows one at a time; returning false ends the walk.
     */
    public static abstract class EfsTableVisitor {
        public Object mData;

        public abstract boolean doAction(EfsTableEntry entry);
    }

    /**
     * Holds one table row in memory. The constructor sets every field, so the declared defaults
     * are always overwritten.
     */
    public static class EfsTableEntry {
        public String  mEfsName     = null;
        public String  mStorageType = null;
        public String  mKeyName     = null;
        public String  mMountPath   = null;
        public boolean mIsAutoMount = true;
        public long    mEfsSize     = 0;

        public EfsTableEntry(String name, String storageType, String keyName, String path, boolean isAutoMount, long efsSize) {
            mEfsName = name;
            mStorageType = storageType;
            mKeyName = keyName;
            mMountPath = path;
            mIsAutoMount = isAutoMount;
            mEfsSize = efsSize;
        }
    }
}
