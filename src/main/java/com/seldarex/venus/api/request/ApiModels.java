/*
 * Holds the integer and string codes that the requests and replies use, plus the plain
 * public-field classes that replies are held in. Each XxxResponse extends BaseResponse, so every
 * reply carries a ResponseMeta beside a typed data field. The data classes nest one another: a
 * Feed extends FeedBase and holds a UserBrief, a Comment and a Poll, while UserProfile extends
 * UserBrief. The classes have no constructors or setters, so any field that is never set stays
 * null or zero. Only UserProfile adds behaviour, turning its gender and relationship codes into a
 * display label and a following test.
 */
package com.seldarex.venus.api.request;

import java.util.List;

public class ApiModels {

	/**
	 * String platform names; ShareStatsRequest declares int constants with the same names, so the
	 * two sets are not interchangeable.
	 */
	public static final String PLATFORM_WEIBO = "weibo";

	public static final String PLATFORM_WX = "wechat";

	public static final String PLATFORM_QQ = "qq";

	// ResponseType (1 :user . 2:post . 3:comment)
	public static final int ABUSES_RES_TYPE_USER = 1;
	public static final int ABUSES_RES_TYPE_FEED = 2;
	public static final int ABUSES_RES_TYPE_COMMENT = 3;
	/**
	 * Value 4 goes beyond the three kinds named in the comment above.
	 */
	public static final int ABUSES_RES_TYPE_ANONYMOUS_USER = 4;

	// ABUSESTYPE
	public static final int ABUSES_TYPE_RSGJ = 1;// 人身攻击
	public static final int ABUSES_TYPE_OFFENCE = 2;// 包含令人反感的内容
	public static final int ABUSES_TYPE_ADS = 3;// 垃圾广告
	public static final int ABUSES_TYPE_WFGD = 4; // 违反规则
	public static final int ABUSES_TYPE_CHEAT = 5; // 作弊
	public static final int ABUSES_TYPE_OTHERS = 6; // 其他

	public static final int DESSAGE_S_SERVSER = 1;

	public static final int DESSAGE_S_COMMENT = 2;

	/**
	 * Index filter codes run from 1 to 5; no filter has the value 0.
	 */
	public static final int INDEX_FILTER_DEFAULT = 1;

	public static final int INDEX_FILTER_MALE = 2;

	public static final int INDEX_FILTER_FEMALE = 3;

	public static final int INDEX_FILTER_NEWEST = 4;

	public static final int INDEX_FILTER_NEARBY = 5;

	public static final int SYS_ACCOUNT_ANNOUNCE = 1;

	public static final int SYS_ACCOUNT_NOTICE = 2;

	public static final int SYS_ACCOUNT_SUPPORT = 3;

	public static final int CIRCLE_STATUS_INIT = 0;

	public static final int CIRCLE_STATUS_NORMAL = 1;

	public static final int CIRCLE_STATUS_DELETED = 99;

	/**
	 * Circle roles are spaced 0, 1, 5, 9, so a test such as role >= CIRCLE_ROLE_ADMIN matches both
	 * 5 and 9.
	 */
	public static final int CIRCLE_ROLE_UNFOLLOW = 0;

	public static final int CIRCLE_ROLE_FOLLOWED = 1;

	public static final int CIRCLE_ROLE_ADMIN = 5;

	public static final int CIRCLE_ROLE_CREATOR = 9;

	/**
	 * Gender codes stored in UserBrief.gender; getGenderString treats any value other than 1 or 2
	 * as secret, not only 0.
	 */
	public static final int GENDER_SECRET = 0;

	public static final int GENDER_MALE = 1;

	public static final int GENDER_FEMALE = 2;

	public static final int AD_URL = 1;

	public static final int AD_USER = 2;

	public static final int AD_POST = 3;

	/**
	 * Relationship codes read from UserProfile.relationship; isFollowing counts both 2 and 4 as
	 * following.
	 */
	public static final int RELATIONSHIP_NONE = 0;

	public static final int RELATIONSHIP_SELF = 1;

	public static final int RELATIONSHIP_FOLLOWING = 2;

	public static final int RELATIONSHIP_FOLLOWER = 3;

	public static final int RELATIONSHIP_FRIEND = 4;

	public static final int RELATIONSHIP_BLOCKING = 5;

	public static final int RELATIONSHIP_BLOCKED = 6;

	/**
	 * Several flag families reuse the value 1, so a flag means something only together with the
	 * family of constants it is compared against.
	 */
	public static final int FLAG_AVATAR_VIDEO_VERIFIED = 1;

	public static final int FLAG_CIRCLE_CUSTOM = 1;

	public static final int FLAG_UC_PHOTO_AVATAR = 1;

	public static final int FLAG_UC_PHOTO_VIDEO_VERIFIED = 2;

	public static final int MESSAGE_REVIWE_NOT_BROWSE = 2000;

	public static final int MESSAGE_REVIWE_VIEWED = 2001;

	public static final int MESSAGE_CONTENTTYPE_TEXT = 1;
	public static final int MESSAGE_CONTENTTYPE_HTML = 2;
	public static final int MESSAGE_CONTENTTYPE_IMG = 3;
	public static final int MESSAGE_CONTENTTYPE_VOICE = 4;
	public static final int MESSAGE_CONTENTTYPE_SMILEY = 5;
	public static final int MESSAGE_CONTENTTYPE_JSON = 6;

	public static final int MESSAGE_TYPE_SYS = 1;
	public static final int MESSAGE_TYPE_GROUP = 2;
	public static final int MESSAGE_TYPE_PUBLIC = 3;
	public static final int MESSAGE_TYPE_PRIVATE = 4;
	public static final int MESSAGE_TYPE_FA_FEED = 5;

	/**
	 * Subtypes 0 and 1 are general ones, and the rest start at 1001, with 1003 and 1004 not
	 * defined here.
	 */
	public static final int MESSAGE_SUBTYPE_NORMAL = 0;
	public static final int MESSAGE_SUBTYPE_MSG = 1;
	public static final int MESSAGE_SUBTYPE_USERS_FOLLOW = 1001;
	public static final int MESSAGE_SUBTYPE_USERS_FOLLOW_RECOMMEND = 1002;
	public static final int MESSAGE_SUBTYPE_FEEDS_COMMENT = 1005;
	public static final int MESSAGE_SUBTYPE_FEEDS_ATED = 1006;
	public static final int MESSAGE_SUBTYPE_FEEDS_LIKE = 1007;

	public static final int MESSAGE_RES_TYPE_USER = 1;
	public static final int MESSAGE_RES_TYPE_FEED = 2;

	/**
	 * A user id kept as an int, while every uid field in these models is a String, so a comparison
	 * needs a conversion.
	 */
	public static final int USER_ID_OFFICIAL = 100000;

	/**
	 * Values of FeedBase.cls; 0 is also the int default, so a FeedBase whose cls was never set
	 * reads as FEED_CLS_LOADING.
	 */
	public static final int FEED_CLS_LOADING = 0;
	public static final int FEED_CLS_TXT = 1;
	public static final int FEED_CLS_PHOTO = 2;
	public static final int FEED_CLS_POLL = 3;

	@SuppressWarnings("unused")
	public static class PushTokenResponse extends BaseResponse {
		public PushTokenData data;
	}

	public static class PushTokenData {
		public String ws;
		public String push_token;
	}

	@SuppressWarnings("unused")
	public static class AppVersionResponse extends BaseResponse {

		public AppVersionData data;
	}

	@SuppressWarnings("unused")
	public static class AppVersionData {

		public AppVersionInfo version;

	}

	@SuppressWarnings("unused")
	public static class AppVersionInfo {
		public AndroidVersion android;
	}

	/**
	 * size is held as a long and force as an int rather than a boolean, so callers compare force
	 * against a number.
	 */
	@SuppressWarnings("unused")
	public static class AndroidVersion {
		public String version;
		public String description;
		public String url;
		public String message;
		public String releaseDate;
		public String md5;
		public long size;
		public int force;
	}

	@SuppressWarnings("unused")
	public static class MessageListResponse extends BaseResponse {
		public MessageListData data;
	}

	@SuppressWarnings("unused")
	public static class MessageListData {
		public List<Message> messages;
	}

	@SuppressWarnings("unused")
	public static class FeedNotice {
		public FeedBase feed;
		public String txt;
	}

	@SuppressWarnings("unused")
	public static class MessageWrapper {

		public Message message;
	}

	@SuppressWarnings("unused")
	public static class MessageData {
		public FeedBase feed;
		public UserBrief receiver;
	}

	/**
	 * Message as carried by MessageListData and MessageWrapper; its data nests a FeedBase and a
	 * receiver UserBrief.
	 */
	@SuppressWarnings("unused")
	public static class Message {
		public int st;
		public int mt;
		public String m;
		public int ct;
		public String t;
		public String txt;
		public String u;
		public String alert;
		public MessageData data;
		public UserBrief s;
		public String r;
		public int ctt;
	}

	@SuppressWarnings("unused")
	public static class PollOption {
		public String uid;
		public int vote_c;
		public String content;
	}

	@SuppressWarnings("unused")
	public static class PollResponse extends BaseResponse {
		public PollData data;
	}

	@SuppressWarnings("unused")
	public static class PollData {
		public Poll poll;
	}

	/**
	 * A Poll carries a total vote_c beside the per-option vote_c counts, and option is a single
	 * string separate from the options list.
	 */
	@SuppressWarnings("unused")
	public static class Poll {
		public List<PollOption> options;
		public int vote_c;
		public String option;
	}

	@SuppressWarnings("unused")
	public static class CommentsResponse extends BaseResponse {
		public CommentsData data;
	}

	/**
	 * Comments arrive paged through Page, while MessageListData and FeedListData carry plain
	 * lists.
	 */
	@SuppressWarnings("unused")
	public static class CommentsData {
		public Page<Comment> comments;
	}

	@SuppressWarnings("unused")
	public static class CommentResponse extends BaseResponse {
		public CommentWrapper data;
	}

	@SuppressWarnings("unused")
	public static class CommentWrapper {
		public Comment comment;
	}

	/**
	 * Comment nests itself through comments and carries its feed both as feed_uid and as a
	 * FeedBase; created_at is an int here but a long in Feed.
	 */
	@SuppressWarnings("unused")
	public static class Comment {
		public String uid;
		public int like_c;
		public int comment_c;
		public int liked;
		public String parent_uid;
		public String root_uid;
		public String feed_uid;
		public String content;
		public UserBrief at;
		public UserBrief user;
		public FeedBase feed;
		public int created_at;
		public List<Comment> comments;
	}

	@SuppressWarnings("unused")
	public static class LikeResponse extends BaseResponse {
		public LikeData data;
	}

	/**
	 * Shared by FeedLikeRequest and CommentLikeRequest; liked is an int flag kept beside the count
	 * like_c.
	 */
	@SuppressWarnings("unused")
	public static class LikeData {
		public int like_c;
		public int liked;
	}

	/**
	 * FeedListResponse wraps a bare list plus a UserProfile, whereas FeedsPageResponse wraps a
	 * Page with offset, limit and count.
	 */
	@SuppressWarnings("unused")
	public static class FeedListResponse extends BaseResponse {
		public FeedListData data;
	}

	@SuppressWarnings("unused")
	public static class FeedsPageResponse extends BaseResponse {
		public FeedsPage data;
	}

	@SuppressWarnings("unused")
	public static class FeedsPage {
		public Page<Feed> feeds;
	}

	@SuppressWarnings("unused")
	public static class FeedListData {
		public List<Feed> feeds;
		public UserProfile user;
	}

	@SuppressWarnings("unused")
	public static class FeedResponse extends BaseResponse {
		public FeedData data;
	}

	@SuppressWarnings("unused")
	public static class FeedData {
		public Feed feed;
	}

	/**
	 * Feed extends FeedBase, which supplies uid, content, photos, cls and the like and comment
	 * counts; FeedBase alone is what FeedNotice, MessageData, Comment and UserProfile embed.
	 */
	@SuppressWarnings("unused")
	public static class Feed extends FeedBase {
		public UserBrief user;
		public Comment comment;
		public int liked;
		public int new_comment_c;
		public int view_c;
		public long created_at;
		public int featured;
		public Poll poll;
		public String city;
	}

	@SuppressWarnings("unused")
	public static class FeedBase {
		public int auditing;
		public int cls;
		public List<String> photos;
		public String content;
		public String uid;
		public int like_c;
		public int comment_c;
	}

	@SuppressWarnings("unused")
	public static class UserResponse extends BaseResponse {
		public UserData data;
	}

	@SuppressWarnings("unused")
	public static class UserData {
		public UserProfile user;
		public List<Feed> feeds;
	}

	@SuppressWarnings("unused")
	public static class UserUpdateResponse extends BaseResponse {
		public UserUpdateData data;
	}

	@SuppressWarnings("unused")
	public static class UserUpdateData {
		public UserProfile user;
		public int is_new;
	}

	/**
	 * UserProfile extends UserBrief for uid, nickname, gender and avatar, and also holds a
	 * separate user_brief field and a FeedBase.
	 */
	@SuppressWarnings("unused")
	public static class UserProfile extends UserBrief {
		public String city;
		public String bgimg;
		public String thread;
		public String mood;
		public int follower_c;
		public int following_c;
		public int relationship;
		public FeedBase feed;
		public int feed_c;
		public UserBrief user_brief;
		public int viewed_c;
		public int comment_c;
		public int reputation;
		public Address address;
		public String stats_txt;
		public int view_c;
		public String token;

		/**
		 * Starts from the secret label and replaces it only on an exact match: GENDER_MALE gives
		 * "男", GENDER_FEMALE gives "女", and every other value keeps "保密". For example, 2 returns
		 * "女", while 0 or 7 both return "保密".
		 */
		public static String getGenderString(int gender) {
			String g = "保密";
			if (gender == GENDER_MALE) {
				g = "男";
			} else if (gender == GENDER_FEMALE) {
				g = "女";
			}
			return g;
		}

		/**
		 * Reads the gender field inherited from UserBrief.
		 */
		public String getGenderString() {
			return getGenderString(gender);
		}

		/**
		 * True only for RELATIONSHIP_FOLLOWING (2) and RELATIONSHIP_FRIEND (4); follower-only 3,
		 * self 1 and the blocking values 5 and 6 all give false.
		 */
		public boolean isFollowing() {
			return relationship == RELATIONSHIP_FOLLOWING
					|| relationship == RELATIONSHIP_FRIEND;
		}

	}

	@SuppressWarnings("unused")
	public static class Address {
		public String address;
		public String coordinate;
		public String citycode;
		public String name;
		public String city;
		public String distance;
		public String label;
	}

	@SuppressWarnings("unused")
	public static class UserBrief {
		public String uid;
		public String nickname;
		public int gender;
		public String avatar;
	}

	@SuppressWarnings("unused")
	public static class CodeResponse extends BaseResponse {
		public CodeData data;
	}

	@SuppressWarnings("unused")
	public static class CodeData {
		public String code;
	}

	/**
	 * Generic page holder; if nothing sets items it stays null rather than an empty list.
	 */
	@SuppressWarnings("unused")
	public static class Page<T> {
		public int offset;
		public int limit;
		public int count;
		public List<T> items;
	}

	/**
	 * meta has no initializer, so it is null until set, while a ResponseMeta itself starts with
	 * code 0 and empty error and message strings.
	 */
	@SuppressWarnings("unused")
	public static class BaseResponse {
		public ResponseMeta meta;
	}

	public static class ResponseMeta {
		public int code = 0;
		public String error = "";
		public String message = "";
	}

	/**
	 * Reply to UploadTokenRequest; its data lists UploadToken entries, each with filetype, key,
	 * token, filename and url.
	 */
	public static class UploadTokenResponse extends BaseResponse {
		public UploadTokenData data;
	}

	public static class UploadTokenData {
		public List<UploadToken> tokens;
	}

	public static class UploadToken {
		public int filetype;
		public String key;
		public String token;
		public String filename;
		public String url;
	}
}
