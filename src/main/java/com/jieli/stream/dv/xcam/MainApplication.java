/*
 * Keeps app-wide camera state. On creation it stores itself as the shared instance and registers a
 * notify listener that records the device UUID and whether an SD card is present, taken from
 * camera notifications. Other code reads these values through getters, and getCameraDir maps the
 * current camera type to a media folder name.
 */
package com.jieli.stream.dv.xcam;

import android.app.Application;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.stream.dv.xcam.bean.DeviceSettingInfo;
import com.jieli.stream.dv.xcam.util.AppUtils;
import com.jieli.stream.dv.xcam.util.ClientManager;

/**
 * The app's state about the camera, kept current from the camera's notifications.
 */
public class MainApplication extends Application {
    private static MainApplication sApplication;
    private final DeviceSettingInfo deviceSettingInfo = new DeviceSettingInfo();
    private String uuid;
    private boolean sdcardExist;

    public static MainApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so that getApplication, which BaseFragment reads at
        // construction, returns this instance.
        sApplication = this;
        ClientManager.getClient().registerNotifyListener(new OnNotifyListener() {
            @Override
            public void onNotify(NotifyInfo info) {
                // Notifications that carry an error or no parameters are ignored, and the previous
                // values stay.
                if (info.getErrorType() != 0 || info.getParams() == null) return;
                if ("UUID".equals(info.getTopic())) {
                    uuid = info.getParams().get("uuid");
                } else if ("SD_STATUS".equals(info.getTopic())) {
                    // Only an online value of exactly "1" counts as present; any other value, or a
                    // missing key, clears the flag.
                    sdcardExist = "1".equals(info.getParams().get("online"));
                }
            }
        });
    }

    public String getUUID() {
        return uuid;
    }

    public boolean isSdcardExist() {
        return sdcardExist;
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return deviceSettingInfo;
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    /** The media folder name of the current camera. */
    public String getCameraDir() {
        // Camera type 2 becomes "1", which getMediaDirectory turns into "rear"; any other type
        // gives "front".
        return AppUtils.getMediaDirectory(deviceSettingInfo.getCameraType() == 2 ? "1" : "0");
    }
}
