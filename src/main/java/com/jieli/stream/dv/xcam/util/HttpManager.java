/*
 * Builds camera URLs from the shared client's address and starts GET requests on one shared
 * OkHttpClient. ThumbLoader uses both to fetch photos, keeping the returned Call so it can cancel
 * it.
 */
package com.jieli.stream.dv.xcam.util;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * HTTP requests to the camera, which serves each of its paths on port 8080.
 */
public class HttpManager {
    private static final OkHttpClient client = new OkHttpClient();

    /** The camera path at the camera's address, from its client. */
    public static String getDeviceUrl(String path) {
        return "http://" + ClientManager.getClient().getAddress() + ":8080" + path;
    }

    /**
     * Enqueue returns at once and runs the callback on an OkHttp worker thread, so callers must
     * post to the main thread before touching views.
     */
    public static Call downloadFile(String url, Callback callback) {
        Call call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(callback);
        return call;
    }
}
