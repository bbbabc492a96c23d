/*
 * Fetches the comments of one feed at /feeds/{feed_ID}/comments, with CommentsResponse, whose data
 * holds a Page of Comment, as getRspCls.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.ApiRequestBase;

public class FeedCommentsRequest extends ApiRequestBase {

	private String feed_ID;

	public FeedCommentsRequest() {
		getRspCls = ApiModels.CommentsResponse.class;
	}

	public String getFeed_ID() {
		return feed_ID;
	}

	public void setFeed_ID(String feed_ID) {
		this.feed_ID = feed_ID;
	}

	@Override
	public String url() {
		return "/feeds/" + getFeed_ID()
				+ "/comments";
	}

}
