/*
 * Handles touches itself. ACTION_DOWN records the y position, and a later move drives the load
 * request. The loading flag blocks repeats until stopLoad clears it.
 */
package com.jieli.stream.dv.xcam.ui.widget.pullrefreshview.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A footer under a list: a pull-up on it asks its listener to load more, once until stopLoad().
 */
public abstract class BaseFooterView extends LinearLayout {
    private OnLoadListener onLoadListener;
    private boolean loading;
    private float downY;

    public interface OnLoadListener {
        void onLoad(BaseFooterView baseFooterView);
    }

    public BaseFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void stopLoad() {
        loading = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !loading && onLoadListener != null
                && downY - event.getY() > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            // Reached when the finger has moved up past the touch slop and no load is pending.
            // With a slop of 16 px, a down at y 300 and a move to 280 gives 20, which loads.
            loading = true;
            onLoadListener.onLoad(this);
        }
        // Consuming every event, including ACTION_DOWN, keeps the move events coming to this view.
        return true;
    }
}
