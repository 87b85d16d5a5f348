/*
 * A list adapter that renders the timeline rows built by AppUtils.convertDataList. Each row shows
 * its day title only when it is the first row of that day, followed by up to three tiles. Each
 * tile loads its thumbnail through ThumbLoader and shows a video badge, a selection mark in edit
 * mode, and a download button when the file is not yet on the phone. Taps, long presses and
 * download taps go to the listeners with the row position, tile index and file.
 */
package com.jieli.stream.dv.xcam.nckh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.stream.dv.xcam.MainApplication;
import com.jieli.stream.dv.xcam.R;
import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.bean.ItemBean;
import com.jieli.stream.dv.xcam.util.AppUtils;
import com.jieli.stream.dv.xcam.util.ThumbLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The album's timeline: a day's title on its first row, then up to three tiles a row.
 */
public class NewTimeLineAdapter extends BaseAdapter {
    /**
     * Three tiles, matching the three files per row that convertDataList builds.
     */
    private static final int[] TILE_IDS = {R.id.tile_0, R.id.tile_1, R.id.tile_2};
    private final MainApplication application;
    /**
     * The adapter's own copy of the rows; setDataList replaces its contents rather than keeping
     * the caller's list.
     */
    private final List<ItemBean> dataList = new ArrayList<>();
    private boolean editMode;
    private OnSubViewItemClickListener onSubViewItemClickListener;
    private OnSubViewItemLongClickListener onSubViewItemLongClickListener;
    private OnDownLoadClickListener onDownLoadClickListener;

    public interface OnSubViewItemClickListener {
        void onSubItemClick(int position, int subPosition, FileInfo item);
    }

    public interface OnSubViewItemLongClickListener {
        void onSubItemLongClick(int position, int subPosition, FileInfo item);
    }

    public interface OnDownLoadClickListener {
        void onDownLoadClick(int position, int subPosition, FileInfo item);
    }

    public NewTimeLineAdapter(Context context) {
        application = (MainApplication) context.getApplicationContext();
    }

    public void setOnSubViewItemClickListener(OnSubViewItemClickListener listener) {
        onSubViewItemClickListener = listener;
    }

    public void setOnSubViewItemLongClickListener(OnSubViewItemLongClickListener listener) {
        onSubViewItemLongClickListener = listener;
    }

    public void setOnDownLoadClickListener(OnDownLoadClickListener listener) {
        onDownLoadClickListener = listener;
    }

    public void setDataList(List<ItemBean> list) {
        dataList.clear();
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // This does not refresh the list, and the new mode shows on the next getView, so the
        // caller must call notifyDataSetChanged.
        this.editMode = editMode;
    }

    /** Stops the pending thumbnail loads. */
    public void cancelTasks() {
        ThumbLoader.getInstance().cancelTasks();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public ItemBean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old tiles, so every field below is reset on each bind, not only
        // on inflation.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_line, parent, false);
        }
        ItemBean item = dataList.get(position);
        TextView date = convertView.findViewById(R.id.item_date);
        date.setText(item.getDate());
        date.setVisibility(item.isFirstOfDay() ? View.VISIBLE : View.GONE);
        for (int i = 0; i < TILE_IDS.length; i++) {
            View tile = convertView.findViewById(TILE_IDS[i]);
            // INVISIBLE rather than GONE keeps the space of empty slots, so a short row still
            // lines up with full rows. For example, a row of two files shows tiles 0 and 1 and
            // hides tile 2.
            tile.setVisibility(i < item.getFiles().size() ? View.VISIBLE : View.INVISIBLE);
            if (i < item.getFiles().size()) bindTile(tile, position, i, item.getFiles().get(i));
        }
        return convertView;
    }

    private void bindTile(View tile, final int position, final int index, final FileInfo info) {
        ImageView thumb = tile.findViewById(R.id.tile_thumb);
        if (info.isVideo()) {
            // Video covers come from the camera's .thumbnail folder on the phone and are named
            // after the file plus .jpg. Photos load straight from the file's path.
            ThumbLoader.getInstance().loadCover(thumb, folder(info, ".thumbnail") + File.separator + AppUtils.getVideoThumbName(info));
        } else {
            ThumbLoader.getInstance().loadPhoto(thumb, info.getPath());
        }
        tile.findViewById(R.id.tile_video).setVisibility(info.isVideo() ? View.VISIBLE : View.GONE);
        View check = tile.findViewById(R.id.tile_check);
        check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        check.setBackgroundResource(info.isSelected() ? R.color.check_on : R.color.check_off);
        View download = tile.findViewById(R.id.tile_download);
        // The download button is hidden in edit mode. It is also hidden when a file of the same
        // name already exists in the camera's Download folder, which is where MediaTask saves
        // downloads.
        boolean downloaded = AppUtils.checkFileExist(folder(info, "Download") + File.separator + AppUtils.getDownloadFilename(info));
        download.setVisibility(editMode || downloaded ? View.GONE : View.VISIBLE);
        // Listeners are set on every bind so that a recycled tile reports its current row, index
        // and file, not those of its last use.
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSubViewItemClickListener != null) onSubViewItemClickListener.onSubItemClick(position, index, info);
            }
        });
        tile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onSubViewItemLongClickListener != null) onSubViewItemLongClickListener.onSubItemLongClick(position, index, info);
                // Consuming the long press stops a normal click from following it.
                return true;
            }
        });
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDownLoadClickListener != null) onDownLoadClickListener.onDownLoadClick(position, index, info);
            }
        });
    }

    /** The phone's folder of this name for the file's camera. */
    private String folder(FileInfo info, String name) {
        // splicingFilePath also creates the folders, so binding a tile makes the app, UUID, camera
        // and name directories if they are missing.
        return AppUtils.splicingFilePath(application.getAppName(), application.getUUID(), AppUtils.checkCameraDir(info), name);
    }
}
