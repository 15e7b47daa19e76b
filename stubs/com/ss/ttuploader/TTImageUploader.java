/*
 * Stand-in for the file uploader: posts the file to http://{domain}/upload with the user key and
 * authorization that it was given (java.net), and reports the storage key that the server gives,
 * or the error, to its listener from the upload's own thread.
 */
package com.ss.ttuploader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TTImageUploader {
    private String[] filePaths = new String[0];
    private String userKey;
    private String authorization;
    private String domain;
    private String objectType;
    private boolean openBoe;
    private TTImageUploaderListener listener;
    private volatile boolean stopped;
    private volatile HttpURLConnection connection;

    public void setFilePath(int count, String[] paths) {
        filePaths = paths;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setImageUploadDomain(String domain) {
        this.domain = domain;
    }

    public void setListener(TTImageUploaderListener listener) {
        this.listener = listener;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setOpenBoe(boolean openBoe) {
        this.openBoe = openBoe;
    }

    public void start() {
        stopped = false;
        Thread thread = new Thread(() -> {
            for (String path : filePaths) {
                upload(new File(path));
            }
            notify(0, new TTImageInfo());
        }, "uploader");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends a running upload; nothing more is reported.
     */
    public void stop() {
        stopped = true;
        HttpURLConnection running = connection;
        if (running != null) {
            running.disconnect();
        }
    }

    private void upload(File file) {
        TTImageInfo info = new TTImageInfo();
        JSONObject event = new JSONObject();
        try {
            event.put("file", file.getName()).put("object_type", objectType).put("boe", openBoe);
            HttpURLConnection http = (HttpURLConnection) new URL("http://" + domain + "/upload").openConnection();
            connection = http;
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Authorization", authorization);
            http.setRequestProperty("X-User-Key", userKey);
            http.setRequestProperty("Content-Type", objectType + "/octet-stream");
            try (InputStream in = new FileInputStream(file); OutputStream out = http.getOutputStream()) {
                copy(in, out);
            }
            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = http.getInputStream()) {
                    copy(in, body);
                }
                info.mImageToskey = new JSONObject(body.toString("UTF-8")).getString("key");
            } else {
                info.mErrcode = code;
            }
        } catch (IOException | JSONException e) {
            info.mErrcode = -1;
        }
        try {
            event.put("result", info.mImageToskey != null ? "success" : "fail").put("errcode", info.mErrcode);
        } catch (JSONException ignored) {
            // the keys are plain strings
        }
        UploadEventManager.instance.add(event);
        notify(info.mImageToskey != null ? 3 : 4, info);
    }

    private void notify(int state, TTImageInfo info) {
        if (!stopped && listener != null) {
            listener.onNotify(state, 0, info);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
