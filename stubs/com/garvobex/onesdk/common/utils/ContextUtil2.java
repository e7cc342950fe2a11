// Stand-in for the game SDK's context holder (com.garvobex.onesdk): keeps the application context.
package com.garvobex.onesdk.common.utils;

import android.content.Context;

public class ContextUtil2 {
    private static final ContextUtil2 INSTANCE = new ContextUtil2();

    private Context context;

    public static ContextUtil2 getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
