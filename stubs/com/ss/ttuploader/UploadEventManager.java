/*
 * Stand-in for the file uploader's event log: every upload adds an event, and
 * popAllImageEvents() takes them all.
 */
package com.ss.ttuploader;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadEventManager {
    public static final UploadEventManager instance = new UploadEventManager();

    private JSONArray events = new JSONArray();

    synchronized void add(JSONObject event) {
        events.put(event);
    }

    public synchronized JSONArray popAllImageEvents() {
        JSONArray popped = events;
        events = new JSONArray();
        return popped;
    }
}
