/*
 * Builds two URLs once, at class load, from BaseRequest's URLs; callers append the code to the
 * login one.
 */
package com.seldarex.venus.common;

import com.seldarex.venus.api.BaseRequest;

public class UrlConstants {
    public static final String qianbaoLoginUrl = BaseRequest.getUrlVer() + "/login/qianbao?code=";

    public static final String fileBaseUrl = BaseRequest.getBaseUrl() + "/f/";
}
