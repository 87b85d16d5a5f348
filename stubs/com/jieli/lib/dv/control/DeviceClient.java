/* Stand-in for the Wi-Fi dash camera and its control SDK's client: a camera is a device and is not
 * rebuilt. Its SD card is a folder of this machine (system property camera.sd; without it there is
 * no card), seen by the app as /storage/sd1/C/...; DCIM/1 holds the front camera's files, DCIM/2 the
 * rear's. It serves the card over HTTP on port 8080 of its address and the video covers on port
 * 2226, answers the commands from the card folder, and delivers notifications on the main thread.
 * sendNotify is the call through which a run acts as the camera. */
package com.jieli.lib.dv.control;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceClient {
    private static final String ROOT = "/storage/sd1/C/";
    /** A file named after its time (yyyyMMdd_HHmmss) was taken then; any other at its last change. */
    private static final Pattern NAME_TIME = Pattern.compile("(\\d{8})_?(\\d{6})");
    private final String address;
    private final List<OnNotifyListener> listeners = new CopyOnWriteArrayList<>();
    /** The covers asked for last and not yet sent: a new request replaces an unsent one. */
    private final AtomicReference<List<String>> coverRequest = new AtomicReference<>();

    public DeviceClient(String address) {
        this.address = address;
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 8080), 0);
            http.createContext(ROOT, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    File file = cardFile(exchange.getRequestURI().getPath());
                    if (file == null || !file.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, file.length());
                        try (OutputStream out = exchange.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                    exchange.close();
                }
            });
            http.start();
            final ServerSocket covers = new ServerSocket(2226, 0, InetAddress.getByName(address));
            Thread coverThread = new Thread("camera-covers") {
                @Override
                public void run() {
                    while (true) {
                        try (Socket socket = covers.accept()) {
                            sendCovers(coverRequest.getAndSet(null), new DataOutputStream(socket.getOutputStream()));
                        } catch (IOException e) {
                            // the receiver went away; the next request starts afresh
                        }
                    }
                }
            };
            coverThread.setDaemon(true);
            coverThread.start();
        } catch (IOException e) {
            throw new IllegalStateException("camera ports 8080/2226 on " + address, e);
        }
    }

    public String getAddress() {
        return address;
    }

    /** Acts as the camera: delivers the notification to each listener registered now. */
    public void sendNotify(final NotifyInfo info) {
        for (final OnNotifyListener listener : listeners) {
            deliver(listener, info);
        }
    }

    public void registerNotifyListener(OnNotifyListener listener) {
        listeners.add(listener);
        deliver(listener, notice("UUID", "uuid", UUID.nameUUIDFromBytes(address.getBytes()).toString()));
        deliver(listener, notice("SD_STATUS", "online", card() != null ? "1" : "0"));
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        listeners.remove(listener);
    }

    /** Writes the list of that camera's files to DCIM/<type>/vf_list.txt on the card. */
    public void tryToRequestMediaFiles(int cameraType, SendResponse response) {
        String dirPath = ROOT + "DCIM/" + cameraType + "/";
        File dir = cardFile(dirPath);
        if (dir == null) {
            answer(response, 0);
            return;
        }
        JSONArray files = new JSONArray();
        dir.mkdirs();
        File[] children = dir.listFiles();
        try {
            for (File file : children != null ? children : new File[0]) {
                if (file.isFile() && !file.getName().equals("vf_list.txt")) {
                    files.put(new JSONObject().put("path", dirPath + file.getName())
                            .put("camera", String.valueOf(cameraType - 1)).put("time", timeOf(file)));
                }
            }
            String list = new JSONObject().put("file_list", files).toString();
            Files.write(new File(dir, "vf_list.txt").toPath(), list.getBytes(StandardCharsets.UTF_8));
            answer(response, 1);
        } catch (JSONException | IOException e) {
            answer(response, 0);
        }
    }

    public void tryToDeleteFile(List<String> paths, SendResponse response) {
        answer(response, card() != null ? 1 : 0);
        for (String path : paths) {
            File file = cardFile(path);
            if (file != null && file.delete()) {
                sendNotify(notice("FILES_DELETE", "path", path));
            }
        }
    }

    /** The covers are sent, in request order, to the next receiver that connects to port 2226. */
    public void tryToRequestVideoCover(List<String> paths, SendResponse response) {
        if (card() == null) {
            answer(response, 0);
            return;
        }
        answer(response, 1);
        coverRequest.set(new ArrayList<>(paths));
        sendNotify(notice("MULTI_COVER_FIGURE", "status", "0"));
    }

    private void sendCovers(List<String> paths, DataOutputStream out) throws IOException {
        for (String path : paths != null ? paths : Collections.<String>emptyList()) {
            File file = cardFile(path);
            byte[] frame = file != null && file.isFile() ? firstJpeg(Files.readAllBytes(file.toPath())) : null;
            if (frame == null) continue;
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(frame, 0, frame.length, size);
            out.writeUTF(path);
            out.writeInt(size.outWidth);
            out.writeInt(size.outHeight);
            out.writeInt(frame.length);
            out.write(frame);
        }
        out.flush();
    }

    /** The first JPEG image (from its start marker to its end marker) inside a video file. */
    private static byte[] firstJpeg(byte[] data) {
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8 && (data[i + 2] & 0xff) == 0xff) {
                for (int j = i + 2; j + 1 < data.length; j++) {
                    if ((data[j] & 0xff) == 0xff && (data[j + 1] & 0xff) == 0xd9) {
                        byte[] jpeg = new byte[j + 2 - i];
                        System.arraycopy(data, i, jpeg, 0, jpeg.length);
                        return jpeg;
                    }
                }
                return null;
            }
        }
        return null;
    }

    private static long timeOf(File file) {
        Matcher m = NAME_TIME.matcher(file.getName());
        if (m.find()) {
            try {
                return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(m.group(1) + m.group(2)).getTime();
            } catch (ParseException e) {
                // not a time after all
            }
        }
        return file.lastModified();
    }

    private static File card() {
        String sd = System.getProperty("camera.sd");
        return sd != null && new File(sd).isDirectory() ? new File(sd) : null;
    }

    private static File cardFile(String path) {
        File card = card();
        return card == null || !path.startsWith(ROOT) ? null : new File(card, path.substring(ROOT.length()));
    }

    private static NotifyInfo notice(String topic, String key, String value) {
        return new NotifyInfo(topic, 0, Collections.singletonMap(key, value));
    }

    private static void deliver(final OnNotifyListener listener, final NotifyInfo info) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNotify(info);
            }
        });
    }

    private static void answer(final SendResponse response, final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(code);
            }
        });
    }
}
