/*
 * Plain holder for one share request: title, summary and url give the text and link, and image is
 * the full picture for image posts. thumbnail is the small preview that QqShare and WechatShare
 * fill with the launcher icon when it is null. shareType and scene are passed through to the share
 * statistics report.
 */
package com.seldarex.venus.share;

import android.graphics.Bitmap;

public class ShareContent {

	//分享文本
	private String title;
	//分享摘要
	private String summary;
	//连接地址
	private String url;
	// 显示的内容
	private Bitmap image;
	// 缩略图
	private Bitmap thumbnail;
    //分享类型
    private int shareType;
    //分享源
    private int scene;

	public String getTitle() {
		return title;
	}

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * The uid is not stored.
	 */
	public void setUid(String uid) {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Bitmap getImage() {
		return image;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

    public int getShareType() {
        return shareType;
    }

    public int getScene() {
        return scene;
    }
}
