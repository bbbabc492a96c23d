/*
 * Process-wide singleton that owns the device info, the persisted settings and the in-memory user
 * session. The constructor builds them in order, flags the session for an update check when a
 * token was saved, and stores a composed user agent in the settings. setCurrentUser ties a user
 * into all three parts: it records the id, updates the session and opens a per-user database named
 * by the netPrivate mode. logout resets the persisted id and token and clears the session.
 */
package com.seldarex.venus.app;

import android.text.TextUtils;

import com.seldarex.venus.VenusApplication;
import com.seldarex.venus.api.request.ApiModels.UserBrief;
import com.seldarex.venus.api.request.ApiModels.UserProfile;
import com.seldarex.venus.api.request.ApiModels.UserUpdateData;
import com.seldarex.venus.db.DBProvider;
import com.seldarex.venus.util.UiUtils;

public class AppContext {

    private static AppContext instance = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    //---------------------------------------------------------------------------

    private AppSettings    settings   = null;
    private UserSession    session    = null;
    private DeviceInfo     deviceInfo = null;

    private AppContext() {
        deviceInfo = new DeviceInfo();
        // Settings must exist before the user agent is built from its version and channel.
        settings = new AppSettings();
        session  = new UserSession();

        // A non-empty stored token flags the session for an update check straight away.
        if (!TextUtils.isEmpty(settings.getToken())) {
            session.setCheckUpdate(true);
        }

        // Produces "venus/Android <version>: c=<channel>, udid=<id>, sv=<os>, cb=<brand> <model>,
        // lang=zh_CN", with the language fixed.
        String userAgent = "venus";
        userAgent += "/Android " + settings.getVersionName();
        userAgent += ": c=" + settings.getChannel();
        userAgent += ", udid=" + deviceInfo.getAndroidId();
        userAgent += ", sv=" + deviceInfo.getOsVersion();
        userAgent += ", cb=" + deviceInfo.getBrand() + " " + deviceInfo.getModel();
        userAgent += ", lang=zh_CN";
        settings.setUserAgent(userAgent);

        UiUtils.log(getClass().getSimpleName(), "AppContext " + userAgent);
    }

    public void setCurrentUser(UserProfile user) {
        // The cast selects the UserBrief overload; without it the call would resolve to this
        // method and recurse.
        setCurrentUser((UserBrief) user);
    }

    public void setCurrentUser(UserBrief user) {
        settings.setLastUserId(user.uid);
        session.setTag(user.uid);
        session.setUser(user);
        session.setCheckUpdate(true);

        // Mode 0 gives "<uid>.db", 1 gives "<uid>_D.db" and 2 gives "<uid>_bug.db", so uid "u7" in
        // mode 1 opens "u7_D.db"; any other mode passes a null name.
        String dbName = null;
        switch (getSettings().getNetPrivate()) {
            case 0:
                dbName = user.uid + ".db";
                break;
            case 1:
                dbName = user.uid + "_D.db";
                break;
            case 2:
                dbName = user.uid + "_bug.db";
                break;
        }
        DBProvider.openDatabase(VenusApplication.getContext(), dbName);
    }

    public void applyLoginResult(UserUpdateData data) {
        // The token is saved first, so it is already stored when session.setUser posts the user
        // event inside setCurrentUser.
        settings.setToken(data.user.token);
        setCurrentUser((UserBrief) data.user);
    }

    // --------------------------------------------------------------

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public UserSession getSession() {
        return session;
    }

    public void logout() {
        // Empty strings, not null, are persisted; session.clear keeps the session's tag and state.
        settings.setLastUserId("");
        settings.setToken("");
        session.clear();
    }
}
