/*
 * Robolectric tests of how the album opens: the order of the camera's files, the empty state, a
 * list left over from an earlier card, and the JSON round trip of a file list. Each test gets a
 * fresh card folder from the Card rule and opens the album only after filling it.
 */
package com.jieli.stream.dv.xcam;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.nckh.AlbumActivity;
import com.jieli.stream.dv.xcam.util.json.JSonManager;
import com.jieli.stream.dv.xcam.util.json.listener.OnCompletedListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    @Rule
    public Card card = new Card();

    @Test
    public void opensWithTheShareBarAndTheCameraFilesNewestFirst() throws Exception {
        // The files are written out of order, so the expected order shows the album sorting newest
        // first by time, with photos and videos mixed.
        card.photo("20261201_090000.JPG", 40);
        card.video("20261202_100000.AVI");
        card.photo("20261202_080000.JPG", 40);

        AlbumActivity album = Card.openAlbum();

        assertEquals(View.VISIBLE, album.findViewById(R.id.pop_bottom_bar_share).getVisibility());
        assertEquals(Arrays.asList("20261202_100000.AVI", "20261202_080000.JPG", "20261201_090000.JPG"), Card.shown(album));
        assertEquals(View.GONE, album.findViewById(R.id.view_empty).getVisibility());
    }

    @Test
    public void aCardWithoutFilesShowsTheEmptyViewAndRefusesEditMode() {
        // The Card rule left DCIM/1 empty, so the album has nothing to show. Pressing edit must
        // then toast the no-data text instead of entering edit mode.
        AlbumActivity album = Card.openAlbum();

        assertEquals(View.VISIBLE, album.findViewById(R.id.view_empty).getVisibility());
        assertEquals(album.getString(R.string.no_data_tip), Card.text(album, R.id.text_empty_tips));
        Card.press(album, R.id.album_edit);
        assertEquals(album.getString(R.string.no_data_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutACardTheListKeptFromBeforeIsCleared() throws Exception {
        for (int i = 0; i < 19; i++) {
            // Nineteen photos, named a second apart within one minute.
            card.photo(String.format("20261201_0900%02d.JPG", i), 40);
        }
        // Opening and finishing the album once leaves its list from this card behind.
        Card.openAlbum().finish();
        // Clearing the property takes the card out of the camera, and the offline SD_STATUS notice
        // tells the app so.
        System.clearProperty("camera.sd");
        Card.notifyAsCamera("SD_STATUS", Collections.singletonMap("online", "0"));

        AlbumActivity album = Card.openAlbum();

        assertEquals(Collections.emptyList(), Card.shown(album));
        assertEquals(View.VISIBLE, album.findViewById(R.id.view_empty).getVisibility());
        // the kept list had more than one window of files; select-all then finds nothing
        Card.press(album, R.id.album_select_all);
        assertEquals(album.getString(R.string.selected_num, 0), Card.text(album, R.id.album_selected_num));
    }

    @Test
    public void aFileListSurvivesItsJsonRoundTrip() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(1764576000000L);
        List<FileInfo> files = Arrays.asList(new FileInfo("/storage/sd1/C/DCIM/2/A.MOV", "1", time));
        final List<Boolean> parsed = new ArrayList<>();

        // convertJson's text is fed straight back into parseJSonData, so the fields come back only
        // if both sides agree on keys and types.
        JSonManager.getInstance().parseJSonData(JSonManager.convertJson(files), new OnCompletedListener<Boolean>() {
            @Override
            public void onCompleted(Boolean state) {
                parsed.add(state);
            }
        });
        // The listener is posted to the main looper, so nothing is recorded until the looper runs.
        Card.settle();

        assertEquals(Collections.singletonList(true), parsed);
        FileInfo back = JSonManager.getInstance().getInfoList().get(0);
        // The path, camera and milliseconds come back unchanged, and isVideo is true for this .MOV
        // path.
        assertEquals(Arrays.asList("/storage/sd1/C/DCIM/2/A.MOV", "1", 1764576000000L, true),
                Arrays.asList(back.getPath(), back.getCameraType(), back.getStartTime().getTimeInMillis(), back.isVideo()));
        String one = "{\"path\":\"/storage/sd1/C/DCIM/1/B.JPG\",\"camera\":\"0\",\"time\":5}";
        assertEquals("/storage/sd1/C/DCIM/1/B.JPG", JSonManager.parseFileInfo(one).getPath());
        // The empty object lacks "time", so parsing fails and null comes back.
        assertEquals(null, JSonManager.parseFileInfo("{}"));
    }
}
