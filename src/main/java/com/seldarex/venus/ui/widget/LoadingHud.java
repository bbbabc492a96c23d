/*
 * Each constructor leaves one view in the field: the first builds an overlay that the owner must
 * add through getView, and the second adopts a view already in a layout. show and hide only switch
 * that view between VISIBLE and GONE.
 */
package com.seldarex.venus.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.seldarex.venus.R;
import com.seldarex.venus.util.UiUtils;

/**
 * Loading overlay: a spinner in the middle of a view that swallows touches while it shows. It is
 * not a View itself; the owner adds getView() over its content. Starts hidden.
 */
public class LoadingHud {

    private View view;

    /**
     * Builds a full-size overlay with a centred spinner on a dark rounded box.
     */
    public LoadingHud(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        // Clickable so taps on the content underneath are blocked while loading.
        overlay.setClickable(true);

        // The padding makes the dark box 32dp wider and taller than the spinner.
        int padding = UiUtils.dpToPx(16);
        FrameLayout box = new FrameLayout(context);
        GradientDrawable boxBackground = new GradientDrawable();
        boxBackground.setColor(context.getResources().getColor(R.color.translucent_black));
        boxBackground.setCornerRadius(UiUtils.dpToPx(8));
        box.setBackgroundDrawable(boxBackground);
        box.setPadding(padding, padding, padding, padding);
        box.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        overlay.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view = overlay;
        // Hidden from the start, so adding getView() to a layout shows nothing until show() is
        // called.
        hide();
    }

    /**
     * Wraps an overlay that is already part of a layout; only its visibility is driven from here.
     */
    public LoadingHud(View existing) {
        // Unlike the other constructor, this does not hide the view; it keeps whatever visibility
        // the layout gave it.
        view = existing;
    }

    public View getView() {
        return view;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden overlay takes neither space nor touches.
        view.setVisibility(View.GONE);
    }
}
