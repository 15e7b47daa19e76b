/*
 * Stand-in for the file uploader's listener: 3 with the stored key when a file is up, 4 with an
 * error code when it failed, then 0 when the upload has ended.
 */
package com.ss.ttuploader;

public interface TTImageUploaderListener {
    void onNotify(int notifyState, long value, TTImageInfo info);
}
