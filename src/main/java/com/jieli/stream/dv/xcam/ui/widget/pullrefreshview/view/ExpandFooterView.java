/*
 * A concrete BaseFooterView that adds nothing, so a layout can inflate it with the inherited
 * pull-up loading.
 */
package com.jieli.stream.dv.xcam.ui.widget.pullrefreshview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jieli.stream.dv.xcam.ui.widget.pullrefreshview.layout.BaseFooterView;

/**
 * The album's footer; its hint comes from the layout.
 */
public class ExpandFooterView extends BaseFooterView {
    public ExpandFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
