/*
 * Holds the camera type, which starts at 1 and has only a getter.
 */
package com.jieli.stream.dv.xcam.bean;

/**
 * The camera's settings.
 */
public class DeviceSettingInfo {
    /** 1 = front camera, 2 = rear camera. */
    private int cameraType = 1;

    public int getCameraType() {
        return cameraType;
    }
}
