/* Stand-in for the camera SDK's frame listener (the real SDK is not served). */
package com.jieli.lib.dv.control.player;

import com.jieli.lib.dv.control.model.PictureInfo;

public interface OnFrameListener {
    void onFrame(byte[] bytes, PictureInfo pictureInfo);
}
