/* Stand-in for the camera SDK's command answer (the real SDK is not served): 1 = done, 0 = refused. */
package com.jieli.lib.dv.control.connect.response;

public interface SendResponse {
    void onResponse(Integer code);
}
