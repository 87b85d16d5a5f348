/*
 * Hosts the album page and drives it by broadcast. Each button sends an operation code in a
 * browse-file-operation broadcast, and a receiver listens for the page's state-change and
 * selection-count broadcasts to update the buttons and the counter. Edit mode starts only when the
 * page reports it, while select-all flips locally at once. The receiver lives from onCreate to
 * onDestroy, and the page fragment is added on first creation only.
 */
package com.jieli.stream.dv.xcam.nckh;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jieli.stream.dv.xcam.R;
import com.jieli.stream.dv.xcam.ui.dialog.WaitingDialog;

/**
 * Hosts the album page. Its buttons give the page its operations; it follows the page's edit mode,
 * select-all state and selection count.
 */
public class AlbumActivity extends Activity {
    private Button editButton;
    private Button selectAllButton;
    private TextView selectedNum;
    private WaitingDialog waitingDialog;
    private boolean editMode;
    private boolean selectAll;

    /**
     * Select-files broadcasts update the counter. Every other action received is a state change:
     * state_type 1 means edit mode, and any other value means select-all.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jieli.dv.xcam_select_files".equals(intent.getAction())) {
                selectedNum.setText(getString(R.string.selected_num, intent.getIntExtra("select_files_num", 0)));
            } else if (intent.getIntExtra("state_type", 0) == 1) {
                onEditModeChange(intent.getBooleanExtra("select_state", false));
            } else {
                setSelectAll(intent.getBooleanExtra("select_state", false));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        editButton = findViewById(R.id.album_edit);
        selectAllButton = findViewById(R.id.album_select_all);
        selectedNum = findViewById(R.id.album_selected_num);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the button cancels. Otherwise it sends 161 and leaves editMode
                // unchanged until the page's state broadcast comes back.
                if (editMode) {
                    onEditModeChange(false);
                } else {
                    sendOperation(161);
                }
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local state flips first, so the code sent matches the new state: selecting
                // all sends 165 and clearing sends 166.
                setSelectAll(!selectAll);
                sendOperation(selectAll ? 165 : 166);
            }
        });
        sendOperationOnClick(R.id.album_download, 163);
        sendOperationOnClick(R.id.album_delete, 164);
        sendOperationOnClick(R.id.album_share, 167);
        IntentFilter filter = new IntentFilter("com.jieli.dv.xcam_select_state_change");
        filter.addAction("com.jieli.dv.xcam_select_files");
        registerReceiver(receiver, filter);
        // On recreation the fragment manager restores the page itself, so adding it again would
        // stack a second page.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.album_container, new NewLocalPhotoFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; a receiver left registered would leak this
        // activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public Fragment currentFragment() {
        return getFragmentManager().findFragmentById(R.id.album_container);
    }

    /** The album has one page. */
    public int getBeforePosition() {
        return 0;
    }

    public void showWaitingDialog() {
        // Only one waiting dialog exists at a time, so a second call while one is held does
        // nothing.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog();
            waitingDialog.setCancelable(false);
            waitingDialog.setNotifyContent(getString(R.string.waiting));
            waitingDialog.show(getFragmentManager(), "album_wait_dialog");
        }
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            // Cleared so the next showWaitingDialog builds a fresh dialog.
            waitingDialog = null;
        }
    }

    /** Leaving edit mode cancels it on the page, which also closes the page's dialogs. */
    private void onEditModeChange(boolean on) {
        editMode = on;
        editButton.setText(on ? R.string.cancel : R.string.edit);
        // Only the off transition is forwarded, as 162; turning edit mode on sends nothing back.
        if (!on) sendOperation(162);
    }

    private void setSelectAll(boolean all) {
        selectAll = all;
        selectAllButton.setText(all ? R.string.deselect_all : R.string.select_all);
    }

    private void sendOperationOnClick(int buttonId, final int op) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOperation(op);
            }
        });
    }

    private void sendOperation(int op) {
        Intent intent = new Intent("com.jieli.dv.xcam_browse_file_operation");
        intent.putExtra("browse_operation", op);
        sendBroadcast(intent);
    }
}
