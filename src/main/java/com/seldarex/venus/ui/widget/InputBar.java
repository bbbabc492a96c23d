/*
 * Builds a message input bar from the input_bar layout: a text field, send buttons, a face panel
 * with a pager and page dots, a photo and camera chooser, a share area and category tabs. Taps,
 * touches and the Enter key go to one InputBarListener, and most buttons do nothing until a
 * listener is set, while the face delete button and category tabs act on their own. initView wires
 * everything in the constructor, and initFaces must run before initPoints because one dot is made
 * per face page. The parent uid, comment uid and level are only stored for callers to read back.
 */
package com.seldarex.venus.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.venus.R;

import java.util.ArrayList;
import java.util.List;

public class InputBar extends FrameLayout implements View.OnClickListener, View.OnTouchListener,
        TextView.OnEditorActionListener {

    /**
     * Receives every action of the bar; all callbacks except the photo and camera ones get the bar
     * itself, so one listener can serve several bars.
     */
    public static interface InputBarListener {
        public void onFaceClick(InputBar inputBar);

        public void onKeyboardClick(InputBar inputBar);

        public void onAddClick(InputBar inputBar);

        public void onSendClick(InputBar inputBar);

        public void onTouched(InputBar inputBar);

        public void onFaceDeleteClick(InputBar inputBar);

        public void onShareClick(InputBar inputBar);

        public void onPhotosClick();

        public void onCameraClick();
    }

    private ImageView faceButton;
    private ImageView keyboardButton;
    private ImageView addButton;
    private TextView sendButton;

    private ImageView xiaolianButton;
    private ImageView xiongmaoButton;
    private ImageView mengmengButton;
    private LinearLayout shareLayout;


    private LinearLayout inputBarLayout;
    private ViewPager facePager;
    private LinearLayout pointLayout;

    private EditText inputView;
    private LinearLayout chooseView;
    private View topLine;
    private View bottomLine;
    private TextView faceSendButton;

    private InputBarListener listener;
    private RelativeLayout faceView;
    private ArrayList<View> faces;
    private ArrayList<ImageView> pointViews;
    /**
     * Page index last reported by onPageScrolled.
     */
    private int currentFacePage = 0;
    public static int facePageSize = 8;
    /**
     * Reply context that callers set and read through the setters and getters; nothing in this
     * class reads these three fields.
     */
    private String parentUid;
    private String comment_Uid;
    private int level;

    public InputBar(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Inflated with no parent, so the layout root's own params are dropped, and the explicit
        // MATCH_PARENT by WRAP_CONTENT params below size it instead.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.input_bar, null);
        addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        topLine = contentView.findViewById(R.id.input_bar_top_line);
        bottomLine = contentView.findViewById(R.id.input_bar_bottom_line);
        faceButton = (ImageView) contentView.findViewById(R.id.input_bar_face_btn);
        faceButton.setOnClickListener(this);
        keyboardButton = (ImageView) contentView.findViewById(R.id.input_bar_keyboard_btn);
        keyboardButton.setOnClickListener(this);
        addButton = (ImageView) contentView.findViewById(R.id.input_bar_add_btn);
        addButton.setOnClickListener(this);

        inputView = (EditText) contentView.findViewById(R.id.input_bar_input_view);
        inputView.setOnEditorActionListener(this);
        inputView.setOnTouchListener(this);
        chooseView = (LinearLayout) contentView.findViewById(R.id.input_bar_cchooseview);
        faceView = (RelativeLayout) contentView.findViewById(R.id.input_bar_faceview);
        facePager = (ViewPager) contentView.findViewById(R.id.vp_faceview);
        pointLayout = (LinearLayout) contentView.findViewById(R.id.faceview_point);
        inputBarLayout = (LinearLayout) contentView.findViewById(R.id.ll_input_bar);
        // Looked up on this FrameLayout rather than on contentView, which works only because
        // contentView was added above.
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(this);

        xiaolianButton = (ImageView) contentView.findViewById(R.id.face_btn_xiaolian);
        xiongmaoButton = (ImageView) contentView.findViewById(R.id.face_btn_xiongmao);
        mengmengButton = (ImageView) contentView.findViewById(R.id.face_btn_mengmeng);
        xiaolianButton.setOnClickListener(this);
        xiongmaoButton.setOnClickListener(this);
        mengmengButton.setOnClickListener(this);


        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            // Resets every dot to face_point_h and gives face_point to the scrolled-from position,
            // so during a drag the highlight follows the leftmost visible page; pointViews must
            // already exist, and initPoints creates it before any scroll can happen.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentFacePage = position;
                for (int i = 0; i < pointViews.size(); i++) {
                    pointViews.get(i).setBackgroundResource(R.drawable.face_point_h);
                    if (i == position) {
                        pointViews.get(i).setBackgroundResource(R.drawable.face_point);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Order matters: initPoints sizes the dot row from faces, which initFaces creates; because
        // the list is empty here, no dots and no pages are shown.
        initFaces();
        initPoints();

        sendButton = (TextView) contentView.findViewById(R.id.input_bar_send_btn);
        sendButton.setOnClickListener(this);
        contentView.findViewById(R.id.chooseview_camera).setOnClickListener(this);
        contentView.findViewById(R.id.chooseview_photos).setOnClickListener(this);
        contentView.findViewById(R.id.face_del).setOnClickListener(this);
        faceSendButton = (TextView) contentView.findViewById(R.id.face_send);
        faceSendButton.setOnClickListener(this);

        // Both divider lines start hidden, and callers turn them on through the setters.
        setTopLineVisible(false);
        setBottomLineVisible(false);
    }

    /**
     * Makes one 16 by 16 pixel dot with 10 pixel side margins per face page and highlights the
     * first; for three pages, dot 0 gets face_point and dots 1 and 2 get face_point_h.
     */
    private void initPoints() {
        pointViews = new ArrayList<ImageView>();
        for (int i = 0; i < faces.size(); i++) {
            ImageView view = new ImageView(getContext());
            view.setBackgroundResource(R.drawable.face_point_h);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 10;
            params.rightMargin = 10;
            params.width = 16;
            params.height = 16;
            pointLayout.addView(view, params);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.face_point);
            }
            pointViews.add(view);
        }
    }

    /**
     * The adapter shares this same list, so views added to faces later appear only after the
     * adapter is told the data changed.
     */
    private void initFaces() {
        faces = new ArrayList<View>();
        facePager.setAdapter(new FacePagerAdapter(faces));
    }

    public void setTopLineVisible(boolean visible) {
        topLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBottomLineVisible(boolean visible) {
        bottomLine.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setShareVisible(boolean visible) {
        shareLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSendVisible(boolean visible) {
        sendButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public String getComment_Uid() {
        return comment_Uid;
    }

    public RelativeLayout getFaceView() {
        return faceView;
    }

    public EditText getInputView() {
        return inputView;
    }

    /**
     * Trimmed, so input made only of whitespace yields an empty string.
     */
    public String getInputViewStr() {
        return getInputView().getText().toString().trim();
    }

    public int getLevel() {
        return level;
    }

    public String getParent_Uid() {
        return parentUid;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the cases that need a listener are silently ignored when none is
        // set.
        switch (v.getId()) {
            case R.id.input_bar_face_btn:
                if (listener != null) {
                    listener.onFaceClick(this);
                    // Toggle the face panel once the listener has handled the keyboard
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Visibility is read when the runnable runs, not at tap time, so two
                            // taps within 300 ms toggle twice and leave the panel as it was.
                            if (faceView.getVisibility() == View.VISIBLE) {
                                setFaceViewVisible(false);
                            } else {
                                setFaceViewVisible(true);
                            }
                        }
                    }, 300L);
                }
                break;
            case R.id.input_bar_keyboard_btn:
                if (listener != null) {
                    // Focus goes to the field before the listener is told, so the listener can
                    // show the keyboard for that field.
                    getInputView().requestFocus();
                    listener.onKeyboardClick(this);
                }
                break;
            case R.id.input_bar_add_btn:
                if (listener != null) {
                    listener.onAddClick(this);
                }
                break;
            // The bar's send button and the face panel's send button both report the same
            // onSendClick.
            case R.id.input_bar_send_btn:
            case R.id.face_send:
                if (listener != null) {
                    listener.onSendClick(this);
                }
                break;
            case R.id.ll_share:
                if (listener != null) {
                    listener.onShareClick(this);
                }
                break;
            case R.id.chooseview_photos:
                if (listener != null) {
                    listener.onPhotosClick();
                }
                break;
            case R.id.chooseview_camera:
                if (listener != null) {
                    listener.onCameraClick();
                }
                break;
            case R.id.face_del:
                String text = getInputView().getText().toString();
                if (text.length() > 0) {
                    // getSelectionStart is -1 when there is no cursor and 0 at the start of the
                    // text; the cursor > 0 check skips both, and with a selection only the
                    // character before its start is removed.
                    int cursor = getInputView().getSelectionStart();
                    if (cursor > 0) {
                        String charBeforeCursor = text.substring(cursor - 1, cursor);
                        if ("]".equals(charBeforeCursor)) {
                            String textBeforeCursor = text.substring(0, cursor);
                            // Finds the nearest [ anywhere before the cursor; for hi[smile] with
                            // the cursor at 9, wordIndex is 2 and delete(2, 9) leaves hi, while a
                            // ] with no [ before it falls through to a single-character delete.
                            int wordIndex = textBeforeCursor.lastIndexOf("[");
                            if (wordIndex >= 0) {
                                // Delete the whole [face] token at once
                                getInputView().getText().delete(wordIndex, cursor);
                                // This break leaves the whole switch, so onFaceDeleteClick is not
                                // called when a whole token is removed.
                                break;
                            }
                        }
                        getInputView().getText().delete(cursor - 1,
                                cursor);
                    }
                }

                // Reached after a single-character delete, or when nothing was deleted because the
                // text was empty or the cursor was at 0.
                if (listener != null) {
                    listener.onFaceDeleteClick(this);
                }
                break;
            // The three category tabs only move the face_icon_bg highlight to the tapped tab and
            // give the others face_icon_bg_h; the pager content is not changed here.
            case R.id.face_btn_mengmeng:
                xiongmaoButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg_h));
                xiaolianButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg_h));
                mengmengButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg));
                break;
            case R.id.face_btn_xiongmao:
                xiongmaoButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg));
                xiaolianButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg_h));
                mengmengButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg_h));
                break;
            case R.id.face_btn_xiaolian:
                xiongmaoButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg_h));
                xiaolianButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg));
                mengmengButton.setBackgroundColor(getResources().getColor(R.color.face_icon_bg_h));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Soft keyboard action buttons usually call this with a null event, and returning false
        // leaves their default handling in place.
        if (event == null) {
            return false;
        }
        // A hardware Enter key-down triggers a send and returns true even when there is no
        // listener; any other event, including the matching key-up, returns false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onSendClick(this);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the EditText still handle the touch, so the cursor moves and the
        // keyboard opens as usual; the listener hears only the finger lifting.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onTouched(this);
            }
        }
        return false;
    }

    public void setAddBtnVisible(boolean visible) {
        addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the label of the face panel's send button. setSendText sets the main send button's
     * label.
     */
    public void setFaceSendText(String s) {
        faceSendButton.setText(s);
    }

    public void setChooseViewVisible(boolean visible) {
        chooseView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setComment_Uid(String comment_Uid) {
        this.comment_Uid = comment_Uid;
    }

    public void setFaceBtnVisible(boolean visible) {
        faceButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFaceViewVisible(boolean visible) {
        faceView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setInputBarListener(InputBarListener l) {
        listener = l;
    }

    /**
     * Acts on the EditText passed in, which need not be this bar's input field.
     */
    public void setInputViewFocusable(EditText content) {
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
    }

    public void setKeyBoardBtnVisible(boolean visible) {
        keyboardButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setParent_Uid(String parent_Uid) {
        this.parentUid = parent_Uid;
    }

    public void setSendText(String s) {
        sendButton.setText(s);
    }

    /**
     * Pages are the views in the face list themselves, added and removed by index, so
     * isViewFromObject is a plain identity check.
     */
    class FacePagerAdapter extends PagerAdapter {
        /**
         * Holds the same list as InputBar.faces; getCount reads this field, while instantiateItem
         * and destroyItem read the outer one.
         */
        private List<View> faces;

        public FacePagerAdapter(List<View> faces) {
            this.faces = faces;
        }

        /**
         * The default returns POSITION_UNCHANGED, so existing pages are not rebuilt on
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(InputBar.this.faces.get(position));
            return InputBar.this.faces.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(InputBar.this.faces.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return faces.size();
        }

    }
}
