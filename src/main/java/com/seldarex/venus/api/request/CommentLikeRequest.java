/*
 * Likes a comment on a feed: the two uid setters fill the path, setLike adds the "like" parameter,
 * and LikeResponse is the reply model.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

/**
 * 点赞评论
 */
public class CommentLikeRequest extends BaseRequest {

	public static final int COMMENTSLIKES_LIKE = 1;

	private String comment_Uid;

	private int like;

	private String feed_Uid;

	public CommentLikeRequest() {
		postRspCls = ApiModels.LikeResponse.class;
	}

	public String getComment_Uid() {
		return comment_Uid;
	}

	public String getFeed_Uid() {
		return feed_Uid;
	}

	public void setComment_Uid(String comment_Uid) {
		this.comment_Uid = comment_Uid;
	}

	public void setFeed_Uid(String feed_Uid) {
		this.feed_Uid = feed_Uid;
	}

	/**
	 * Keeps the value in the field and also passes it to setParam under "like".
	 */
	public void setLike(int like) {
		this.like = like;
		setParam("like", like);
	}

	/**
	 * Both uids must be set first; an unset one is concatenated as "null".
	 */
	@Override
	public String url() {
		return "/feeds/" + getFeed_Uid()
				+ "/comments/" + getComment_Uid()
				+ "/likes";
	}
}
