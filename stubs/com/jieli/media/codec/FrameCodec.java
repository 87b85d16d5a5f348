/* Stand-in for the native media codec (not served): a frame is decoded with BitmapFactory and
 * encoded as JPEG. */
package com.jieli.media.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jieli.media.codec.bean.MediaMeta;

import java.io.ByteArrayOutputStream;

public class FrameCodec {
    private OnFrameCodecListener listener;

    public interface OnFrameCodecListener {
        void onCompleted(byte[] bytes, MediaMeta mediaMeta);

        void onError(String s);
    }

    public void setOnFrameCodecListener(OnFrameCodecListener listener) {
        this.listener = listener;
    }

    public boolean convertToJPG(byte[] frame, int width, int height, String path) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (bitmap == null) {
            if (listener != null) listener.onError("cannot decode the frame of " + path);
            return false;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        if (listener != null) listener.onCompleted(jpeg.toByteArray(), new MediaMeta(path, width, height));
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
