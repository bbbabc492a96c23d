/*
 * Updates the current user's profile at /users/self, with UserUpdateResponse as putRspCls.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

public class SelfUserUpdateRequest extends BaseRequest {

	private String nickname;

	private String bgimg;

	private String avatar;

	public SelfUserUpdateRequest() {
		putRspCls = ApiModels.UserUpdateResponse.class;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
		// A null avatar or nickname is left out, so that field is not sent; bgimg, by contrast, is
		// passed to setParam even when null.
		if (avatar != null) {
			setParam("avatar", avatar);
		}
	}

	public void setBgimg(String bgimg) {
		this.bgimg = bgimg;
		setParam("bgimg", bgimg);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
		if (nickname != null) {
			setParam("nickname", nickname);
		}
	}

	@Override
	public String url() {
		return "/users/self";

	}

}
