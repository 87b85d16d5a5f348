/*
 * A dialog fragment with a text and a cancel button. Text set before the view exists is cached and
 * applied in onCreateView, and updateNotifyContent also changes a view that is already shown. The
 * showing flag covers the span from show() to dismissal.
 */
package com.jieli.stream.dv.xcam.ui.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jieli.stream.dv.xcam.R;

/**
 * A text with a cancel button, shown while an operation runs.
 */
public class WaitingDialog extends DialogFragment {
    /**
     * The cached text, so that setNotifyContent works before the view is created.
     */
    private String content;
    private TextView contentView;
    private OnWaitingDialog listener;
    private boolean showing;

    public interface OnWaitingDialog {
        void onCancelDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_waiting, container, false);
        contentView = view.findViewById(R.id.waiting_content);
        contentView.setText(content);
        view.findViewById(R.id.waiting_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only notifies the listener; dismissing is left to the listener.
                if (listener != null) listener.onCancelDialog();
            }
        });
        return view;
    }

    public void setNotifyContent(String content) {
        this.content = content;
    }

    public void updateNotifyContent(String content) {
        this.content = content;
        // Before onCreateView the view is null, so only the cached text changes.
        if (contentView != null) contentView.setText(content);
    }

    public void setOnWaitingDialog(OnWaitingDialog listener) {
        this.listener = listener;
    }

    /** True from show() until the dialog is dismissed. */
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Set before super.show, so the flag reads true even before the dialog view is built.
        showing = true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showing = false;
        super.onDismiss(dialog);
    }
}
