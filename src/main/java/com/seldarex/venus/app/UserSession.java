/*
 * In-memory state of the signed-in user: the user object, a tag, a state number, push update info,
 * the time the user was last set, and a flag for a pending update check. Setting the user stamps
 * the time and, by default, posts an event carrying that user on the default EventBus. clear
 * resets the user, the time and the flag.
 */
package com.seldarex.venus.app;

import android.text.TextUtils;
import android.util.Log;

import com.seldarex.venus.api.request.ApiModels.PushTokenData;
import com.seldarex.venus.api.request.ApiModels.UserBrief;
import com.seldarex.venus.util.Events;

import de.greenrobot.event.EventBus;

public class UserSession {

    private int state;
    private String tag;
    private UserBrief user = null;
    private PushTokenData updateInfo;
    private long lastUpdateTime = 0;
    private boolean checkUpdate = false;

    public void clear() {
        // Tag, state and updateInfo keep their values after clear.
        user = null;
        lastUpdateTime = 0;
        setCheckUpdate(false);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUser(UserBrief user) {
        setUser(user, true);
    }

    /**
     * Passing post as false replaces the user without notifying subscribers; the timestamp is
     * updated either way.
     */
    public void setUser(UserBrief user, boolean post) {
        this.user = user;
        lastUpdateTime = System.currentTimeMillis();
        if (post) {
            postUserEvent();
        }
    }

    public void setUpdateInfo(PushTokenData updateInfo) {
        this.updateInfo = updateInfo;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCheckUpdate(boolean checkUpdate) {
        // Every write and read of the flag is logged at error level under the tag "dbg".
        Log.e("dbg","setCheckUpdate = " + checkUpdate);
        this.checkUpdate = checkUpdate;
    }

    // -----------------------------------------------------------

    public String getTag() {
        // A null tag is normalised to "" and stored, so later reads skip this check.
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        return tag;
    }

    public UserBrief getUser() {
        return user;
    }

    public void postUserEvent() {
        // The event is a LogoutEvent with type 1 carrying the current user, which is null if this
        // runs after clear.
        Events.LogoutEvent event = new Events.LogoutEvent();
        event.type = 1;
        event.user = user;
        EventBus.getDefault().post(event);
    }

    public boolean isCheckUpdate() {
        Log.e("dbg","isCheckUpdate = " + checkUpdate);
        return checkUpdate;
    }

    public int getState() {
        return state;
    }
}
