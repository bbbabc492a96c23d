/*
 * Runs the home screen: a toolbar with a publish menu, a side drawer of navigation entries topped
 * by the user's avatar and name, and a content area that shows either a feed fragment or a loading
 * widget. onLoadData decodes the feed data and user from the launch intent, then builds the
 * toolbar, the drawer and the content in that order. currentUser is shared by the click handlers
 * and is set from that data and from LogoutEvent; a null user or an empty uid is treated as not
 * logged in. EventBus events keep the user header and the unread-message notice current. Publish
 * choices either open the post screen directly or go through the image picker, whose results
 * return in onImagesReady.
 */
package com.seldarex.venus.ui.home;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.api.BaseRequest;
import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.FeedListRequest;
import com.seldarex.venus.api.request.FeedExploreListRequest;
import com.seldarex.venus.api.request.ApiModels.BaseResponse;
import com.seldarex.venus.api.request.ApiModels.FeedListData;
import com.seldarex.venus.api.request.ApiModels.FeedListResponse;
import com.seldarex.venus.api.request.ApiModels.ResponseMeta;
import com.seldarex.venus.api.request.ApiModels.UserProfile;
import com.seldarex.venus.app.AppContext;
import com.seldarex.venus.common.BaseActivity;
import com.seldarex.venus.db.DBProvider;
import com.seldarex.venus.db.table.MessageTable;
import com.seldarex.venus.ui.feed.FeedsGridActivity;
import com.seldarex.venus.ui.feed.post.PostMethodDialog;
import com.seldarex.venus.ui.feed.post.PostPublishActivity;
import com.seldarex.venus.ui.home.sidebar.AuditFeedActivity;
import com.seldarex.venus.ui.home.sidebar.FeedbacksActivity;
import com.seldarex.venus.ui.home.sidebar.HotFeedActivity;
import com.seldarex.venus.ui.home.sidebar.MsgActivity;
import com.seldarex.venus.ui.setup.SetUpActivity;
import com.seldarex.venus.ui.user.UserActivity;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.ui.widget.PortraitView;
import com.seldarex.venus.util.ImagePicker;
import com.seldarex.venus.util.ImageUrlUtils;
import com.seldarex.venus.util.UiUtils;
import com.seldarex.venus.util.Events.LogoutEvent;
import com.seldarex.venus.util.Events.RefreshEvent;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.List;

public class HomeActivity extends BaseActivity implements android.view.View.OnClickListener{
    /**
     * Latest feed data, from the launch intent or from loadHomeData; showFeeds shows the fragment
     * only when it holds at least one feed.
     */
    public FeedListData homeData;
    private Toolbar toolbar;
    private PortraitView avatarView;
    private TextView nameView;
    /**
     * Null until showFeeds adds a fragment, which is why RefreshEvent handling checks it.
     */
    private HomeFeedFragment feedFragment;
    /**
     * Null when nobody is logged in; the handlers that need a user also require a non-empty uid.
     */
    private UserProfile  currentUser;
    private DrawerLayout drawerLayout;

    /**
     * Returns the number of unread type-1 messages joined to their senders' avatars, as text,
     * together with the avatar of the newest one, e.g. {"3", avatar}. The avatar is null when no
     * row matches, and the whole result is null when the cursor is null.
     */
    private String[] loadUnreadSummary() {
        String[] param = new String[] { String.valueOf(1),
                String.valueOf(ApiModels.MESSAGE_REVIWE_NOT_BROWSE) };
        Cursor cursor = DBProvider
                .getDatabase()
                .rawQuery(
                        "select * from message as m, "
                                + "avatars as a where  m.mt= ? "
                                + "and m.status= ? and m.s=a.uid "
                                + "order by m.ct desc ", param);
        if (cursor != null) {
            int count = cursor.getCount();
            String senderImage = null;
            if (cursor.moveToFirst()) {
                // Rows are ordered by ct descending, so the first row's avatar belongs to the
                // newest message.
                senderImage = cursor.getString(cursor
                        .getColumnIndex("avatar"));
            }
            cursor.close();

            return new String[] { String.valueOf(count), senderImage };
        }
        return null;
    }
    /**
     * Without a user, the header falls back to the default portrait and an empty name.
     */
    private void refreshUserInfo(){
        if(currentUser != null ){
            avatarView.setImageDataSource(ImageUrlUtils.appendImageSuffix(currentUser.avatar, "al"));
            nameView.setText(currentUser.nickname.toString());
        }else{
            avatarView.setImageDataSource(R.drawable.icon_reg_touxiang);
            nameView.setText("");
        }

    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {
        super.onLoadData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // The feed data arrives as a JSON string under home_key_date and is parsed with Gson;
            // an empty string leaves homeData and currentUser untouched.
            String data = intent.getExtras().getString(
                    "home_key_date", "");
            boolean fromLaunch = intent.getExtras().getBoolean("home_key_launcher",false);
            if (!TextUtils.isEmpty(data)) {
                homeData = new Gson()
                        .fromJson(data, FeedListData.class);
                currentUser = homeData.user;
                // The session gets the uid as its tag, and the user, only when a uid is present.
                if(currentUser !=null && !TextUtils.isEmpty(currentUser.uid)) {
                    AppContext.getInstance().getSession().setTag(currentUser.uid);
                    AppContext.getInstance().getSession().setUser(currentUser);
                }
                // AppContext's current user is set only when home_key_launcher is false or absent.
                if(currentUser != null && !fromLaunch){
                    AppContext.getInstance().setCurrentUser(currentUser);
                }
            }
        }
        // The toolbar must be found before setupDrawer, which passes it to the drawer toggle;
        // setupDrawer also finds drawerLayout and the avatar views that onClick and
        // refreshUserInfo use.
        toolbar = (android.support.v7.widget.Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupDrawer();
        showFeeds();
        subscribePush(1,null);
    }

    @Override
    protected void showEmptyLayout() {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onClick(View v) {
      switch (v.getId()){
          // The avatar opens the user's own page only with a known uid; otherwise a toast is shown
          // and logout is called.
          case R.id.home_user_photo:
              if(currentUser != null && !TextUtils.isEmpty(currentUser.uid))
              {
                  UserActivity.start(getSelf(), currentUser.uid);
                  drawerLayout.closeDrawers();
              }
              else{
                  UiUtils.showToast(getSelf(), getString(R.string.login_null));
                  logout();
              }
              break;
          case R.id.home_following_lin:
              // Each drawer entry starts its screen and then closes the drawer, so the drawer is
              // shut when the user comes back.
              FeedsGridActivity.start(getSelf(), FeedListRequest.FEEDS_SUBSCRIBED);
              drawerLayout.closeDrawers();
              break;
          case R.id.home_leave_message_lin:
              // openMessages also marks messages as viewed; this entry leaves the drawer open.
              openMessages();
              break;
          case R.id.home_choice_txt:
              HotFeedActivity.start(getSelf());
              drawerLayout.closeDrawers();
              break;
          case R.id.home_browsing_history_txt:
              FeedsGridActivity.start(getSelf(), FeedListRequest.FEEDS_HISTORIES);
              drawerLayout.closeDrawers();
              break;
          case R.id.home_review_posted_txt:
              AuditFeedActivity.start(getSelf());
              drawerLayout.closeDrawers();
              break;
          case R.id.home_suggest_txt:
              FeedbacksActivity.start(getSelf());
              drawerLayout.closeDrawers();
              break;
          case R.id.home_setting_txt:
              SetUpActivity.start(getSelf());
              drawerLayout.closeDrawers();
              break;
          // The retry text on the loading widget built in showFeeds fetches the explore feeds
          // again.
          case R.id.feed_loading_txt:
             loadHomeData();
              break;
          default:
              break;
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here pairs with unregistering in onDestroy, so both onEventMainThread
        // handlers run only while the activity exists.
        EventBus.getDefault().register(this);
        setExitConfirmEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Updates the unread message notice of the feed fragment.
     */
    public void onEventMainThread(RefreshEvent event) {
        if (event != null) {
            String[] result = loadUnreadSummary();
            // result[0] is the unread count as text; the notice is updated only for a positive
            // count and an existing fragment, so a count of 0 leaves it unchanged.
            if (Integer.parseInt(result[0]) > 0 && feedFragment != null) {
                feedFragment.updateNotify(Integer.parseInt(result[0]), result[1]);
            }
        }
    }

    public void onEventMainThread(LogoutEvent event) {
        // Type 1 copies nickname, avatar, uid and gender from the event into currentUser, creating
        // it if needed, and type 2 clears it; both then redraw the header, and any other type is
        // ignored.
        if(event !=null && event.type == 1){
            if(event.user != null){
                if(currentUser == null)
                    currentUser = new UserProfile();
                currentUser.nickname = event.user.nickname;
                currentUser.avatar = event.user.avatar;
                currentUser.uid = event.user.uid;
                currentUser.gender = event.user.gender;
                refreshUserInfo();
            }
        }else if(event !=null && event.type == 2){
            currentUser = null;
            refreshUserInfo();
        }
    }
    private void loadHomeData(){
        // Fetches the explore feeds. A response with at least one feed rebuilds the content and an
        // empty one shows a toast, but homeData is assigned before the check, so it holds the
        // empty data afterwards.
        new FeedExploreListRequest(FeedExploreListRequest.FEEDS_EXPLORE_GET)
                .get(getSelf(), new BaseRequest.SuccessListener() {

                    @Override
                    public void onSuccess(BaseResponse response) {
                        FeedListResponse myFeedsResp = (FeedListResponse) response;
                        homeData = myFeedsResp.data;
                        if (homeData != null && homeData.feeds != null
                                && homeData.feeds.size() > 0) {
                            showFeeds();
                        } else {
                            UiUtils.showToast(getSelf(), getString(R.string.explore_null));
                        }
                    }

                }, new BaseRequest.ErrorListener() {

                    // Errors are ignored, so the loading widget and its retry text stay in place.
                    @Override
                    public void onError(ResponseMeta meta) {

                    }
                }, getPageName());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.icon_fabu:
                // Publishing needs a logged-in user with a uid; without one a toast is shown and
                // logout is called.
                if(currentUser != null && !TextUtils.isEmpty(currentUser.uid)) {
                    PostMethodDialog dialog = new PostMethodDialog(getSelf());
                    dialog.show();
                    dialog.setListener(new PostMethodDialog.PostMethodListener() {
                        @Override
                        public void onText() {
                            // The number passed selects the post kind: 1 for text and 4 for a vote
                            // here, and 2 or 3 for camera or gallery images in onImagesReady.
                            PostPublishActivity.start(getSelf(), 1);
                        }
                        @Override
                        public void onVote() {
                            PostPublishActivity.start(getSelf(), 4);
                        }

                        @Override
                        public void onCamera() {
                            // Camera and gallery go through the image picker with cropping and
                            // multi-select off, and the gallery also caps the count at 3; the
                            // picked files arrive in onImagesReady.
                            getImagePicker().setCropEnabled(false);
                            getImagePicker().setMultiSelect(false);
                            getImagePicker().startCameraCapture();
                        }
                        @Override
                        public void onGallery() {
                            getImagePicker().setCropEnabled(false);
                            getImagePicker().setMultiSelect(false);
                            getImagePicker().setMaxCount(3);
                            getImagePicker().pickPhotos();
                        }
                    });
                }else{
                    UiUtils.showToast(getSelf(), getString(R.string.login_null));
                    logout();
                }break;
            default:
                break;
        }
        // The publish case also ends here and returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    public void setupDrawer(){
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        // syncState aligns the toggle icon with the drawer's current open state before the toggle
        // is attached as listener.
        mDrawerToggle.syncState();
        drawerLayout.setDrawerListener(mDrawerToggle);

        // 侧滑菜单设置容器大小
        final LinearLayout view = (LinearLayout)findViewById(R.id.drawer_view);
        // Posted, so it runs after this setup returns. applyDimension with pixel units returns the
        // value unchanged, so a 1080 px wide screen gives (int)(1080 × 0.46) = 496 px.
        view.post(new Runnable() {
            @Override
            public void run() {
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)view.getLayoutParams();
                params.width=(int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX,
                        (int)(UiUtils.getScreenSize().width*0.46),
                        getResources().getDisplayMetrics());
                view.setLayoutParams(params);
                view.setBackgroundColor(getResources().getColor(R.color.black));
            }
        });
        // These fields must be assigned before refreshUserInfo at the end of this method, and
        // before any onClick or LogoutEvent reads them.
        avatarView = (PortraitView)findViewById(R.id.home_user_photo);
        avatarView.setBorder(UiUtils.dpToPx(2.0F));
        nameView = (TextView)findViewById(R.id.home_user_name);
        LinearLayout followingLinear = (LinearLayout)findViewById(R.id.home_following_lin);
        LinearLayout messageLinear = (LinearLayout)findViewById(R.id.home_leave_message_lin);
        TextView choiceText = (TextView)findViewById(R.id.home_choice_txt);
        TextView suggestText = (TextView)findViewById(R.id.home_suggest_txt);
        TextView reviewText = (TextView)findViewById(R.id.home_review_posted_txt);
        TextView settingText = (TextView)findViewById(R.id.home_setting_txt);
        TextView browsingHistoryText = (TextView)findViewById(R.id.home_browsing_history_txt);
        avatarView.setOnClickListener(this);
        followingLinear.setOnClickListener(this);
        messageLinear.setOnClickListener(this);
        choiceText.setOnClickListener(this);
        suggestText.setOnClickListener(this);
        reviewText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        browsingHistoryText.setOnClickListener(this);
        refreshUserInfo();
    }

    private void showFeeds(){
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.home_content_fragment);
        // With feeds, earlier children such as the loading widget are cleared and a new
        // HomeFeedFragment is added under a fixed tag. Without feeds, a loading widget with a
        // visible retry text is added, and clicking that text reaches the feed_loading_txt case in
        // onClick.
        if (homeData != null && homeData.feeds != null && homeData.feeds.size()>0){
            if(contentLayout.getChildCount()>0){
                contentLayout.removeAllViews();
            }
            feedFragment = new HomeFeedFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.home_content_fragment, feedFragment,"HomeViewPagetFragment").commit();
        }else{
            BaseWidget  loadingWidget = new BaseWidget(getSelf(), R.layout.home_vp_item_loading);
            ImageView iv = (ImageView)loadingWidget.findViewById(R.id.feed_loading_img);
            TextView textView =(TextView)loadingWidget.findViewById(R.id.feed_loading_txt);
            textView.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.ic_launcher);
            contentLayout.addView(loadingWidget.getRootView());
            textView.setOnClickListener(this);
        }
    }
    /**
     * Opens the message list and updates the stored messages matching the mt and status selection
     * to the viewed status.
     */
    public void openMessages() {
        MsgActivity.start(getSelf());
        String selection = "mt= ? and status =?";
        MessageTable.updateStatus(
                getSelf(),
                selection,
                ApiModels.MESSAGE_REVIWE_VIEWED);
    }

    /**
     * Null if no feed data came with the intent and loadHomeData has not yet succeeded.
     */
    public FeedListData getHomeData(){
        return homeData;
    }

    @Override
    public void onImagesReady(ImagePicker imagePicker, List<String> imageList,List<Bitmap> bitmapList, int pickMode) {
        super.onImagesReady(imagePicker, imageList, bitmapList, pickMode);
        // Nothing is published for an empty pick; the pick mode chooses which value is passed
        // to PostPublishActivity.
        if(imageList != null && imageList.size()>0){
            // A camera pick passes 2 and any other mode passes 3.
            if(UiUtils.isCameraPick(pickMode)){
                PostPublishActivity.startWithImages(getSelf(),imageList,2);

            }else{
                PostPublishActivity.startWithImages(getSelf(),imageList,3);
            }
        }
    }
}
