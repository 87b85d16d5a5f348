/*
 * Shows the camera's media files in a paged timeline list and runs edit, select, download, delete
 * and share on them when broadcast intents arrive. Shortly after the view is created, a handler
 * message asks the device for its media list over the control client. On success, getData fetches
 * a list file over HTTP, and tryToParseData sorts the parsed entries newest first, shows the first
 * 18 and requests covers for videos that have no saved thumbnail. Cover frames arrive through
 * onFrame, are converted to JPEG by FrameCodec when needed, and are saved by SaveVideoThumb
 * threads that pair each frame with the head of thumbList in request order. Batch operations take
 * items from the head of selectedList one at a time in handlerTaskList, driven by results that
 * MediaTask posts to mHandler, while device notifications keep the list in step with deletes, new
 * photos, finished videos, SD removal and formatting.
 */
package com.jieli.stream.dv.xcam.nckh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.model.PictureInfo;
import com.jieli.lib.dv.control.player.OnFrameListener;
import com.jieli.lib.dv.control.player.VideoThumbnail;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;
import com.jieli.stream.dv.xcam.R;
import com.jieli.stream.dv.xcam.bean.FileInfo;
import com.jieli.stream.dv.xcam.bean.ItemBean;
import com.jieli.stream.dv.xcam.bean.MediaTaskInfo;
import com.jieli.stream.dv.xcam.task.MediaTask;
import com.jieli.stream.dv.xcam.ui.activity.GenericActivity;
import com.jieli.stream.dv.xcam.ui.activity.PlaybackActivity;
import com.jieli.stream.dv.xcam.ui.base.BaseFragment;
import com.jieli.stream.dv.xcam.ui.dialog.WaitingDialog;
import com.jieli.stream.dv.xcam.ui.fragment.browse.BrowseFileFragment;
import com.jieli.stream.dv.xcam.ui.widget.pullrefreshview.layout.BaseFooterView;
import com.jieli.stream.dv.xcam.ui.widget.pullrefreshview.view.ExpandFooterView;
import com.jieli.stream.dv.xcam.util.AppUtils;
import com.jieli.stream.dv.xcam.util.ClientManager;
import com.jieli.stream.dv.xcam.util.Dbug;
import com.jieli.stream.dv.xcam.util.HttpManager;
import com.jieli.stream.dv.xcam.util.ThumbLoader;
import com.jieli.stream.dv.xcam.util.ThumbnailManager;
import com.jieli.stream.dv.xcam.util.ToastUtil;
import com.jieli.stream.dv.xcam.util.json.JSonManager;
import com.jieli.stream.dv.xcam.util.json.listener.OnCompletedListener;
import com.xyzlf.share.library.bean.ShareEntity;
import com.xyzlf.share.library.util.ShareUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Acts as the list's footer load listener, the adapter's click, long-click and download listener,
 * and the frame sink for the device's cover-thumbnail stream, so all of these callbacks land in
 * this one object.
 */
public class NewLocalPhotoFragment extends BaseFragment implements BaseFooterView.OnLoadListener,
        NewTimeLineAdapter.OnSubViewItemClickListener, NewTimeLineAdapter.OnDownLoadClickListener,
        OnFrameListener, NewTimeLineAdapter.OnSubViewItemLongClickListener {
    /**
     * Timeline list that shows the current window of entries through mAdapter.
     */
    private ListView mListView;
    private NewTimeLineAdapter mAdapter;
    private LinearLayout emptyView;
    private ExpandFooterView footerView;

    /**
     * Full media list, sorted newest first by FileComparator; deletes and new captures change this
     * list, and dataList is derived from it.
     */
    private List<FileInfo> allDataList; // fileList
    /**
     * Window of allDataList that the adapter shows. It is either a prefix sublist or allDataList
     * itself, and it grows by 18 entries on each footer load.
     */
    private List<FileInfo> dataList;
    /**
     * Queue of picked items; during a download or delete task, its head is the item currently
     * being worked on, and handlerTaskList removes it when the task ends.
     */
    private List<FileInfo> selectedList;
    /**
     * Target cover size in pixels, computed in onActivityCreated and used by SaveVideoThumb to
     * scale each decoded frame.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Handler message that extends the shown window; onLoad sends it after a 1.5 second delay.
     */
    private final static int MSG_LOAD_DATA = 0x0101;
    /**
     * Handler message that requests the device list; when arg1 is 1, pending cover-saving threads
     * are cancelled first.
     */
    private final static int MSG_LOAD_DEV_THUMBS = 0xA02;
    /**
     * Last JSON description of the list; it is rewritten after every local change to allDataList.
     */
    private String msgContent;
    /**
     * Guards onLoad against a second pull while a delayed MSG_LOAD_DATA is still pending;
     * onStopLoad and onStop reset it.
     */
    private boolean isLoading;

    //bottom operation
    private int mOp;
    /**
     * Gate for handlerTaskList: results that arrive while this is false are ignored, so a delete
     * refused by the device or a cancelled edit stops the queue.
     */
    private boolean isOpenTask;
    private MediaTask photoTask;
    private WaitingDialog waitingDialog;
    private NewDownloadDialog downloadDialog;
    /**
     * Counts consecutive failures of the current head task; handlerTaskList drops the head once
     * this exceeds 2.
     */
    private int retryNum;
    /**
     * Tracks whether the whole list is selected, so the select-all state broadcast is sent only
     * when this value actually flips.
     */
    private boolean isSelectAll;
    private LocalPhotoBroadCast mReceiver;
    /**
     * Local folder for downloaded files. It is built once, from the camera directory of whichever
     * item first needs it, and reused for every later item.
     */
    private String downloadDir;
    private AlbumActivity albumActivity;
    /**
     * Re-applies the localized empty-list text; it runs on resume and on the language-change
     * broadcast.
     */
    private void updateTextUI() {
        if(emptyView != null){
            ((TextView)emptyView.findViewById(R.id.text_empty_tips)).setText(R.string.no_data_tip);
        }
    }
    public void setParentFragment(BrowseFileFragment parent) {
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Created on the first non-AVI frame; it converts raw frames to JPEG and delivers them to
     * mOnFrameCodecListener, and onStop destroys it.
     */
    private FrameCodec mFrameCodec = null;
    /**
     * Receiver for the device's cover-thumbnail stream; it is set up when MULTI_COVER_FIGURE
     * reports status "0" and is closed once thumbList drains, on errors and in onStop.
     */
    private VideoThumbnail mVideoThumbnail;
    /**
     * Camera type last used to request the media list; it is refreshed from the device settings on
     * each request.
     */
    private int mCameraType = 1;
    /**
     * Videos whose covers were requested, in request order; each incoming frame takes the head
     * entry. It is a synchronized list because the save threads and the codec error path remove
     * entries from it.
     */
    private List<FileInfo> thumbList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and wires the footer before the first data load, so that
        // pull-to-load reaches onLoad.
        View view = inflater.inflate(R.layout.fragment_local_photo, container,false);
        mListView = view.findViewById(R.id.local_photo_view);
        emptyView = view.findViewById(R.id.view_empty);
        footerView= view.findViewById(R.id.local_photo_footer);
        footerView.setOnLoadListener(this);
        // Makes the album's share button visible while this list is showing.
        getActivity().findViewById(R.id.pop_bottom_bar_share).setVisibility(View.VISIBLE);

        if(mHandler != null)
        {
            // Schedules the first device list request 100 ms later with arg1 0, so no save threads
            // are cancelled on this first pass.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOAD_DEV_THUMBS,0, 0), 100);
        }
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null) {
            // The selection list and the thread set are created here, after the activity exists;
            // frame callbacks and clicks rely on both being non-null.
            selectedList = new ArrayList<>();
            saveThreads = new CopyOnWriteArraySet<>();
            // Fits three covers per row with four 3 dp gaps. For example, a 1080 px wide screen
            // where 3 dp is 9 px gives (1080 - 36) / 3 = 348 px wide, and 348 * 11 / 16 = 239 px
            // high after integer division.
            viewWidth = (AppUtils.getScreenWidth(getActivity()) - AppUtils.dp2px(getActivity(), 3) * 4) / 3;
            viewHeight = viewWidth * 11 / 16;
            // Shows whatever list description JSonManager already holds, without waiting for the
            // device request scheduled in onCreateView.
            msgContent = JSonManager.getInstance().getVideosDescription();
            tryToParseData(msgContent);

            //filePath
            if (mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)) {
                downloadDir = AppUtils.splicingFilePath(mApplication.getAppName(), mApplication.getUUID(),
                        mApplication.getCameraDir(), "Download");
            }

            if (mReceiver == null) {
                mReceiver = new LocalPhotoBroadCast();
            }
            // Listens for file operations, language changes and file UI updates; the receiver is
            // registered on the application context and unregistered in onDetach.
            IntentFilter filter = new IntentFilter("com.jieli.dv.xcam_browse_file_operation");
            filter.addAction("com.jieli.dv.xcam_language_change");
            filter.addAction("com.jieli.dv.xcam_file_ui_update");
            getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
            // The fragment expects to be hosted by AlbumActivity; the receiver and the delete path
            // call it to manage the shared waiting dialog and to find the current page.
            albumActivity = (AlbumActivity) getActivity();


        }
    }

    /**
     * Each thread turns one received frame into a saved thumbnail. Frames are paired with
     * thumbList by position: every frame consumes the head entry when its thread is made, so frames
     * must arrive in the same order the covers were requested in requestVideoThumbnail.
     */
    private class SaveVideoThumb extends Thread {
        /**
         * JPEG or image bytes of one cover frame.
         */
        private byte[] data;
        /**
         * Video that this frame belongs to, taken from the head of thumbList in the constructor;
         * it is null when the frame is empty or no request was pending.
         */
        private FileInfo info;
        /**
         * Holds the handler softly so that a long-running save thread does not keep it reachable.
         */
        private SoftReference<Handler> softReference;
        SaveVideoThumb(byte[] data, Handler handler)
        {
            this.data = data;
            softReference = new SoftReference<>(handler);
            // the pending thumbnail request is consumed even if decoding fails later
            if (data != null && data.length > 0 && thumbList != null) {
                // Removing the entry under the list lock keeps concurrent frames from taking the
                // same head entry.
                synchronized (thumbList) {
                    if (thumbList.size() > 0) info = thumbList.remove(0);
                }
            }
        }

        @Override
        public void run() {
            super.run();
            // The handler may be gone; in that case the cover is still saved, but no list refresh
            // is posted.
            Handler handler = softReference.get();
            Bitmap bm = null;
            if(data != null && data.length > 0)
            {
                try{
                    // Decoding failures are logged, and the finally block still runs, so the
                    // pending-count check and thread cleanup happen for bad frames too.
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // A cover is written only when decoding worked, a video was paired and a
                    // device UUID exists, because the save path depends on all three.
                    if(bm != null && info != null && !TextUtils.isEmpty(mApplication.getUUID())) {
                        String dirName = AppUtils.getMediaDirectory(info.getCameraType());
                        Dbug.w(TAG,"-SaveVideoThumb- cameraDir : "+dirName);
                        // Builds the same path, in the camera's hidden .thumbnail folder, that
                        // requestVideoThumbnail checks when deciding which covers to ask for, so a
                        // saved cover is not requested again.
                        String savePath = AppUtils.splicingFilePath(mApplication.getAppName(),mApplication.getUUID(),dirName,".thumbnail") + File.separator + AppUtils.getVideoThumbName(info);
                        // Scales and center-crops the frame to the cell size;
                        // OPTIONS_RECYCLE_INPUT recycles the full-size bitmap once the thumbnail
                        // has been made.
                        bm = ThumbnailUtils.extractThumbnail(bm, viewWidth, viewHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        // Adds the cover to the memory cache before it is written to disk, so the
                        // refresh posted next can show it right away.
                        ThumbLoader.getInstance().addBitmap(savePath,bm);
                        if (handler != null) {
                            // Adapter changes must run on the handler's thread, so the refresh is
                            // posted there instead of being called from this worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        Dbug.w(TAG,"-update data changed-");
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        Dbug.w(TAG, "-SaveVideoThumb- savePath : " + savePath);
                        // Writes the scaled bitmap at quality 100; a failure is only logged, and
                        // the memory-cached copy stays in use.
                        if(AppUtils.bitmapToFile(bm,savePath,100)) {
                            Dbug.w(TAG, "save bitmap ok!");
                        }else {
                            Dbug.w(TAG, "save bitmap failed!");
                        }
                    }

                    // An empty thumbList means the last requested cover has been handled, so the
                    // list is refreshed once more and the thumbnail stream is closed.
                    if (thumbList != null && thumbList.size() == 0)
                    {
                        Dbug.i(TAG, "mVideoThumbnail close - 004");
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        if (mVideoThumbnail != null) {
                            if (!mVideoThumbnail.close()) {
                                Dbug.w(TAG, "Close Video thumbnail failed");
                            }
                        }
                    }
                    // Leaves the tracked set, so cancelSaveThread only signals threads that are
                    // still running.
                    saveThreads.remove(this);
                }
            }
        }
    }

    /**
     * Running cover-save threads. The set is copy-on-write so that threads can remove themselves
     * while cancelSaveThread iterates over it.
     */
    private Set<SaveVideoThumb> saveThreads;

    @Override
    public void onResume() {
        super.onResume();
        // Device notifications are handled only between onResume and onStop, which unregisters
        // this listener.
        ClientManager.getClient().registerNotifyListener(onNotifyResponse);

        // onStop drops the task, so each return to the foreground starts a fresh MediaTask; an
        // interrupted task is replaced as well.
        if (photoTask == null || photoTask.isInterrupted()) {
            photoTask = new MediaTask(getContext(), "photo_task");
            // Task results reach this fragment as handler messages 83 (result in arg1) and 85
            // (progress in arg1).
            photoTask.setUIHandler(mHandler);
            photoTask.start();
        }

        updateTextUI();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears both the load guard and the task gate, so results from work that began before the
        // stop are ignored.
        isLoading = false;
        isOpenTask = false;
        if (mAdapter != null) {
            // Stops adapter-side thumbnail work and cover-save threads before the codec and stream
            // they use are released.
            mAdapter.cancelTasks();
        }
        cancelSaveThread();
        if (mFrameCodec != null) {
            mFrameCodec.destroy();
            mFrameCodec = null;
        }
        if (mVideoThumbnail != null) {
            if (!mVideoThumbnail.close()) {
                Dbug.w(TAG, "Close Video thumbnail failed");
            }
        }
        // Drops any pending device list request, so it cannot fire while the fragment is stopped.
        mHandler.removeMessages(MSG_LOAD_DEV_THUMBS);
        if (photoTask != null) {
            // Unhooks the handler before dropping the reference, so the old task stops posting
            // results here.
            photoTask.setUIHandler(null);
            photoTask = null;
        }
        ClientManager.getClient().unregisterNotifyListener(onNotifyResponse);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHandler != null) {
            // Removes every pending message and posted runnable, including the delayed
            // VIDEO_FINISH handler and the 1.5 s load request.
            mHandler.removeCallbacksAndMessages(null);
        }

        dismissWaitingDialog();

        if (getActivity() != null && mReceiver != null) {
            // Unregisters from the same application context used in onActivityCreated; nulling the
            // field lets the next attach register a new receiver.
            getActivity().getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 4134 only broadcasts the edit-state change with type 1 and value false.
        if (requestCode == 4134) {
            sendStateChange(1,false);
        }
        // 4135 is the request code goToPlayBack uses. After playback, JSonManager's list is
        // converted back to JSON, its description is re-read and re-parsed so the list is rebuilt,
        // and a UI update of type 3 is broadcast.
        if (requestCode == 4135) {
            List<FileInfo> totalList = JSonManager.getInstance().getInfoList();
            JSonManager.convertJson(totalList);
            msgContent = JSonManager.getInstance().getVideosDescription();
            tryToParseData(msgContent);
            sendFileUIUpdate(3);
        }
        Dbug.e(TAG, "onActivityResult=" + requestCode +", resultCode=" + resultCode);
    }
    /**
     * Ends the footer's loading animation and re-enables onLoad.
     */
    private void onStopLoad() {
        if (footerView != null) {
            footerView.stopLoad();
        }
        isLoading = false;
    }

    @Override
    public void onLoad(BaseFooterView baseFooterView) {
        // A pull is ignored while an earlier one is still pending.
        if (mHandler == null || isLoading) {
            return;
        }
        isLoading = true;
        // Only a non-empty list pages; the 1.5 s delay lets the footer show its loading state
        // before MSG_LOAD_DATA extends the window.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mHandler.removeMessages(MSG_LOAD_DATA);
            mHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, 1500);
        } else {
            ToastUtil.showToastShort(getString(R.string.no_more_data));
            onStopLoad();
        }
    }
    /**
     * Broadcasts the current selection count; handlerTaskList also uses it to report how many
     * queued items remain.
     */
    private void sendMsg(int msgNum) {
        if (getActivity() == null) return;
        Intent intent = new Intent("com.jieli.dv.xcam_select_files");
        intent.putExtra("select_files_num", msgNum);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Broadcasts a state change: in this code, type 1 is sent when edit mode is entered or left,
     * and type 2 when the select-all state changes.
     */
    private void sendStateChange(int changeType, boolean status) {
        if (getActivity() == null) return;
        Intent intent = new Intent("com.jieli.dv.xcam_select_state_change");
        intent.putExtra("state_type", changeType);
        intent.putExtra("select_state", status);
        intent.putExtra("edit_from",true);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Broadcasts a file UI update; this fragment's own receiver acts only on type 2, which
     * refreshes the adapter.
     */
    private void sendFileUIUpdate(int type) {
        if (getActivity() == null) return;
        Intent intent = new Intent("com.jieli.dv.xcam_file_ui_update");
        intent.putExtra("ui_update_type", type);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onSubItemLongClick(int position, int subPosition, FileInfo item) {
        // A long press in normal mode broadcasts op 161, which this fragment's receiver turns into
        // edit mode when the list is not empty.
        if (item == null || mAdapter == null || allDataList == null) return;
        if (!mAdapter.isEditMode()) {
            Intent intent = new Intent("com.jieli.dv.xcam_browse_file_operation");
            intent.putExtra("browse_operation", 161);
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onSubItemClick(int position, int subPosition, FileInfo item) {
        if (item != null && mAdapter != null && allDataList != null) {
            // In edit mode a tap toggles selection. In normal mode a video opens playback and a
            // photo opens the image viewer.
            if (mAdapter.isEditMode()) {
                item.setSelected(!item.isSelected());
                if (item.isSelected()) {
                    if (!selectedList.contains(item)) {
                        selectedList.add(item);
                    }
                    // Select-all turns on when the selection size equals the size of allDataList.
                    // For example, with 5 entries, selecting the fifth one broadcasts type 2 with
                    // value true.
                    if (!isSelectAll && selectedList.size() == allDataList.size()) {
                        isSelectAll = true;
                        sendStateChange(2,true);
                    }
                } else {
                    selectedList.remove(item);
                    // Deselecting any item while select-all is on turns it off and broadcasts type
                    // 2 with value false.
                    if (isSelectAll) {
                        isSelectAll = false;
                        sendStateChange(2,false);
                    }
                }
                sendMsg(selectedList.size());
                mAdapter.notifyDataSetChanged();
            } else if (item.isVideo()) {
                goToPlayBack(item);
            } else {
                // Builds the download folder on first use from this item's camera directory,
                // because onActivityCreated may have had no UUID at that time.
                if (mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)) {
                    downloadDir = AppUtils.splicingFilePath(mApplication.getAppName(), mApplication.getUUID(),
                            AppUtils.checkCameraDir(item), "Download");
                }
                String filePath = downloadDir + File.separator + AppUtils.getDownloadFilename(item);
                ArrayList<String> pathList = new ArrayList<>();
                int currentPos;
                // Chooses what the viewer browses: just the device copy of the tapped photo, or
                // every downloaded photo with the tapped one preselected.
                if (!AppUtils.checkFileExist(filePath)) {
                    // not downloaded yet: show only the device file
                    pathList.add(item.getPath());
                    currentPos = 0;
                } else {
                    // downloaded: browse all downloaded photos
                    for (FileInfo info : allDataList) {
                        if (info != null) {
                            String downloadPath = downloadDir + File.separator + AppUtils.getDownloadFilename(info);
                            if (AppUtils.checkFileExist(downloadPath) && !info.isVideo()) {
                                pathList.add(downloadPath);
                            }
                        }
                    }
                    // Opens the viewer at the tapped photo's position in the downloaded-photo
                    // list. For example, if the tapped file is the third downloaded photo found,
                    // currentPos is 2.
                    currentPos = pathList.indexOf(filePath);
                }
                // The viewer is started only with at least one path; it is hosted by
                // GenericActivity and selected by the key_fragment_tag extra.
                if (pathList.size() > 0) {
                    Intent intent = new Intent(getActivity(), GenericActivity.class);
                    intent.putExtra("key_fragment_tag", 7);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("path_list", pathList);
                    bundle.putInt("position", currentPos);
                    intent.putExtra("key_data", bundle);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onDownLoadClick(int position, int subPosition, FileInfo item) {
        // Per-item download is ignored in edit mode, where taps select items instead.
        if (item == null || mAdapter == null || allDataList == null || mAdapter.isEditMode()) return;
        if (mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)) {
            downloadDir = AppUtils.splicingFilePath(mApplication.getAppName(), mApplication.getUUID(),
                    AppUtils.checkCameraDir(item), "Download");
        }
        String filePath = downloadDir + File.separator + AppUtils.getDownloadFilename(item);
        // Videos get the download dialog, which shows progress from message 85; photos get the
        // plain waiting dialog. Files that already exist locally are not downloaded again.
        if (item.isVideo()) {
            if (!AppUtils.checkFileExist(filePath)) {
                showDownloadDialog();
                // Queues the item and starts the task loop with op 163. Because this first call
                // passes opRet false, it raises retryNum to 1 before starting the head task.
                selectedList.add(item);
                mOp = 163;
                isOpenTask = true;
                handlerTaskList(mOp,false);
            }
        } else {
            if (!AppUtils.checkFileExist(filePath)) {
                showWaitingDialog(getString(R.string.downloading_tip));
                selectedList.add(item);
                mOp = 163;
                isOpenTask = true;
                handlerTaskList(mOp,false);
            }
        }
    }

    /**
     * Shows the first (first + max) entries of all data.
     */
    private void loadMoreData(int first, int max) {
        // With 40 entries, loading (0, 18) shows 18; (18, 18) has a balance of 22, so it shows
        // subList(0, 36); (36, 18) has a balance of 4, so it shows all 40; (40, 18) has a balance
        // of 0 and only shows the no-more-data toast.
        if (allDataList != null) {
            int totalSize = allDataList.size();
            int balance = totalSize - first;
            // The empty view is hidden first and shown again only when the full list turns out to
            // be empty.
            emptyView.setVisibility(View.GONE);
            if (balance > 0) {
                if (balance > max) {
                    // The shown window is a sublist view backed by allDataList, not a copy.
                    dataList = allDataList.subList(0, first + max);
                } else {
                    dataList = allDataList;
                }
                // The adapter takes ItemBean rows built from the window; if conversion returns
                // null, the adapter keeps its current rows.
                List<ItemBean> datas = AppUtils.convertDataList(dataList);
                if (datas != null) {
                    if (mAdapter == null) {
                        // The adapter is created once, with the application context, and this
                        // fragment is registered as all three of its listeners.
                        mAdapter = new NewTimeLineAdapter(getActivity().getApplicationContext());
                        mAdapter.setOnSubViewItemClickListener(this);
                        mAdapter.setOnDownLoadClickListener(this);
                        mAdapter.setOnSubViewItemLongClickListener(this);
                    }
                    // The adapter is cleared, reattached and given the whole new window on every
                    // load, instead of having the extra rows appended.
                    mAdapter.clear();
                    mListView.setAdapter(mAdapter);
                    mAdapter.setDataList(datas);
                }
            } else if (balance == 0) {
                if (totalSize == 0) {
                    // the shown window is the empty list, not a view of entries that are gone
                    dataList = allDataList;
                    if (mAdapter != null) {
                        mAdapter.clear();
                    }
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    ToastUtil.showToastShort(getString(R.string.no_more_data));
                }
            }
        }
    }

    /**
     * Handles the result of the current task and starts the next selected one.
     * @param opFlag operation of the tasks
     * @param opRet whether the current task is done
     */
    private void handlerTaskList(int opFlag,boolean opRet) {
        Dbug.i(TAG,"- handlerTaskList - isOpenTask : "+isOpenTask);
        // Results are ignored unless a task run has been opened; mOp is then updated to the
        // operation just reported.
        if(selectedList == null || !isOpenTask) return;
        mOp = opFlag;
        int size = selectedList.size();
        // parse return status
        if (opRet) {
            if (size > 0) {
                FileInfo info = selectedList.remove(0);
                if (info != null && mOp == 164) {
                    updateDeleteUI(info);
                }
            }
            retryNum = 0;
        } else {
            // On failure, the head item is retried. Counting the call that started the run, the
            // third failure makes retryNum 3, which is above 2, so the item is dropped and the
            // count resets.
            retryNum++;
            if (retryNum > 2) {
                retryNum = 0;
                if(size > 0)selectedList.remove(0);
            }
        }
        // Execute task
        size = selectedList.size();
        // Starts the next head item with the same operation, and broadcasts the remaining count so
        // the UI can show progress.
        if (size > 0) {
            Dbug.w(TAG, "handler task size = " + size);
            sendMsg(selectedList.size());
            FileInfo info = selectedList.get(0);
            if (info != null && photoTask != null) {
                MediaTaskInfo taskInfo = new MediaTaskInfo();
                taskInfo.setInfo(info);
                taskInfo.setOp(opFlag);
                photoTask.tryToStartTask(taskInfo);
            }
        } else {
            // With nothing left to do, a zero count is broadcast and edit mode is left.
            sendMsg(selectedList.size());
            sendStateChange(1,false);
        }
    }

    /**
     * Returns the first entry in allDataList whose device path equals the given path, or null when
     * the path is empty, the list is null or nothing matches.
     */
    private FileInfo findFileInfo(String delPath){
        FileInfo ret = null;
        do {
            if(TextUtils.isEmpty(delPath) || allDataList == null) break;
            Iterator<FileInfo> infoIterator = allDataList.iterator();
            while (infoIterator.hasNext()) {
                FileInfo fileInfo = infoIterator.next();
                if (delPath.equals(fileInfo.getPath())) {
                    ret = fileInfo;
                    break;
                }
            }
        }while (false);
        return ret;
    }

    /**
     * Delete File
     */
    private void handlerDeleteFiles() {
        if (selectedList != null && selectedList.size() > 0) {
            final List<String> params = new ArrayList<>();
            for (FileInfo info : selectedList) {
                params.add(info.getPath());
            }
            ClientManager.getClient().tryToDeleteFile(params, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    // On acceptance, the waiting dialog is closed and the cached bitmaps are
                    // dropped; the album's own dialog is closed when the notifications empty the
                    // selection.
                    if (code == 1) {
                        dismissWaitingDialog();
                        for (String path : params) {
                            ThumbLoader.getInstance().removeBitmap(path);
                        }
                    } else {
                        // a refused delete closes the task and the album's waiting dialog
                        isOpenTask = false;
                        if (albumActivity != null) {
                            albumActivity.dismissWaitingDialog();
                            ToastUtil.showToastShort(albumActivity.getString(R.string.delete_failed));
                        }
                    }
                }
            });
        } else {
            dismissWaitingDialog();
        }
    }

    /**
     * Delete Data
     *
     * @param info deleted file
     */
    private void updateDeleteUI(FileInfo info) {
        if(info != null) {
            ThumbLoader.getInstance().removeBitmap(info.getPath());
            if (allDataList != null) allDataList.remove(info);
        }
    }
    private void tryToParseData(String content) {
        // Parsing is asynchronous; an empty description leaves the current list unchanged.
        if (!TextUtils.isEmpty(content)) {
            JSonManager.getInstance().parseJSonData(content, new OnCompletedListener<Boolean>() {
                @Override
                public void onCompleted(Boolean state) {
                    if (state) {
                        // Replaces the full list with the freshly parsed one, sorts it newest
                        // first and clears the old window before showing the first 18 entries.
                        allDataList = JSonManager.getInstance().getInfoList();
                        if (allDataList != null && allDataList.size() >= 0) {
                            Collections.sort(allDataList, new FileComparator());
                            if (dataList != null) {
                                dataList.clear();
                            }
                            if (mAdapter != null) {
                                mAdapter.clear();
                            }
                            loadMoreData(0, 18);
                            // Asks the device for covers of all listed videos that have no saved
                            // thumbnail yet.
                            requestVideoThumbnail(allDataList);
                        } else {
                            Dbug.e(TAG, "-tryToParseData- parseJSonData photoInfoList is null!!!");
                        }
                    } else {
                        Dbug.e(TAG, "-tryToParseData- parseJSonData failed!!!");
                    }
                }
            });
        }
    }
    private void showWaitingDialog(String msg) {
        // Created once and kept until dismissWaitingDialog. It cannot be cancelled by the Back
        // key; the dialog's own cancel action calls onCancelDialog.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog();
            waitingDialog.setCancelable(false);
            waitingDialog.setNotifyContent(msg);
            waitingDialog.setOnWaitingDialog(new WaitingDialog.OnWaitingDialog() {
                @Override
                public void onCancelDialog() {
                    // Cancelling deletes the partly downloaded file of the head item, empties the
                    // queue and stops the task. handlerTaskList then sees an empty queue,
                    // broadcasts a zero count and leaves edit mode, as long as a task run is open.
                    if(selectedList != null) {
                        cancelLoading();
                        selectedList.clear();
                    }
                    if (photoTask != null) {
                        photoTask.tryToStopTask();
                    }
                    handlerTaskList(mOp,true);
                }
            });
        }

        // A reused dialog gets its text updated, so a second call with a different message takes
        // effect.
        if (!TextUtils.isEmpty(msg)) {
            waitingDialog.updateNotifyContent(msg);
        }

        if (!waitingDialog.isShowing()) {
            waitingDialog.show(getFragmentManager(), "wait_dialog");
        }
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null) {
            if (getActivity() != null) {
                if (waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
            // Dropping the listener and the instance means the next showWaitingDialog builds a new
            // dialog.
            waitingDialog.setOnWaitingDialog(null);
            waitingDialog = null;
        }
    }

    public void showDownloadDialog() {
        // Same lifecycle and cancel behaviour as the waiting dialog, but the dialog also shows a
        // progress value that message 85 updates.
        if (downloadDialog == null) {
            downloadDialog = new NewDownloadDialog();
            downloadDialog.setOnNewDownloadDialog(new NewDownloadDialog.OnNewDownloadDialog() {
                @Override
                public void onCancelDialog() {
                    if(selectedList != null) {
                        cancelLoading();
                        selectedList.clear();
                    }
                    if (photoTask != null) {
                        photoTask.tryToStopTask();
                    }
                    handlerTaskList(mOp,true);
                }
            });
        }

        if (!downloadDialog.isShowing()) {
            downloadDialog.show(getFragmentManager(), "wait_dialog");
        }
    }

    /**
     * Closes the download dialog if it is showing and drops the instance, so the next
     * showDownloadDialog builds a new one.
     */
    public void dismissDownloadDialog() {
        if (downloadDialog != null) {
            if (getActivity() != null) {
                if (downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
            }
            downloadDialog.setOnNewDownloadDialog(null);
            downloadDialog = null;
        }
    }

    /**
     * Removes the local file of the head item so that a cancelled download leaves no partial file.
     * The do-while(false) lets each failed check stop the method with break.
     */
    private void cancelLoading() {
        do{
            if(selectedList == null || selectedList.size() <= 0) break;
            FileInfo delInfo = selectedList.get(0);
            if(mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)){
                downloadDir = AppUtils.splicingFilePath(mApplication.getAppName(),mApplication.getUUID(),
                        AppUtils.checkCameraDir(delInfo),"Download");
            }
            String savePath = downloadDir + File.separator + AppUtils.getDownloadFilename(delInfo);
            if(!AppUtils.checkFileExist(savePath)) break;
            File delFile = new File(savePath);
            if(!delFile.exists()) break;
            if(!delFile.delete()) break;
        }while (false);
    }
    /**
     * Opens playback for one file; its result comes back to onActivityResult as request 4135.
     */
    private void goToPlayBack(FileInfo info) {
        Intent intent = new Intent(getActivity(), PlaybackActivity.class);
        if (info != null) {
            intent.putExtra("file_info", info);
        }
        startActivityForResult(intent, 4135);
    }

    private class LocalPhotoBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored while the fragment is detached or hidden, so only the showing
            // list reacts.
            if (getActivity() == null || context == null || intent == null || !isVisible())
                return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;

            // Re-attaches the task's result handler in case a previous onStop detached it.
            if (photoTask != null)
                photoTask.setUIHandler(mHandler);

            switch (action) {
                case "com.jieli.dv.xcam_browse_file_operation":
                    int op = intent.getIntExtra("browse_operation", -1);
                    Dbug.w(TAG,"receive op : "+op);
                    // Operations apply only when the album's current page is this fragment;
                    // otherwise only cancel-edit is handled, and only when getBeforePosition
                    // returns 0.
                    if((albumActivity.currentFragment() instanceof NewLocalPhotoFragment))
                    {
                        switch (op) {
                            case 161: // edit
                                if (allDataList != null) {
                                    if (allDataList.size() > 0) {
                                        sendStateChange(1,true);
                                        if (mAdapter != null) {
                                            // Edit mode is entered only with data; an empty list
                                            // shows a tip and broadcasts that edit mode is off.
                                            mAdapter.setEditMode(true);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        ToastUtil.showToastShort(getString(R.string.no_data_tip));
                                        sendStateChange(1,false);
                                    }
                                }
                                break;
                            case 162: // cancel edit
                                isSelectAll = false;
                                isOpenTask = false;
                                selectedList.clear();
                                sendStateChange(2,false);
                                if (mAdapter != null) {
                                    mAdapter.setEditMode(false);
                                    // After a delete, the list is rebuilt from the first 18
                                    // entries because rows may have gone; other operations only
                                    // need a redraw.
                                    if (mOp == 164) {
                                        mAdapter.clear();
                                        loadMoreData(0,18);
                                    } else {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                if (getActivity() != null) {
                                    albumActivity.dismissWaitingDialog();
                                }

                                dismissWaitingDialog();
                                dismissDownloadDialog();
                                // Clearing mOp means a later cancel-edit will not rebuild the list
                                // unless another delete happens first.
                                mOp = 0;
                                break;
                            case 165: // select all
                                isSelectAll = true;
                                // Select-all picks only photos, so the count broadcast here
                                // excludes videos.
                                selectedList.clear();
                                if (allDataList != null) {
                                    for (FileInfo info : allDataList) {
                                        if (info != null && !info.isVideo()) {
                                            info.setSelected(true);
                                            selectedList.add(info);
                                        }
                                    }
                                }
                                // The shown window holds the same entries, so marking them keeps
                                // the visible rows in step.
                                if(dataList != null){
                                    for (FileInfo info : dataList) {
                                        if (info != null && !info.isVideo()) {
                                            info.setSelected(true);
                                        }
                                    }
                                }
                                sendMsg(selectedList.size());
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                break;
                            case 166: // deselect all
                                isSelectAll = false;
                                selectedList.clear();
                                if (allDataList != null) {
                                    for (FileInfo info : allDataList) {
                                        if (info != null) {
                                            info.setSelected(false);
                                        }
                                    }
                                }
                                if(dataList != null){
                                    for (FileInfo info : dataList) {
                                        if (info != null) {
                                            info.setSelected(false);
                                        }
                                    }
                                }
                                sendMsg(selectedList.size());
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                break;
                            case 163: // download
                                boolean hasImage = false,hasVideo = false;
                                if (selectedList != null && selectedList.size() > 0) {
                                    for (FileInfo info : selectedList) {
                                        if (info.isVideo()) {
                                            hasVideo = true;
                                        } else {
                                            hasImage = true;
                                        }
                                    }
                                    // A selection that mixes photos and videos is refused. All
                                    // photos use the waiting dialog, and all videos use the
                                    // progress dialog.
                                    if (!hasImage || !hasVideo) {// if hasImage && ! hasVideo || ! hasImage && hasVideo
                                        if (hasImage) {
                                            showWaitingDialog(getString(R.string.downloading_tip));
                                        } else {
                                            showDownloadDialog();
                                        }
                                        mOp = 163;
                                        isOpenTask = true;
                                        // Passing opRet false starts the first download; the
                                        // results that follow arrive through handler message 83.
                                        handlerTaskList(mOp,false);
                                    } else {
                                        com.xyzlf.share.library.util.ToastUtil.showToast(getActivity(),getString(R.string.cant_download), true);
                                    }

                                } else {
                                    ToastUtil.showToastShort(getString(R.string.selected_file_empty_tip));
                                }
                                break;
                            case 164: // delete
                                if (selectedList != null && selectedList.size() > 0) {
                                    // Opens the task gate so that a rejected delete can close it
                                    // again; the album shows its own waiting dialog for the
                                    // delete.
                                    isOpenTask = true;
                                    if(albumActivity != null) {
                                        albumActivity.showWaitingDialog();
                                    }
                                    handlerDeleteFiles();
                                } else {
                                    ToastUtil.showToastShort(getString(R.string.selected_file_empty_tip));
                                }
                                break;
                            case 167: // share
                                if (selectedList != null) {
                                    int size = selectedList.size();
                                    if (size > 0) {
                                        // Only one selected item can be shared, and its device
                                        // path is passed as the image to share.
                                        if (size == 1) {
                                            FileInfo info = selectedList.get(0);
                                            Dbug.i(TAG,"share==="+info);
                                            ShareEntity shareEntity = new ShareEntity("","");
                                            shareEntity.setImgUrl(info.getPath());
                                            shareEntity.setShareBigImg(true);
                                            ShareUtil.showShareDialog(getActivity(),shareEntity,20112);
                                        } else {
                                            ToastUtil.showToastShort(getString(R.string.only_support_one_sharing));
                                        }
                                    } else {
                                        ToastUtil.showToastShort(getString(R.string.selected_file_empty_tip));
                                    }
                                }
                                break;
                            case 168: // cancel task
                                // Empties the queue and stops the task; handlerTaskList(mOp, true)
                                // then finds no work, broadcasts a zero count and leaves edit
                                // mode.
                                if(selectedList != null) selectedList.clear();
                                if(photoTask != null) photoTask.tryToStopTask();
                                handlerTaskList(mOp,true);
                                break;
                            default:
                                break;
                        }
                    }
                    else if(albumActivity.getBeforePosition() == 0)
                    {
                        switch (op) {
                            case 162: // cancel edit
                                isSelectAll = false;
                                isOpenTask = false;
                                selectedList.clear();
                                sendStateChange(2,false);
                                if (mAdapter != null) {
                                    mAdapter.setEditMode(false);
                                    if (mOp == 164) {
                                        mAdapter.clear();
                                        loadMoreData(0,18);
                                    } else {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                if (getActivity() != null) {
                                    albumActivity.dismissWaitingDialog();
                                }

                                dismissWaitingDialog();
                                dismissDownloadDialog();
                                mOp = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case "com.jieli.dv.xcam_file_ui_update":
                    // Only type 2 is acted on here; sendFileUIUpdate also sends types 1 and 3 for
                    // other listeners.
                    int type = intent.getIntExtra("ui_update_type", 0);
                    switch (type) {
                        case 2:
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                    //language change action
                case "com.jieli.dv.xcam_language_change":
                    // Reloads the localized empty-list text after a language change.
                    updateTextUI();
                    break;
                default:
                    break;
            }
        }
    }
    private Handler mHandler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Messages that arrive after detach are ignored.
            if (getActivity() == null) return false;

            if(msg == null) return false;

            switch (msg.what) {
                // Extends the window by 18 from its current size, then ends the footer's loading
                // state, even when nothing was loaded.
                case MSG_LOAD_DATA:
                    if (dataList != null) {
                        loadMoreData(dataList.size(),18);
                    } else {
                        Dbug.e(TAG, "======no load===list=");
                    }
                    onStopLoad();
                    break;
                case 83: // download result
                    int dlResult = msg.arg1;
                    Dbug.i(TAG,"download file result : "+dlResult);
                    // arg1 0 counts as a failure and is retried; 1 shows a success toast and
                    // broadcasts UI update type 1; 2 and 3 finish the item without a toast.
                    switch (dlResult) {
                        case 0:
                            handlerTaskList(163,false);
                            break;
                        case 2:
                        case 3:
                        case 1:
                            if(dlResult == 1) {
                                ToastUtil.showToastShort(getString(R.string.download_success));
                                sendFileUIUpdate(1);
                            }
                            handlerTaskList(163,true);

                            break;
                        default:
                            break;
                    }
                    break;
                case 85: // download progress
                    // Progress is passed on only while the download dialog is showing; photo
                    // downloads, which use the waiting dialog, ignore it.
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.updateNumberPb(msg.arg1);
                    }
                    break;
                case MSG_LOAD_DEV_THUMBS:
                    // With arg1 1, unfinished cover saves from an earlier list are cancelled
                    // before a new list is requested.
                    if(msg.arg1 == 1)
                    {
                        cancelSaveThread();
                    }
                    requestFileMsgText();
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Sorts newest first. For example, start times of 2000 ms and 1000 ms compare as -1, so the
     * 2000 ms entry comes first; equal times return 0.
     */
    class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo p1, FileInfo p2) {
            return p1.getStartTime().getTimeInMillis() > p2.getStartTime().getTimeInMillis() ? -1 :
                    (p1.getStartTime().getTimeInMillis() == p2.getStartTime().getTimeInMillis() ? 0 : 1);
        }
    }

    /**
     * Listen for command response/Notification
     */
    private final OnNotifyListener onNotifyResponse = new OnNotifyListener() {

        @Override
        public void onNotify(NotifyInfo info) {
            if (info == null) return;
            String topic = info.getTopic();
            // Keep-alive notifications and empty topics are ignored.
            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE"))
                return;

            Log.e("DDDDD","========================="+topic);

            // Error type 0 means a normal notification. Any other error type ends handling here
            // for MULTI_COVER_FIGURE; for every other topic it still goes on to the topic switch.
            switch (info.getErrorType()) {
                case 0:

                    break;
                default:
                    // error reply of the video cover request
                    if ("MULTI_COVER_FIGURE".equals(topic)) {
                        Dbug.e(TAG,"data : "+info.toString());
                        dismissWaitingDialog();
                        if (mVideoThumbnail != null) {
                            Dbug.i(TAG, "mVideoThumbnail close - 000");
                            mVideoThumbnail.close();

                            // Error type 4 schedules the whole device list request again after 100
                            // ms; any other error only closes the stream.
                            if (info.getErrorType() == 4) {
                                if(mHandler != null) {
                                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOAD_DEV_THUMBS, 0, 0), 100);
                                }
                            }
                        }
                        return;
                    }
                    break;
            }

            switch (topic) {
                case "FILES_DELETE":
                    // delete file
                    do {
                        // Each deleted file arrives as its own notification; unknown paths, or
                        // entries already removed, end handling.
                        if (info.getParams() == null) break;
                        String delPath = info.getParams().get("path");
                        if (TextUtils.isEmpty(delPath)) break;
                        Dbug.w(TAG, "-FILES_DELETE- delPath = " + delPath);

                        FileInfo deletedInfo = findFileInfo(delPath);
                        if(deletedInfo == null) break;
                        // delete file cache data
                        if (allDataList == null || !allDataList.remove(deletedInfo)) break;

                        if(selectedList != null){
                            selectedList.remove(deletedInfo);
                            sendMsg(selectedList.size());
                        }

                        // Reloads at least as many rows as are already shown, so rows the user has
                        // scrolled to stay visible. For example, with 36 rows shown, max becomes
                        // 36.
                        int max = 18;
                        if(mAdapter != null){
                            int adapterCount = mAdapter.getCount();
                            if(adapterCount > max) max = adapterCount;
                        }

                        loadMoreData(0,max);
                        // The last deletion of the batch empties the selection, so the dialog is
                        // closed, the description is saved and edit mode is left.
                        if (selectedList != null && selectedList.size() == 0) {
                            dismissWaitingDialog();
                            msgContent = JSonManager.convertJson(allDataList);
                            // exit edit mode
                            sendStateChange(1,false);
                            break;
                        }

                        msgContent = JSonManager.convertJson(allDataList);

                    } while (false);
                    break;
                case "FORMAT":
                    if (getActivity() != null) {
                        // After formatting, the list screen is closed by a Back press.
                        getActivity().onBackPressed();
                    }
                    break;
                case "PHOTO_CTRL":
                    // parse upload message
                    do{
                        if(info == null || info.getParams() == null) break;
                        String desc = info.getParams().get("desc");
                        if(TextUtils.isEmpty(desc)) break;
                        // Strips backslashes so the escaped JSON in desc can be parsed.
                        desc = desc.replaceAll("\\\\","");
                        Dbug.w(TAG,"-PHOTO_CTRL- photoDesc = "+desc);
                        FileInfo newInfo = JSonManager.parseFileInfo(desc);
                        if(newInfo == null) break;
                        // The file's camera type "1" maps to 2 and any other value maps to 1. The
                        // photo is added only when this matches the device's current camera type.
                        int cameraType = 1;
                        if("1".equals(newInfo.getCameraType())){
                            cameraType = 2;
                        }
                        if(cameraType != mApplication.getDeviceSettingInfo().getCameraType()) break;
                        if(allDataList == null) {
                            allDataList = new ArrayList<FileInfo>();
                        }
                        // New captures go to the front, matching the newest-first order without a
                        // re-sort.
                        allDataList.add(0,newInfo);
                        // update data
                        int max = 18;
                        if(mAdapter != null){
                            int adapterCount = mAdapter.getCount();
                            if(adapterCount > max) max = adapterCount;
                        }
                        msgContent = JSonManager.convertJson(allDataList);
                        loadMoreData(0,max);
                    }while (false);
                    break;

                case "SD_STATUS":
                    //SD_STATUS notification
                    if (info.getParams() == null) break;
                    String state = info.getParams().get("online");
                    // An online value of "0" means the card was removed; the dialog is closed and
                    // the screen is left.
                    if (!TextUtils.isEmpty(state) && state.equals("0")) {
                        if (getActivity() == null) break;
                        dismissWaitingDialog();
                        getActivity().onBackPressed();
                    }
                    break;
                case "MULTI_COVER_FIGURE":
                    if(info == null || info.getParams() == null) break;
                    Dbug.w(TAG,"-MULTI_VIDEO_COVER- result=" + info.getParams());
                    String status = info.getParams().get("status");
                    // Status "0" accepts the cover request; the stream is opened on port 2226 at
                    // the client's address, and its frames go to onFrame.
                    if("0".equals(status)) {
                        if (mVideoThumbnail == null) {
                            mVideoThumbnail = ThumbnailManager.getInstance();
                        }
                        Dbug.i(TAG,"-MULTI_VIDEO_COVER- create socket!");
                        mVideoThumbnail.create(2226, ClientManager.getClient().getAddress());
                        mVideoThumbnail.setOnFrameListener(NewLocalPhotoFragment.this);

                    }
                    break;
                case "VIDEO_FINISH":
                    if(info.getParams() == null) break;
                    // Handled 500 ms later on the handler. The list is reloaded from JSonManager
                    // before the new video is added.
                    mHandler.postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            // parse upload message
                            do{
                                if(info == null || info.getParams() == null) break;
                                String desc = info.getParams().get("desc");
                                if(TextUtils.isEmpty(desc)) break;
                                desc = desc.replaceAll("\\\\","");
                                Dbug.w(TAG,"-VIDEO_FINISH- desc = "+desc);
                                FileInfo newInfo = JSonManager.parseFileInfo(desc);
                                if(newInfo == null) break;
                                allDataList = JSonManager.getInstance().getInfoList();
                                List<FileInfo> coverList = new ArrayList<>();
                                coverList.add(newInfo);
                                // Requests only this video's cover. requestVideoThumbnail skips it
                                // while another cover stream is still receiving.
                                requestVideoThumbnail(coverList);
                                int cameraType = 1;
                                if("1".equals(newInfo.getCameraType())){
                                    cameraType = 2;
                                }
                                // The cover is requested before this check, so videos from the
                                // other camera type also get covers even though they are not added
                                // to the list.
                                if(cameraType != mApplication.getDeviceSettingInfo().getCameraType()) break;
                                if(allDataList == null) {
                                    allDataList = new ArrayList<FileInfo>();
                                }
                                allDataList.add(0,newInfo);
                                // update data
                                int max = 18;
                                if(mAdapter != null){
                                    int adapterCount = mAdapter.getCount();
                                    if(adapterCount > max) max = adapterCount;
                                }
                                msgContent = JSonManager.convertJson(allDataList);
                                loadMoreData(0,max);
                            }while (false);
                        }
                    },500);
                    break;
                default:
                    break;
            }
        }
    };
    private void requestVideoThumbnail(List<FileInfo> infoList)
    {
        // New requests are skipped while a stream is receiving, because clearing thumbList then
        // would break the pairing of frames with videos.
        if(mVideoThumbnail == null || !mVideoThumbnail.isReceiving()) {
            if (infoList != null) {
                List<String> pathList = new ArrayList<String>();
                if (thumbList == null) {
                    thumbList = Collections.synchronizedList(new ArrayList<FileInfo>());
                } else {
                    thumbList.clear();
                }

                // Only videos without a saved cover file are requested, and each path once.
                // thumbList is filled in the same order as the request, which is the order frames
                // are matched in.
                for (FileInfo info : infoList) {
                    if (info.isVideo()) // video
                    {
                        String dirName = AppUtils.checkCameraDir(info);
                        String thumbDir = AppUtils.splicingFilePath(mApplication.getAppName(), mApplication.getUUID(), dirName, ".thumbnail");
                        String thumbPath = thumbDir + File.separator + AppUtils.getVideoThumbName(info);
                        if (!AppUtils.checkFileExist(thumbPath)) {
                            if (!pathList.contains(info.getPath())) {
                                pathList.add(info.getPath());
                                thumbList.add(info);
                            }

                        }
                    }
                }

                if (pathList.size() > 0)
                {
                    Dbug.i(TAG, "-requestVideoThumbnail- tryToRequestVideoCover size = " + pathList.size());
                    ClientManager.getClient().tryToRequestVideoCover(pathList, new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            // A failed send is only logged; thumbList keeps its entries until the
                            // next request clears it.
                            if (code != 1) {
                                Dbug.e(TAG, "Send failed");
                            }
                        }
                    });
                }
            }
        }
    }
    @Override
    public void onFrame(byte[] bytes, PictureInfo pictureInfo) {
        Dbug.w(TAG,"-onFrame- start! ");
        if(bytes == null || pictureInfo == null) {
            return;
        }
        // Frames for AVI files are decoded directly as images by SaveVideoThumb; other frames
        // first go through FrameCodec, which returns a JPEG to mOnFrameCodecListener.
        if(pictureInfo.getPath().endsWith(".AVI") || pictureInfo.getPath().endsWith(".avi")) {
            SaveVideoThumb saveThread = new SaveVideoThumb(bytes, mHandler);
            // saveThreads is created in onActivityCreated, so frames must not arrive before that.
            saveThreads.add(saveThread);
            saveThread.start();
        }
        else {
            // The codec is created on the first frame that needs it, and reused until onStop
            // destroys it.
            if (mFrameCodec == null) {
                mFrameCodec = new FrameCodec();
                mFrameCodec.setOnFrameCodecListener(mOnFrameCodecListener);
            }

            Dbug.w(TAG, "-convertToJPG- mediaInfo =" + pictureInfo.toString());
            int width = pictureInfo.getWidth();
            int height = pictureInfo.getHeight();
            // Frames with no size are skipped before conversion, and no thumbList entry is taken
            // for them.
            if (width > 0 && height > 0) {
                boolean ret = mFrameCodec.convertToJPG(bytes, width, height, pictureInfo.getPath());
                Dbug.w(TAG, "-convertToJPG- ret=" + ret);
            }
        }
    }

    private final FrameCodec.OnFrameCodecListener mOnFrameCodecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(byte[] bytes, MediaMeta mediaMeta) {
            if(bytes != null) {
                Dbug.w(TAG, "-onCompleted- bytes size=" + bytes.length + ",mediaMeta=" + mediaMeta);
                // Converted JPEG bytes are saved the same way as AVI frames, taking the next
                // thumbList entry.
                SaveVideoThumb saveThread = new SaveVideoThumb(bytes, mHandler);
                saveThreads.add(saveThread);
                saveThread.start();
            }
        }

        @Override
        public void onError(String message) {
            // A conversion error closes the stream and drops the receiver, so the next cover
            // response creates a new one.
            if (mVideoThumbnail != null) {
                Dbug.i(TAG, "mVideoThumbnail close - 003");
                mVideoThumbnail.close();
                mVideoThumbnail = null;
            }
            if (thumbList != null)
            {
                // Drops the pending video of the failed frame, so later frames still line up with
                // their videos.
                synchronized (thumbList) {
                    if (thumbList.size() > 0) thumbList.remove(0);
                }
            }

        }
    };

    /**
     * Sends an interrupt to every tracked save thread and forgets all of them.
     */
    private void cancelSaveThread(){
        if(saveThreads != null){
            for (SaveVideoThumb thread : saveThreads) {
                thread.interrupt();
            }
            saveThreads.clear();
        }
    }

    /**
     * With an SD card present, the media list for the current camera type is requested, and once
     * the camera has written it, getData fetches it. Without one, the list is cleared and shown empty.
     */
    private void requestFileMsgText() {
        if(mApplication.isSdcardExist()) {
            // Reads the camera type again for each request, so a change in the device settings is
            // picked up the next time the list is loaded.
            mCameraType = mApplication.getDeviceSettingInfo().getCameraType();
            ClientManager.getClient().tryToRequestMediaFiles(mCameraType,new SendResponse(){

                @Override
                public void onResponse(Integer code) {
                    // The list file is fetched only after the device accepts the request.
                    if(code != 1){
                        Dbug.e(TAG,"Send failed");
                    } else {
                        getData();
                    }
                }
            });
        }else{
            clearDataAndUpdate();
        }
    }
    /**
     * Empties the list in place. loadMoreData(0, 18) then meets zero entries and shows the empty
     * view; a null list leaves the view unchanged.
     */
    private void clearDataAndUpdate() {
        if (allDataList != null) {
            allDataList.clear();
        }
        loadMoreData(0, 18);
    }


    private void getData() {

        // The list file has a fixed path on the card, built into the device's HTTP URL.
        String url = HttpManager.getDeviceUrl("/storage/sd1/C/DCIM/1/vf_list.txt");

        HttpManager.downloadFile(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A failed fetch is only logged, and the current list stays as it is.
                Dbug.e("zzz", "Error:" + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Dbug.i("zzz", "onResponse code = " + response.code());
                // Only HTTP 200 is parsed; OkHttp runs this callback on its own thread, and
                // tryToParseData is called from there.
                if (response.code() == 200) { //OK
                    ResponseBody body = response.body();
                    if (body != null) {
                        // Reads the whole body and decodes it with the platform's default charset.
                        String content = new String(body.bytes());
                        Dbug.w("zzz", "content length : " + content.length());
                        if (!TextUtils.isEmpty(content)) {
                            tryToParseData(content);
                        }
                    }
                }
                // The response is closed for every status code.
                response.close();
            }
        });
    }
}
