/*
 * Describes one camera file by its path, camera folder code and start time, with a mutable
 * selection flag for the album UI. It is Serializable, so it can travel in an Intent extra.
 */
package com.jieli.stream.dv.xcam.bean;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * One file on the camera's card.
 */
public class FileInfo implements Serializable {
    private final String path;
    /** "0" front camera, "1" rear camera. */
    private final String cameraType;
    private final Calendar startTime;
    private boolean selected;

    public FileInfo(String path, String cameraType, Calendar startTime) {
        this.path = path;
        this.cameraType = cameraType;
        this.startTime = startTime;
    }

    public String getPath() {
        return path;
    }

    public String getCameraType() {
        return cameraType;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public boolean isVideo() {
        // The name is upper-cased with Locale.US so that the extension check ignores case:
        // clip.mp4 counts as a video and photo.jpg does not.
        String name = path.toUpperCase(Locale.US);
        return name.endsWith(".AVI") || name.endsWith(".MOV") || name.endsWith(".MP4");
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return path;
    }
}
