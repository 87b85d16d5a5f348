/*
 * A daemon worker thread that runs queued media operations one at a time. tryToStartTask adds a
 * task and wakes the thread. The thread takes the next task under the object's lock, starts a
 * download for op 163, then waits on a latch until the download callback finishes before it takes
 * another. tryToStopTask clears the queue and cancels the running call under the same lock, and
 * results reach the UI only through the handler set by setUIHandler.
 */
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
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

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
    private final LinkedList<MediaTaskInfo> tasks = new LinkedList<>();
    /**
     * Volatile because the download callbacks read it on another thread while the UI side may
     * replace it.
     */
    private volatile Handler uiHandler;
    /** The running download; it is started under the same lock that stops it. */
    private Call call;

    public MediaTask(Context context, String name) {
        super(name);
        // As a daemon, this thread does not keep the process alive.
        setDaemon(true);
        application = (MainApplication) context.getApplicationContext();
    }

    public void setUIHandler(Handler handler) {
        uiHandler = handler;
    }

    public synchronized void tryToStartTask(MediaTaskInfo info) {
        tasks.add(info);
        notify();
    }

    /** Drops the waiting tasks and stops the running download, which then posts no result. */
    public synchronized void tryToStopTask() {
        tasks.clear();
        if (call != null) call.cancel();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                CountDownLatch done = new CountDownLatch(1);
                // The lock covers both waiting and taking a task. wait() releases the lock, and
                // the loop rechecks the queue because wait can return with nothing new.
                synchronized (this) {
                    while (tasks.isEmpty()) wait();
                    MediaTaskInfo info = tasks.remove();
                    // Any other op is dropped, and the loop goes on to the next task without
                    // awaiting a latch.
                    if (info.getOp() != 163) continue;
                    call = download(info.getInfo(), done);
                }
                // Awaited outside the lock so that tryToStopTask can cancel the call meanwhile.
                // Both callbacks count the latch down, so one of them must arrive before the next
                // task starts.
                done.await();
            }
        } catch (InterruptedException e) {
            // the task has ended
        }
    }

    private Call download(FileInfo info, final CountDownLatch done) {
        // The target is the Download folder of the file's camera, keeping the camera's file name.
        final File file = new File(AppUtils.splicingFilePath(application.getAppName(), application.getUUID(),
                AppUtils.checkCameraDir(info), "Download"), AppUtils.getDownloadFilename(info));
        return HttpManager.downloadFile(HttpManager.getDeviceUrl(info.getPath()), new Callback() {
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
                    // The response is closed in every case, including an unsuccessful status or a
                    // failed write.
                    response.close();
                }
                finish(c, file, saved);
                done.countDown();
            }
        });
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
                // Posts only when the whole percent changes. With 200 bytes in total, reads
                // reaching 100 and then 102 post 50 and then 51, and a later read that still gives
                // 51 posts nothing. An unknown length (0 or less) posts no progress at all.
                if (total > 0 && read * 100 / total != percent) {
                    percent = (int) (read * 100 / total);
                    post(85, percent);
                }
            }
        }
        return true;
    }

    /** A failed or stopped download leaves no file. */
    private void finish(Call c, File file, boolean saved) {
        // A cancelled call deletes even a fully saved file and posts nothing.
        if (!saved || c.isCanceled()) file.delete();
        if (!c.isCanceled()) post(83, saved ? 1 : 0);
    }

    private void post(int what, int arg1) {
        Handler handler = uiHandler;
        if (handler != null) handler.obtainMessage(what, arg1, 0).sendToTarget();
    }
}
