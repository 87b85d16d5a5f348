/*
 * Lazily creates a single VideoThumbnail and returns that same instance to every caller. The class
 * lock stops two first callers from each creating one.
 */
package com.jieli.stream.dv.xcam.util;

import com.jieli.lib.dv.control.player.VideoThumbnail;

/**
 * Holds the one receiver of video covers.
 */
public class ThumbnailManager {
    private static VideoThumbnail instance;

    public static synchronized VideoThumbnail getInstance() {
        if (instance == null) {
            instance = new VideoThumbnail();
        }
        return instance;
    }
}
