/*
 * Builder gathers the texts, the cancelable flag and the listener, and show() packs all but the
 * listener into the fragment arguments before showing the sheet. onCreateDialog reads those
 * arguments back, builds the content with createContentView and pins the window to the bottom edge
 * at full width. Item buttons dismiss and report their index. The cancel button, an outside touch
 * or back go through onCancel, which sets the cancelled flag that onDismiss then passes to the
 * listener.
 */
package com.seldarex.venus.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;

/**
 * Sheet at the bottom of the screen with one button per item and a cancel button below them,
 * shown through a FragmentManager. Built with builder(context, fragmentManager). Not the report
 * dialogs of ui.widget.actionsheet.ActionSheet.
 */
public class ActionSheet extends DialogFragment {

    /**
     * Used as the fragment tag when the sheet is shown.
     */
    private static final String TAG = ActionSheet.class.getSimpleName();
    private static final String ARG_CANCEL_TEXT = "cancel_text";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CANCELABLE = "cancelable";

    public interface ActionSheetListener {
        /**
         * index is 0-based, in the order the items were given to setItems.
         */
        void onItemClick(ActionSheet sheet, int index);

        /**
         * isCancel is true when the sheet went away through the cancel button, a touch outside or
         * back, and false after an item click.
         */
        void onDismiss(ActionSheet sheet, boolean isCancel);
    }

    private ActionSheetListener listener;
    /**
     * Set only by onCancel, which a dialog cancel runs before onDismiss, so onDismiss can tell a
     * cancel from an item click; it stays false after an item click.
     */
    private boolean cancelled = false;

    public static Builder builder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createContentView(args));
        // Only outside touches follow the builder flag; this line does not change how the back key
        // behaves.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE));
        // Full width at the bottom edge, sliding in and out like the other bottom dialogs
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
        return dialog;
    }

    /**
     * The item buttons are stacked with 1px lines between them; the cancel button sits 8dp below.
     */
    private View createContentView(Bundle args) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getResources().getColor(R.color.background));

        // A null array, when setItems was never called, gives a sheet with just the cancel button.
        String[] items = args.getStringArray(ARG_ITEMS);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Lines go only between items, so three items get two 1px lines.
                if (i > 0) {
                    View line = new View(getActivity());
                    line.setBackgroundColor(getResources().getColor(R.color.view_stroke));
                    root.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                }
                final int index = i;
                TextView itemButton = createButton(items[i]);
                itemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dismiss() does not pass through onCancel, so the onDismiss that follows
                        // reports isCancel false.
                        dismiss();
                        // A sheet rebuilt by the system has no listener, so its clicks only close
                        // it.
                        if (listener != null) {
                            listener.onItemClick(ActionSheet.this, index);
                        }
                    }
                });
                root.addView(itemButton);
            }
        }

        TextView cancelButton = createButton(args.getString(ARG_CANCEL_TEXT));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() goes through onCancel, so the dismissal is reported as a cancel
                getDialog().cancel();
            }
        });
        // createButton already set LinearLayout params on the button, so the cast holds and the
        // margin set on that object applies when the button is added.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
        params.topMargin = dpToPx(8);
        root.addView(cancelButton);
        return root;
    }

    private TextView createButton(String text) {
        TextView button = new TextView(getActivity());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(getResources().getColor(R.color.text_main));
        button.setBackgroundColor(getResources().getColor(R.color.white));
        button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)));
        return button;
    }

    /**
     * Truncates toward zero: 48dp at a density of 1.33 is 63.84, giving 63px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Must be set here, before the dialog goes on to dismiss, or onDismiss would report every
        // cancel as an item click.
        cancelled = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every way the sheet closes, after onCancel when there was one, so the flag
        // already names the cause.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this, cancelled);
        }
    }

    public static class Builder {

        private final Context context;
        private final FragmentManager fragmentManager;
        private String cancelText;
        private String[] items;
        private boolean cancelable = false;
        private ActionSheetListener listener;

        private Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setItems(String... items) {
            this.items = items;
            return this;
        }

        /**
         * Whether a touch outside the sheet cancels it. Off unless set.
         */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The texts and the flag travel in the fragment arguments, so a sheet the system rebuilds
         * still shows them; the listener does not survive that.
         */
        public ActionSheet show() {
            Bundle args = new Bundle();
            // A null cancel text falls back to the app's cancel string; items may stay null.
            args.putString(ARG_CANCEL_TEXT, cancelText != null ? cancelText : context.getString(R.string.cancel));
            args.putStringArray(ARG_ITEMS, items);
            args.putBoolean(ARG_CANCELABLE, cancelable);
            ActionSheet sheet = new ActionSheet();
            sheet.setArguments(args);
            sheet.listener = listener;
            // The returned sheet lets the caller dismiss it later through DialogFragment's own
            // methods.
            sheet.show(fragmentManager, TAG);
            return sheet;
        }
    }
}
