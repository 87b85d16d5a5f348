/*
 * Holds one timeline row: the day text, whether the row is that day's first, and the files it
 * shows.
 */
package com.jieli.stream.dv.xcam.bean;

import java.util.List;

/**
 * One row of the timeline: up to three files of one day; the first row of a day shows its title.
 */
public class ItemBean {
    private final String date;
    private final boolean firstOfDay;
    private final List<FileInfo> files;

    public ItemBean(String date, boolean firstOfDay, List<FileInfo> files) {
        this.date = date;
        this.firstOfDay = firstOfDay;
        // The list is stored as given, and convertDataList keeps adding to it after construction.
        this.files = files;
    }

    public String getDate() {
        return date;
    }

    public boolean isFirstOfDay() {
        return firstOfDay;
    }

    public List<FileInfo> getFiles() {
        return files;
    }
}
