/*
 * Plain holder pairing a feed comment with an int level, a commentUid, a parentUid and a
 * has-replies flag; every field is assigned only in the constructor and no setter exists, so a tag
 * never changes after creation.
 */
package com.seldarex.venus.ui.feed;

import com.seldarex.venus.api.request.ApiModels;

/**
 * Holds the values given at construction. Only comment and level can be read back.
 */
public class FeedItemTag {
    private ApiModels.Comment comment;
    private int level;
    private String commentUid;
    private String parentUid;
    private boolean hasReplies;


    public FeedItemTag(ApiModels.Comment comment, int level, String commentUid, String parentUid, boolean hasReplies) {
        this.comment = comment;
        this.level = level;
        this.commentUid = commentUid;
        this.parentUid = parentUid;
        this.hasReplies = hasReplies;
    }

    public ApiModels.Comment getComment() {
        return comment;
    }

    public int getLevel() {
        return level;
    }
}
