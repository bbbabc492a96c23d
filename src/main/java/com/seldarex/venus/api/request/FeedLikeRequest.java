/*
 * Likes or unlikes a feed: the feed uid fills the path, the like value goes out as the parameter
 * "like", and LikeResponse is the reply model.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

/***
 * 点赞 / 取消点赞 Post params:like 可选 1 或 0
 */
public class FeedLikeRequest extends BaseRequest {

	public static final int FEEDSLIKES_DISLIKE = 0;

	public static final int FEEDSLIKES_THUMBS = 1;

	private int likes;

	private String feed_uid;

	public FeedLikeRequest() {
		postRspCls = ApiModels.LikeResponse.class;
	}

	public String getFeed_uid() {
		return feed_uid;
	}

	public int getLikes() {
		return likes;
	}

	public void setFeed_uid(String feed_uid) {
		this.feed_uid = feed_uid;
	}

	/**
	 * The field is named likes, but the parameter key sent is "like".
	 */
	public void setLikes(int likes) {
		this.likes = likes;
		setParam("like", likes);
	}

	@Override
	public String url() {
		return "/feeds/" + getFeed_uid() + "/likes";
	}
}
