/*
 * Turns each storage operation into a one-letter command sent to a native efsd process through
 * SuperService. Every public method logs, then calls sendMessage with its letter and positional
 * string parameters. sendMessage starts the process, writes the letter and parameters to its
 * input, waits for it to finish, and maps the wait status to a ReturnCode. No state is carried
 * between calls except the singleton and the last service instance fetched.
 */
package com.zalvidor.emdk.securestorage;

import android.security.SuperService;
import android.util.Log;

public class EfsManager {
    private static EfsManager sEfsManager = null;

    private EfsManager() {

    }

    private static SuperService superService = null;

    public static EfsManager getEfsManager() {
        if (sEfsManager == null) {
            sEfsManager = new EfsManager();
        }
        return sEfsManager;
    }

    /**
     * A null key value is sent as an empty string, so the parameter still arrives, as a lone zero
     * byte.
     */
    public ReturnCode installEncryptKey(String name, String hexValue) {
        Log.d("SStorage_EfsManager", "installEncryptKey: " + name);

        if (hexValue == null) {
            hexValue = "";
        }

        return sendMessage("i", name, hexValue);
    }

    public ReturnCode revokeEncryptKey(String name) {
        Log.d("SStorage_EfsManager", "revokeEncryptKey: " + name);

        return sendMessage("r", name);
    }

    /**
     * The parameters go out as name, path, size, key, which is not the argument order. A size of
     * 1048576 is sent as the text "1048576".
     */
    public ReturnCode createEfs(String name, String path, String key, long size) {
        Log.d("SStorage_EfsManager", "createEfs: " + name + ", " + Long.toString(size));

        return sendMessage("c", name, path, Long.toString(size), key);
    }

    public ReturnCode deleteEfs(String name, String storageType) {
        Log.d("SStorage_EfsManager", "deleteEfs: " + name);

        return sendMessage("d", name, storageType);
    }

    public ReturnCode mountEfs(String name, String mount, String key, String storageType) {
        Log.d("SStorage_EfsManager", "mountEfs: " + name + ", " + mount);

        return sendMessage("m", name, mount, key, storageType);
    }

    public ReturnCode unmountEfs(String name, String path, String storageType) {
        Log.d("SStorage_EfsManager", "unmountEfs: " + name + ", " + path);

        return sendMessage("u", name, path, storageType);
    }

    public ReturnCode unmountAllEfs(String storageType) {
        Log.d("SStorage_EfsManager", "unmountAllEfs: " + storageType);

        return sendMessage("a", storageType);
    }

    public ReturnCode checkEfsMountStatus(String name, String storageType) {
        Log.d("SStorage_EfsManager", "checkEfsMountStatus: " + name);
        return sendMessage("v", name, storageType);
    }

    private byte[] getBytes(String str) {
        byte[] retBytes = null;
        try {
            retBytes = str.getBytes("UTF-8");
        } catch (Exception e) {
            // Should never happen
        }
        return retBytes;
    }

    /**
     * For mountEfs("v1", "/mnt/s", "k", "internal"), the input is the letter m, then v1, /mnt/s, k
     * and internal, each followed by a zero byte; the letter itself gets no terminator. Any
     * exception while writing or waiting yields FAIL.
     */
    public ReturnCode sendMessage(String operationCommand, String... params) {
        ReturnCode retCode;
        int processHandle = 0;
        Log.i("SStorage_EfsManager", "Before Getting Service: ");

        // The instance is fetched again on every call and kept in the static field.
        superService = SuperService.getInstance();

        Log.i("SStorage_EfsManager", "After Getting Service: ");

        if (superService != null) {
            Log.i("SStorage_EfsManager", "superService is not null: ");
            processHandle = superService.exec("efsd");
            try {
                superService.writeInput(processHandle, getBytes(operationCommand), operationCommand.length());

                // Each parameter is terminated by a zero byte
                for (String val : params) {
                    byte[] valBytes = getBytes(val);
                    superService.writeInput(processHandle, valBytes, valBytes.length);
                    byte[] terminator = { 0 };
                    superService.writeInput(processHandle, terminator, 1);
                }
                int waitStatus;
                // Create gets the largest wait limit, mount, delete and unmount a middle one, and
                // every other command the smallest.
                if (operationCommand.equals("c")) {
                    waitStatus = superService.wait(processHandle, 300000);
                } else if (operationCommand.equals("m") || operationCommand.equals("d") || operationCommand.equals("u")) {
                    waitStatus = superService.wait(processHandle, 50000);
                } else {
                    waitStatus = superService.wait(processHandle, 20000);
                }
                retCode = ReturnCode.convert(waitStatus);
            } catch (Exception e) {
                Log.e("SStorage_EfsManager", "Error: cannot send data to efs native process - " + e.getMessage());
                retCode = ReturnCode.FAIL;
            }
        } else {
            Log.i("SStorage_EfsManager", "superService is  null: ");
            retCode = ReturnCode.FAIL;
        }
        return retCode;
    }
}
