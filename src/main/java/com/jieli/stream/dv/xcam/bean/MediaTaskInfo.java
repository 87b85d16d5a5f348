/*
 * A mutable pair of a file and an operation code that MediaTask queues; MediaTask acts only on 163
 * and drops other codes.
 */
package com.jieli.stream.dv.xcam.bean;

/**
 * One operation of the media task on one file (163 = download).
 */
public class MediaTaskInfo {
    private FileInfo info;
    private int op;

    public FileInfo getInfo() {
        return info;
    }

    public void setInfo(FileInfo info) {
        this.info = info;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }
}
