/*
 * Fetches one feed by uid at /feeds/{uid}, with FeedResponse as reply model; the uid must be set
 * before url() is read.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

/***
 * 取得Post详情
 */
public class FeedGetRequest extends BaseRequest {

	private String feed_uid;

	public FeedGetRequest() {
		getRspCls = ApiModels.FeedResponse.class;
	}

	/**
	 * Post id
	 */
	public String getFeed_uid() {
		return feed_uid;
	}


	public void setFeed_uid(String feed_uid) {
		this.feed_uid = feed_uid;
	}

	@Override
	public String url() {
		return "/feeds/" + getFeed_uid();
	}
}
