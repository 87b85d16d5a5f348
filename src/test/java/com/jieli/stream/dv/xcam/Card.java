/*
 * A JUnit rule around a temporary card folder, with helpers that drive the album. before() makes
 * DCIM/1 and announces the folder as an inserted card. Tests then write photos and videos into it,
 * open the album and work its views through the static helpers, each of which lets the main looper
 * catch up. Every opened album is recorded in a static list that after() tears down before the
 * folder is deleted.
 */
package com.jieli.stream.dv.xcam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.nckh.AlbumActivity;
import com.jieli.stream.dv.xcam.nckh.NewTimeLineAdapter;
import com.jieli.stream.dv.xcam.util.AppUtils;
import com.jieli.stream.dv.xcam.util.ClientManager;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A test's camera card folder, put in the stand-in camera, and the steps that drive the album on it;
 * the albums that a test opened are closed after it, so that they hear no later test's camera.
 */
public class Card extends TemporaryFolder {
    /**
     * Static so that the static openAlbum can record controllers; after() empties it between
     * tests.
     */
    private static final List<ActivityController<AlbumActivity>> opened = new ArrayList<>();
    /**
     * The DCIM/1 folder that photo() and video() write into.
     */
    public File dir;

    @Override
    protected void before() throws Throwable {
        super.before();
        // The camera reports a file written here under path(name).
        dir = new File(getRoot(), "DCIM/1");
        dir.mkdirs();
        insert(getRoot());
    }

    @Override
    protected void after() {
        for (ActivityController<AlbumActivity> album : opened) {
            // Takes each album through the normal lifecycle down to destroy before super.after()
            // deletes the folder.
            album.pause().stop().destroy();
        }
        opened.clear();
        super.after();
    }

    public static void insert(File root) {
        // The camera.sd property names the card folder, and the SD_STATUS notice with online "1"
        // then tells the app the card is in.
        System.setProperty("camera.sd", root.getPath());
        notifyAsCamera("SD_STATUS", Collections.singletonMap("online", "1"));
    }

    /** A JPEG image of this width and colour (so that a test can tell images apart). */
    public static byte[] jpeg(int width, int color) {
        // Height defaults to 30, so jpeg(40, c) is a 40 × 30 image.
        return jpeg(width, 30, color);
    }

    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A uniform colour means any pixel of the decoded image identifies it; quality 90 keeps
        // that colour close to the value given.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public File photo(String name, int width) throws IOException {
        return Files.write(new File(dir, name).toPath(), jpeg(width, Color.GRAY)).toFile();
    }

    /** A video file holding this frame between container bytes. */
    public File video(String name, byte[] frame) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame sits between a 16-byte header and four trailing bytes, so a reader must find
        // it inside the file rather than at its start.
        out.write("RIFF0000AVI LIST".getBytes());
        out.write(frame);
        out.write(new byte[]{0, 1, 2, 3});
        return Files.write(new File(dir, name).toPath(), out.toByteArray()).toFile();
    }

    public File video(String name) throws IOException {
        // Uses a green 40 × 30 frame by default.
        return video(name, jpeg(40, Color.GREEN));
    }

    /** The phone's file of this name in the front camera's folder (Download, .thumbnail). */
    public static File onPhone(String folder, String name) {
        MainApplication app = MainApplication.getApplication();
        // Joins the app name, its UUID, "front" and the folder, the layout the app uses for its
        // own files.
        return new File(AppUtils.splicingFilePath(app.getAppName(), app.getUUID(), "front", folder), name);
    }

    public static String path(String name) {
        // The camera-side path of a file written into dir.
        return "/storage/sd1/C/DCIM/1/" + name;
    }

    /** Runs the main thread for a while, with time for the camera's HTTP answers. */
    public static void settle() {
        // Each of the 25 rounds advances the main looper's clock by 100 ms and then sleeps 20 ms
        // of real time. That gives 2.5 s of looper time and about half a second for OkHttp threads
        // to answer and post back.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interruption into a test failure instead of letting the test go on
                // early.
                throw new AssertionError(e);
            }
        }
    }

    public static AlbumActivity openAlbum() {
        // Settling first delivers earlier notices, such as the card insert, before the activity is
        // created.
        settle();
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that after() can close it.
        opened.add(Robolectric.buildActivity(AlbumActivity.class).setup());
        settle();
        return opened.get(opened.size() - 1).get();
    }

    public static void notifyAsCamera(String topic, Map<String, String> params) {
        // Delivers the notice as if it came from the camera, with 0 where NotifyTest's error reply
        // uses 4.
        ClientManager.getClient().sendNotify(new NotifyInfo(topic, 0, params));
    }

    public static NewTimeLineAdapter adapter(AlbumActivity album) {
        return (NewTimeLineAdapter) list(album).getAdapter();
    }

    public static String text(AlbumActivity album, int viewId) {
        return ((TextView) album.findViewById(viewId)).getText().toString();
    }

    public static ListView list(AlbumActivity album) {
        return (ListView) album.findViewById(R.id.local_photo_view);
    }

    /** The file names shown, row by row. */
    public static List<String> shown(AlbumActivity album) {
        List<String> names = new ArrayList<>();
        NewTimeLineAdapter adapter = adapter(album);
        // A missing adapter gives an empty list instead of a NullPointerException, so a test can
        // assert an empty album either way.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            for (FileInfo info : adapter.getItem(i).getFiles()) {
                names.add(new File(info.getPath()).getName());
            }
        }
        return names;
    }

    /** The tile of a row, bound as the list binds it. */
    public static View tile(AlbumActivity album, int row, int index) {
        ListView list = list(album);
        // getView with no view to recycle builds a fresh row. Clicks on its tiles still act on the
        // album, even though this view is not on screen.
        View rowView = list.getAdapter().getView(row, null, list);
        // Three tiles to a row: index 0 to 2 picks tile_0 to tile_2, and 3 or more throws.
        return rowView.findViewById(new int[]{R.id.tile_0, R.id.tile_1, R.id.tile_2}[index]);
    }

    public static void press(AlbumActivity album, int buttonId) {
        // Settling after the click lets posted work and toasts finish before the test checks.
        album.findViewById(buttonId).performClick();
        settle();
    }
}
