/*
 * Shows a short toast from the application context, so a caller needs no activity, only a thread
 * with a Looper.
 */
package com.jieli.stream.dv.xcam.util;

import android.widget.Toast;

import com.jieli.stream.dv.xcam.MainApplication;

public class ToastUtil {
    public static void showToastShort(String text) {
        Toast.makeText(MainApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
    }
}
