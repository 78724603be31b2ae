/*
 * Keeps one video web view alive while its screen is rebuilt. newInstance stores the view in a
 * plain field and calls setRetainInstance(true), so the fragment object, and the field with it,
 * survives a configuration change. The recreated screen then gets the same view back through
 * getVideoView.
 */
package com.velneza.sdk.view;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

/**
 * Keeps the video view across the recreation of its screen.
 */
public class VideoAdFragment extends Fragment {

    private VelneZaVideoWebView mVideoView;

    public static VideoAdFragment newInstance(VelneZaVideoWebView view) {
        VideoAdFragment fragment = new VideoAdFragment();
        fragment.mVideoView = view;
        fragment.setRetainInstance(true);
        return fragment;
    }

    public VelneZaVideoWebView getVideoView() {
        return mVideoView;
    }

    /**
     * Takes the view out of the old screen's layout, so the recreated screen can add it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mVideoView.getParent() != null) {
            ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
        }
    }
}
