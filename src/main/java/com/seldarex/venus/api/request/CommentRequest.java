/*
 * Builds the path for one comment of one feed from two uids; it adds no parameters and sets no
 * response class.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

/**
 * 评论 params：主题Post uid，评论uid
 */
public class CommentRequest extends BaseRequest {
	private String comment_uid;
	
	private String feed_uid;

	public String getComment_uid() {
		return comment_uid;
	}

	public String getFeed_uid() {
		return feed_uid;
	}

	public void setComment_uid(String comment_uid) {
		this.comment_uid = comment_uid;
	}

	public void setFeed_uid(String feed_uid) {
		this.feed_uid = feed_uid;
	}

	/**
	 * Gives /feeds/{feed_uid}/comments/{comment_uid}; any unset uid appears as "null".
	 */
	@Override
	public String url() {
		return "/feeds/" + getFeed_uid() + "/comments"
				+ "/" + getComment_uid();
	}

}
