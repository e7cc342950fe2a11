/*
 * Brackets the base class's attach and create steps with AppStateInfo begin/end calls, and sets up
 * Huawei AGC through the push manager during attach.
 */
package com.norrinix.peng.gw;

import android.content.Context;

import com.garvobex.onesdk.manager.BtsdkApplication;
import com.garvobex.sdk.push.jiguang.JiguangPushManager;
import com.openrum.sdk.agent.engine.external.AppStateInfo;

public class GameApplication extends BtsdkApplication {
    @Override
    protected void attachBaseContext(Context base) {
        AppStateInfo.attachBaseContextBegin(this, base);

        super.attachBaseContext(base);
        // Runs after the base attach and before the end marker, so this setup falls inside the
        // bracketed attach phase.
        JiguangPushManager.getInstance().initHuaweiAGC(base);

        AppStateInfo.attachBaseContextEnd();
    }

    @Override
    public void onCreate() {
        AppStateInfo.onCreateAppBegin(this.getClass().getName());
        
        super.onCreate();

        AppStateInfo.onCreateAppEnd(this.getClass().getName());
    }
}
