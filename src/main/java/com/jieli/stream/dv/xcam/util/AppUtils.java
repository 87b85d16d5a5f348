/*
 * Static helpers for the album code. They cover screen sizes, phone folder paths built from app
 * name, UUID, camera folder and subfolder, file naming for downloads and video thumbnails, and
 * grouping a file list into timeline rows.
 */
package com.jieli.stream.dv.xcam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.bean.ItemBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    private static final int ROW_SIZE = 3;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The folder made of these parts under the phone's storage, made if missing. */
    public static String splicingFilePath(String... parts) {
        File dir = Environment.getExternalStorageDirectory();
        for (String part : parts) {
            dir = new File(dir, part);
        }
        // Creates any missing folders on each call. For example, the parts app, id, rear and
        // Download give storage/app/id/rear/Download.
        dir.mkdirs();
        return dir.getPath();
    }

    /** The media folder of a camera: "1" rear, anything else front. */
    public static String getMediaDirectory(String cameraType) {
        return "1".equals(cameraType) ? "rear" : "front";
    }

    public static String checkCameraDir(FileInfo info) {
        return getMediaDirectory(info.getCameraType());
    }

    public static String getVideoThumbName(FileInfo info) {
        // A video's thumbnail name keeps the whole file name: clip.MOV gives clip.MOV.jpg.
        return getDownloadFilename(info) + ".jpg";
    }

    public static String getDownloadFilename(FileInfo info) {
        return new File(info.getPath()).getName();
    }

    public static boolean checkFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean bitmapToFile(Bitmap bm, String path, int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Rows of the (newest first) list: each day's files, three to a row. */
    public static List<ItemBean> convertDataList(List<FileInfo> list) {
        List<ItemBean> rows = new ArrayList<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String day = null;
        List<FileInfo> row = null;
        // Five files of one day followed by one file of the next day give rows of 3 and 2 for the
        // first day, with only the first of those marked, and a marked row of 1 for the second
        // day.
        for (FileInfo info : list) {
            String fileDay = dayFormat.format(info.getStartTime().getTime());
            boolean newDay = !fileDay.equals(day);
            // The first file always starts a new day because day is null, so row is never null
            // when its size is read. A row also breaks after three files of the same day.
            if (newDay || row.size() == ROW_SIZE) {
                row = new ArrayList<>();
                // The row list is added before it is filled, so the ItemBean holds the list that
                // later files go into.
                rows.add(new ItemBean(fileDay, newDay, row));
                day = fileDay;
            }
            row.add(info);
        }
        return rows;
    }
}
