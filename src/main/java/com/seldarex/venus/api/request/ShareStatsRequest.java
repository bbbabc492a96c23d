/*
 * Reports a share to /stats/shares; each setter stores its value and sends it as a parameter of
 * the same name.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

/**
 * 分享接口
 * 
 */
public class ShareStatsRequest extends BaseRequest {

	// 微博
	public static final int PLATFORM_WEIBO = 1;

	// 微信
	public static final int PLATFORM_WX = 2;

	// 微信朋友圈
	public static final int PLATFORM_WX_TIMELINE = 3;

	// QQ
	public static final int PLATFORM_QQ = 4;

	// 用户
	public static final int RES_TYPE_USER = 1;

	// 帖子
	public static final int RES_TYPE_POST = 2;

	// url
	public static final int RES_TYPE_URL = 10;

	/**
	 * These int platform codes differ from the string PLATFORM_* values in ApiModels, which share
	 * the same names.
	 */
	private int platform;

	private int res_type;

	/**
	 * res_data is an int, so it can carry only a numeric resource id; a link goes through setUrl
	 * instead.
	 */
	private int res_data;
	
	private String url;

	public int getPlatform() {
		return platform;
	}

	public int getRes_data() {
		return res_data;
	}

	public int getRes_type() {
		return res_type;
	}

	public String getUrl() {
		return url;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
		setParam("platform", platform);
	}

	public void setRes_data(int res_data) {
		this.res_data = res_data;
		setParam("res_data", res_data);
	}

	public void setRes_type(int res_type) {
		this.res_type = res_type;
		setParam("res_type", res_type);
	}

	public void setUrl(String url) {
		this.url = url;
		setParam("url", url);
	}

	@Override
	public String url() {
		return "/stats/shares";

	}
}
