// Stand-in for the QQ (Tencent Open) SDK, which no package registry serves: only what the app uses.
package com.tencent.tauth;

/**
 * Why a QQ call failed.
 */
public class UiError {

    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
