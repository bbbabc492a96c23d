/*
 * Helpers for sharing a feed item: buildContent maps a feed onto a ShareContent, and postShare
 * sends a share statistics request.
 */
package com.seldarex.venus.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.seldarex.venus.api.request.ApiModels;
import com.seldarex.venus.api.request.ShareStatsRequest;
import com.seldarex.venus.common.UrlConstants;

public class ShareUtils {

	public static ShareContent buildContent(ApiModels.Feed feed, Bitmap image,
			Bitmap thumbnail) {

		ShareContent sc = new ShareContent();
		sc.setTitle(feed.content);
		sc.setSummary(feed.user.nickname);
		sc.setUrl(UrlConstants.fileBaseUrl + feed.uid);
		sc.setImage(image);
		sc.setThumbnail(thumbnail);

		// Feed shares are always marked type 2; the link above is the file base URL followed by
		// the feed's uid.
		sc.setShareType(2);
		sc.setUid(feed.uid);

		return sc;
	}

	public static void postShare(Context context, int resType, int resData,
			int platform, String url, String requestTag) {
		ShareStatsRequest ssr = new ShareStatsRequest();

		// Runs quietly: no error message and no waiting indicator are shown for this background
		// report.
		ssr.showErrMsg = false;
		ssr.showWaiting = false;

		ssr.setRes_type(resType);
		ssr.setRes_data(resData);
		ssr.setPlatform(platform);
		ssr.setUrl(url);

		ssr.post(context, null, null, requestTag);
	}
}
