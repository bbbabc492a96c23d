// Stand-in for the Weibo SDK 3.x, which no package registry serves: only what the app uses.
package com.sina.weibo.sdk.api;

/**
 * A Weibo message made of a text, a picture and a web page, music or video part.
 */
public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
