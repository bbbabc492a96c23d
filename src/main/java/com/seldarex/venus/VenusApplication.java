/*
 * Keeps the one Application object in a static field and starts the push socket service when the
 * process begins. getInstance and getContext both return that same object, so both give null in
 * any code that runs before onCreate has set it.
 */
package com.seldarex.venus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.seldarex.venus.websocket.WebSocketService;

/**
 * The process Application. It is kept in a static as soon as onCreate starts, so code without a
 * Context of its own (AppContext, AppSettings, DeviceInfo, UiUtils) can reach it.
 */
public class VenusApplication extends Application {

    private static VenusApplication instance;

    public static VenusApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        // The push socket service waits for the connect broadcast that subscribePush sends.
        startService(new Intent(this, WebSocketService.class));
    }
}
