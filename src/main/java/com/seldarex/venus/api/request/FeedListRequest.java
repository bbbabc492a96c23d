/*
 * Lists feeds of one kind chosen by the constructor key (subscribed, history or one user's), all
 * replying with FeedsPageResponse.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.ApiRequestBase;

public class FeedListRequest extends ApiRequestBase {

	public static final int FEEDS_SUBSCRIBED = 1;

	public static final int FEEDS_HISTORIES = 2;

	public static final int FEEDS_USERS_FEEDS = 3;

	private int key = 0;

	private String user_uid;

	private boolean isSelf;

	public FeedListRequest(int keyType) {
		this.key = keyType;
		getRspCls = ApiModels.FeedsPageResponse.class;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public boolean isSelf() {
		return isSelf;
	}

	/**
	 * The uid and the self flag are set together; when isSelf is true, url() ignores the uid.
	 */
	public void setUser_uid(String user_uid, boolean isSelf) {
		this.user_uid = user_uid;
		this.isSelf = isSelf;
	}

	@Override
	public String url() {
		String url = "";

		if (key == FEEDS_SUBSCRIBED) {
			url = "/feeds/subscribed";
		} else if (key == FEEDS_HISTORIES) {
			url = "/feeds/histories";
		} else if (key == FEEDS_USERS_FEEDS) {

			// For example, isSelf false with uid "u1" gives /users/u1/feeds; an unknown key
			// returns the empty string.
			url = isSelf ? "/users/self/feeds" : "/users/"
					+ getUser_uid() + "/feeds";
		}
		return url;
	}
}
