/*
 * Shows one feed post with its comment thread and lets the user comment, reply, like, share,
 * delete or report. start packs the feed as JSON into the intent; onLoadData parses it, sets up
 * the list, adapter, touch and click handlers and the floating button, then loadFeed fetches the
 * current copy of the feed. Either outcome of that fetch adds the header built by
 * FeedHeaderHolder, which calls setRefreshing to load and flatten the comments. An InputBar,
 * created and removed through updateInputBar, collects text; the level and comment uid set when a
 * comment is tapped decide whether postComment sends a top-level comment or a reply.
 */
package com.seldarex.venus.ui.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.CommentRequest;
import com.seldarex.venus.api.request.FeedCommentCreateRequest;
import com.seldarex.venus.api.request.FeedCommentsRequest;
import com.seldarex.venus.api.request.FeedGetRequest;
import com.seldarex.venus.api.request.FeedLikeRequest;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.api.request.ApiModels.BaseResponse;
import com.seldarex.venus.api.request.ApiModels.Comment;
import com.seldarex.venus.api.request.ApiModels.CommentsResponse;
import com.seldarex.venus.api.request.ApiModels.Feed;
import com.seldarex.venus.api.request.ApiModels.FeedResponse;
import com.seldarex.venus.api.request.ApiModels.Poll;
import com.seldarex.venus.api.request.ApiModels.ResponseMeta;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseListActivity;
import com.seldarex.venus.share.ShareContent;
import com.seldarex.venus.share.ShareDialog;
import com.seldarex.venus.share.ShareUtils;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.InputBar;
import com.seldarex.venus.ui.widget.actionsheet.ActionSheet;
import com.seldarex.venus.ui.widget.actionsheet.AddPopupMenu;
import com.seldarex.venus.ui.widget.xlistview.FeedListAdapter;
import com.seldarex.venus.util.HandlerPoster;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.UiUtils;
import com.seldarex.venus.ui.user.UserActivity;
import com.seldarex.venus.ui.widget.PortraitView;
import com.seldarex.venus.ui.widget.view.button.ButtonFloatActionButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class FeedsDetailActivity extends BaseListActivity implements View.OnClickListener {

    /**
     * Text typed while replying to a tapped comment. The TextWatcher added on item click keeps it
     * in sync, the next item click puts it back into a new bar, and a successful post clears it.
     */
    private String draftReply;
    /**
     * Container inside the header layout that receives the bound feed item view; assigned in
     * FeedHeaderHolder.init.
     */
    private LinearLayout statusLayout;
    private Feed feed;
    /**
     * Comments flattened to one row per comment with its nesting level. A pull-down load replaces
     * it with a new list; a later page appends to it.
     */
    private ArrayList<FeedItemTag> comments;
    private int feedType;
    /**
     * Reused between pages so that the offset stored after each response makes the next call fetch
     * the following page; replaced only on a pull-down load.
     */
    private FeedCommentsRequest commentsRequest;
    private FeedListAdapter<FeedItemTag> commentAdapter;
    /**
     * Read from the intent; when true, the input bar opens once after the first successful comment
     * load, and then the flag is cleared.
     */
    private boolean leaveMessage;
    private ButtonFloatActionButton fab;
    private AddPopupMenu addPopup = null;
    private boolean popupDismissed = true; //用于控制弹出框  如果为true 弹出弹出框 如果false 则消失弹出框口
    private InputBar inputBar;

    /**
     * Text saved from a bar removed with saveText true; addInputBar puts it into the next bar, and
     * removeInputBar clears it on every removal.
     */
    private String pendingText = null;
    /**
     * Holds the first share image loaded in shareFeed so the second load's callback can pass both
     * images to the dialog.
     */
    private Bitmap photoBitmap;
    /**
     * Only onSendClick acts; the other callbacks of the bar are left empty because the matching
     * buttons are hidden or unused here.
     */
    class InputBarListener implements InputBar.InputBarListener {

        @Override
        public void onTouched(InputBar inputBar) {
        }

        @Override
        public void onSendClick(InputBar inputBar) {
            String message = inputBar.getInputViewStr();
            // Level 0 is set by addInputBar and means a top-level comment with no parent; levels 1
            // to 3 come from a tapped comment, and its uid becomes the parent. Any other level
            // sends nothing.
            if (inputBar.getLevel() == 0) {
                postComment(feed.uid, message, null);
            } else {
                if (inputBar.getLevel() == 1 || inputBar.getLevel() == 2 || inputBar.getLevel() == 3) {
                    String parentUid = inputBar.getComment_Uid();
                    postComment(feed.uid, message, parentUid);
                }
            }


        }





        @Override
        public void onCameraClick() {
        }

        @Override
        public void onAddClick(InputBar inputBar) {
        }

        @Override
        public void onPhotosClick() {
        }

        @Override
        public void onFaceClick(InputBar inputBar) {

        }

        @Override
        public void onFaceDeleteClick(InputBar inputBar) {
        }

        @Override
        public void onKeyboardClick(InputBar inputBar) {
        }

        @Override
        public void onShareClick(InputBar inputBar) {

        }
    }

    /**
     * Builds the header from the current feed, so it must run after loadFeed has replaced or kept
     * the feed. setRefreshing(true) then starts a fresh comment load, which is why comments are
     * fetched only after the header is attached.
     */
    private void addFeedHeader() {
        FeedHeaderHolder holder = new FeedHeaderHolder(getSelf(), R.layout.feedsdetail);
        listView.addHeaderView(holder.getRootView());
        setRefreshing(true);

    }
    /**
     * Posts the popup display to the UI thread, so it runs after whatever work the calling
     * callback is doing.
     */
    private void postShowAddPopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAddPopup(fab);
            }
        });
    }

    /**
     * Resets popupDismissed only when a popup window exists, so the floating button's toggle keeps
     * matching what is on screen.
     */
    private void dismissAddPopup() {
        if (addPopup != null && addPopup.getPopupWindow() != null) {
            addPopup.getPopupWindow().dismiss();
            popupDismissed = true;
        }
    }

    /**
     * The second menu entry depends on ownership: when the session tag equals the feed author's
     * uid it deletes the feed, otherwise it opens a report sheet. A null session tag counts as not
     * the author.
     */
    private void showFeedMenu() {
        boolean isSelf;
        if (AppContext.getInstance().getSession().getTag() != null) {
            isSelf = AppContext.getInstance().getSession().getTag().equals(feed.user.uid);
        } else {
            isSelf = false;
        }

        CharSequence[] items = new CharSequence[]{
                getSelf().getString(R.string.share),
                isSelf ? getSelf().getString(R.string.delete)
                        : getSelf().getString(R.string.report)
        };
        Dialog dialog = new AlertDialog.Builder(getSelf()).setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        switch (position) {
                            case 0: //分享
                                shareFeed();
                                break;
                            case 1:
                                if (isSelf) {
                                    deleteFeed(feed.uid);
                                } else {
                                    new ActionSheet(getSelf()).reportFeed(feed.uid);
                                }
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Binds the feed author, city and the feed body into the list header; its fields are looked up
     * in init, which also reads the feed, so the feed must be set before the holder is
     * constructed.
     */
    class FeedHeaderHolder extends BaseWidget implements View.OnClickListener {

        private PortraitView avatarView;
        private TextView nameView;
        private TextView cityView;
        private ImageView moreView;

        public FeedHeaderHolder(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        protected void init() {
            super.init();
            avatarView = (PortraitView) findViewById(R.id.feedate_photo_view);
            nameView = (TextView) findViewById(R.id.feedate_name_txt);
            cityView = (TextView) findViewById(R.id.feedate_city_txt);
            moreView = (ImageView) findViewById(R.id.feedate_more_img);
            avatarView.setOnClickListener(this);
            nameView.setOnClickListener(this);
            moreView.setOnClickListener(this);
            statusLayout = (LinearLayout) findViewById(R.id.feedate_status_lin);

            avatarView.setAvatar(feed.user);
            nameView.setText(feed.user.nickname);
            String city = feed.city;
            // An empty or null city hides the city view instead of showing a blank line.
            if (TextUtils.isEmpty(city)) {
                cityView.setVisibility(View.GONE);
            } else {
                cityView.setText(city);
            }
            // Links in the content are disabled while photo and option clicks stay enabled in the
            // detail view.
            FeedItemView item = new FeedItemView(FeedsDetailActivity.this.getSelf());
            item.setContentLinkEnabled(false);
            item.setPhotoClickEnabled(true);
            item.setOptionClickEnabled(true);
            // The callback run depends on the feed type: type one shows text only, type two binds
            // and shows photos, type three binds a poll.
            item.bindItem(feed, new FeedItemView.ItemTypeListener() {
                @Override
                public void bindTypeOne(FeedItemView feedItemView) {
                    feedItemView.setPhotoVisible(false);
                    feedItemView.setPollVisible(false);
                    feedItemView.setPollResultVisible(false);
                }

                @Override
                public void bindTypeTwo(FeedItemView feedItemView) {
                    feedItemView.bindPhotos(feed);
                    feedItemView.setPhotoVisible(true);
                    feedItemView.setPollVisible(false);
                    feedItemView.setPollResultVisible(false);
                }

                @Override
                public void bindTypeThree(FeedItemView feedItemView) {
                    feedItemView.bindPoll(feed, new FeedItemView.PollUpdateListener() {
                        @Override
                        public void onPollUpdated(Poll poll) {
                            // Writes the poll returned after voting back into the feed, so later
                            // uses of the feed, such as sharing, see the updated poll.
                            feed.poll = poll;
                        }
                    });
                    feedItemView.setPhotoVisible(false);
                }
            });
            // The same match-parent params with zero margins are applied to the item and content
            // layouts, and the item background is cleared, so the item fills the header without
            // its list-row framing.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, 0, 0);
            item.getItemLayout().setLayoutParams(params);
            item.getItemLayout().setBackground(null);
            item.getContentLayout().setLayoutParams(params);
            item.setMsgVisible(true);
            // Comment controls of the item are hidden because the comment thread is listed below
            // the header.
            item.setCommentVisible(false);
            statusLayout.addView(item.getRootView());
        }

        @Override
        public void onClick(View v) {
            // Only the more icon opens the feed menu; the avatar and name, the other two
            // registered views, both open the author's profile.
            switch (v.getId()) {
                case R.id.feedate_more_img:
                    showFeedMenu();
                    break;
                default:
                    UserActivity.start(FeedsDetailActivity.this.getSelf(), feed.user.uid);
            }
        }
    }

    private void shareFeed() {
        // Reset so a bitmap from an earlier share never reaches the dialog. When the feed is null
        // nothing happens, and a feed without photos opens the dialog with no images.
        photoBitmap = null;
        if(feed != null){
            if (feed.photos != null && feed.photos.size() > 0) {
                showLoading();
                // Loads the first photo twice with the "as" and "fl" suffixes. The share dialog
                // gets both bitmaps, or null for one that failed.
                Glide.with(getApplicationContext())
                        .load(ImageUrlUtils.appendImageSuffix(feed.photos.get(0), "as"))
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                if (bitmap != null) {
                                    photoBitmap = bitmap;
                                    Glide.with(getApplicationContext())
                                            .load(ImageUrlUtils.appendImageSuffix(feed.photos.get(0), "fl"))
                                            .asBitmap()
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                                    if (bitmap != null) {
                                                        // The dialog receives the second load's bitmap first
                                                        // and the first load's bitmap second; if the second
                                                        // load fails, the first argument is null instead.
                                                        hideLoading();
                                                        showShareDialog(bitmap, photoBitmap);
                                                    }
                                                }

                                                @Override
                                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                                    hideLoading();
                                                    showShareDialog(null, photoBitmap);
                                                }
                                            });
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                // The first load failing skips the second load, and the dialog
                                // opens with both images null because photoBitmap was reset at the
                                // start.
                                hideLoading();
                                showShareDialog(null, photoBitmap);
                            }
                        });
            }else{
                showShareDialog(null, null);
            }
        }
    }

    /**
     * Opens the detail screen without opening the input bar after comments load.
     */
    public static void start(Activity context, String feedjson) {
        start(context, feedjson, false);
    }

    /**
     * The feed travels as a JSON string under this key and is parsed with Gson in onLoadData;
     * leavemessage decides whether the input bar opens after the first comment load.
     */
    public static void start(Activity context, String feedjson, boolean leavemessage) {

        Intent it = new Intent(context, FeedsDetailActivity.class);
        it.putExtra("key_intent_feeds", feedjson);
        it.putExtra("key_leavemessage_feeds", leavemessage);
        context.startActivity(it);
    }




    /**
     * Builds share content from the feed and both images, either of which may be null, and shows
     * it in the share dialog fragment.
     */
    private void showShareDialog(Bitmap bitmap, Bitmap photoBitmap) {
        ShareContent shareContent = ShareUtils.buildContent(feed, bitmap, photoBitmap);
        ShareDialog.show(getSelf(), getSupportFragmentManager(), "TAG_SNS_DIALOG", shareContent);
    }


    /**
     * The owner of the comment sees report and delete; anyone else sees only report, so position 1
     * can be chosen only for one's own comment. position is the adapter index later passed to
     * removeItem.
     */
    private void showCommentMenu(Comment model, final int position) {
        final String feedUid = model.feed_uid;
        final String uid = model.uid;
        CharSequence[] items = AppContext.getInstance().getSession().getTag().equals(model.user.uid) ?
                new CharSequence[]{
                        getSelf().getString(R.string.report),
                        getSelf().getString(R.string.delete)
                } :
                new CharSequence[]{
                        getSelf().getString(R.string.report)
                };
        Dialog dialog = new AlertDialog.Builder(getSelf()).setCancelable(true)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                new ActionSheet(getSelf()).reportComment(uid);
                                break;
                            case 1:
                                deleteComment(feedUid, uid, position);
                                break;
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Fetches the current copy of the feed by uid. Success replaces the feed from the intent with
     * the server's copy; an error keeps the intent's copy. Either way the header is added, which
     * starts the comment load.
     */
    private void loadFeed(String feed_id) {
        FeedGetRequest request = new FeedGetRequest();
        request.setFeed_uid(feed_id);
        request.get(this, new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                FeedResponse mResponse = (FeedResponse) response;
                feed = mResponse.data.feed;
                addFeedHeader();

            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ResponseMeta meta) {
                addFeedHeader();
            }
        }, getPageName());

    }

    /**
     * On success the row at position is removed from the adapter without reloading the list;
     * errors are ignored and leave the list unchanged.
     */
    private void deleteComment(String feedUid, String uid, final int position) {
        CommentRequest request = new CommentRequest();
        request.setFeed_uid(feedUid);
        request.setComment_uid(uid);
        request.delete(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                commentAdapter.removeItem(position);
                UiUtils.showToast(getSelf(), getString(R.string.delete_ok));
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ResponseMeta meta) {

            }
        }, getPageName());


    }

    /**
     * Success only shows a toast; no error listener is passed, and the list is left as it is.
     */
    private void deleteFeed(String feedUid) {
        FeedOperationRequest request = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_DELETE);
        request.setFeed_id(feedUid);
        request.delete(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                UiUtils.showToast(getSelf(), getString(R.string.delete_ok));
            }
        }, null, getPageName());
    }


    /**
     * Removes the bar from where addInputBar put it, even if the comments changed since. In the
     * activity's footer container (no comments then) it fades out; otherwise it is a list footer.
     */
    private void removeInputBar(boolean saveText) {
        if (inputBar != null) {
            if (inputBar.getParent() == getFooterContainer()) {
                Animation animation = AnimationUtils.loadAnimation(getSelf(), android.R.anim.fade_out);
                getFooterContainer().setAnimation(animation);
                removeFooterView(inputBar);
            } else {
                listView.removeFooterView(inputBar);
            }
            // pendingText is cleared first, so a removal with saveText false discards any earlier
            // saved text.
            pendingText = null;
            if (saveText) {
                pendingText = inputBar.getInputView().getText().toString();
            }
            inputBar = null;
            // Hides the keyboard from whatever view now has focus.
            UiUtils.hideKeyboard(getSelf(), getCurrentFocus());
        }
    }

    /**
     * Builds a fresh bar each time, with only the send button visible and level 0, so sending from
     * it posts a top-level comment until a comment tap changes the level.
     */
    public void addInputBar() {
        inputBar = new InputBar(this);
        inputBar.setTopLineVisible(true);
        inputBar.setFaceBtnVisible(false);
        inputBar.setAddBtnVisible(false);
        inputBar.setShareVisible(false);
        inputBar.setSendVisible(true);
        inputBar.setInputBarListener(new InputBarListener());
        inputBar.setSendText(getString(R.string.send));
        inputBar.setLevel(0);

        // With no comments the bar slides in as the activity's footer; otherwise it is added as a
        // list footer, and the list jumps past the comments and stays scrolled to the bottom in
        // transcript mode. removeInputBar checks the parent to undo the matching case.
        if (comments == null || comments.size() < 1) {
            inputBar.setInputViewFocusable(inputBar.getInputView());
            Animation animation = AnimationUtils.loadAnimation(getSelf(), R.anim.actionsheet_dialog_in);
            getFooterContainer().setAnimation(animation);
            addFooterView(inputBar);
        } else {
            listView.addFooterView(inputBar);
            listView.setSelection(comments.size());
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            EditText inputView = (EditText) listView.findViewById(R.id.input_bar_input_view);
            inputBar.setInputViewFocusable(inputView);

        }
        // Restores text saved by the last removal with saveText true, such as a touch on the list
        // or the back key.
        if (!TextUtils.isEmpty(pendingText)) {
            inputBar.getInputView().setText(pendingText);
        }

        // Runs 200 ms later, after the bar has been attached and focused, and shows the keyboard
        // for whatever view holds focus then.
        new HandlerPoster().postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.showKeyboard(getSelf(), getCurrentFocus());
            }
        }, 200);

    }

    public InputBar getInputBar() {
        return inputBar;
    }

    /**
     * An empty message only shows a prompt. On success the draft is cleared, setRefreshing(true)
     * reloads the comments from the first page, and the bar is removed without saving text while
     * the floating button is shown again.
     */
    public void postComment(String feedId, String message, String parent_uid) {
        if (TextUtils.isEmpty(message)) {
            UiUtils.showToast(getSelf(), getString(R.string.post_content));
        } else {
            FeedCommentCreateRequest request = new FeedCommentCreateRequest();
            request.setFeedUid(feedId);
            request.setContent(message);
            request.setParent_uid(parent_uid);
            request.post(getSelf(), new BaseRequest.SuccessListener() {
                @Override
                public void onSuccess(BaseResponse response) {
                    draftReply = null;
                    setRefreshing(true);
                    UiUtils.showToast(getSelf(), getString(R.string.comment_ok));
                    updateInputBar(false, true, false, false);
                }
            }, new BaseRequest.ErrorListener() {
                @Override
                public void onError(ResponseMeta meta) {

                }
            }, getPageName());
        }
    }

    /**
     * like chooses between the thumbs and dislike values and also decides whether the request
     * shows a waiting indicator. On success a toast is shown, and for a like a second one follows.
     */
    public void likeFeed(String feedId, final boolean like) {
        FeedLikeRequest request = new FeedLikeRequest();
        request.showWaiting = like;
        request.setFeed_uid(feedId);
        request.setLikes(like ? FeedLikeRequest.FEEDSLIKES_THUMBS : FeedLikeRequest.FEEDSLIKES_DISLIKE);
        request.post(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                UiUtils.showToast(getSelf(), getString(R.string.successful_ok));
                if (like) {
                    UiUtils.showToast(getSelf(), getString(R.string.collect_ok));
                }
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ResponseMeta meta) {

            }
        }, getPageName());
    }


    /**
     * Removes or adds the bar, then sets the floating button and popup from the flags. For
     * example, (false, true, false, true) from a list touch removes the bar keeping its text,
     * shows the button and dismisses the popup.
     */
    public void updateInputBar(boolean isShow, boolean showFab, boolean showPopup, boolean saveText) {
        if (isShow) {
            addInputBar();
        } else {
            removeInputBar(saveText);
        }

        // When the floating button has not been found yet, the button and popup flags are not
        // applied.
        if (fab == null) {
            addInputBar();
        } else {
            if (showFab) {
                fab.show();
            } else {
                fab.hide();
            }
            if (showPopup) {
                postShowAddPopup();
            } else {
                dismissAddPopup();
            }
        }

    }


    @Override
    protected void onLoadData(Bundle data) {
        super.onLoadData(data);
        // The feed JSON and leave-message flag come from the extras written by start; feed.cls is
        // stored as feedType.
        Intent mIntent = getIntent();
        if (mIntent != null) {
            String feedJson = mIntent.getStringExtra("key_intent_feeds");
            if (!TextUtils.isEmpty(feedJson)) {
                feed = new Gson().fromJson(feedJson, Feed.class);
                feedType = feed.cls;
            }
            leaveMessage = mIntent.getBooleanExtra("key_leavemessage_feeds", false);
        }
        commentAdapter = new FeedListAdapter<FeedItemTag>(getSelf()) {

            // Recycles row views: a new FeedCommentItem is created only when convertView is null
            // and is kept in the view's tag for reuse.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FeedCommentItem holder = null;
                if (null == convertView) {
                    holder = new FeedCommentItem(getSelf(), FeedsDetailActivity.this, feed);
                    convertView = holder.getRootView();
                    convertView.setTag(holder);
                } else {
                    holder = (FeedCommentItem) convertView.getTag();
                }
                holder.bind(getItem(position), position);
                commentAdapter.getItemId(position);

                return convertView;
            }
        };
        listView.setSelector(android.R.color.transparent);
        listView.setBackgroundColor(getResources().getColor(R.color.white));
        listView.setPullLoadEnable(true);
        listView.getHeaderView().setHintTextViewColor(
                R.color.agreement2);
        // A 100-pixel spacer footer that cannot be selected is added before setAdapter, keeping
        // the last comment clear of the floating button and input bar.
        listView.addFooterView(createSpacer(100), null, false);
        listView.setAdapter(commentAdapter);
        // Any touch on the list removes the bar while saving its text, shows the floating button
        // and dismisses the popup. Returning false lets the list still scroll and deliver item
        // clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                updateInputBar(false, true, false, true);


                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, final long id) {
                // The touch that precedes this click has already removed the bar and saved its
                // text; clearing pendingText stops that text being restored, and draftReply is
                // used instead.
                pendingText = null;
                // Header and footer rows report a negative id, so only comment rows pass; the id
                // is then used as the index into the adapter's items.
                if (id >= 0) {
                    if (getInputBar() == null) {
                        updateInputBar(true, false, false, false);
                    }
                    if (!TextUtils.isEmpty(draftReply)) {
                        getInputBar().getInputView().setText(draftReply);
                        getInputBar().getInputView().setSelection(draftReply.length());
                    }
                    Comment curentComment = commentAdapter.getItem((int) id).getComment();
                    getInputBar().getInputView().setHint(getSelf().getString(R.string.comment_reply) + curentComment.user.nickname);
                    // beforeTextChanged drops the draft when the field no longer matches it, and
                    // afterTextChanged stores the trimmed text, so draftReply holds what was typed
                    // into this bar.
                    getInputBar().getInputView().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            String text = getInputBar().getInputView().getText().toString().trim();
                            if (!text.equals(draftReply)) {
                                draftReply = null;
                            }
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            draftReply = getInputBar().getInputView().getText().toString().trim();
                        }
                    });

                    // The tapped row's level and uid make the next send a reply whose parent is
                    // this comment; see onSendClick.
                    getInputBar().setLevel(commentAdapter.getItem((int) id).getLevel());
                    getInputBar().setComment_Uid(curentComment.uid);
                    getInputBar().setParent_Uid(curentComment.parent_uid);

                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                if (id >= 0) {
                    Comment mComment = commentAdapter.getItem((int) id).getComment();
                    showCommentMenu(mComment, (int) id);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        fab = (ButtonFloatActionButton) findViewById(R.id.fabbutton);
        fab.toggleMode = true;
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupDismissed tracks whether the popup is showing, so each tap on the button
                // alternates between showing and dismissing it.
                if (popupDismissed) {
                    showAddPopup(fab);
                } else {
                    dismissAddPopup();
                }
            }
        });

        showListLoading();
        // Starts the load that ends in the header being added; the feed parsed from the intent
        // supplies the uid.
        loadFeed(feed.uid);

    }

    @Override
    protected void setRefreshing(final boolean isPullDown) {
        // A pull-down load makes a new request for the feed; otherwise the existing request,
        // holding the offset saved from the last response, fetches the next page.
        if (isPullDown) {
            commentsRequest = new FeedCommentsRequest();
            commentsRequest.setFeed_ID(feed.uid);
            commentsRequest.showWaiting = false;
        }
        commentsRequest.get(this, new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                CommentsResponse mResponse = (CommentsResponse) response;
                List<Comment> mComments = mResponse.data.comments.items;
                // Only a pull-down load clears the adapter and starts a new list; a next-page load
                // appends to the existing one.
                if (isPullDown) {
                    commentAdapter.clear();
                    comments = new ArrayList<>();
                }
                // Flatten up to three levels of nested comments into the list
                if (mComments != null && mComments.size() > 0) {
                    for (int i = 0; i < mComments.size(); i++) {
                        if (mComments.get(i).comment_c > 0) {
                            comments.add(new FeedItemTag(mComments.get(i), 1, mComments.get(i).uid, "-1", true));
                            List<Comment> sencondComments = mComments.get(i).comments;
                            if (sencondComments != null && sencondComments.size() > 0) {
                                for (int j = 0; j < sencondComments.size(); j++) {
                                    if (sencondComments.get(j).comment_c > 0) {
                                        comments.add(new FeedItemTag(sencondComments.get(j), 2, sencondComments.get(j).uid, sencondComments.get(j).parent_uid, true));
                                        List<Comment> thirdComments = sencondComments.get(j).comments;
                                        if (thirdComments != null && thirdComments.size() > 0) {
                                            for (int k = 0; k < thirdComments.size(); k++) {
                                                comments.add(new FeedItemTag(thirdComments.get(k), 3, thirdComments.get(k).uid, thirdComments.get(k).parent_uid, true));
                                            }
                                        }

                                    } else {
                                        comments.add(new FeedItemTag(sencondComments.get(j), 2, sencondComments.get(j).uid, sencondComments.get(j).parent_uid, false));
                                    }
                                }

                            }

                        } else {
                            comments.add(new FeedItemTag(mComments.get(i), 1, mComments.get(i).uid, "-1", false));
                        }
                    }
                    updateHeaderView(false);

                } else {
                    // A page with no comments shows the empty hint in the header instead of the
                    // list.
                    setHintText(getSelf().getResources().getString(R.string.feedsdetail_empty));
                    updateHeaderView(true);
                }
                // The adapter always receives the whole accumulated list, not only the new page.
                commentAdapter.setItems(comments);

                // Saving the server's offset in the reused request is what makes the next
                // non-pull-down call continue from this page.
                commentsRequest.setOffset(mResponse.data.comments.offset);
                updatePullLoad(mResponse.data.comments);
                finishLoading();

                if (leaveMessage) {
                    updateInputBar(true, false, false, false);
                    leaveMessage = false;
                }


            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ResponseMeta meta) {
                finishLoading();
            }
        }, getPageName());

    }

    /**
     * The popup is created and wired once, then reused. The x offset places its right edge 20 px
     * left of the anchor; the y offset centres it vertically on the anchor. For example, anchor
     * height 56 and popup height 120 give -88, so its top is 32 px above the anchor's top and both
     * centres line up.
     */
    public void showAddPopup(View v) {
        if (addPopup == null) {
            addPopup = new AddPopupMenu(getSelf());
            addPopup.createPopup(R.layout.fab_layout);
            addPopup.getPopupWindow().setOutsideTouchable(false);
            View view = addPopup.getPopupWindow().getContentView();
            LinearLayout collectLayout = (LinearLayout) view.findViewById(R.id.collect_lin);
            LinearLayout leavemessageLayout = (LinearLayout) view.findViewById(R.id.leave_message_lin);
            collectLayout.setOnClickListener(this);
            leavemessageLayout.setOnClickListener(this);
        }

        if (addPopup != null && addPopup.getPopupWindow() != null) {
            int vh = v.getHeight();
            int pw = addPopup.getMenuWidth();
            int ph = addPopup.getMenuHeight();
            addPopup.getPopupWindow().showAsDropDown(
                    v, -(pw + 20), -(vh + ph) / 2);
            popupDismissed = false;
        }
    }

    @Override
    protected void showEmptyLayout() {
        // Sets the layout used for the empty state in place of the current content.
        setContentView(R.layout.activity_feeds_detail);
    }

    @Override
    public void onClick(View v) {
        // After either popup action, the floating button is hidden and the popup dismissed.
        switch (v.getId()) {
            case R.id.collect_lin: //收藏
                likeFeed(feed.uid, true);
                break;
            case R.id.leave_message_lin: //留言
                updateInputBar(true, false, false, false);
                break;
        }
        fab.hide();
        dismissAddPopup();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back removes the bar while saving its text and shows the floating button; the key is
        // still passed to the base handler, so the default back behaviour follows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            updateInputBar(false, true, false, true);
        }
        return super.onKeyDown(keyCode, event);
    }
}
