/*
 * Lazily builds one DeviceClient from the camera address string resource and hands that same
 * client to every caller. HttpManager builds its URLs from it, and the tests send their camera
 * notices through it.
 */
package com.jieli.stream.dv.xcam.util;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.stream.dv.xcam.MainApplication;
import com.jieli.stream.dv.xcam.R;

/**
 * Holds the one camera client, made with the camera's address from the settings.
 */
public class ClientManager {
    private static DeviceClient client;

    /**
     * Synchronized so that two threads asking first at the same moment still share one client.
     */
    public static synchronized DeviceClient getClient() {
        if (client == null) {
            client = new DeviceClient(MainApplication.getApplication().getString(R.string.camera_address));
        }
        return client;
    }
}
