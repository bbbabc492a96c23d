/*
 * Plain event objects passed over the default EventBus. Each one carries only a type code or
 * payload in public fields, which the poster fills in and subscribers read; none has behaviour of
 * its own.
 */
package com.seldarex.venus.util;

import com.seldarex.venus.api.request.ApiModels;

/**
 * Events posted on the default EventBus.
 */
public class Events {

    /**
     * The current user changed: type 1 when a user is set (user is the current one, maybe null),
     * type 2 after logging out.
     */
    public static class LogoutEvent {
        public int type;
        public ApiModels.UserBrief user;
    }

    /**
     * Something on screen needs reloading: type 100 when a new message arrived.
     */
    public static class RefreshEvent {
        public int type;
    }

    /**
     * The wallet login page redirected to its callback; code is that URL, which carries the code.
     */
    public static class AuthCodeEvent {
        public String code;
    }
}
