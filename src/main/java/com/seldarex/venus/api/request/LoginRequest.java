/*
 * Builds the request for password login, SSO login or logout, chosen by the status given to the
 * constructor. That status decides both the endpoint that url() returns and whether a response
 * class is set for the POST. Each setter stores its value and also adds it to the request
 * parameters through setParam.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.BaseRequest;

public class LoginRequest extends BaseRequest {

    /**
     * Status values for the constructor; url() maps each one to its endpoint.
     */
    public static int KEY_STATUS_NORMAL = 0x01;
    public static int KEY_STATUS_SSO_WX = 0x02;
    public static int KEY_STATUS_LOGOUT = 0x03;

    private String phone;
    private String platform;
    private String access_token;
    private int expires;
    private String openid;
    private String code;
    private int key_status;

    public LoginRequest(int status) {
        key_status = status;
        // Only the two login statuses set postRspCls to UserUpdateResponse; a logout request
        // leaves it unset.
        if (key_status != KEY_STATUS_LOGOUT) {
            postRspCls = ApiModels.UserUpdateResponse.class;
        }
    }

    public String getCode() {
        return code;
    }

    public String getPhone() {
        return phone;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
        setParam("access_token", access_token);
    }

    public void setCode(String code) {
        this.code = code;
        setParam("code", getCode());
    }

    public void setExpires(int expires) {
        this.expires = expires;
        setParam("expires", expires);
    }

    public void setOpenid(String openid) {
        this.openid = openid;
        setParam("openid", openid);
    }

    public void setPhone(String phone) {
        this.phone = phone;
        setParam("phone", getPhone());
    }

    public void setPlatform(String platform) {
        this.platform = platform;
        setParam("platform", platform);
    }

    @Override
    public String url() {
        // A status other than the three constants keeps this empty string, so for example status 4
        // returns "".
        String url = "";
        if (key_status == KEY_STATUS_NORMAL) {
            url = "/login";
        } else if (key_status == KEY_STATUS_SSO_WX) {
            url = "/login/sso";
        } else if (key_status == KEY_STATUS_LOGOUT) {
            url = "/logout";
        }
        return url;
    }
}
