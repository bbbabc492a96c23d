/*
 * Shared base for the app's fragments. onCreateView inflates a frame once, places the subclass's
 * createContentView result in it and keeps that frame for later view recreations.
 * onActivityCreated then lays a loading overlay over it a single time. Loading calls do nothing
 * until the overlay exists, and logout does nothing when the host is not a BaseActivity. Lifecycle
 * callbacks log under the tag "Fragment Life" when the debugLog constant is turned on.
 */
package com.seldarex.venus.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.widget.LoadingHud;
import com.seldarex.venus.util.ImagePicker;
import com.seldarex.venus.util.UiUtils;

import java.util.List;

public class BaseFragment extends Fragment implements ImagePicker.OnImagesSelectedListener {
    /**
     * Constant false, so every lifecycle log below is skipped.
     */
    private static final Boolean debugLog = false;

    /**
     * Null until onActivityCreated finds a root layout; show and hide check for that.
     */
    private LoadingHud hud;
    /**
     * Kept across onDestroyView, so a later onCreateView returns the same frame with its content
     * and overlay.
     */
    protected FrameLayout rootLayout;

    /**
     * Hook for subclasses; returning null leaves the frame holding only the overlay.
     */
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Null when the fragment is detached or its host is another kind of activity.
     */
    public BaseActivity getBaseActivity() {
        if (getActivity() instanceof BaseActivity) {
            return (BaseActivity) getActivity();
        }
        return null;
    }

    @Override
    public void onImagesReady(ImagePicker imagePicker, List<String> paths, List<Bitmap> bitmaps, int requestFrom) {}

    public void logout() {
        if (getBaseActivity() != null) {
            getBaseActivity().logout();
        }
    }

    public void showLoading() {
        // Does nothing before onActivityCreated has built the overlay.
        if (hud != null) {
            hud.show();
        }
    }

    public void hideLoading() {
        if (hud != null) {
            hud.hide();
        }
    }

    public String getPageName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onActivityCreated()");
        }

        // The overlay is added after the content, so it draws on top of it. The kept root gets it
        // once; a recreated view reuses it.
        if (rootLayout != null && hud == null) {
            hud = new LoadingHud(getActivity());
            rootLayout.addView(hud.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onAttach()");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onCreate()");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onCreateView()");
        }

        // Only the first call inflates and asks for content; later calls skip createContentView,
        // so a subclass cannot count on it running each time a view is made.
        if (rootLayout == null) {
            // Inflated with attachToRoot false, since the fragment manager attaches the returned
            // view itself.
            rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_empty, container, false);

            View contentView = createContentView(inflater, savedInstanceState);

            if (contentView != null) {
                rootLayout.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }

        return rootLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onDestroy()");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onDestroyView()");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onDetach()");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onPause()");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onResume()");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onStart()");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onStop()");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (debugLog) {
            UiUtils.log("Fragment Life", getPageName() + " onViewCreated()");
        }
    }
}
