/*
 * The result of a storage operation. convert maps the exit status of the efsd process, as
 * SuperService.wait returns it: 0 is OK, any other status FAIL.
 */
package com.zalvidor.emdk.securestorage;

public enum ReturnCode {
    OK, FAIL;

    public static ReturnCode convert(int status) {
        return status == 0 ? OK : FAIL;
    }
}
