/*
 * Logs onCreate, onDestroy and onStartCommand under the concrete class's simple name, then defers
 * to the Service defaults, returning whatever Service returns from onStartCommand.
 */
package com.seldarex.venus.common;

import android.app.Service;
import android.content.Intent;

import com.seldarex.venus.util.UiUtils;

public abstract class BaseService extends Service {
    protected String getServiceName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onCreate() {
        UiUtils.log(getServiceName(), "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        UiUtils.log(getServiceName(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UiUtils.log(getServiceName(), "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
}
