/*
 * Adapts a list of Feed objects into home cards of four layouts: loading, text, photos and poll.
 * The view type is read from each feed's cls field. onCreateViewHolder inflates the matching
 * layout, and FeedViewHolder looks up only that layout's views. bindItem fills the shared text,
 * counts and comment preview, then the photo strip or the poll. A poll shows as radio buttons
 * until a vote is posted; the result goes into votedPoll/votedFeedId and the card's feed, and
 * bindPoll draws the bars. Swipe dismissal notifies the listener and the host, then removes the
 * row. Row taps hand the tagged feed to the listener.
 */
package com.seldarex.venus.ui.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.common.PhotoBrowserActivity;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.user.UserActivity;
import com.seldarex.venus.ui.widget.PollNumberProgress;
import com.seldarex.venus.ui.widget.TimeView;
import com.seldarex.venus.ui.widget.recyclerviewpager.ItemTouchCallback;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.SpanUtils;
import com.seldarex.venus.util.UiUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.List;

public class HomeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, ItemTouchCallback.ItemTouchAdapter {

    /**
     * The context is used for inflating resources, strings, Glide and starting UserActivity.
     */
    private Context context;
    /**
     * The fragment that supplies the activity for screen launches and the request post, and
     * receives likeFeed on dismissal.
     */
    private HomeFeedFragment host;
    private OnFeedActionListener listener;
    /**
     * The adapter keeps this list object itself rather than a copy. addNewItems and removeItem
     * change it in place.
     */
    private List<ApiModels.Feed> items;
    /**
     * Together with votedPoll, this holds only the latest successful vote. A vote on a second feed
     * replaces both fields.
     */
    private String votedFeedId;
    private ApiModels.Poll votedPoll;
    /**
     * This is the pixel length that poll bars are scaled against. With a 1080 px screen and
     * dpToPx(40) giving 120, it is 1080 - 120 - 150 - 50 = 760.
     */
    private int maxBarWidth;

    public HomeFeedAdapter(Context context, HomeFeedFragment host, List<ApiModels.Feed> items) {
        this.context = context;
        this.host = host;
        this.items = items;
        // Room left for a poll bar after the side margins and the percentage label
        maxBarWidth = UiUtils.getScreenSize().width - UiUtils.dpToPx(40.0F)
                - (int) (UiUtils.getScreenSize().width / 7.2) - 50;
    }

    /**
     * Only the row and the first photo view are resized; the other two keep their layout sizes.
     */
    private void resizePhotos(boolean isSinglePhoto, FeedViewHolder holder) {
        if (isSinglePhoto) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) holder.photoLayout.getLayoutParams();
            int size = UiUtils.dpToPx(160.0F);
            params.height = size;
            params.width = size;
            holder.photoLayout.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) holder.photo1Img.getLayoutParams();
            size = UiUtils.dpToPx(160.0F);
            params.height = size;
            params.width = size;
            holder.photo1Img.setLayoutParams(params);
        } else {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) holder.photoLayout.getLayoutParams();
            params.height = UiUtils.dpToPx(90.0F);
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            holder.photoLayout.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) holder.photo1Img.getLayoutParams();
            params.height = UiUtils.dpToPx(90.0F);
            params.width = UiUtils.dpToPx(90.0F);

            holder.photo1Img.setLayoutParams(params);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it moves when rows are added or removed.
        return position;
    }

    /**
     * Each root view is inflated with attachToRoot false, because RecyclerView attaches it. It is
     * registered with this adapter as its click listener, so a tap on the row reaches onClick.
     */
    public HomeFeedAdapter.FeedViewHolder createHolder(ViewGroup vg, int type) {
        HomeFeedAdapter.FeedViewHolder holder = null;
        View v = null;
        if (type == ApiModels.FEED_CLS_LOADING) {
            v = LayoutInflater.from(vg.getContext())
                    .inflate(R.layout.home_vp_item_loading, vg, false);
            holder = new HomeFeedAdapter.FeedViewHolder(v, type);
        } else if (type == ApiModels.FEED_CLS_TXT) {
            v = LayoutInflater.from(vg.getContext()).inflate(R.layout.home_vp_item_txt, vg, false);
            holder = new HomeFeedAdapter.FeedViewHolder(v, type);
        } else if (type == ApiModels.FEED_CLS_PHOTO) {
            v = LayoutInflater.from(vg.getContext()).inflate(R.layout.home_vp_item_img, vg, false);
            holder = new HomeFeedAdapter.FeedViewHolder(v, type);
        } else if (type == ApiModels.FEED_CLS_POLL) {
            v = LayoutInflater.from(vg.getContext()).inflate(R.layout.home_vp_item_poll, vg, false);
            holder = new HomeFeedAdapter.FeedViewHolder(v, type);
        }
        v.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vr, int position) {
        HomeFeedAdapter.FeedViewHolder holder = (HomeFeedAdapter.FeedViewHolder) vr;
        bindItem(holder, position);
    }

    /**
     * The feed is set as the item view's tag first. onClick and the vote callback read it back to
     * learn which feed the holder currently shows.
     */
    public void bindItem(HomeFeedAdapter.FeedViewHolder holder, final int position) {
        holder.itemView.setTag(items.get(position));
        // Loading rows have only loadingImg, so the text, counts and comment setup is skipped for
        // them.
        if (getItemViewType(position) != ApiModels.FEED_CLS_LOADING) {
            // This builds the text with the author's nickname as a colored clickable span followed
            // by the content. A span click passes the uid to UserActivity.
            SpannableString content = SpanUtils.buildColoredLinkText(
                    items.get(position).user.nickname, context.getResources().getColor(R.color.phone_clear_but),
                    items.get(position).content, new SpanUtils.OnSpanClickListener() {
                        @Override
                        public void onSpanClick(String uid) {
                            UserActivity.start(context, uid);
                        }
                    }, items.get(position).user.uid);

            holder.contentTxt.setText(content);
            // Without LinkMovementMethod the clickable spans in the text would not receive taps.
            holder.contentTxt.setMovementMethod(LinkMovementMethod.getInstance());
            holder.contentTxt.setTag(items.get(position));
            // Taps on the content text go to OpenDetailClickListener, which reads the feed from
            // this tag.
            holder.contentTxt.setOnClickListener(new OpenDetailClickListener());
            holder.commentTxt.setText(
                    context.getString(R.string.read) + "(" + items.get(position).view_c + ") ");
            holder.readTxt.setText(
                    context.getString(R.string.comment) + "(" + items.get(position).comment_c + ") ");
            holder.loveTxt.setText(
                    context.getString(R.string.love) + "(" + items.get(position).like_c + ") ");
            // created_at is handed to TimeView, which renders the time.
            holder.timeView.setTimestamp(items.get(position).created_at);

            ApiModels.Comment comment = items.get(position).comment;
            // The preview is shown or hidden on every bind because holders are reused between
            // feeds.
            if (comment != null) {
                holder.commentLayout.setVisibility(View.VISIBLE);
                // The comment text gets the same nickname-link format, using the commenter's
                // nickname and uid.
                SpannableString comContent = SpanUtils.buildColoredLinkText(
                        comment.user.nickname, context.getResources().getColor(R.color.phone_clear_but),
                        comment.content, new SpanUtils.OnSpanClickListener() {
                            @Override
                            public void onSpanClick(String uid) {
                                UserActivity.start(context, uid);
                            }
                        }, comment.user.uid);
                holder.reviewTxt.setText(comContent);
                holder.reviewTxt.setMovementMethod(LinkMovementMethod.getInstance());

            } else {
                holder.commentLayout.setVisibility(View.GONE);
            }
        }
        // Text rows have no case here, because everything they show is set above.
        switch (getItemViewType(position)) {
            case ApiModels.FEED_CLS_LOADING:
                holder.loadingImg.setImageResource(R.drawable.loading_left);
                break;
            case ApiModels.FEED_CLS_PHOTO:
                holder.photoLayout.setTag(position);
                List<String> photos = items.get(position).photos;
                // For example, with two photos views 0 and 1 load images and view 2 turns
                // INVISIBLE. INVISIBLE keeps its space in the row, unlike GONE.
                if (photos != null && photos.size() > 0) {
                    ImageView views[] = new ImageView[]{holder.photo1Img, holder.photo2Img, holder.photo3Img};
                    for (int index = 0; index < views.length; index++) {
                        if (index < photos.size()) {
                            // A single photo gets a 160dp square. Two or three photos use 90dp
                            // cells in a full-width row.
                            if (photos.size() == 1) {
                                resizePhotos(true, holder);
                            } else {
                                resizePhotos(false, holder);
                            }
                            views[index].setVisibility(View.VISIBLE);
                            // The image URL passes through ImageUrlUtils.appendImageSuffix with
                            // "fs" before Glide loads it into the view.
                            String url = ImageUrlUtils.appendImageSuffix(photos.get(index), "fs");
                            Glide.with(context)
                                    .load(url)
                                    .into(views[index]);

                            // Each image is tagged with the whole photo list.
                            // FeedViewHolder.onClick opens the browser on that list at the image's
                            // index.
                            views[index].setTag(photos);
                        } else {
                            views[index].setVisibility(View.INVISIBLE);
                        }
                    }
                }
                break;
            case ApiModels.FEED_CLS_POLL:
                String feedId = items.get(position).uid;
                ApiModels.Poll poll = items.get(position).poll;
                // TextUtils.isEmpty treats null and "" alike. Either one shows the radio list; any
                // other value of poll.option shows the results.
                if (TextUtils.isEmpty(poll.option)) {
                    holder.pollLayout1.setVisibility(View.VISIBLE);
                    holder.pollLayout2.setVisibility(View.GONE);
                    List<ApiModels.PollOption> opts = poll.options;
                    RadioButton radios[] = new RadioButton[]{holder.radio1, holder.radio2,
                            holder.radio3, holder.radio4, holder.radio5};
                    // Only the first five options can be shown. With three options, radios 0 to 2
                    // are filled and radios 3 and 4 are GONE.
                    int optSize = opts.size();
                    for (int index = 0; index < radios.length; index++) {
                        if (index < optSize) {
                            ApiModels.PollOption opt = opts.get(index);
                            radios[index].setText(opt.content);
                            radios[index].setVisibility(View.VISIBLE);
                            // A new listener is made on every bind. It captures this holder, the
                            // feed uid and the option for the vote request.
                            radios[index].setOnClickListener(
                                    new VoteClickListener(holder, feedId, opt));
                        } else {
                            radios[index].setVisibility(View.GONE);
                        }
                    }
                } else {
                    // isNewPoll false draws the bars at their final length without animation.
                    bindPoll(holder, poll, false);
                }
                break;
        }
    }


    public void bindPoll(FeedViewHolder holder, ApiModels.Poll poll, boolean isNewPoll) {
        // The radio layout and the bar layout are swapped, so a card shows only one of them.
        holder.pollLayout1.setVisibility(View.GONE);
        holder.pollLayout2.setVisibility(View.VISIBLE);
        List<ApiModels.PollOption> opts;
        PollNumberProgress progresses[] = new PollNumberProgress[]{
                holder.progress1, holder.progress2, holder.progress3, holder.progress4, holder.progress5};
        // Each option's share is its own vote_c against the poll's total vote_c. Both values go to
        // SpanUtils for the label text and the bar ratio.
        int totalVotes = poll.vote_c;
        opts = poll.options;
        int optSize = opts.size();
        for (int index = 0; index < progresses.length; index++) {
            if (index < optSize) {
                ApiModels.PollOption option = opts.get(index);
                // The left text is the formatted percentage and the right text is the option's
                // content.
                progresses[index].setLeftTxt(
                        SpanUtils.formatPercent(option.vote_c, totalVotes));
                progresses[index].setRightTxt(
                        option.content);
                progresses[index].setVisibility(View.VISIBLE);
                // After a fresh vote the bars animate. The right edge is set before
                // animateTo because the animation reads it back as its target. On a
                // plain rebind the edge is set and the bar redrawn without animation.
                if (isNewPoll) {
                    progresses[index].reset();
                    progresses[index].setRightRect_right(
                            (int) (maxBarWidth * SpanUtils.ratio(option.vote_c, totalVotes)));
                    // The left goal is the same screen width / 7.2 + 50 that maxBarWidth
                    // subtracts. On a 1080 px screen that is 200, which keeps the label and the
                    // bar inside the width.
                    progresses[index].setLeftGoalValue((int) (UiUtils.getScreenSize().width / 7.2) + 50);
                    // The progress starts at 0, so animateTo grows the bar from empty.
                    progresses[index].setProgress(0);
                    progresses[index].setGoalValue((int) (UiUtils.getScreenSize().width / 7.2) + 50);
                    progresses[index].animateTo(progresses[index].getRightRect_right());
                } else {
                    progresses[index].setRightRect_right(
                            (int) (maxBarWidth * SpanUtils.ratio(option.vote_c, totalVotes)));
                    progresses[index].reset();
                }
            } else {
                // Progress bars beyond the option count are hidden, just as the radios are.
                progresses[index].setVisibility(View.GONE);
            }
        }
    }

    /**
     * onClick does nothing while no listener is set.
     */
    public void setListener(OnFeedActionListener listener) {
        this.listener = listener;
    }

    /**
     * Incoming feeds are matched by uid against the current list. Accepted feeds join that list at
     * once, so a uid repeated within one batch is added only once. Null entries are skipped.
     */
    public void addNewItems(List<ApiModels.Feed> items) {
        if (items != null) {
            for (ApiModels.Feed c1 : items) {
                if (c1 != null) {
                    // Skip feeds that are already in the list
                    boolean pass = true;
                    for (ApiModels.Feed c2 : this.items) {
                        if (c1.uid.equals(c2.uid)) {
                            pass = false;
                            Log.d("ApiModel", "过滤了一条数据 = " + c1.content);
                            break;
                        }
                    }
                    if (pass) {
                        this.items.add(c1);
                    }
                }
            }
            // The whole list is refreshed after any non-null batch, even when every feed was
            // filtered out.
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean canMove(int fromPosition, int toPosition) {
        // Any drag move is allowed.
        return true;
    }

    // 0 = loading, 1 = text, 2 = photos, 3 = poll
    @Override
    public int getItemViewType(int position) {
        // createHolder handles only the four cls values listed above.
        return items.get(position).cls;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int type) {
        return createHolder(vg, type);
    }

    @Override
    public void onItemDismissed(int position) {
        // The listener and likeFeed are called before the removal, while the position still points
        // at the dismissed feed. After removeItem the same index names the next feed.
        listener.onItemRemoved(position);
        // The host's likeFeed is called with the dismissed feed's uid and false.
        host.likeFeed(items.get(position).uid, false);
        removeItem(position);
    }

    public void removeItem(int position) {
        items.remove(position);
        // notifyItemRemoved animates just this row. Every row after it shifts up by one position.
        notifyItemRemoved(position);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag was set to the feed in bindItem.
            ApiModels.Feed feed = (ApiModels.Feed) v.getTag();
            // If the user voted on this feed in this adapter, the clicked feed gets the latest
            // poll result before it is passed on.
            if (votedPoll != null && feed.uid.equals(votedFeedId)) {
                feed.poll = votedPoll;
            }
            listener.onItemClick(v, feed);
        }
    }

    public List<ApiModels.Feed> getItems() {
        // The caller gets the adapter's own list object. Edits through it are not shown until a
        // notify call.
        return items;
    }

    /**
     * onItemRemoved fires from onItemDismissed before the row is gone. onItemClick fires from the
     * adapter's row click.
     */
    public interface OnFeedActionListener {
        void onItemRemoved(int position);

        void onItemClick(View view, ApiModels.Feed item);
    }

    /**
     * Each type's fields are filled only for that view type, and the rest stay null. For example,
     * a text holder has no photo or poll views, and a loading holder has only loadingImg.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView contentTxt;
        public ImageView loadingImg;

        public LinearLayout photoLayout = null;
        public ImageView photo1Img;
        public ImageView photo2Img;
        public ImageView photo3Img;
        public TextView commentTxt;
        public TextView readTxt;
        public TextView loveTxt;
        public TimeView timeView;
        public LinearLayout commentLayout;
        public TextView reviewTxt;
        public LinearLayout pollLayout1;
        public RadioButton radio1;
        public RadioButton radio2;
        public RadioButton radio3;
        public RadioButton radio4;
        public RadioButton radio5;
        public LinearLayout pollLayout2 = null;
        public PollNumberProgress progress1;
        public PollNumberProgress progress2;
        public PollNumberProgress progress3;
        public PollNumberProgress progress4;
        public PollNumberProgress progress5;

        public FeedViewHolder(View v, int type) {
            super(v);
            // Every non-loading layout is expected to contain the content, counts, time and
            // comment-preview views.
            if (type != ApiModels.FEED_CLS_LOADING) {
                this.contentTxt = (TextView) v.findViewById(R.id.feed_content_txt);
                this.commentTxt = (TextView) v.findViewById(R.id.comment_txt);
                this.readTxt = (TextView) v.findViewById(R.id.read_txt);
                this.loveTxt = (TextView) v.findViewById(R.id.love_txt);
                this.timeView = (TimeView) v.findViewById(R.id.time_txt);
                this.commentLayout = (LinearLayout) v.findViewById(R.id.home_vp_comment_lin);
                this.reviewTxt = (TextView) v.findViewById(R.id.feed_review_txt);

                if (type == ApiModels.FEED_CLS_PHOTO) {
                    this.photoLayout = (LinearLayout) v.findViewById(R.id.feed_photo_layout);
                    this.photo1Img = (ImageView) v.findViewById(R.id.photo1_img);
                    this.photo2Img = (ImageView) v.findViewById(R.id.photo2_img);
                    this.photo3Img = (ImageView) v.findViewById(R.id.photo3_img);
                    // The image taps are handled by the holder, not by the adapter's row onClick.
                    this.photo1Img.setOnClickListener(this);
                    this.photo2Img.setOnClickListener(this);
                    this.photo3Img.setOnClickListener(this);
                } else if (type == ApiModels.FEED_CLS_POLL) {
                    this.pollLayout1 = (LinearLayout) v.findViewById(R.id.feed_poll_layout1);
                    this.pollLayout2 = (LinearLayout) v.findViewById(R.id.feed_poll_layout2);
                    this.radio1 = (RadioButton) v.findViewById(R.id.radiobutton1);
                    this.radio2 = (RadioButton) v.findViewById(R.id.radiobutton2);
                    this.radio3 = (RadioButton) v.findViewById(R.id.radiobutton3);
                    this.radio4 = (RadioButton) v.findViewById(R.id.radiobutton4);
                    this.radio5 = (RadioButton) v.findViewById(R.id.radiobutton5);
                    this.progress1 = (PollNumberProgress) v.findViewById(
                            R.id.poll_progressbar1);
                    this.progress2 = (PollNumberProgress) v.findViewById(
                            R.id.poll_progressbar2);
                    this.progress3 = (PollNumberProgress) v.findViewById(
                            R.id.poll_progressbar3);
                    this.progress4 = (PollNumberProgress) v.findViewById(
                            R.id.poll_progressbar4);
                    this.progress5 = (PollNumberProgress) v.findViewById(
                            R.id.poll_progressbar5);
                }
            } else {
                this.loadingImg = (ImageView) v.findViewById(R.id.feed_loading_img);
            }
        }


        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The tag is the photo list set in bindItem. Views without that tag are ignored.
            List<String> photos = (List<String>) v.getTag();
            if (photos != null) {
                // The tapped image decides the start index, from 0 to 2, that PhotoBrowserActivity
                // opens at. The last argument is false.
                if (id == photo1Img.getId()) {
                    PhotoBrowserActivity.start(host.getBaseActivity(), photos, 0, false);
                } else if (id == photo2Img.getId()) {
                    PhotoBrowserActivity.start(host.getBaseActivity(), photos, 1, false);
                } else if (id == photo3Img.getId()) {
                    PhotoBrowserActivity.start(host.getBaseActivity(), photos, 2, false);
                }
            }
        }
    }

    /**
     * The type is read from the Feed itself, not from a position that goes stale once rows before
     * it are removed. The Feed comes from contentTxt's tag and is passed to the detail screen as
     * JSON.
     */
    class OpenDetailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Rows whose feed is of the loading type do not open the detail screen.
            if (((ApiModels.Feed) v.getTag()).cls != ApiModels.FEED_CLS_LOADING) {
                FeedsDetailActivity.start(host.getActivity(), (new Gson()).toJson(v.getTag()));
            }
        }
    }

    /**
     * The holder and option are captured when the row is bound. On success the returned poll is
     * stored on the card's feed and for onClick, and the holder, if it still shows that feed,
     * switches to animated results.
     * Errors are ignored, and the radios stay shown.
     */
    class VoteClickListener implements View.OnClickListener {
        private HomeFeedAdapter.FeedViewHolder holder;
        private String feedId;
        private ApiModels.PollOption option;

        public VoteClickListener(HomeFeedAdapter.FeedViewHolder holder,
                                 String feedId, ApiModels.PollOption option) {
            this.holder = holder;
            this.feedId = feedId;
            this.option = option;
        }

        /**
         * The request names the feed and the chosen option uid with vote set to 1, and is posted
         * with the host's activity. The class's simple name is passed as the final argument.
         */
        public void submitVote(final String feedId, String optionId) {
            FeedOperationRequest request =
                    new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_VOTE_POT);
            request.setFeed_id(feedId);
            request.setOption_uid(optionId);
            request.setVote(1);
            request.post(host.getBaseActivity(), new BaseRequest.SuccessListener() {
                @Override
                public void onSuccess(
                        ApiModels.BaseResponse response) {
                    // A successful vote reply is cast to PollResponse, and its data.poll is the
                    // updated poll.
                    ApiModels.PollResponse resp =
                            (ApiModels.PollResponse) response;
                    votedPoll = resp.data.poll;
                    // feedId is final so the callback can compare it against the list and the
                    // holder after the reply.
                    votedFeedId = feedId;
                    // The card's feed keeps the result, so binding the card again shows the bars.
                    for (ApiModels.Feed feed : items) {
                        if (feedId.equals(feed.uid)) {
                            feed.poll = votedPoll;
                        }
                    }
                    // A holder recycled for another feed before the reply keeps that feed's row.
                    if (feedId.equals(((ApiModels.Feed) holder.itemView.getTag()).uid)) {
                        bindPoll(holder, votedPoll, true);
                    }
                }
            }, new BaseRequest.ErrorListener() {
                @Override
                public void onError(ApiModels.ResponseMeta meta) {
                }
            }, getClass().getSimpleName());
        }

        @Override
        public void onClick(View v) {
            // The option uid was captured when the row was bound, not read from the view at tap
            // time.
            submitVote(feedId, option.uid);
        }
    }
}
