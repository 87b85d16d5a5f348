/*
 * Checks, under Robolectric, how the album groups photos into rows and how it pages them. The
 * first test passes FileInfo objects built by at straight to AppUtils.convertDataList and reads
 * the rows back as text. The second fills the card through the Card rule and opens AlbumActivity.
 * It then drags the footer and steps the main looper's clock to time the extra load.
 */
package com.jieli.stream.dv.xcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.bean.ItemBean;
import com.jieli.stream.dv.xcam.nckh.AlbumActivity;
import com.jieli.stream.dv.xcam.util.AppUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * JUnit makes a new test instance, and so a new Card, for each test method.
     */
    @Rule
    public Card card = new Card();

    private static FileInfo at(int day, int hour) {
        // Only year, month, day, hour and minute are set, and seconds and milliseconds keep the
        // current time's, so two files differ by day and hour alone.
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, day, hour, 0);
        return new FileInfo("/storage/sd1/C/DCIM/1/" + day + "_" + hour + ".JPG", "0", time);
    }

    @Test
    public void rowsHoldOneDayEachThreeToARowWithTheTitleOnTheFirst() {
        // Six files come newest first, four on 2 December and two on 1 December, so the first day
        // fills a row of three and spills one into a second row.
        List<ItemBean> rows = AppUtils.convertDataList(Arrays.asList(at(2, 9), at(2, 8), at(2, 7), at(2, 6), at(1, 9), at(1, 8)));

        List<String> seen = new ArrayList<>();
        for (ItemBean row : rows) {
            seen.add(row.getDate() + (row.isFirstOfDay() ? " title " : " ") + row.getFiles().size());
        }
        assertEquals(Arrays.asList("2026-12-02 title 3", "2026-12-02 1", "2026-12-01 title 2"), seen);
    }

    @Test
    public void aPullUpShowsEighteenMoreAfterASecondAndAHalfThenNoMore() throws Exception {
        for (int i = 0; i < 25; i++) {
            // The day cycles through 1, 2 and 3, and i ends the name, so i = 4 gives
            // 20261202_100004.JPG.
            card.photo(String.format("202612%02d_1000%02d.JPG", 1 + i % 3, i), 40);
        }
        AlbumActivity album = Card.openAlbum();
        assertEquals(18, Card.shown(album).size());
        ImageView thumb = (ImageView) Card.tile(album, 0, 0).findViewById(R.id.tile_thumb);
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());

        View footer = album.findViewById(R.id.local_photo_footer);
        pullUp(footer);
        // At 1400 ms the count is still 18; the remaining seven appear only once 1600 ms have
        // passed in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(18, Card.shown(album).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(25, Card.shown(album).size());

        pullUp(footer);
        // Nothing is left to load, so the count stays at 25 and a toast says so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(25, Card.shown(album).size());
        assertEquals(album.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
    }

    /**
     * An upward drag of 60 px: down at y = 60, move to y = 0 after 10 ms, up after 20 ms.
     */
    private static void pullUp(View footer) {
        footer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 60, 0));
        footer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 0, 0));
        footer.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 0, 0));
    }
}
