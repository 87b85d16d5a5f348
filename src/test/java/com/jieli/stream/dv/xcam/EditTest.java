/*
 * Robolectric tests of the album's edit mode: entering and leaving it, selecting tiles,
 * select-all, and the delete, share and download buttons. albumOf writes the named files (".AVI"
 * names as videos, the rest as photos) and opens the album. tap counts tiles across rows, three to
 * a row, and settles after each click. Button presses go through Card.press, so their toasts and
 * dialogs are in place before the assertions.
 */
package com.jieli.stream.dv.xcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.jieli.stream.dv.xcam.nckh.AlbumActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EditTest {
    @Rule
    public Card card = new Card();

    private AlbumActivity albumOf(String... names) throws Exception {
        for (String name : names) {
            if (name.endsWith(".AVI")) card.video(name); else card.photo(name, 40);
        }
        return Card.openAlbum();
    }

    private static void tap(AlbumActivity album, int index) {
        // Index 4, for example, is row 4 / 3 = 1, tile 4 % 3 = 1.
        Card.tile(album, index / 3, index % 3).performClick();
        Card.settle();
    }

    @Test
    public void aLongPressEntersEditModeATapSelectsAndCancelLeavesIt() throws Exception {
        AlbumActivity album = albumOf("20261201_090000.JPG", "20261201_080000.JPG");

        // The long press enters edit mode without selecting its tile, as the count of one after a
        // single tap shows.
        Card.tile(album, 0, 1).performLongClick();
        Card.settle();
        assertTrue(Card.adapter(album).isEditMode());
        tap(album, 0);
        assertEquals("1 selected", Card.text(album, R.id.album_selected_num));

        // The edit button leaves edit mode, restores its label and drops the selection, so share
        // then finds nothing selected.
        Card.press(album, R.id.album_edit);
        assertFalse(Card.adapter(album).isEditMode());
        assertEquals(album.getString(R.string.edit), Card.text(album, R.id.album_edit));
        Card.press(album, R.id.album_share);
        assertEquals(album.getString(R.string.selected_file_empty_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectAllTakesThePhotosAndItsStateFollowsTheTaps() throws Exception {
        // Newest first, the tiles are photo, video, photo.
        AlbumActivity album = albumOf("20261201_090000.JPG", "20261201_080000.AVI", "20261201_070000.JPG");
        Card.press(album, R.id.album_edit);

        tap(album, 0);
        tap(album, 1);
        tap(album, 2);
        // With all three tapped, the button offers to deselect all; unselecting the video switches
        // it back.
        assertEquals(album.getString(R.string.deselect_all), Card.text(album, R.id.album_select_all));
        tap(album, 1);
        assertEquals(album.getString(R.string.select_all), Card.text(album, R.id.album_select_all));

        // Select-all then picks only the two photos, and pressing it again clears the selection.
        Card.press(album, R.id.album_select_all);
        assertEquals("2 selected", Card.text(album, R.id.album_selected_num));
        Card.press(album, R.id.album_select_all);
        assertEquals("0 selected", Card.text(album, R.id.album_selected_num));
    }

    @Test
    public void operationsOnAnEmptySelectionAreRefused() throws Exception {
        AlbumActivity album = albumOf("20261201_090000.JPG");
        Card.press(album, R.id.album_edit);

        for (int button : new int[]{R.id.album_delete, R.id.album_share, R.id.album_download}) {
            // Reset so that the toast read is the one this press made.
            ShadowToast.reset();
            Card.press(album, button);
            assertEquals(album.getString(R.string.selected_file_empty_tip), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deleteEndsEditModeOnlyAfterTheLastFileIsGone() throws Exception {
        AlbumActivity album = albumOf("20261201_090000.JPG", "20261201_080000.JPG", "20261201_070000.JPG");
        Card.press(album, R.id.album_edit);
        tap(album, 0);
        tap(album, 1);
        // Moving the 8 o'clock photo out of DCIM/1 keeps the camera from deleting it, so the
        // delete stalls after the first file.
        File kept = new File(card.getRoot(), "DCIM/1/20261201_080000.JPG");
        kept.renameTo(new File(card.getRoot(), "kept"));

        Card.press(album, R.id.album_delete);
        assertFalse(new File(card.getRoot(), "DCIM/1/20261201_090000.JPG").exists());
        // The deleted photo leaves the list, while edit mode and the album_wait_dialog stay open
        // for the other selected file.
        assertEquals(Arrays.asList("20261201_080000.JPG", "20261201_070000.JPG"), Card.shown(album));
        assertTrue(Card.adapter(album).isEditMode());
        assertNotNull(album.getFragmentManager().findFragmentByTag("album_wait_dialog"));

        // The camera's FILES_DELETE notice for that path removes it. As the last file still
        // pending, it ends edit mode and closes the dialog.
        Card.notifyAsCamera("FILES_DELETE", Collections.singletonMap("path", Card.path("20261201_080000.JPG")));
        Card.settle();
        assertEquals(Collections.singletonList("20261201_070000.JPG"), Card.shown(album));
        assertFalse(Card.adapter(album).isEditMode());
        assertNull(album.getFragmentManager().findFragmentByTag("album_wait_dialog"));
    }

    @Test
    public void shareTakesExactlyOneFile() throws Exception {
        AlbumActivity album = albumOf("20261201_090000.JPG", "20261201_080000.JPG");
        Card.press(album, R.id.album_edit);
        tap(album, 1);

        Card.press(album, R.id.album_share);
        // Share starts a chooser wrapping a send intent whose stream is the camera path of the
        // selected file, not a phone copy.
        Intent chooser = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(Card.path("20261201_080000.JPG")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Tapping tile 0 as well makes two selected files, which share refuses.
        tap(album, 0);
        Card.press(album, R.id.album_share);
        assertEquals(album.getString(R.string.only_support_one_sharing), ShadowToast.getTextOfLatestToast());
    }
}
