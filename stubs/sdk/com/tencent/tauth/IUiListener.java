// Stand-in for the QQ (Tencent Open) SDK, which no package registry serves: only what the app uses.
package com.tencent.tauth;

/**
 * Receives the answer of a QQ login or share call.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
