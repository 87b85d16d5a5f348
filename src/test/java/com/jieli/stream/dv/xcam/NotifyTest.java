/*
 * Robolectric tests of how an open album reacts to camera notices: new photos and finished videos,
 * card removal or formatting, and the covers of videos. desc builds the one-file JSON that
 * PHOTO_CTRL and VIDEO_FINISH carry. coverColor reads back the cover the app saved on the phone,
 * so each test can tell from its colour which frame went to which video.
 */
package com.jieli.stream.dv.xcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.stream.dv.xcam.nckh.AlbumActivity;
import com.jieli.stream.dv.xcam.util.ClientManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    @Rule
    public Card card = new Card();

    private static Map<String, String> desc(String path, String camera) {
        // Uses the same keys as JSonManager's per-file JSON, with a fixed time.
        return Collections.singletonMap("desc", "{\"path\":\"" + path + "\",\"camera\":\"" + camera + "\",\"time\":1796119200000}");
    }

    private static int coverColor(String video) {
        // Pixel (20, 20) lies inside every frame written here, and since each frame is one colour
        // it gives the cover's colour.
        return BitmapFactory.decodeFile(Card.onPhone(".thumbnail", video + ".jpg").getPath()).getPixel(20, 20);
    }

    @Test
    public void aNewPhotoOfThisCameraComesFirstAndAnotherCamerasIsIgnored() throws Exception {
        card.photo("20261201_090000.JPG", 40);
        AlbumActivity album = Card.openAlbum();

        // The photo from camera "1" is ignored, and the one from camera "0" goes to the top.
        Card.notifyAsCamera("PHOTO_CTRL", desc("/storage/sd1/C/DCIM/2/REAR.JPG", "1"));
        Card.notifyAsCamera("PHOTO_CTRL", desc(Card.path("NEW.JPG"), "0"));
        Card.settle();

        assertEquals(Arrays.asList("NEW.JPG", "20261201_090000.JPG"), Card.shown(album));
    }

    @Test
    public void aFinishedVideoComesFirstHalfASecondLaterWithItsCover() throws Exception {
        card.photo("20261201_090000.JPG", 40);
        AlbumActivity album = Card.openAlbum();
        card.video("NEW.AVI");

        Card.notifyAsCamera("VIDEO_FINISH", desc(Card.path("NEW.AVI"), "0"));
        // Only looper time passes here, with no settling: nothing is added by 400 ms, and the
        // video is there by 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Collections.singletonList("20261201_090000.JPG"), Card.shown(album));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("NEW.AVI", "20261201_090000.JPG"), Card.shown(album));
        Card.settle();
        // Settling lets the cover arrive; green shows it came from this video's frame.
        assertTrue(Color.green(coverColor("NEW.AVI")) > 200);
    }

    @Test
    public void theCardTakenOutOrFormattedClosesTheAlbum() {
        AlbumActivity album = Card.openAlbum();
        // Both the offline SD_STATUS notice and FORMAT make the album finish.
        Card.notifyAsCamera("SD_STATUS", Collections.singletonMap("online", "0"));
        Card.settle();
        assertTrue(album.isFinishing());

        album = Card.openAlbum();
        Card.notifyAsCamera("FORMAT", Collections.<String, String>emptyMap());
        Card.settle();
        assertTrue(album.isFinishing());
    }

    @Test
    public void coversThatArriveTogetherKeepTheirVideosWhateverTheirSize() throws Exception {
        // A 4000 × 3000 red frame next to a 40 × 30 blue one; each cover must still land on its
        // own video.
        card.video("20261201_090000.AVI", Card.jpeg(4000, 3000, Color.RED));
        card.video("20261201_080000.AVI", Card.jpeg(40, Color.BLUE));

        Card.openAlbum();

        assertTrue(Color.red(coverColor("20261201_090000.AVI")) > 200);
        assertTrue(Color.blue(coverColor("20261201_080000.AVI")) > 200);
    }

    @Test
    public void coversArePairedWithTheirVideosInOrderAndACodecErrorDropsItsVideo() throws Exception {
        card.video("20261201_060000.AVI");
        Card.openAlbum();
        byte[] undecodable = Card.jpeg(40, Color.BLACK);
        // Rewrites every 0xff, 0xdb byte pair to 0xff, 0xfe; the video holding this frame is then
        // expected to get no cover.
        for (int i = 0; i + 1 < undecodable.length; i++) {
            if ((undecodable[i] & 0xff) == 0xff && (undecodable[i + 1] & 0xff) == 0xdb) undecodable[i + 1] = (byte) 0xfe;
        }
        // Written after the album opened, so only a reloaded list holds these three.
        card.video("20261201_090000.MOV", undecodable);
        card.video("20261201_080000.MOV", Card.jpeg(40, Color.RED));
        card.video("20261201_070000.AVI", Card.jpeg(40, Color.BLUE));

        // an error reply of type 4 to the covers makes the album ask for the list again
        ClientManager.getClient().sendNotify(new NotifyInfo("MULTI_COVER_FIGURE", 4, Collections.<String, String>emptyMap()));
        // runOneTask takes one queued main-thread task at a time, with 30 ms of real sleep between
        // tasks, about three seconds in all, so camera answers can arrive between tasks.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(30);
        }

        // The bad frame leaves no cover file, while the next two videos still get their own
        // colours, so no cover has shifted onto a neighbour.
        assertFalse(Card.onPhone(".thumbnail", "20261201_090000.MOV.jpg").exists());
        assertTrue(Color.red(coverColor("20261201_080000.MOV")) > 200);
        assertTrue(Color.blue(coverColor("20261201_070000.AVI")) > 200);
    }
}
