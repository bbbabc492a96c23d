/*
 * Creates a feed at /feeds with FeedResponse as reply model. Content is always sent, while photos
 * and options are sent only when their lists are non-null.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

import java.util.List;

/**
 * 发贴
 */
public class FeedCreateRequest extends BaseRequest {

	private String content;

	private List<String> photos;
	
	private List<String> options;

	public FeedCreateRequest() {
		postRspCls = ApiModels.FeedResponse.class;
	}

	public void setContent(String content) {
		this.content = content;
		setParam("content", content);
	}

	public void setPhotos(List<String> photos) {
		this.photos = photos;
		// A null list is kept out of the parameters, but an empty list is still passed on.
		if (photos != null) {
			setParam("photos", photos);
		}
	}
	
	public void setOptions(List<String> options) {
		this.options = options;
		if (options != null) {
			setParam("options", options);
		}
	}

	@Override
	public String url() {
		return "/feeds";

	}
}
