/*
 * Shows one comment or reply row in a feed's comment list and lets the user like it or open the
 * author's profile. The constructor converts the fixed dp sizes to pixels once. init, a BaseWidget
 * hook, finds the child views and makes this object their click listener. bind then fills the row
 * from a FeedItemTag, sizing the avatar and name by nesting level. A tap on the like text goes
 * through onClick to sendLike, whose server reply updates both the shown row and the bound
 * Comment, so the next bind of that comment shows the same state.
 */
package com.seldarex.venus.ui.feed;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels.BaseResponse;
import com.seldarex.venus.api.request.ApiModels.Comment;
import com.seldarex.venus.api.request.ApiModels.Feed;
import com.seldarex.venus.api.request.ApiModels.LikeResponse;
import com.seldarex.venus.api.request.ApiModels.ResponseMeta;
import com.seldarex.venus.api.request.CommentLikeRequest;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.ui.user.UserActivity;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.PortraitView;
import com.seldarex.venus.util.SpanUtils;
import com.seldarex.venus.util.UiUtils;

/**
 * 评论列表中的一条评论或回复
 * 
 */
public class FeedCommentItem extends BaseWidget implements View.OnClickListener {

    /**
     * Fallback source of the activity for getActivityContext, consulted only when activity is
     * null.
     */
    private BaseFragment contextProvider;
    private BaseActivity activity;

    private FeedsDetailActivity detailActivity;

    /**
     * The feed whose uid is sent with every like request from this row.
     */
    private Feed feed;
    private FeedItemTag item;
    /**
     * Set by bind and read by onClick and sendLike, so a click acts on whatever comment was bound
     * last.
     */
    private Comment comment;

    private LinearLayout indentLayout;
    private LinearLayout contentLayout;
    private PortraitView avatarView;
    private TextView nameText;
    private TextView contentText;
    private TextView likeText;

    /**
     * Avatar edge lengths in pixels for levels 1, 2 and 3, converted from 30, 25 and 20 dp.
     */
    private int avatarSizeLarge;
    private int avatarSizeMedium;
    private int avatarSizeSmall;

    // 缩进步长
    private int indentStep;

    public FeedCommentItem(BaseActivity activity, FeedsDetailActivity container, Feed feed) {
        super(activity, R.layout.feed_comments_item);

        this.activity = activity;
        this.detailActivity = container;
        this.feed = feed;
        // applyDimension scales dp by screen density and the cast drops the fraction: at density
        // 1.5, 10dp gives 15px and 25dp gives 37.5, stored as 37.
        indentStep = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivityContext().getResources().getDisplayMetrics());
        avatarSizeLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getActivityContext().getResources().getDisplayMetrics());
        avatarSizeMedium = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getActivityContext().getResources().getDisplayMetrics());
        avatarSizeSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getActivityContext().getResources().getDisplayMetrics());
    }

    // 发送点赞
    private void sendLike(String feedId, String commentId) {
        // Every tap sends like=1. The icon and the count are then taken from the server's reply
        // rather than flipped locally, and kept in the comment so a later bind shows them; a
        // failed request leaves both unchanged.
        final Comment likedComment = comment;
        // The comment is captured before the request, so the reply is written into the comment
        // that was tapped even if bind assigns a new one meanwhile.
        CommentLikeRequest request = new CommentLikeRequest();
        request.setFeed_Uid(feedId);
        request.setComment_Uid(commentId);
        request.setLike(CommentLikeRequest.COMMENTSLIKES_LIKE);
        request.post(getActivityContext(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                // The reply is cast to LikeResponse; data.liked drives the icon and data.like_c
                // the number.
                LikeResponse like = (LikeResponse) response;
                int likeCount = like.data.like_c;
                likedComment.liked = like.data.liked;
                likedComment.like_c = likeCount;

                updateLikeState(like.data.liked);

                // 改变按钮数字
                if (likeCount > 0) {
                    // Only a positive count shows a number here; zero clears the text and a
                    // negative count leaves the previous text in place.
                    likeText.setText(likeCount + "");
                } else if (likeCount == 0) {
                    likeText.setText("");
                }
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ResponseMeta error) {}

        }, getLogTag());

    }

    private String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * Chooses the highlighted or plain like icon by passing the int flag to UiUtils.isTrue, then
     * attaches it to likeText; called from bind and after each like reply.
     */
    private void updateLikeState(int liked) {
        if (UiUtils.isTrue(liked)) {
            Drawable img = getContext().getResources().getDrawable(R.drawable.icon_dingzan_highlight);
            UiUtils.setTextDrawable(likeText, img);
        } else {
            Drawable img = getContext().getResources().getDrawable(R.drawable.icon_dingzan);
            UiUtils.setTextDrawable(likeText, img);
        }
    }

    /**
     * Returns the constructor's activity, else the fragment's activity, else null; its callers
     * here use the result directly, so one of the two must be set before bind or a like.
     */
    private BaseActivity getActivityContext() {
        return activity != null ? activity : contextProvider != null ? contextProvider.getBaseActivity() : null;
    }

    @Override
    protected void init() {
        super.init();
        // The casts require these ids in feed_comments_item to be a LinearLayout, PortraitView or
        // TextView as written.
        indentLayout = (LinearLayout) findViewById(R.id.feed_indentionbase_lin);
        contentLayout = (LinearLayout) findViewById(R.id.feed_content_lin);
        avatarView = (PortraitView) findViewById(R.id.comments_photo_view);
        nameText = (TextView) findViewById(R.id.comments_name_txt);
        contentText = (TextView) findViewById(R.id.comments_content_txt);
        likeText = (TextView) findViewById(R.id.comments_up_txt);

        // Only the like text and the avatar route to onClick, which tells them apart by view id.
        likeText.setOnClickListener(this);
        avatarView.setOnClickListener(this);
    }

    // 设置数据
    public void bind(FeedItemTag item, final int position) {
        this.item = item;
        // item.getLevel() is used as the nesting level. Indent is one step per level below the
        // first, so level 1 gets 0 and level 3 gets 2 × 10dp. Levels outside 1 to 3 change no
        // avatar or name size, so they keep whatever the previous bind set.
        comment = item.getComment();

        // 层级
        int level = item.getLevel();

        // 设置缩进
        indentLayout.setPadding(indentStep * (level - 1), indentLayout.getPaddingTop(), indentLayout.getPaddingRight(), indentLayout.getPaddingBottom());

        // 设置大小
        if (level == 1) {
            // 1楼大一些
            ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
            // The existing layout params are edited and set back, which resizes the avatar in
            // place for the new level.
            layoutParams.height = avatarSizeLarge;
            layoutParams.width = avatarSizeLarge;
            avatarView.setLayoutParams(layoutParams);
            // A bare number passed to setTextSize is in sp, so names go from 15 sp at level 1 to
            // 13 sp at level 3.
            nameText.setTextSize(15);
        } else if (level == 2) {
            // 第2层中
            ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
            layoutParams.height = avatarSizeMedium;
            layoutParams.width = avatarSizeMedium;
            avatarView.setLayoutParams(layoutParams);
            nameText.setTextSize(14);
        } else if (level == 3) {
            ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
            layoutParams.height = avatarSizeSmall;
            layoutParams.width = avatarSizeSmall;
            avatarView.setLayoutParams(layoutParams);
            nameText.setTextSize(13);
        }

        // The plain name is set on every bind before level 3 may replace it, so a recycled row
        // never keeps an earlier reply's highlighted name.
        avatarView.setAvatar(comment.user);
        nameText.setText(comment.user.nickname);

        // 3层处理
        if (level == 3) {
            // Only when the reply has a target with a nickname does the name become the author and
            // target names, highlighted by SpanUtils in the agreement2 color.
            if (comment.at != null && comment.at.nickname != null) {
                nameText.setText(SpanUtils.buildHighlightText(comment.user.nickname, comment.at.nickname,
                        getActivityContext().getResources().getColor(R.color.agreement2)));
            }
        }

        contentText.setText(comment.content);

        // Counts of zero or less show no number; rows are recycled, so the text is always set.
        if (comment.like_c > 0) {
            // Example: like_c of 12 is shown as " 12 ", with one space on each side.
            likeText.setText(" " + comment.like_c + " ");
        } else {
            likeText.setText("");
        }

        likeText.setTag(position);
        // The icon is set on every bind, so a recycled row drops the previous comment's like
        // state.
        updateLikeState(comment.liked);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The profile is opened with the constructor's activity field, not with
            // getActivityContext.
            case R.id.comments_photo_view: {
                // 到用户界面
                UserActivity.start(activity, comment.user.uid);
                break;
            }
            case R.id.comments_up_txt:
                // The feed uid and the comment uid together identify which comment gets the like.
                sendLike(feed.uid, comment.uid);
                break;
            default:
                break;
        }
    }
}
