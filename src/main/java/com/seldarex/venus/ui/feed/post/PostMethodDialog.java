/*
 * Full-screen dialog that offers four ways to start a post and reports the choice through
 * PostMethodListener. The constructor calls setupWindow, which sizes the window to the screen and
 * then binds the views, so the option views are wired and their fade-ins attached before the
 * dialog is shown. Tapping an option calls the matching listener method and then dismisses.
 * Touching the close area or outside the dialog only dismisses.
 */
package com.seldarex.venus.ui.feed.post;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.widget.actionsheet.BaseDialog;
import com.seldarex.venus.util.UiUtils;

/**
 * Description:发表方式
 *
 */
public class PostMethodDialog extends BaseDialog implements View.OnClickListener
{
    private Activity activity;

    /**
     * Must be set through setListener before any option is tapped, because onClick calls it
     * directly.
     */
    private PostMethodListener listener;

    public PostMethodDialog(Activity activity)
    {
        super(activity, R.layout.dialog_post_theway, R.style.AlertDialogStyle);
        this.activity = activity;
        setupWindow();
    }

    //淡入显示
    private void fadeIn(View view, long duration) {
        // All four views begin fading together and finish after 500, 800, 1300 and 1800 ms, once
        // the view is next drawn.
        AlphaAnimation viewAnim = new AlphaAnimation(0,1);
        viewAnim.setDuration(duration);
        view.setAnimation(viewAnim);
    }

    private void bindViews()
    {
        // Any touch event on the close area dismisses, starting with the first press rather than a
        // completed tap; returning false leaves the event unconsumed.
        findViewById(R.id.selease_close_relatlat).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                dismiss();
                return false;
            }
        });
        View paizhaoView = findViewById(R.id.selease_fabu_paizhao);
        View xiangceView = findViewById(R.id.selease_fabu_xiangce);
        View wenziView = findViewById(R.id.selease_fabu_wenzi);
        View toupiaoView = findViewById(R.id.selease_fabu_toupiao);

        fadeIn(paizhaoView,500);
        fadeIn(wenziView,800);
        fadeIn(toupiaoView,1300);
        fadeIn(xiangceView,1800);


        // All four option views share this dialog as listener, and onClick tells them apart by
        // view id.
        paizhaoView.setOnClickListener(this);
        xiangceView.setOnClickListener(this);
        wenziView.setOnClickListener(this);
        toupiaoView.setOnClickListener(this);

    }

    @Override
    public void setupWindow()
    {
        // Runs from the constructor, so the window is sized and the views are bound as soon as the
        // dialog object exists.
        Window dialogWindow = getWindow();

        // A touch outside the content cancels the dialog.
        setCanceledOnTouchOutside(true);

        // The attributes below then replace MATCH_PARENT with the screen size in pixels.
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialogWindow.setGravity(Gravity.CENTER);

        // The screen size from UiUtils becomes the window size, e.g. 1080 by 1920 pixels on such a
        // screen.
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // 窗口大小设为屏幕大小
        p.height = UiUtils.getScreenSize().height;
        p.width = UiUtils.getScreenSize().width;
        dialogWindow.setAttributes(p);

        bindViews();
    }

    public void setListener(PostMethodListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.selease_fabu_paizhao: {
                listener.onCamera();
                break;
            }
            case R.id.selease_fabu_xiangce: {
                listener.onGallery();
                break;
            }
            case R.id.selease_fabu_wenzi:{
                listener.onText();
                break;
            }
            case R.id.selease_fabu_toupiao:{
                listener.onVote();
                break;
            }
            default:
                break;
        }
        // Dismissal follows every click this listener receives, including ids matched by no case
        // above.
        dismiss();
    }


    public interface PostMethodListener
    {
        void onText();
        void onVote();
        void onCamera();
        void onGallery();
    }
}
