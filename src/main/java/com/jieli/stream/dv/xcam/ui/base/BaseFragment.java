/*
 * Gives subclasses a log tag made from the concrete class name and the shared application, both
 * read at construction.
 */
package com.jieli.stream.dv.xcam.ui.base;

import android.app.Fragment;

import com.jieli.stream.dv.xcam.MainApplication;

public class BaseFragment extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    protected final MainApplication mApplication = MainApplication.getApplication();
}
