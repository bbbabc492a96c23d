/*
 * Completes a QQ login by reading access_token, expires_in and openid from the response JSON and
 * storing them on the shared Tencent session. If the session is then valid, it reports success
 * with an absolute expiry time.
 */
package com.seldarex.venus.share;

import android.text.TextUtils;

import org.json.JSONObject;

class QqTokenListener extends QqShare.QqAuthListener {

	final QqShare qqShare;
	
	QqTokenListener(QqShare qqShare) {
		// The qualified superclass call binds the inherited inner class to the given QqShare, so
		// QqShare.this in the base methods is that object.
		qqShare.super();
		this.qqShare = qqShare;
	}

	@Override
	protected void onAuthJson(JSONObject json) {
		try {
			String token = json.getString("access_token");
			String expiresIn = json.getString("expires_in");
			String openId = json.getString("openid");

			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expiresIn)
					&& !TextUtils.isEmpty(openId)) {
				qqShare.tencent.setAccessToken(token, expiresIn);
				qqShare.tencent.setOpenId(openId);
				if (qqShare.tencent.isSessionValid()) {
					if (qqShare.getAuthListener() != null) {
						// Expiry in epoch seconds, for example now 1000 s plus expires_in "3600"
						// gives 4600; a missing key or a non-numeric expires_in ends in the catch,
						// and no callback fires.
						long inSeconds = Long.parseLong(expiresIn);
						long currentSec = System.currentTimeMillis() / 1000;
						qqShare.getAuthListener().onAuthSuccess(
								qqShare, token, openId, currentSec + inSeconds);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
