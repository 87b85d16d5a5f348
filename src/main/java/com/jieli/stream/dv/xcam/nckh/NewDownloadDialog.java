/*
 * A dialog fragment that shows download progress and a cancel button. Progress can be set before
 * the view exists: it is cached and applied when onCreateView builds the view. The showing flag
 * covers the span from show() to dismissal, and callers can check it before showing the dialog
 * again.
 */
package com.jieli.stream.dv.xcam.nckh;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.jieli.stream.dv.xcam.R;

/**
 * The progress of a video download, with a cancel button.
 */
public class NewDownloadDialog extends DialogFragment {
    private ProgressBar progressBar;
    /**
     * The last progress value, kept so that a value set before onCreateView is not lost.
     */
    private int progress;
    private OnNewDownloadDialog listener;
    private boolean showing;

    public interface OnNewDownloadDialog {
        void onCancelDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        progressBar = view.findViewById(R.id.download_progress);
        progressBar.setProgress(progress);
        view.findViewById(R.id.download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only notifies the listener; the dialog does not dismiss itself here.
                if (listener != null) listener.onCancelDialog();
            }
        });
        return view;
    }

    public void updateNumberPb(int progress) {
        this.progress = progress;
        // Before the view is built progressBar is null, so only the cached value is updated.
        if (progressBar != null) progressBar.setProgress(progress);
    }

    public void setOnNewDownloadDialog(OnNewDownloadDialog listener) {
        this.listener = listener;
    }

    /** True from show() until the dialog is dismissed. */
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        showing = true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showing = false;
        super.onDismiss(dialog);
    }
}
