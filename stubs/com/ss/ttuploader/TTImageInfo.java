/*
 * Stand-in for the file uploader's report of one file: its storage key, or its error code.
 */
package com.ss.ttuploader;

public class TTImageInfo {
    public String mImageToskey;
    public long mErrcode;

    @Override
    public String toString() {
        return "{key:" + mImageToskey + ", errcode:" + mErrcode + "}";
    }
}
