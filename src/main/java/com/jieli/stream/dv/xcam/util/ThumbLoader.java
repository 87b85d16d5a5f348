/*
 * Keeps decoded thumbnails in a memory cache bounded in bytes, and fills it in two ways: loadCover
 * decodes a cover file on the calling thread, while loadPhoto fetches a camera photo over HTTP,
 * shrinks it and posts the result back to the main thread. Each ImageView is tagged with the key
 * it last asked for, so a late answer is shown only if the view still wants it. The pending map,
 * guarded by its own lock, holds one in-flight Call per path, so repeated requests start no
 * duplicate download and cancelTasks can stop them all.
 */
package com.jieli.stream.dv.xcam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Memory cache of thumbnails, and the loads that fill it: photos from the camera, keyed by their
 * camera path; video covers from their cover file, keyed by its path.
 */
public class ThumbLoader {
    private static final int THUMB_WIDTH = 240;
    private static final int THUMB_HEIGHT = 165;
    private static ThumbLoader instance;
    /**
     * The limit is in bytes because sizeOf returns each bitmap's byte count: 16 × 1024 × 1024 =
     * 16,777,216. A 240 × 165 thumbnail at four bytes a pixel weighs 158,400 bytes, so about 105
     * fit before the least recently used entry is evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Maps each path to its in-flight call. Every access goes through synchronized (pending),
     * because OkHttp callbacks change the map from worker threads.
     */
    private final Map<String, Call> pending = new HashMap<>();

    public static synchronized ThumbLoader getInstance() {
        if (instance == null) {
            instance = new ThumbLoader();
        }
        return instance;
    }

    public void addBitmap(String key, Bitmap bm) {
        // Null keys and null bitmaps are skipped, since LruCache.put rejects both with an
        // exception.
        if (key != null && bm != null) cache.put(key, bm);
    }

    public void removeBitmap(String key) {
        if (key != null) cache.remove(key);
    }

    /** Shows the cached cover, or the one in its cover file; a video without one shows none. */
    public void loadCover(ImageView view, String coverPath) {
        view.setTag(coverPath);
        // Decodes the file only when nothing is cached for it. If the file is absent, the line
        // below sets null, which clears whatever image a recycled view still held.
        if (cache.get(coverPath) == null && AppUtils.checkFileExist(coverPath)) {
            addBitmap(coverPath, BitmapFactory.decodeFile(coverPath));
        }
        view.setImageBitmap(cache.get(coverPath));
    }

    /** Shows the cached thumbnail of the photo at this camera path, or fetches it from the camera. */
    public void loadPhoto(final ImageView view, final String path) {
        view.setTag(path);
        // Showing the cached bitmap, or null, at once clears the image a recycled view held for
        // another path while the download runs.
        view.setImageBitmap(cache.get(path));
        synchronized (pending) {
            // A cached path needs no load, and a pending path already has one on the way. Checking
            // both under the lock keeps two callers from starting the same download.
            if (cache.get(path) != null || pending.containsKey(path)) return;
            pending.put(path, HttpManager.downloadFile(HttpManager.getDeviceUrl(path), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    done(path);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx answer yields no data. The body is read fully before the response
                    // is closed.
                    byte[] data = response.isSuccessful() ? response.body().bytes() : null;
                    response.close();
                    Bitmap bm = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bm != null) {
                        // extractThumbnail scales and centre-crops to 240 × 165, so a 4000 × 3000
                        // photo becomes a centred 240 × 165 tile.
                        addBitmap(path, ThumbnailUtils.extractThumbnail(bm, THUMB_WIDTH, THUMB_HEIGHT));
                    }
                    // The path leaves pending before the view is told, so a later loadPhoto for
                    // the same path can try again after a failed decode. onFailure does the same
                    // without touching the view.
                    done(path);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread. The tag check skips a view that has since
                            // been bound to another path.
                            if (path.equals(view.getTag())) view.setImageBitmap(cache.get(path));
                        }
                    });
                }
            }));
        }
    }

    private void done(String path) {
        synchronized (pending) {
            pending.remove(path);
        }
    }

    /** Stops the pending loads. */
    public void cancelTasks() {
        // OkHttp reports each cancelled call as a failure. The resulting done() then finds the
        // path already cleared.
        synchronized (pending) {
            for (Call call : pending.values()) {
                call.cancel();
            }
            pending.clear();
        }
    }
}
