/*
 * Shows a user's profile page, either the signed-in user's own or someone else's, as a
 * pull-to-load list of that user's comments under a header of profile details and latest feeds.
 * onLoadData reads the uid from the intent, compares it with the session tag to set isSelf,
 * requests the profile and the first comment page, and sets up the adapter. The profile reply
 * builds the header. Comment pages fill the adapter through setRefreshing, which keeps one request
 * object between pages to carry the offset. On the own profile, tapping the background picks,
 * uploads and saves a new image; tapping a feed or a comment fetches that feed and opens its
 * detail screen.
 */
package com.seldarex.venus.ui.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedListRequest;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.api.request.SelfUserUpdateRequest;
import com.seldarex.venus.api.request.UserCommentsRequest;
import com.seldarex.venus.api.request.UserRequest;
import com.seldarex.venus.upload.ImageUploader;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseListActivity;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.feed.FeedsGridActivity;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.PortraitView;
import com.seldarex.venus.ui.widget.xlistview.FeedListAdapter;
import com.seldarex.venus.util.ImagePicker;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.List;

// 用户主页，分为他人主页和个人主页
public class UserActivity extends BaseListActivity implements View.OnClickListener {

    /**
     * Uid from the "key_user_uid" extra. It is used for the profile request and for every comment
     * page.
     */
    private String userUid;
    /**
     * True when userUid equals the session tag. It selects the own or other-user variants of the
     * requests and the "我"/"TA" labels, and it alone allows changing the background.
     */
    private boolean isSelf;
    /**
     * Null until the profile request succeeds; bindHeader and updateBackground read it.
     */
    private ApiModels.UserProfile user;
    private FeedListAdapter<ApiModels.Comment> commentAdapter;
    private LinearLayout feedLayout;
    /**
     * Assigned in bindHeader; the background update reply loads the new image into it.
     */
    private ImageView bgImage;
    /**
     * Replaced on refresh and reused on load-more, so the offset stored from one page carries into
     * the next request.
     */
    private UserCommentsRequest commentRequest;
    /**
     * Holds only the most recent page, not the whole list. bindHeader checks it for null to tell
     * whether any page has arrived yet.
     */
    private List<ApiModels.Comment> comments;

    /** 评论为空时显示提示 */
    private void showNullCommentsHint() {
        // The hint is shown when the list holds no comments, not merely when the latest page is
        // empty. Nothing in this class hides it again.
        if (commentAdapter.getItems() == null || commentAdapter.getItems().size() == 0) {
            TextView v = (TextView) findViewById(R.id.user_null_comments_txt);
            // The hint is looked up in the activity, so it is missing until the header holding it
            // is attached; in that case nothing is shown here.
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    public static void start(Context context, String userUid) {
        // onLoadData reads this same key.
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("key_user_uid", userUid);
        context.startActivity(intent);
    }

    /** 头部数据根据feed判断 */
    private void bindHeader(List<ApiModels.Feed> feeds) {
        // Inflates a new header and adds it to the list on each call. It reads user, so it must
        // run after loadUser has stored the profile.
        BaseWidget header = new BaseWidget(getSelf(), R.layout.activity_user_header);
        bgImage = (ImageView) header.findViewById(R.id.user_bgzoom_img);
        TextView reputationNumber = (TextView) header.findViewById(R.id.user_reputation_txt);
        PortraitView avatar = (PortraitView) header.findViewById(R.id.user_photo_view);
        TextView name = (TextView) header.findViewById(R.id.user_name_txt);
        TextView statusTxt = (TextView) header.findViewById(R.id.user_browse_text);
        ImageView genderImage = (ImageView) header.findViewById(R.id.user_gender_img);
        // Background taps go to this activity's onClick, which acts only on the own profile.
        bgImage.setOnClickListener(this);
        //header View添加到listView
        listView.addHeaderView(header.getRootView());
        //动态设置头部背景图片
        String bgUrl = user.bgimg;
        if (!TextUtils.isEmpty(bgUrl)) {
            // The background loads the "fl" variant, while feed thumbnails use "al".
            String large = ImageUrlUtils.appendImageSuffix(bgUrl, "fl");
            Glide.with(this)
                    .load(large)
                    .into(bgImage);
        }

        // Appending "" sends a string to setText; a bare int would be read as a string resource
        // id.
        reputationNumber.setText(user.reputation + "");
        avatar.setAvatar(user);
        name.setText(user.nickname);
        statusTxt.setText(user.stats_txt);


        //设置性别
        if (UiUtils.isTrue(user.gender)) {
            genderImage.setImageResource(R.drawable.icon_me_nan);
        } else {
            genderImage.setImageResource(R.drawable.icon_me_nv);
        }

        feedLayout = (LinearLayout) header.findViewById(R.id.user_feed_layout);
        TextView mFeedNumber = (TextView) header.findViewById(R.id.user_hefeed_number_text);

        // For example, with feed_c 5 on the own profile the label reads "我" plus the
        // he_feed_number string plus "(5)".
        if (isSelf) {
            mFeedNumber.setText("我" + getString(R.string.he_feed_number) + "(" + user.feed_c + ")");
        } else {
            mFeedNumber.setText("TA" + getString(R.string.he_feed_number) + "(" + user.feed_c + ")");
        }
        //Populate latest feeds (if any)
        if (feeds != null && feeds.size() > 0) {
            TextView feedMore = (TextView) header.findViewById(R.id.user_feedmore_more_txt);
            //点击更多时，发送用户id，进行友块列表展示
            feedMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedsGridActivity.start(getSelf(), FeedListRequest.FEEDS_USERS_FEEDS, user.uid);
                }
            });
            //feed数量大于三条时显示更多按钮
            if (user.feed_c > 3) {
                feedMore.setVisibility(View.VISIBLE);
            } else {
                feedMore.setVisibility(View.GONE);
            }
            //添加feed条目
            for (int i = 0; i < feeds.size(); i++) {
                FeedItemHolder holder = new FeedItemHolder(getSelf());
                holder.bind(feeds.get(i));
                feedLayout.addView(holder.getRootView());
                // Two feeds sit left-aligned, each with a 20dp right margin. Any other count gets
                // weighted empty views between items so they spread across the row; three feeds
                // give feed, spacer, feed, spacer, feed, with no spacer after the last.
                if (feeds.size() == 2) {
                    //Two feeds: wrap content with a right margin
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, UiUtils.dpToPx(20.0F), 0);
                    holder.getRootView().setLayoutParams(params);
                } else {
                    //Distribute feeds equally with spacers
                    if (i != feeds.size() - 1) {
                        View v = new View(getSelf());
                        v.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                        feedLayout.addView(v);
                    }
                }

            }
        } else {
            // With no feeds, the feed row is hidden and the empty-card text is shown in its place.
            feedLayout.setVisibility(View.GONE);
            TextView nullfeed = (TextView) header.findViewById(R.id.user_null_card_txt);
            nullfeed.setVisibility(View.VISIBLE);
        }
        int commentsNumber = user.comment_c;
        TextView mCommentNumber = (TextView) header.findViewById(R.id.user_comment_c_txt);
        if (isSelf) {
            mCommentNumber.setText("我" + getString(R.string.he_comments_number) + "(" + commentsNumber + ")");
        } else {
            mCommentNumber.setText("TA" + getString(R.string.he_comments_number) + "(" + commentsNumber + ")");
        }
        // The comments may have arrived before the header that holds their empty hint.
        if (comments != null) {
            showNullCommentsHint();
        }
    }

    private void loadUser(String userUid) {
        // isSelf picks the request variant. Errors are ignored, so a failed load leaves the list
        // without a header.
        UserRequest request = new UserRequest(isSelf);
        request.setUser_uid(userUid);
        request.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse baseRespense) {
                ApiModels.UserResponse response = (ApiModels.UserResponse) baseRespense;
                user = response.data.user;
                List<ApiModels.Feed> feeds = response.data.feeds;
                bindHeader(feeds);
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta responseMeta) {

            }
        }, getPageName());
    }

    /**
     * Sends the uploaded file key as the new bgimg, together with the current nickname. On success
     * the bgimg returned by the server, not the key that was sent, is loaded into the header.
     */
    private void updateBackground(String bgUrl) {
        SelfUserUpdateRequest request = new SelfUserUpdateRequest();
        request.showWaiting = false;
        request.setBgimg(bgUrl);
        request.setNickname(user.nickname);
        request.put(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse baseRespense) {
                ApiModels.UserUpdateResponse response = (ApiModels.UserUpdateResponse) baseRespense;
                user.bgimg = response.data.user.bgimg;
                if (!TextUtils.isEmpty(user.bgimg)) {
                    String large = ImageUrlUtils.appendImageSuffix(user.bgimg, "fl");
                    Glide.with(UserActivity.this)
                            .load(large)
                            .into(bgImage);
                }
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta responseMeta) {

            }
        }, getPageName());
    }

    @Override
    public void onImagesReady(ImagePicker picker, List<String> bitmapPaths, List<Bitmap> bitmaps, int requestId) {
        super.onImagesReady(picker, bitmapPaths, bitmaps, requestId);
        // Only the first picked path is uploaded, and the first returned file key becomes the
        // background. A failed upload or an empty key list shows an error toast.
        if (bitmapPaths != null && bitmapPaths.size() > 0) {
            ImageUploader uploader = new ImageUploader(getSelf());
            uploader.uploadFile(bitmapPaths.get(0), new ImageUploader.UploadCallback() {
                @Override
                public void onUploadResult(boolean success, List<String> fileKeys) {
                    if (success && fileKeys.size() > 0) {
                        updateBackground(fileKeys.get(0));
                    } else {
                        UiUtils.showToast(getSelf(), getString(R.string.image_err_data));
                    }
                }
            });
        }
    }

    /** 打开feed，并进入详情 */
    public void openFeed(final String feedUid) {
        // Used by comment rows and header feed items. It fetches the full feed by uid and passes
        // it to FeedsDetailActivity as a Gson JSON string. Errors are ignored, so a failed fetch
        // opens nothing.
        FeedOperationRequest request = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_GET);
        request.showWaiting = false;
        request.setFeed_id(feedUid);
        request.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse baseRespense) {
                ApiModels.FeedResponse response = (ApiModels.FeedResponse) baseRespense;
                Gson gson = new Gson();
                FeedsDetailActivity.start(getSelf(), gson.toJson(response.data.feed));

            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta responseMeta) {

            }
        }, getPageName());
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there is no uid, so the screen shows an error toast and closes before
        // any request is made.
        if (intent == null) {

            UiUtils.showToast(getSelf(), getString(R.string.err_data));
            finish();
        } else {
            userUid = intent.getStringExtra("key_user_uid");
            // The session tag must be non-null here. A missing uid extra simply compares unequal,
            // which gives the other-user view.
            isSelf = AppContext.getInstance().getSession().getTag().equals(userUid);
            // The profile and the first comment page are requested with no ordering between them.
            // Either reply may arrive first, which bindHeader and showNullCommentsHint both allow
            // for.
            loadUser(userUid);
            commentAdapter = new FeedListAdapter<ApiModels.Comment>(getSelf()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CommentItemHolder holder;
                    // A holder is created once per row view and found again through the view's
                    // tag, so CommentItemHolder.bind must reset every view it sets.
                    if (convertView == null) {
                        holder = new CommentItemHolder(getSelf(), UserActivity.this);
                        convertView = holder.getRootView();
                        convertView.setTag(holder);
                    } else {
                        holder = (CommentItemHolder) convertView.getTag();
                    }

                    holder.bind(getItem(position));
                    return convertView;
                }
            };
            listView.setSelector(android.R.color.transparent);
            listView.setBackgroundColor(getResources().getColor(R.color.white));
            listView.setPullLoadEnable(true);
            listView.getHeaderView().setHintTextViewColor(R.color.agreement2);
            listView.addFooterView(createTopSpacer(), null, false);
            listView.setAdapter(commentAdapter);
            showListLoading();
            // Loads the first page by building a fresh comment request.
            setRefreshing(true);


        }
    }

    @Override
    protected void setRefreshing(final boolean refresh) {
        // true builds a new request for the first page and clears the adapter when the reply
        // arrives. false reuses commentRequest, so the next page starts at the stored offset; a
        // false call therefore needs an earlier true call to have created the request.
        if (refresh) {
            commentRequest = new UserCommentsRequest(isSelf);
            commentRequest.setUser_uid(userUid);
            commentRequest.showWaiting = false;
        }
        commentRequest.get(this, new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse baseRespense) {
                ApiModels.CommentsResponse response = (ApiModels.CommentsResponse) baseRespense;
                comments = response.data.comments.items;
                if (refresh) {
                    // Clearing waits for the reply, so the old list stays visible until new items
                    // arrive.
                    commentAdapter.clear();
                }
                commentAdapter.addItems(comments);
                // Whatever offset the reply carries is the one the next load-more request sends.
                commentRequest.setOffset(response.data.comments.offset);
                updatePullLoad(response.data.comments);
                finishLoading();
                showNullCommentsHint();
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta responseMeta) {
                finishLoading();
                // The hint is checked on failure too, so a failed first load still shows it for an
                // empty list.
                showNullCommentsHint();
            }
        }, getPageName());
    }

    @Override
    public void onClick(View v) {
        // Only the background image is handled. On the own profile it opens the image source
        // dialog with cropping on and paths rather than bitmaps returned; onImagesReady uploads
        // the first path.
        switch (v.getId()) {
            case R.id.user_bgzoom_img:
                if (isSelf) {
                    imagePicker.setCropEnabled(true);
                    imagePicker.setReturnBitmaps(false);
                    showImageSourceDialog();
                }
                break;
        }
    }

    /**
     * One instance per feed in the header, created and bound once by bindHeader. It is an inner
     * class so it can load images through this activity and call openFeed.
     */
    class FeedItemHolder extends BaseWidget implements View.OnClickListener {
        ApiModels.Feed feed;
        ImageView photoImage;
        TextView contentText;
        TextView newReviewNumberText;
        ImageView pollIcon;
        TextView newReviewText;
        FrameLayout frameLayout;
        ImageView photoBgImage;

        public FeedItemHolder(Context context) {
            super(context, R.layout.user_feed_img);
        }

        @Override
        protected void init() {
            super.init();
            //init views
            frameLayout = (FrameLayout) findViewById(R.id.user_framelayout);
            photoImage = (ImageView) findViewById(R.id.user_feedbrowse_img);
            contentText = (TextView) findViewById(R.id.user_feedcontent_txt);
            newReviewNumberText = (TextView) findViewById(R.id.user_newreviewnumber_txt);
            pollIcon = (ImageView) findViewById(R.id.user_pollicon_img);
            newReviewText = (TextView) findViewById(R.id.user_newreview_txt);
            photoBgImage = (ImageView) findViewById(R.id.user_img_bg_img);
            //Event
            frameLayout.setOnClickListener(this);

        }

        private void bind(ApiModels.Feed feed) {
            this.feed = feed;
            //投票类feed显示投票图标
            if (feed.cls == ApiModels.FEED_CLS_POLL)
                pollIcon.setVisibility(View.VISIBLE);
            else
                pollIcon.setVisibility(View.GONE);
            //有图片时加载第一张，否则只显示文字内容
            List<String> photoUrls = feed.photos;
            if (photoUrls != null && photoUrls.size() > 0) {
                String small = ImageUrlUtils.appendImageSuffix(photoUrls.get(0), "al");
                Glide.with(UserActivity.this)
                        .load(small)
                        .into(photoImage);
                contentText.setVisibility(View.GONE);
                contentText.setText("");
            } else {
                // Without a photo, the image view only gets the user_feed_bg color behind the text
                // preview.
                photoImage.setBackgroundColor(UserActivity.this.getResources().getColor(R.color.user_feed_bg));
                contentText.setVisibility(View.VISIBLE);
                contentText.setText(feed.content);
            }
            //Number of the new comments for the feed
            //显示新评论条数
            if (feed.new_comment_c > 0) {
                // With 4 new comments, the number "4", the new-review label and the overlay image
                // are shown; with 0 all three are hidden.
                newReviewNumberText.setText(feed.new_comment_c + "");
                newReviewText.setVisibility(View.VISIBLE);
                photoBgImage.setVisibility(View.VISIBLE);
            } else {
                newReviewNumberText.setVisibility(View.GONE);
                newReviewText.setVisibility(View.GONE);
                photoBgImage.setVisibility(View.GONE);
            }

        }

        @Override
        public void onClick(View v) {
            // The whole frame opens the feed's detail through the activity's openFeed.
            openFeed(feed.uid);
        }
    }
}
