// Stand-in for the game SDK's Application (com.garvobex.onesdk): hands the application context to ContextUtil2.
package com.garvobex.onesdk.manager;

import android.app.Application;
import android.content.Context;

import com.garvobex.onesdk.common.utils.ContextUtil2;

public class BtsdkApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ContextUtil2.getInstance().setContext(this);
    }
}
