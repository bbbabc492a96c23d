/*
 * Builds a non-focusable popup window from a layout resource and records a fixed menu size that
 * callers use to position it. getPopupWindow and the size getters return null or zero until
 * createPopup runs.
 */
package com.seldarex.venus.ui.widget.actionsheet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.util.UiUtils;

public class AddPopupMenu {
    private Activity activity;
    private PopupWindow popupWindow;
    private int menuWidth;
    private int menuHeight;
    private String tag = getClass().getSimpleName();

    public AddPopupMenu(Activity activity) {
        this.activity = activity;
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    public void createPopup(int layoutId) {
        BaseWidget baseWidget = new BaseWidget(activity, layoutId);

        popupWindow = new PopupWindow(baseWidget.getRootView(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // A background drawable, even one without a bitmap, is needed for the outside-touch
        // setting to dismiss the popup on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        popupWindow.setAnimationStyle(R.style.AnimationHome);
        popupWindow.setFocusable(false);


        // The size is fixed at 180 by 44 dp converted to pixels rather than measured from the
        // inflated layout; baseWidget is never null here, so both values are always set.
        if (baseWidget != null) {
            menuWidth = UiUtils.dpToPx(180.0F);
            menuHeight = UiUtils.dpToPx(44.0F);
        }

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }

        });
    }

    public int getMenuHeight() {
        return menuHeight;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }
}
