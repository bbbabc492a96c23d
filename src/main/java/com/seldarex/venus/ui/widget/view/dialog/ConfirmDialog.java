/*
 * Builds a confirm dialog entirely in code: a rounded white panel holding a title, a message and
 * an end-aligned row of cancel and accept buttons, shown in a plain Dialog with no title bar. The
 * constructor does all the building, the setters only store listeners, and show displays the
 * result. Each button's click handler closes the dialog first and only then looks up which stored
 * listener to call, so listeners can be set or replaced at any point before the click.
 */
package com.seldarex.venus.ui.widget.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.util.UiUtils;

/**
 * Two-button confirm dialog with a title and a message. The buttons carry the ids
 * R.id.button_accept (确定) and R.id.button_cancel (取消); a click closes the dialog and then hands
 * the button to its listener, so one listener can tell them apart by id.
 */
public class ConfirmDialog {

    /**
     * Assigned at the end of the constructor; the button click handlers read it only when a button
     * is clicked, which is after construction, so building the buttons before this is set works.
     */
    private Dialog dialog;

    /**
     * Read at click time by the accept button's handler; null means the click only closes the
     * dialog.
     */
    private View.OnClickListener positiveListener;

    private View.OnClickListener negativeListener;

    public ConfirmDialog(Context context, String title, String message) {
        int padding = UiUtils.dpToPx(20);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(context.getResources().getColor(R.color.white));
        background.setCornerRadius(UiUtils.dpToPx(6));
        content.setBackgroundDrawable(background);

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(context.getResources().getColor(R.color.text_main));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(padding, padding, padding, 0);
        content.addView(titleView);

        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextColor(context.getResources().getColor(R.color.gray6));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setPadding(padding, padding / 2, padding, padding);
        content.addView(messageView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(padding / 2, 0, padding / 2, padding / 2);
        // Added in this order, cancel comes first and accept last in the end-aligned row.
        buttons.addView(createButton(context, R.id.button_cancel, "取消", false));
        buttons.addView(createButton(context, R.id.button_accept, "确定", true));
        content.addView(buttons);

        dialog = new Dialog(context);
        // Must be requested before setContentView, otherwise Dialog throws; it removes the default
        // title area so only the custom panel shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // Only the rounded content shows; the window itself is clear and 85% of the screen wide.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The width is computed once here, so it stays at 85% of the screen size measured at
        // construction.
        window.setLayout((int) (UiUtils.getScreenSize().width * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView createButton(Context context, int id, String text, final boolean positive) {
        int padding = UiUtils.dpToPx(12);
        TextView button = new TextView(context);
        button.setId(id);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Only the color differs between the two buttons: primary for accept, secondary text for
        // cancel.
        button.setTextColor(context.getResources().getColor(positive ? R.color.primary : R.color.text_secondary));
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The listener is looked up here rather than captured when the button is built, so
                // a setter called after construction still takes effect.
                View.OnClickListener listener = positive ? positiveListener : negativeListener;
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return button;
    }

    public void setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void show() {
        dialog.show();
    }
}
