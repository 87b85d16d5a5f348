package com.jieli.stream.dv.xcam.ui.fragment.browse;

import com.jieli.stream.dv.xcam.ui.base.BaseFragment;

/**
 * The parent of the album's pages.
 */
public class BrowseFileFragment extends BaseFragment {
}
