/*
 * Converts between the camera's file-list JSON and FileInfo lists, and remembers the latest list
 * and text in a singleton. parseJSonData parses on the calling thread, stores list and text only
 * on success, then posts the outcome to the main thread. convertJson goes the other way and
 * updates the stored text but not the list. toFileInfo is the one per-entry reader both parsers
 * share, so an entry reads the same whichever way it comes in.
 */
package com.jieli.stream.dv.xcam.util.json;

import android.os.Handler;
import android.os.Looper;

import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.util.json.listener.OnCompletedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The camera's file list in JSON: {"file_list":[{"path":..., "camera":"0", "time":millis}, ...]}.
 * It keeps the last list read or written and its text.
 */
public class JSonManager {
    private static JSonManager instance;
    /**
     * Volatile because parsing may run on a different thread from the readers. Each successful
     * parse replaces the reference with a freshly built list.
     */
    private volatile String videosDescription;
    private volatile List<FileInfo> infoList;

    public static synchronized JSonManager getInstance() {
        if (instance == null) {
            instance = new JSonManager();
        }
        return instance;
    }

    public String getVideosDescription() {
        return videosDescription;
    }

    public List<FileInfo> getInfoList() {
        return infoList;
    }

    /** Parses the text into a new list and tells the listener on the main thread whether it could. */
    public void parseJSonData(String text, final OnCompletedListener<Boolean> listener) {
        boolean parsed = false;
        try {
            // One entry missing "path", "camera" or a numeric "time" throws and fails the whole
            // list, leaving the stored list and text as they were. An empty array succeeds with an
            // empty list.
            JSONArray files = new JSONObject(text).getJSONArray("file_list");
            List<FileInfo> list = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                list.add(toFileInfo(files.getJSONObject(i)));
            }
            // List and text are set together, and only after every entry has parsed.
            infoList = list;
            videosDescription = text;
            parsed = true;
        } catch (JSONException e) {
            // not a file list: the listener is told so
        }
        final boolean state = parsed;
        // The listener always runs later on the main thread, even when called from it. A caller
        // must therefore let the main looper run before reading the result, which is why AlbumTest
        // settles.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(state);
            }
        });
    }

    /** Writes the list as JSON and keeps the text as the description. */
    public static String convertJson(List<FileInfo> list) {
        JSONArray files = new JSONArray();
        try {
            for (FileInfo info : list) {
                // For example, one FileInfo with path "/p/A.MOV" and camera "1" becomes one entry
                // holding those two strings and its start time in epoch milliseconds.
                files.put(new JSONObject().put("path", info.getPath()).put("camera", info.getCameraType())
                        .put("time", info.getStartTime().getTimeInMillis()));
            }
            String text = new JSONObject().put("file_list", files).toString();
            // Only the description is updated here; infoList keeps whatever the last parse stored.
            getInstance().videosDescription = text;
            return text;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Reads one file's JSON, or null. */
    public static FileInfo parseFileInfo(String text) {
        try {
            // Any missing key throws, so "{}" returns null, while
            // {"path":"…","camera":"0","time":5} returns a FileInfo.
            return toFileInfo(new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }

    private static FileInfo toFileInfo(JSONObject file) throws JSONException {
        // The time is read as epoch milliseconds into a Calendar of the default time zone and
        // locale.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(file.getLong("time"));
        return new FileInfo(file.getString("path"), file.getString("camera"), time);
    }
}
