/*
 * Picks one of three feed listings by a key fixed at construction; that key chooses both the path
 * and the reply model.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.ApiRequestBase;

public class FeedExploreListRequest extends ApiRequestBase {

	public static final int FEEDS_EXPLORE_GET = 1;

	public static final int FEEDS_PENDING_GET = 2;

	public static final int FEEDS_HOT_GET = 3;

	private int key = 0;

	public FeedExploreListRequest(int key) {
		this.key = key;
		// Only the hot listing replies with a page (FeedsPageResponse); explore, pending and any
		// other key use the bare-list FeedListResponse.
		if (key == FEEDS_HOT_GET) {
			getRspCls = ApiModels.FeedsPageResponse.class;
		} else {
			getRspCls = ApiModels.FeedListResponse.class;
		}
	}

	/**
	 * /feeds/explore、/feeds/pending 或 /feeds/hot
	 */

	@Override
	public String url() {
		String url = null;

		// A key outside 1 to 3 leaves url null.
		if (key == FEEDS_EXPLORE_GET) {
			url = "/feeds/explore";
		} else if (key == FEEDS_PENDING_GET) {
			url = "/feeds/pending";
		} else if (key == FEEDS_HOT_GET) {
			url = "/feeds/hot";
		}

		return url;

	}

}
