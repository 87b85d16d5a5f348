/* Stand-in for the native media codec's frame description (the codec is native and not served). */
package com.jieli.media.codec.bean;

public class MediaMeta {
    private final String path;
    private final int width;
    private final int height;

    public MediaMeta(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return path + " " + width + "x" + height;
    }
}
