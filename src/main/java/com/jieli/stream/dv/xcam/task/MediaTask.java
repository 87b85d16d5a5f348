package com.jieli.stream.dv.xcam.task;

import android.content.Context;
import android.os.Handler;

import com.jieli.stream.dv.xcam.MainApplication;
import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.bean.MediaTaskInfo;
import com.jieli.stream.dv.xcam.util.AppUtils;
import com.jieli.stream.dv.xcam.util.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs the media operations one at a time. A download (163) saves the camera file into the
 * phone's Download folder of its camera, posting 85 (arg1 = percent) while it goes and 83 (arg1 1 =
 * saved, 0 = failed) at its end to the UI handler.
 */
public class MediaTask extends Thread {
    private final MainApplication application;
    private final BlockingQueue<MediaTaskInfo> tasks = new LinkedBlockingQueue<>();
    private volatile Handler uiHandler;
    private volatile Call call;

    public MediaTask(Context context, String name) {
        super(name);
        setDaemon(true);
        application = (MainApplication) context.getApplicationContext();
    }

    public void setUIHandler(Handler handler) {
        uiHandler = handler;
    }

    public void tryToStartTask(MediaTaskInfo info) {
        tasks.offer(info);
    }

    /** Stops the running download; a stopped download posts no result. */
    public void tryToStopTask() {
        tasks.clear();
        Call running = call;
        if (running != null) running.cancel();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                MediaTaskInfo info = tasks.take();
                if (info.getOp() == 163) download(info.getInfo());
            }
        } catch (InterruptedException e) {
            // the task has ended
        }
    }

    private void download(FileInfo info) throws InterruptedException {
        final File file = new File(AppUtils.splicingFilePath(application.getAppName(), application.getUUID(),
                AppUtils.checkCameraDir(info), "Download"), AppUtils.getDownloadFilename(info));
        final CountDownLatch done = new CountDownLatch(1);
        call = HttpManager.downloadFile(HttpManager.getDeviceUrl(info.getPath()), new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                finish(c, file, false);
                done.countDown();
            }

            @Override
            public void onResponse(Call c, Response response) {
                boolean saved = false;
                try {
                    saved = response.isSuccessful() && save(response.body(), file);
                } catch (IOException e) {
                    // counted as a failed attempt
                } finally {
                    response.close();
                }
                finish(c, file, saved);
                done.countDown();
            }
        });
        done.await();
    }

    private boolean save(ResponseBody body, File file) throws IOException {
        long total = body.contentLength();
        long read = 0;
        int percent = -1;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                read += n;
                if (total > 0 && read * 100 / total != percent) {
                    percent = (int) (read * 100 / total);
                    post(85, percent);
                }
            }
        }
        return true;
    }

    private void finish(Call c, File file, boolean saved) {
        if (!saved) file.delete();
        if (!c.isCanceled()) post(83, saved ? 1 : 0);
    }

    private void post(int what, int arg1) {
        Handler handler = uiHandler;
        if (handler != null) handler.obtainMessage(what, arg1, 0).sendToTarget();
    }
}
