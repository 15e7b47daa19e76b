/*
 * Requests runtime permissions on behalf of a caller and reports the outcome through a
 * ResultReceiver passed in the launching Intent. On first launch onCreate reads the permission
 * list and the receiver from the Intent and starts the request. After recreation it only restores
 * the receiver from saved state, so the request is not issued a second time.
 * onRequestPermissionsResult packs each permission name with its grant code into a Bundle, sends
 * it, and closes the activity.
 */
package com.bytedance.ttgame.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import timber.log.Timber;

public class ProxyPermissionActivity extends Activity {
    private static final String LOG_TAG = "{gsdk_voice}";

    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final int REQUEST_CODE_PERMISSIONS = 10011;

    private ResultReceiver mResultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mResultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            ActivityCompat.requestPermissions(this,
                    intent.getStringArrayExtra(EXTRA_PERMISSIONS), REQUEST_CODE_PERMISSIONS);
        } else {
            mResultReceiver = savedInstanceState.getParcelable(EXTRA_RESULT_RECEIVER);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The receiver must be saved here, because the branch in onCreate that runs after
        // recreation reads it back and no permission callback is lost.
        outState.putParcelable(EXTRA_RESULT_RECEIVER, mResultReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            Bundle result = new Bundle();
            for (int i = 0; i < permissions.length; i++) {
                result.putInt(permissions[i], grantResults[i]);
            }
            // The request code is sent as the result code, and RtcService's receivers compare it
            // against REQUEST_CODE_PERMISSIONS; the Bundle holds each permission name mapped to
            // PERMISSION_GRANTED or PERMISSION_DENIED.
            mResultReceiver.send(requestCode, result);
        } else {
            Timber.tag(LOG_TAG).w("get onRequestPermissionsResult with wrong requestCode: %d; skipping..", requestCode);
        }

        // Both branches end here, so the activity never stays open once a permission result
        // arrives.
        finish();
    }
}
