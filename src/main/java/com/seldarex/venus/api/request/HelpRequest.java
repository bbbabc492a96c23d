/*
 * Sends either an abuse report or a feedback, chosen by a constructor key that fixes the path.
 * Each setter stores its value and also passes it to setParam under the same name.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

public class HelpRequest extends BaseRequest {

	public static final int USERS_MISCSHELPS_ABUSES = 1;

	public static final int USERS_MISCSHELPS_FEEDBACKS = 2;

	private int key = 0;

	public HelpRequest(int key) {
		this.key = key;

	}

	private String content;

	private int atype;

	private String res_uid;

	private int res_type;

	public void setAtype(int atype) {
		this.atype = atype;
		setParam("atype", atype);
	}

	public void setContent(String content) {
		this.content = content;
		setParam("content", content);
	}

	public void setRes_type(int res_type) {
		this.res_type = res_type;
		setParam("res_type", res_type);
	}

	public void setRes_uid(String res_uid) {
		this.res_uid = res_uid;
		setParam("res_uid", res_uid);
	}

	@Override
	public String url() {

		String url = null;

		// Any other key leaves url null; this class sets no response class either.
		if (key == USERS_MISCSHELPS_ABUSES) {
			url = "/helps/abuses";
		} else if (key == USERS_MISCSHELPS_FEEDBACKS) {
			url = "/helps/feedbacks";
		}

		return url;

	}

}
