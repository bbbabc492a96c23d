package com.seldarex.venus.ui.feed;

import com.seldarex.venus.api.request.ApiModels;

/**
 * Holds the values given at construction. Only comment and position can be read back.
 */
public class FeedItemTag {
    private ApiModels.Comment comment;
    private int position;
    private String feedId;
    private String tagName;
    private boolean selected;


    public FeedItemTag(ApiModels.Comment comment, int position, String feedId, String tagName, boolean selected) {
        this.comment = comment;
        this.position = position;
        this.feedId = feedId;
        this.tagName = tagName;
        this.selected = selected;
    }

    public ApiModels.Comment getComment() {
        return comment;
    }

    public int getPosition() {
        return position;
    }
}
