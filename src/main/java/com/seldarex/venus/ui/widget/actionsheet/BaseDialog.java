/*
 * Dialog with a given theme and content layout that, once setupWindow is called, spans the full
 * width at the bottom of the screen, uses the action-sheet animation and is cancelled by an
 * outside touch.
 */
package com.seldarex.venus.ui.widget.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import com.seldarex.venus.R;

public class BaseDialog extends Dialog {

  private int gravity = Gravity.BOTTOM;
  private int windowAnimations = R.style.ActionSheetDialogAnimation;

  public BaseDialog(Context context, int layoutId, int themeResId) {
    super(context, themeResId);
    setContentView(layoutId);
  }


  /**
   * Call this after construction; gravity and animation are read through getters, so a subclass
   * can override them.
   */
  public void setupWindow() {
    setCanceledOnTouchOutside(true);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    getWindow().setGravity(getGravity());
    getWindow().setWindowAnimations(getWindowAnimations());
  }

  public int getGravity() {
    return gravity;
  }


  public int getWindowAnimations() {
    return windowAnimations;
  }

  @Override
  public void dismiss() {
    super.dismiss();
  }

  @Override
  public void show() {
    super.show();
  }

}
