// Stand-in for the Weibo SDK 3.x, which no package registry serves: only what the app uses.
package com.sina.weibo.sdk.api;

/**
 * One part of a Weibo message.
 */
public abstract class BaseMediaObject {
}
