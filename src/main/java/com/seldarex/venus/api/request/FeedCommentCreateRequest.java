/*
 * Posts a comment on a feed, or a reply when a parent uid is given. Content and parent_uid go out
 * as parameters, the feed uid only fills the path, and CommentResponse is the reply model.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

/**
 * 
 * 发表评论或回复评论 params：评论内容content，主题Post id，回复的评论id(可选)
 */
public class FeedCommentCreateRequest extends BaseRequest {
	private String parent_uid;

	private String content;
	private String feedUid;

	public FeedCommentCreateRequest() {
		postRspCls = ApiModels.CommentResponse.class;
	}

	public String getFeedUid() {
		return feedUid;
	}

	public void setContent(String content) {
		this.content = content;
		setParam("content", content);
	}

	public void setFeedUid(String feedUid) {
		this.feedUid = feedUid;
	}

	public void setParent_uid(String reply_id) {
		this.parent_uid = reply_id;
		// A null parent leaves the parameter out entirely, so the request carries no parent_uid.
		if (reply_id != null) {
			setParam("parent_uid", reply_id);
		}
	}

	public String url() {
		return "/feeds/" + getFeedUid()
				+ "/comments";
	}

}
