/*
 * Fetches the message list at /messages, reading the reply as MessageListResponse.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.ApiRequestBase;

/***
 * 消息列表
 */
public class MessageListRequest extends ApiRequestBase {

	public MessageListRequest() {
		getRspCls = ApiModels.MessageListResponse.class;
	}

	@Override
	public String url() {
		return "/messages";

	}
}
