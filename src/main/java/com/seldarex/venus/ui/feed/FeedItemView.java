/*
 * Renders one feed entry (text, photo or poll) in the home_vp_item layout and handles voting on
 * polls. bindItem must come first: it looks up every child view, asks the ItemTypeListener to set
 * up sections for the feed's class, then fills text and counters through bindContent; bindPhotos
 * and bindPoll fill the other sections when called. Flags such as contentLinkEnabled, summaryMode,
 * photoClickEnabled and optionClickEnabled are read while binding, so they must be set beforehand.
 * A vote posts a request and, on success, passes the new poll to the PollUpdateListener and
 * redraws the results with animation.
 */
package com.seldarex.venus.ui.feed;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.common.BaseFragment;
import com.seldarex.venus.common.PhotoBrowserActivity;
import com.seldarex.venus.ui.user.UserActivity;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.PollNumberProgress;
import com.seldarex.venus.ui.widget.TimeView;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.SpanUtils;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;

import java.util.List;

public class FeedItemView extends BaseWidget {
    /**
     * Receives the updated poll after a successful vote; set by bindPoll.
     */
    private PollUpdateListener pollListener;
    /**
     * Fallback source for getActivity when no activity was passed to the constructor.
     */
    private BaseFragment activityProvider;
    private BaseActivity activity;

    private RelativeLayout itemLayout;          //item背景
    private LinearLayout contentLayout;         //item标题背景
    private TextView contentText;               //标题
    private RelativeLayout msgLayout;           //首页回复数读阅读数喜欢数消息
    private TextView commentCountText;
    private TextView readCountText;
    private TextView likeCountText;             //喜欢数
    private TimeView timeView;                  //发表时间

    private LinearLayout photoLayout = null;    //图片布局
    private ImageView photo1View;               //图片1
    private ImageView photo2View;               //图片2
    private ImageView photo3View;               //图片3

    private LinearLayout pollLayout1;           //投票布局
    private RadioButton option1Button;          //投票可选项1
    private RadioButton option2Button;          //投票可选项2
    private RadioButton option3Button;          //投票可选项3
    private RadioButton option4Button;          //投票可选项4
    private RadioButton option5Button;          //投票可选项5

    private LinearLayout pollLayout2 = null;   //投票结果布局
    private PollNumberProgress pollProgress1;   //投票进度条1
    private PollNumberProgress pollProgress2;   //投票进度条2
    private PollNumberProgress pollProgress3;   //投票进度条3
    private PollNumberProgress pollProgress4;   //投票进度条4
    private PollNumberProgress pollProgress5;   //投票进度条5

    private LinearLayout commentLayout;         //消息回复布局
    private TextView reviewText;                //消息内容

    private LinearLayout footerLayout;          //item底部右上角内容
    private TextView rankText;                  //rank number, added by setRankIndex

    /**
     * These visibility flags record the last value passed to their setters, even when the matching
     * view had not yet been looked up.
     */
    private boolean msgVisible;
    private boolean photoVisible;
    private boolean pollVisible;
    private boolean pollResultVisible;
    /**
     * Full width of a poll result bar in pixels, computed on the first showPollResult; 0 means not
     * yet computed.
     */
    private int progressWidth;
    private int clickPosition;
    private boolean commentVisible;
    /**
     * Only contentLinkEnabled starts true; the other flags stay false until their setters run.
     */
    private boolean contentLinkEnabled = true;
    private boolean photoClickEnabled;
    private boolean optionClickEnabled;
    private boolean nicknameLinkEnabled;
    private boolean commentLinkEnabled;
    private boolean summaryMode;

    /**
     * Passes the home_vp_item layout to BaseWidget and keeps the activity used for strings, Glide
     * and navigation.
     */
    public FeedItemView(BaseActivity activity) {
        super(activity, R.layout.home_vp_item);
        this.activity = activity;
    }

    /**
     * Prefers the constructor's activity, then activityProvider's, else null; bindContent calls
     * getString on the result, so it must not be null by then.
     */
    private BaseActivity getActivity() {
        if (activity != null) {
            return activity;
        } else if (activityProvider != null) {
            return activityProvider.getBaseActivity();
        }
        return null;
    }

    @Override
    protected void init() {
        super.init();
    }

    /**
     * Fills one radio button per option, in order, and shows it; there are five buttons, so the
     * poll must have at most five options. Buttons past the option count keep their earlier text
     * and visibility. Clicks vote only if optionClickEnabled was true at bind time.
     */
    public void bindPollOptions(ApiModels.Poll poll, String feedId) {
        List<ApiModels.PollOption> options = poll.options;
        RadioButton[] pollOptionViews = {option1Button, option2Button, option3Button, option4Button, option5Button};
        int optionsSize = options.size();
        for (int i = 0; i < optionsSize; i++) {
            ApiModels.PollOption option = options.get(i);
            pollOptionViews[i].setText(option.content);
            pollOptionViews[i].setVisibility(View.VISIBLE);
            if (optionClickEnabled) {
                pollOptionViews[i].setOnClickListener(new PollOptionClickListener(feedId, option));
            }
        }
    }

    /**
     * Swaps the option buttons for result bars and gives each bar its percentage label and option
     * text. Animated bars are reset, then animated toward their computed right edge; static bars
     * store the right edge and are then reset.
     */
    public void showPollResult(ApiModels.Poll poll, boolean animated) {
        setPollVisible(false);
        setPollResultVisible(true);

        // Example: a 720px screen with 40dp = 80px gives 720 - 80 - (100 + 50) = 490px, since 720
        // / 7.2 = 100; the same width / 7.2 + 50 is each bar's left goal.
        if (0 == progressWidth) {
            progressWidth = UiUtils.getScreenSize().width - UiUtils.dpToPx(40.0F) - ((int) (UiUtils
                    .getScreenSize().width / 7.2) + 50);
        }
        PollNumberProgress[] pollProgressViews = {
                pollProgress1, pollProgress2, pollProgress3, pollProgress4, pollProgress5
        };

        // Both the percentage label and the bar length use an option's vote_c against this
        // poll-wide total.
        int voteCount = poll.vote_c;
        int optionsSize = poll.options.size();
        for (int i = 0; i < optionsSize; i++) {
            ApiModels.PollOption option = poll.options.get(i);
            pollProgressViews[i].setLeftTxt(SpanUtils.formatPercent(option.vote_c, voteCount));
            pollProgressViews[i].setRightTxt(option.content);
            pollProgressViews[i].setVisibility(View.VISIBLE);

            if (animated) {
                pollProgressViews[i].reset();
                // The cast truncates: with progressWidth 490 and a ratio of 0.25 the right edge is
                // 122, not 122.5.
                pollProgressViews[i].setRightRect_right((int) (progressWidth * SpanUtils.ratio(option.vote_c,
                        voteCount)));
                pollProgressViews[i].setLeftGoalValue((int) (UiUtils.getScreenSize().width / 7.2) + 50);
                pollProgressViews[i].setProgress(0);
                pollProgressViews[i].setGoalValue((int) (UiUtils.getScreenSize().width / 7.2) + 50);
                // The animation target is read back from the value just stored, so
                // setRightRect_right must run before this.
                pollProgressViews[i].animateTo(pollProgressViews[i].getRightRect_right());
            } else {
                pollProgressViews[i].setRightRect_right((int) (progressWidth * SpanUtils.ratio(option.vote_c,
                        voteCount)));
                pollProgressViews[i].reset();
            }
        }
    }

    /**
     * Needs the views from bindItem and the flags already set; fills content, counters, time and
     * the latest comment from the feed.
     */
    public void bindContent(ApiModels.Feed feed) {
        // With links on, the nickname becomes a coloured clickable span; the tap opens
        // UserActivity only if nicknameLinkEnabled is true at tap time, since the listener reads
        // the field then.
        if (contentLinkEnabled) {
            SpannableString spanText = SpanUtils.buildColoredLinkText(feed.user.nickname,
                    getContext().getResources().getColor(R.color.phone_clear_but),
                    feed.content, new SpanUtils.OnSpanClickListener() {
                        @Override
                        public void onSpanClick(String uid) {
                            if (nicknameLinkEnabled) {
                                UserActivity.start(getActivity(), uid);
                            }
                        }
                    }, feed.user.uid);
            contentText.setText(spanText);
            // LinkMovementMethod is what lets the span receive taps inside the TextView.
            contentText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            contentText.setText(feed.content);
        }
        // Summary mode keeps the content to three lines, ending in an ellipsis.
        if (summaryMode) {
            contentText.setMaxLines(3);
            contentText.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Labels go as written: commentCountText gets the read label with view_c and readCountText
        // the comment label with comment_c, each like "label(12) " with a trailing space.
        commentCountText.setText(getActivity().getString(R.string.read) + "("
                + feed.view_c + ") ");
        readCountText.setText(getActivity().getString(R.string.comment)
                + "(" + feed.comment_c + ") ");
        likeCountText.setText(getActivity().getString(R.string.love) + "("
                + feed.like_c + ") ");
        timeView.setTimestamp(feed.created_at);

        ApiModels.Comment comment = feed.comment;
        // With no comment, reviewText is left untouched and keeps whatever it showed before.
        if (comment != null) {
            SpannableString spanText = SpanUtils.buildColoredLinkText(comment.user.nickname,
                    getContext().getResources().getColor(R.color.phone_clear_but),
                    comment.content, new SpanUtils.OnSpanClickListener() {
                        @Override
                        public void onSpanClick(String uid) {
                            // Nickname taps in the comment are gated by commentLinkEnabled,
                            // checked at tap time.
                            if (commentLinkEnabled) {
                                UserActivity.start(getActivity(), uid);
                            }
                        }
                    }, comment.user.uid);
            reviewText.setText(spanText);
            reviewText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Looks up every child view on each call; the other binders and the visibility setters reach
     * their views only after this has run once.
     */
    public void bindItem(ApiModels.Feed feed, ItemTypeListener listener) {
        itemLayout = (RelativeLayout) findViewById(R.id.feed_itembg_layout);
        contentLayout = (LinearLayout) findViewById(R.id.feed_itemcontenbg_layout);
        contentText = (TextView) findViewById(R.id.feed_content_txt);
        msgLayout = (RelativeLayout) findViewById(R.id.home_vp_msg_rel);
        commentCountText = (TextView) findViewById(R.id.comment_txt);
        readCountText = (TextView) findViewById(R.id.read_txt);
        likeCountText = (TextView) findViewById(R.id.love_txt);
        timeView = (TimeView) findViewById(R.id.time_txt);
        photoLayout = (LinearLayout) findViewById(R.id.feed_photo_layout);
        photo1View = (ImageView) findViewById(R.id.photo1_img);
        photo2View = (ImageView) findViewById(R.id.photo2_img);
        photo3View = (ImageView) findViewById(R.id.photo3_img);

        pollLayout1 = (LinearLayout) findViewById(R.id.feed_poll_layout1);
        option1Button = (RadioButton) findViewById(R.id.radiobutton1);
        option2Button = (RadioButton) findViewById(R.id.radiobutton2);
        option3Button = (RadioButton) findViewById(R.id.radiobutton3);
        option4Button = (RadioButton) findViewById(R.id.radiobutton4);
        option5Button = (RadioButton) findViewById(R.id.radiobutton5);

        pollLayout2 = (LinearLayout) findViewById(R.id.feed_poll_layout2);
        pollProgress1 = (PollNumberProgress) findViewById(R.id.poll_progressbar1);
        pollProgress2 = (PollNumberProgress) findViewById(R.id.poll_progressbar2);
        pollProgress3 = (PollNumberProgress) findViewById(R.id.poll_progressbar3);
        pollProgress4 = (PollNumberProgress) findViewById(R.id.poll_progressbar4);
        pollProgress5 = (PollNumberProgress) findViewById(R.id.poll_progressbar5);
        commentLayout = (LinearLayout) findViewById(R.id.home_vp_comment_lin);
        reviewText = (TextView) findViewById(R.id.feed_review_txt);
        footerLayout = (LinearLayout) findViewById(R.id.feed_item_footerview_layout);

        // Only the text, photo and poll classes call the listener; any other class goes straight
        // to bindContent with sections as they were.
        if (feed.cls == ApiModels.FEED_CLS_TXT) {
            listener.bindTypeOne(this);
        } else if (feed.cls == ApiModels.FEED_CLS_PHOTO) {
            listener.bindTypeTwo(this);
        }else if(feed.cls == ApiModels.FEED_CLS_POLL){
            listener.bindTypeThree(this);
        }
        bindContent(feed);
    }


    /**
     * Stores the listener for the vote callback, then shows option buttons when poll.option is
     * empty, or static results otherwise.
     */
    public void bindPoll(ApiModels.Feed feed, PollUpdateListener listener) {
        pollListener = listener;
        String feedId = feed.uid;
        ApiModels.Poll poll = feed.poll;
        if (TextUtils.isEmpty(poll.option)) {
            setPollVisible(true);
            setPollResultVisible(false);
            bindPollOptions(poll, feedId);
        } else {
            showPollResult(poll, false);
        }

    }

    public void setPhotoClickEnabled(boolean enabled) {
        photoClickEnabled = enabled;
    }

    /**
     * GONE rather than INVISIBLE, so hidden sections take no layout space.
     */
    public void setViewsVisible(boolean visible, View... views) {
        for (View view : views) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The nickname flag is read when a span is tapped, so changing it after binding still takes
     * effect.
     */
    public void setUserClickable(boolean enabled, int position) {
        nicknameLinkEnabled = enabled;
        clickPosition = position;
    }

    public RelativeLayout getItemLayout() {
        return itemLayout;
    }

    /**
     * Called with the server's updated poll after a vote, before the results are redrawn.
     */
    public static interface PollUpdateListener {
        void onPollUpdated(ApiModels.Poll poll);
    }

    /**
     * bindItem calls exactly one of these per feed: one for text, two for photo, three for poll,
     * after the views are looked up and before bindContent, so flags set here take effect in
     * bindContent.
     */
    public static interface ItemTypeListener {
        public void bindTypeOne(FeedItemView feedItemView);

        public void bindTypeTwo(FeedItemView feedItemView);

        public void bindTypeThree(FeedItemView feedItemView);

    }

    /**
     * Loads photo URLs, each with the "fs" suffix, into the three image views in order; there are
     * three views, so the list must hold at most three. A single photo is shown as a 160dp square.
     */
    public void bindPhotos(ApiModels.Feed feed) {
        List<String> photos = feed.photos;
        if (photos != null && photos.size() > 0) {
            ImageView[] photoViews = {photo1View, photo2View, photo3View};
            for (int i = 0; i < photos.size(); i++) {
                // True only when the list has exactly one entry, so this resize runs once, on
                // photo1View.
                if (photos.size() == 1) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photo1View.getLayoutParams();
                    layoutParams.height = UiUtils.dpToPx(160.0F);
                    layoutParams.width = UiUtils.dpToPx(160.0F);
                    photo1View.setLayoutParams(layoutParams);
                }
                String url = photos.get(i);
                url = ImageUrlUtils.appendImageSuffix(url, "fs");
                Glide.with(getActivity()).load(url).into(photoViews[i]);
                if (photoClickEnabled) {
                    // The whole list goes in the plain view tag; Glide keeps its request under the
                    // separate id set in the Glide module, so the two do not overwrite each other.
                    photoViews[i].setTag(photos);
                    photoViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked view's id picks the start index, 0 to 2, for the photo
                            // browser over the full list.
                            int id = v.getId();
                            @SuppressWarnings("unchecked")
                            List<String> urls = (List<String>) v.getTag();
                            if (id == photo1View.getId()) {
                                PhotoBrowserActivity.start(getActivity(), urls, 0, false);
                            } else if (id == photo2View.getId()) {
                                PhotoBrowserActivity.start(getActivity(), urls, 1, false);
                            } else if (id == photo3View.getId()) {
                                PhotoBrowserActivity.start(getActivity(), urls, 2, false);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Inner class, so each listener reaches this view's pollListener, showPollResult and activity;
     * each is bound to one feed id and one option.
     */
    public class PollOptionClickListener implements View.OnClickListener {
        private String optionFeedId;
        private ApiModels.PollOption option;

        public PollOptionClickListener(String feedId, ApiModels.PollOption targetOption) {
            optionFeedId = feedId;
            option = targetOption;
        }

        /**
         * Posts a vote of 1 for the option. On success the response is cast to PollResponse, the
         * listener is told first and the results are then animated; on error nothing changes and
         * the buttons stay.
         */
        public void vote(String feedId, String optionId) {
            final FeedOperationRequest voteRequest = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_VOTE_POT);
            voteRequest.setFeed_id(feedId);
            voteRequest.setOption_uid(optionId);
            voteRequest.setVote(1);
            voteRequest.post(getActivity(), new BaseRequest.SuccessListener() {
                @Override
                public void onSuccess(ApiModels.BaseResponse response) {
                    ApiModels.PollResponse data = (ApiModels.PollResponse) response;
                    ApiModels.Poll poll = data.data.poll;
                    pollListener.onPollUpdated(poll);
                    showPollResult(poll, true);
                }
            }, new BaseRequest.ErrorListener() {
                @Override
                public void onError(ApiModels.ResponseMeta meta) {
                }
            }, this.getClass().getSimpleName());
        }

        @Override
        public void onClick(View v) {
            vote(optionFeedId, option.uid);
        }
    }


    public void setOptionClickEnabled(boolean enabled) {
        optionClickEnabled = enabled;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public void setMsgVisible(boolean visible) {
        msgVisible = visible;
        // Before bindItem the layout field is null, so only the flag is stored and the view keeps
        // its layout-defined visibility.
        if (msgLayout != null) {
            setViewsVisible(msgVisible, msgLayout);
        }
    }

    public LinearLayout getFooterLayout() {
        return footerLayout;
    }

    public void setPhotoVisible(boolean visible) {
        photoVisible = visible;
        if (photoLayout != null) {
            setViewsVisible(photoVisible, photoLayout);
        }
    }

    public void setPollVisible(boolean visible) {
        pollVisible = visible;
        if (pollLayout1 != null) {
            setViewsVisible(pollVisible, pollLayout1);
        }
    }

    public void setPollResultVisible(boolean visible) {
        pollResultVisible = visible;
        if (pollLayout2 != null) {
            setViewsVisible(pollResultVisible, pollLayout2);
        }
    }

    public void setCommentVisible(boolean visiable) {
        commentVisible = visiable;
        if (commentLayout != null) {
            setViewsVisible(visiable, commentLayout);
        }
    }

    public void setContentLinkEnabled(boolean enabled) {
        contentLinkEnabled = enabled;
    }

    /**
     * Must be set before bindItem, which applies it to the content text.
     */
    public void setSummaryMode(boolean enabled) {
        summaryMode = enabled;
    }

    /**
     * Shows index, as given, as a rank number in the item's top right corner; the content text
     * leaves room for it. The layout has no rank view, so the first call adds one.
     */
    public void setRankIndex(boolean visible, int index) {
        // Created and added once; later calls reuse it and only change its text and visibility.
        if (rankText == null) {
            rankText = new TextView(getContext());
            rankText.setTextSize(20);
            rankText.setTypeface(Typeface.DEFAULT_BOLD);
            rankText.setTextColor(getContext().getResources().getColor(R.color.agreement2));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Aligned to the right edge of feed_itembg_layout with 12dp top and 16dp right
            // margins.
            params.setMargins(0, UiUtils.dpToPx(12.0F), UiUtils.dpToPx(16.0F), 0);
            ((RelativeLayout) findViewById(R.id.feed_itembg_layout)).addView(rankText, params);
        }
        rankText.setText(String.valueOf(index));
        rankText.setVisibility(visible ? View.VISIBLE : View.GONE);
        // All other padding is reset to 0, and the 40dp right inset applies only while the rank
        // shows; views are found directly, so this works before bindItem.
        findViewById(R.id.feed_content_txt).setPadding(0, 0, visible ? UiUtils.dpToPx(40.0F) : 0, 0);
    }
}
