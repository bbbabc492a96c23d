/*
 * Shows feed notices stored in the local message table through a CursorLoader. A refresh first
 * fetches messages from the server and hands each one to a lazily created WebSocketClient. It then
 * starts the loader whether the request succeeded or failed, so the list shows whatever the table
 * holds. Each row's "m" column holds JSON that is parsed into a FeedNotice and cached in
 * noticeCache under the row's "u" value. Binding and both click handlers share that cache. A tap
 * fetches the full feed by its uid and opens the detail screen with it.
 */
package com.seldarex.venus.ui.home.sidebar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedOperationRequest;
import com.seldarex.venus.api.request.MessageListRequest;
import com.seldarex.venus.common.BaseListActivity;
import com.seldarex.venus.db.table.MessageTable;
import com.seldarex.venus.ui.feed.FeedsDetailActivity;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.PortraitView;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.UiUtils;
import com.seldarex.venus.websocket.WebSocketClient;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgActivity extends BaseListActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private MsgActivity.MsgCursorAdapter cursorAdapter;
    /**
     * Maps a row's "u" value to its parsed FeedNotice and is not cleared anywhere here. The
     * instanceof checks on lookup let a value of another type fall back to parsing.
     */
    private Map<String, Object> noticeCache;
    /**
     * Created when the first fetched message arrives, so a response with no messages creates none.
     */
    private WebSocketClient websocketClient;
    private boolean loaded = false;

    private void loadCursor() {
        // Uses loader id 0. A repeat call with the same id keeps the existing loader and its last
        // cursor instead of building a new one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    private void ensureWebsocket() {
        if (websocketClient == null) {
            websocketClient = new WebSocketClient(getSelf());
        }
    }

    /**
     * Runs without a waiting indicator. The error listener is empty, so on failure nothing opens.
     */
    private void openFeed(final String uid) {
        // request and open it
        FeedOperationRequest fReq = new FeedOperationRequest(FeedOperationRequest.FEEDID_OPERATING_GET);
        fReq.showWaiting = false;
        fReq.setFeed_id(uid);
        fReq.get(getSelf(), new BaseRequest.SuccessListener() {
            @Override
            public void onSuccess(ApiModels.BaseResponse response) {
                ApiModels.FeedResponse mResult = ((ApiModels.FeedResponse)response);
                FeedsDetailActivity.start(getSelf(), new Gson().toJson(mResult.data.feed));
            }
        }, new BaseRequest.ErrorListener() {
            @Override
            public void onError(ApiModels.ResponseMeta meta) {
            }
        }, getPageName());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MsgActivity.class);
        context.startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects rows whose mt column equals "1", newest first by ct.
        return new CursorLoader(this, MessageTable.getInstance().buildUri(102, 0),
                null, "mt=?",
                new String[]{String.valueOf(1)}, "ct DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        UiUtils.log(getPageName(), "onLoaderReset()");
        // The adapter drops its cursor when the loader resets, so it no longer reads a cursor the
        // loader is about to close.
        cursorAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setHintText(getSelf().getResources().getString(R.string.review_txt));
        // updateHeaderView gets true when the cursor is null or has no rows, and false otherwise.
        if (data != null && data.getCount() > 0) {
            updateHeaderView(false);
        } else {
            updateHeaderView(true);
        }
        // swapCursor does not close the old cursor, which stays with the loader to manage.
        cursorAdapter.swapCursor(data);
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        noticeCache = new HashMap<>();
        cursorAdapter = new MsgActivity.MsgCursorAdapter(this);
        // This header is why the click handlers subtract getHeaderViewsCount before reading the
        // cursor.
        listView.addHeaderView(createTopSpacer());
        // Pull refresh and load-more are off, and the first refresh is started below.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setOnItemClickListener(this);
        listView.setAdapter(cursorAdapter);
        setRefreshing(true);
    }

    @Override
    protected void setRefreshing(final boolean refresh) {
        super.setRefreshing(refresh);
        if (refresh) {
            MessageListRequest initRequest = new MessageListRequest();
            // Neither a waiting indicator nor an error message is shown, and a failure still loads
            // the cursor.
            initRequest.showWaiting = false;
            initRequest.showErrMsg = false;
            initRequest.get(this, new BaseRequest.SuccessListener() {
                @Override
                public void onSuccess(ApiModels.BaseResponse response) {
                    ApiModels.MessageListResponse result = (ApiModels.MessageListResponse) response;
                    // result.data.messages is iterated directly, so the response must carry a
                    // list.
                    for (ApiModels.Message msg: result.data.messages) {
                        ensureWebsocket();
                        websocketClient.handleMessage(msg, false);
                    }
                    finishLoading();
                    // The cursor load starts after every fetched message has gone through
                    // handleMessage, and this happens in both outcomes.
                    loadCursor();
                }
            }, new BaseRequest.ErrorListener() {
                @Override
                public void onError(ApiModels.ResponseMeta meta) {
                    finishLoading();
                    loadCursor();
                }
            }, getPageName());
        }
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_home_msg);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
        toolbar.setTitle(getString(R.string.message));
        toolbar.setNavigationIcon(R.drawable.icon_houtui);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, with one header, a tap at list position 1 reads cursor row 0, and a tap on
        // the header gives -1 and returns.
        position = position - listView.getHeaderViewsCount();
        if (position < 0 || position >= cursorAdapter.getCount()) {
            return;
        }

        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(position);
        String messageUid = cursor.getString(cursor.getColumnIndex("u"));
        String content = cursor.getString(cursor.getColumnIndex("m"));
        ApiModels.FeedNotice message;
        // Reuses the notice parsed when the row was bound, and otherwise parses the "m" JSON and
        // caches it.
        if (noticeCache.containsKey(messageUid) && noticeCache.get(messageUid) instanceof ApiModels.FeedNotice) {
            message = (ApiModels.FeedNotice) noticeCache.get(messageUid);
        } else {
            message = new Gson().fromJson(content, ApiModels.FeedNotice.class);
            noticeCache.put(messageUid, message);
        }
        // The notice must carry a feed, since its uid is the one requested.
        openFeed(message.feed.uid);
    }

    /**
     * Returns true in every case, consuming the long press. Like onItemClick, it reads the row's
     * notice and caches it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        position = position - listView.getHeaderViewsCount();
        if (position < 0 || position >= cursorAdapter.getCount()) {
            return true;
        }
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(position);
        String messageUid = cursor.getString(cursor.getColumnIndex("u"));
        String content = cursor.getString(cursor.getColumnIndex("m"));
        ApiModels.FeedNotice message;
        if (noticeCache.containsKey(messageUid) && noticeCache.get(messageUid) instanceof ApiModels.FeedNotice) {
            message = (ApiModels.FeedNotice) noticeCache.get(messageUid);
        } else {
            message = new Gson().fromJson(content, ApiModels.FeedNotice.class);
            noticeCache.put(messageUid, message);
        }
        return true;
    }

    /**
     * Starts without a cursor and with no flags, so rows appear only after onLoadFinished swaps
     * one in.
     */
    private class MsgCursorAdapter extends CursorAdapter {
        private MsgCursorAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder is kept as the root view's tag, so bindView finds it again on recycled
            // rows.
            MsgActivity.MsgItemHolder holder = new MsgActivity.MsgItemHolder(context);
            holder.getRootView().setTag(holder);
            return holder.getRootView();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String messageUid = cursor.getString(cursor.getColumnIndex("u"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            String nickname =  cursor.getString(cursor.getColumnIndex("nickname"));
            cursor.getString(cursor.getColumnIndex("ctt"));
            String content = cursor.getString(cursor.getColumnIndex("m"));

            MsgActivity.MsgItemHolder holder = (MsgActivity.MsgItemHolder) view.getTag();
            ApiModels.FeedNotice message;
            // The same cache lookup as in the click handlers, so the first bind parses the JSON
            // and later binds or clicks reuse the result.
            if (noticeCache.containsKey(messageUid) && noticeCache.get(messageUid) instanceof ApiModels.FeedNotice) {
                message = (ApiModels.FeedNotice) noticeCache.get(messageUid);
            } else {
                message = new Gson().fromJson(content, ApiModels.FeedNotice.class);
                noticeCache.put(messageUid, message);
            }

            UiUtils.log(getPageName(), "" + cursor.getCount());

            holder.setAvatar(avatar);
            holder.setNickname(nickname);
            holder.bindMessage(message);
        }
    }

    /**
     * Inflates user_feed_msg_item through BaseWidget, and init fills the view fields used by the
     * bind methods.
     */
    class MsgItemHolder extends BaseWidget {
        private PortraitView avatarView;
        private ImageView photoImage;
        private ImageView pollIcon;
        private TextView nameText;
        private TextView contentText;
        private TextView feedContentText;

        public MsgItemHolder(Context context) {
            super(context, R.layout.user_feed_msg_item);
        }

        /**
         * message.feed must not be null. The poll icon shows only when the feed's cls equals
         * FEED_CLS_POLL.
         */
        private void bindMessage(ApiModels.FeedNotice message) {
            contentText.setText(message.txt);
            if (message.feed.cls == ApiModels.FEED_CLS_POLL) {
                pollIcon.setVisibility(View.VISIBLE);
            } else {
                pollIcon.setVisibility(View.GONE);
            }
            List<String> photos = message.feed.photos;
            // Only the first photo is loaded, with the "al" suffix, and the feed text is hidden.
            // Without photos, a recycled row's photo is cleared, the image gets a background color
            // and the feed text shows instead.
            if (photos != null && photos.size() > 0) {
                String photo = photos.get(0);
                photo = ImageUrlUtils.appendImageSuffix(photo, "al");
                Glide.with(MsgActivity.this)
                        .load(photo)
                        .into(photoImage);
                feedContentText.setVisibility(View.GONE);
            } else {
                Glide.clear(photoImage);
                photoImage.setBackgroundColor(MsgActivity.this.getSelf().getResources().getColor(R.color.face_icon_bg));
                feedContentText.setVisibility(View.VISIBLE);
                feedContentText.setText(message.feed.content);
            }
        }

        /**
         * A null or empty avatar shows the default portrait.
         */
        private void setAvatar(String avatar) {
            if (!TextUtils.isEmpty(avatar)) {
                // A non-empty avatar is loaded with the "am" suffix appended.
                avatarView.setImageDataSource(ImageUrlUtils.appendImageSuffix(avatar, "am"));
            } else {
                avatarView.setImageDataSource(R.drawable.icon_reg_touxiang);
            }
        }

        /**
         * A null or empty nickname empties the text.
         */
        private void setNickname(String nickname) {
            nameText.setText(nickname);
        }

        @Override
        protected void init() {
            super.init();
            avatarView = (PortraitView) findViewById(R.id.user_content_photo_view);
            nameText = (TextView) findViewById(R.id.user_comments_name_txt);
            contentText = (TextView) findViewById(R.id.user_comments_content_txt);
            photoImage = (ImageView) findViewById(R.id.user_feed_photots_img);
            feedContentText = (TextView) findViewById(R.id.user_feed_content_txt);
            pollIcon = (ImageView) findViewById(R.id.user_feed_pollicon_img);
        }
    }
}
