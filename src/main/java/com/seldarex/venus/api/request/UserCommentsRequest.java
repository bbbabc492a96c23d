/*
 * Fetches the comments of either the signed-in user or the user named by user_uid, with the
 * response parsed as CommentsResponse.
 */
package com.seldarex.venus.api.request;

import com.seldarex.venus.api.ApiRequestBase;

public class UserCommentsRequest extends ApiRequestBase {

    private String user_uid;
    private boolean isMyUser;

    public UserCommentsRequest(boolean isMy) {
        isMyUser = isMy;
        getRspCls = ApiModels.CommentsResponse.class;
    }

    public String getUser_uid() {
        return user_uid;
    }

    public void setUser_uid(String user_uid) {
        this.user_uid = user_uid;
    }

    @Override
    public String url() {
        // With isMy false and uid "42" this gives "/users/42/comments"; if user_uid was never set,
        // concatenation yields "/users/null/comments".
        return (isMyUser ? "/users/self" : "/users/" + getUser_uid()) + "/comments";
    }
}
