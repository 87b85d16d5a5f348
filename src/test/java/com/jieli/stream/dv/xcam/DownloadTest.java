/*
 * Robolectric tests of saving camera files to the phone's Download folder, one at a time from a
 * tile's button or as a selection in edit mode. download() presses a tile and returns whatever
 * dialog the album shows under the tag "wait_dialog". assertSaved compares the phone copy with the
 * card file byte for byte. The tests cover the two dialogs, a selection mixing photos and a video,
 * a file that vanishes from the card, and cancelling a long download.
 */
package com.jieli.stream.dv.xcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;
import android.widget.ProgressBar;

import com.jieli.stream.dv.xcam.nckh.AlbumActivity;
import com.jieli.stream.dv.xcam.nckh.NewDownloadDialog;
import com.jieli.stream.dv.xcam.ui.dialog.WaitingDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public Card card = new Card();

    /** Presses the tile's download button and returns the dialog that it shows. */
    private static Fragment download(AlbumActivity album, int index) {
        Card.tile(album, 0, index).findViewById(R.id.tile_download).performClick();
        FragmentManager fragments = album.getFragmentManager();
        // Fragment transactions are committed later; executing them now makes the dialog findable
        // by its tag.
        fragments.executePendingTransactions();
        return fragments.findFragmentByTag("wait_dialog");
    }

    private static void assertSaved(File onCard) throws Exception {
        // The copy sits in the front camera's Download folder under the card file's own name.
        assertArrayEquals(Files.readAllBytes(onCard.toPath()), Files.readAllBytes(Card.onPhone("Download", onCard.getName()).toPath()));
    }

    @Test
    public void aTileDownloadButtonSavesACopyUnderItsDialog() throws Exception {
        // Newest first, the photo is tile 0 and the older video is tile 1.
        File photo = card.photo("20261201_090000.JPG", 40);
        File video = card.video("20261201_080000.AVI");
        AlbumActivity album = Card.openAlbum();

        // A photo is shown with a WaitingDialog; the video below gets a NewDownloadDialog with a
        // progress bar.
        assertTrue(download(album, 0) instanceof WaitingDialog);
        Card.settle();
        assertSaved(photo);
        assertEquals(album.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        NewDownloadDialog dialog = (NewDownloadDialog) download(album, 1);
        ProgressBar bar = (ProgressBar) dialog.getView().findViewById(R.id.download_progress);
        Card.settle();
        assertSaved(video);
        // The bar reaches 100 and the dialog is removed once the whole video has arrived.
        assertEquals(100, bar.getProgress());
        assertNull(album.getFragmentManager().findFragmentByTag("wait_dialog"));
    }

    @Test
    public void aSelectionOfPhotosIsSavedAndAMixedOneRefused() throws Exception {
        // Newest first, row 0 holds the 9 and 8 o'clock photos and the 7 o'clock video, and row 1
        // holds the 6 o'clock photo.
        File[] photos = {card.photo("20261201_090000.JPG", 40), card.photo("20261201_080000.JPG", 40), card.photo("20261201_060000.JPG", 40)};
        card.video("20261201_070000.AVI");
        AlbumActivity album = Card.openAlbum();
        Card.press(album, R.id.album_edit);
        // Tiles 0 and 2 pick a photo and the video, a mixed selection that the download refuses.
        Card.tile(album, 0, 0).performClick();
        Card.tile(album, 0, 2).performClick();

        Card.press(album, R.id.album_download);
        assertEquals(album.getString(R.string.cant_download), ShadowToast.getTextOfLatestToast());

        // Tapping tile 2 again drops the video. Adding tile 1 and the second row's tile then gives
        // the three photos.
        Card.tile(album, 0, 2).performClick();
        Card.tile(album, 0, 1).performClick();
        Card.tile(album, 1, 0).performClick();
        Card.press(album, R.id.album_download);
        for (File photo : photos) {
            assertSaved(photo);
        }
        // A finished download leaves edit mode.
        assertFalse(Card.adapter(album).isEditMode());
    }

    @Test
    public void aFileTheCameraCannotServeIsGivenUpAfterItsRetries() throws Exception {
        File gone = card.photo("20261201_090000.JPG", 40);
        File kept = card.photo("20261201_080000.JPG", 40);
        AlbumActivity album = Card.openAlbum();
        Card.press(album, R.id.album_edit);
        Card.tile(album, 0, 0).performClick();
        Card.tile(album, 0, 1).performClick();
        // Deleted after listing, so the album still offers the file but the camera cannot serve
        // it.
        gone.delete();

        Card.press(album, R.id.album_download);

        // The missing file ends with no copy on the phone, while the other selected photo is still
        // saved.
        assertSaved(kept);
        assertFalse(Card.onPhone("Download", gone.getName()).exists());
        assertFalse(Card.adapter(album).isEditMode());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(card.dir, "20261201_090000.MOV"), "rw")) {
            // setLength makes a file of 256 << 20 = 268,435,456 bytes, large enough that the
            // download is still running when cancel is pressed right after.
            big.setLength(256 << 20);
        }
        AlbumActivity album = Card.openAlbum();

        // The .MOV file is a video, so its dialog is the NewDownloadDialog with the cancel button.
        download(album, 0).getView().findViewById(R.id.download_cancel).performClick();
        Card.settle();

        // Cancelling shows no toast, leaves no file behind, closes the dialog and does not enter
        // edit mode.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(Card.onPhone("Download", "20261201_090000.MOV").exists());
        assertNull(album.getFragmentManager().findFragmentByTag("wait_dialog"));
        assertFalse(Card.adapter(album).isEditMode());
    }
}
