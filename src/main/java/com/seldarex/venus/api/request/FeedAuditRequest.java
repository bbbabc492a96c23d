/*
 * Builds the audit request for a feed. It sends agree as 1 or 0 and sends a reason code only when
 * one is non-zero; the feed uid only fills the path.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

public class FeedAuditRequest extends BaseRequest {

	private String feed_uid;

	public String getFeed_uid() {
		return feed_uid;
	}

	public void setAgree(boolean agree) {
		if (agree) {
			setParam("agree", 1);
		} else {
			setParam("agree", 0);
		}
	}

	public void setFeed_uid(String feed_uid) {
		this.feed_uid = feed_uid;
	}

	/**
	 * 不通过的原因，为 0 时不发送
	 */
	public void setReason(int reason) {
		if (reason != 0) {
			setParam("reason", reason);
		}
	}

	@Override
	public String url() {
		return "/feeds/" + getFeed_uid()
				+ "/audit";
	}
}
