/*
 * Renders one of a user's comments as a list row: the commenter's name, the comment text, its like
 * count and state, and a preview of the commented feed, either its first photo or its text.
 * Tapping the preview asks UserActivity to open that feed. Tapping the like count posts a like and
 * updates both the row and the bound comment from the server's reply. The adapter reuses rows, so
 * bind rewrites every view that differs between comments.
 */
package com.seldarex.venus.ui.user;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.CommentLikeRequest;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;

import java.util.List;

/** 用户评论列表项 */
public class CommentItemHolder extends BaseWidget implements View.OnClickListener {


    private ImageView photoImage;
    private ImageView pollIcon;
    private TextView nameText;
    private TextView feedContentText;
    private TextView contentText;
    private TextView upText;

    /**
     * The comment from the latest bind. The click handlers read it, so they act on whatever the
     * row currently shows.
     */
    private ApiModels.Comment comment;
    /**
     * The constructor shown sets only baseActivity and userActivity. parentFragment is used only
     * when baseActivity is null.
     */
    private BaseFragment parentFragment;
    private BaseActivity baseActivity;
    private UserActivity userActivity;


    /**
     * The layout is inflated by the base widget, and init below looks up the row's views.
     */
    public CommentItemHolder(BaseActivity context, UserActivity activity) {
        super(context, R.layout.user_feed_comment_item);
        baseActivity = context;
        userActivity = activity;
    }

    /**
     * liked is an int flag tested through UiUtils.isTrue. The highlighted thumb drawable is used
     * when it is true, and the plain one otherwise.
     */
    private void setLikeIcon(TextView v, int liked) {
        if ((UiUtils.isTrue(liked))) {
            UiUtils.setTextDrawable(v, getHostActivity().getResources().getDrawable(R.drawable.icon_dingzan_highlight));
        } else {
            UiUtils.setTextDrawable(v, getHostActivity().getResources().getDrawable(R.drawable.icon_dingzan));
        }
    }

    /** 喜欢评论 */
    private void likeComment(String feedUid, String commentUid) {

        CommentLikeRequest request = new CommentLikeRequest();
        request.setFeed_Uid(feedUid);
        request.setComment_Uid(commentUid);
        // The like value is always 1, so every tap sends a like. The returned liked and like_c
        // decide what is shown, and are kept in the comment for the next bind.
        request.setLike(CommentLikeRequest.COMMENTSLIKES_LIKE);
        // The reply is written into the comment captured here, not into whatever comment the row
        // shows when the reply arrives.
        final ApiModels.Comment likedComment = comment;
        request.post(getHostActivity(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse baseRespense) {
                ApiModels.LikeResponse response = (ApiModels.LikeResponse) baseRespense;
                int c = response.data.like_c;
                likedComment.liked = response.data.liked;
                likedComment.like_c = c;
                setLikeIcon(upText, response.data.liked);
                // A count of 3 shows "+3", while bind shows the same count as "3". Zero clears the
                // text, and a negative count leaves the previous text as it was.
                if (c > 0) {
                    upText.setText("+" + c);
                } else if (c == 0) {
                    upText.setText("");
                }
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta responseMeta) {

            }
        }, getClass().getSimpleName());
    }

    /** 返回所属的Activity */
    private BaseActivity getHostActivity() {
        // Prefers the activity passed to the constructor, then the fragment's activity, and
        // returns null if neither is set.
        return baseActivity != null ? baseActivity : (parentFragment != null ? parentFragment.getBaseActivity() : null);
    }

    @Override
    protected void init() {
        // Views are looked up once per holder. The content block and the like count are the only
        // click targets.
        super.init();
        nameText = (TextView) findViewById(R.id.user_comments_name_txt);
        contentText = (TextView) findViewById(R.id.user_comments_content_txt);
        upText = (TextView) findViewById(R.id.user_comments_up_txt);
        photoImage = (ImageView) findViewById(R.id.user_feed_photots_img);
        feedContentText = (TextView) findViewById(R.id.user_feed_content_txt);
        pollIcon = (ImageView) findViewById(R.id.user_feed_pollicon_img);
        LinearLayout content = (LinearLayout) findViewById(R.id.user_content_lin);
        content.setOnClickListener(this);
        upText.setOnClickListener(this);
    }


    public void bind(ApiModels.Comment comment) {
        // Kept for the click handlers, which need the feed uid and comment uid of this row.
        this.comment = comment;
        nameText.setText(comment.user.nickname);
        contentText.setText(comment.content);
        if (comment.like_c > 0) {
            upText.setText(comment.like_c + "");
        } else {
            // 复用的条目需清除旧的点赞数
            upText.setText("");
        }
        // comment.feed must be non-null. Its cls, photos and content decide the icon and preview.
        if (comment.feed.cls == ApiModels.FEED_CLS_POLL)
            pollIcon.setVisibility(View.VISIBLE);
        else
            pollIcon.setVisibility(View.GONE);

        List<String> photoUrls = comment.feed.photos;
        if (photoUrls != null && photoUrls.size() > 0) {
            // Only the first photo is previewed, using the "al" suffix from ImageUrlUtils.
            String small = ImageUrlUtils.appendImageSuffix(photoUrls.get(0), "al");
            Glide.with(getHostActivity())
                    .load(small)
                    .into(photoImage);
            feedContentText.setVisibility(View.GONE);
        } else {
            // Clearing cancels any image load left from an earlier bind of this reused row, so an
            // old photo cannot land over the text preview.
            Glide.clear(photoImage);
            photoImage.setBackgroundColor(getHostActivity().getResources().getColor(R.color.face_icon_bg));
            feedContentText.setVisibility(View.VISIBLE);
            feedContentText.setText(comment.feed.content);
        }
        // Runs on every bind, so a reused row never keeps the previous comment's like icon.
        setLikeIcon(upText, comment.liked);
    }

    @Override
    public void onClick(View v) {
        // Both actions read comment.feed.uid, so a comment must have been bound before the row can
        // be tapped.
        switch (v.getId()) {
            case R.id.user_content_lin:
                userActivity.openFeed(comment.feed.uid);
                break;
            case R.id.user_comments_up_txt:
                likeComment(comment.feed.uid, comment.uid);
                break;
        }
    }
}
