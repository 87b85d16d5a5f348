/* Stand-in for the camera SDK's cover receiver (the real SDK is not served): it connects to the
 * camera's cover port and hands each frame (path, width, height, length, bytes) to the listener on
 * the main thread, until the camera closes the connection. */
package com.jieli.lib.dv.control.player;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.model.PictureInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class VideoThumbnail {
    private volatile OnFrameListener listener;
    private volatile Socket socket;

    public void create(final int port, final String address) {
        close();
        final Socket s = new Socket();
        socket = s;
        new Thread("video-thumbnail") {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(address, port));
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    while (true) {
                        final PictureInfo info = new PictureInfo(in.readUTF(), in.readInt(), in.readInt());
                        final byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                OnFrameListener l = listener;
                                if (l != null) l.onFrame(data, info);
                            }
                        });
                    }
                } catch (IOException e) {
                    // the camera has sent every frame, or the receiver was closed
                } finally {
                    if (socket == s) close();
                }
            }
        }.start();
    }

    public void setOnFrameListener(OnFrameListener listener) {
        this.listener = listener;
    }

    public boolean isReceiving() {
        return socket != null;
    }

    public boolean close() {
        Socket s = socket;
        socket = null;
        try {
            if (s != null) s.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
