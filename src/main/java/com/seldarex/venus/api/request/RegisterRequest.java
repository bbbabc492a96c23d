/*
 * Builds the registration request in one of two modes fixed at construction: KEY_STATUS_NORMAL
 * posts to /register and KEY_STATUS_SSO_WX to /register/sso. Each setter stores its field and adds
 * it as a parameter of the same name, except avatar, which goes through setFile.
 * UserUpdateResponse is the reply model.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

public class RegisterRequest extends BaseRequest {

	public static int KEY_STATUS_NORMAL = 1;

	public static int KEY_STATUS_SSO_WX = 2;

	private int key_status;
	/**
	 * 用户昵称
	 */
	private String nickname;
	/**
	 * 性别
	 */
	private int gender;

	/**
	 * 手机号码
	 */
	private String phone;
	/**
	 * 手机验证码
	 */
	private String code;
	/**
	 * 第三方access_token
	 */
	private String access_token;
	/**
	 * sso唯一标识符
	 */
	private String openid;
	/**
	 * sso平台
	 */
	private String platform;
	/**
	 * 用户头像文件
	 */
	private String avatar;

	public RegisterRequest(int key_status) {

		this.key_status = key_status;
		postRspCls = ApiModels.UserUpdateResponse.class;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
		setParam("access_token", access_token);
	}

	/**
	 * The avatar is handed to setFile rather than setParam, so it travels as a file entry and not
	 * as a plain parameter.
	 */
	public void setAvatar(String avatar) {
		this.avatar = avatar;
		setFile("avatar", avatar);
	}

	public void setCode(String code) {
		this.code = code;
		setParam("code", code);
	}

	public void setGender(int gender) {
		this.gender = gender;
		setParam("gender", gender);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
		setParam("nickname", nickname);
	}

	public void setOpenid(String openid) {
		this.openid = openid;
		setParam("openid", openid);
	}

	public void setPhone(String phone) {
		this.phone = phone;
		setParam("phone", phone);
	}

	public void setPlatform(String platform) {
		this.platform = platform;
		setParam("platform", platform);
	}

	@Override
	public String url() {
		String url = "";

		// A key other than 1 or 2 returns the empty string.
		if (key_status == KEY_STATUS_NORMAL) {
			url = "/register";
		} else if (key_status == KEY_STATUS_SSO_WX) {
			url = "/register/sso";
		}

		return url;

	}

}
