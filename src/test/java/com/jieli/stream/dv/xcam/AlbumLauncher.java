/*
 * Runs the album once under Robolectric against a card folder, prints its rows to standard output
 * and saves a screenshot. It is a JUnit test only so that Robolectric can start the app, and it
 * asserts nothing. The card folder is registered through Card.insert, and the album is opened and
 * settled with Card's helpers. It is then read through its list adapter and drawn from its decor
 * view.
 */
package com.jieli.stream.dv.xcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.bean.ItemBean;
import com.jieli.stream.dv.xcam.nckh.AlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the app on Robolectric, the phone here: the album opens on the stand-in camera, whose card
 * is -Dcamera.sd or else a copy of the sample card in stubs/card. It prints what the album shows
 * and writes a picture of the screen to target/album.png. Not a test: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumLauncher {
    @Test
    public void start() throws Exception {
        // Without -Dcamera.sd, the sample is copied into target/sample-card, so a run never
        // changes stubs/card itself.
        File card = new File(System.getProperty("camera.sd", "target/sample-card"));
        if (System.getProperty("camera.sd") == null) {
            Path sample = new File("stubs/card").toPath();
            // Files.walk yields a folder before the files inside it, so mkdirs always precedes the
            // copies, and REPLACE_EXISTING lets a rerun overwrite the earlier copy. For example,
            // stubs/card/DCIM/1/A.JPG lands at target/sample-card/DCIM/1/A.JPG.
            try (Stream<Path> files = Files.walk(sample)) {
                for (Path from : (Iterable<Path>) files::iterator) {
                    Path to = card.toPath().resolve(sample.relativize(from).toString());
                    if (Files.isDirectory(from)) to.toFile().mkdirs();
                    else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The absolute path keeps the property valid whatever the working directory is.
        Card.insert(card.getAbsoluteFile());
        AlbumActivity album = Card.openAlbum();
        // Lets the album's background loads finish before its rows and pixels are read.
        Card.settle();

        System.out.println("Album of the camera card " + card.getAbsolutePath() + ":");
        for (int i = 0; i < Card.list(album).getAdapter().getCount(); i++) {
            ItemBean row = (ItemBean) Card.list(album).getAdapter().getItem(i);
            // A day header is printed only before the first row of each day, matching the list.
            if (row.isFirstOfDay()) System.out.println(row.getDate());
            for (FileInfo info : row.getFiles()) {
                System.out.println("  " + new File(info.getPath()).getName() + (info.isVideo() ? "  video" : "  photo"));
            }
        }
        View screen = album.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The NATIVE graphics mode on the class
        // is what makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream creates no folders, so target must already exist.
        try (OutputStream out = new FileOutputStream("target/album.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/album.png");
    }
}
