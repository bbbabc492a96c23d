/*
 * Fetches a user profile: the caller's own at /users/self when built with true, otherwise
 * /users/{uid}. UserResponse is the reply model.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

/***
 * 取得用户信息
 */
public class UserRequest extends BaseRequest {

	private String user_uid;

	private boolean isMyUser;

	public UserRequest(boolean isSelf) {
		isMyUser = isSelf;
		getRspCls = ApiModels.UserResponse.class;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	@Override
	public String url() {
		return isMyUser ? "/users/self"
				: "/users/" + getUser_uid();
	}

}
