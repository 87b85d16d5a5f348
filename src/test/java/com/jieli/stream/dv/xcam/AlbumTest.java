package com.jieli.stream.dv.xcam;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.jieli.stream.dv.xcam.nckh.AlbumActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensWithTheShareBarAndTheCameraFilesNewestFirst() throws Exception {
        Card card = new Card(folder.getRoot());
        card.photo("20261201_090000.JPG", 40);
        card.video("20261202_100000.AVI", 40);
        card.photo("20261202_080000.JPG", 40);

        AlbumActivity album = Card.openAlbum();

        assertEquals(View.VISIBLE, album.findViewById(R.id.pop_bottom_bar_share).getVisibility());
        assertEquals(Arrays.asList("20261202_100000.AVI", "20261202_080000.JPG", "20261201_090000.JPG"), Card.shown(album));
        assertEquals(View.GONE, album.findViewById(R.id.view_empty).getVisibility());
    }
}
