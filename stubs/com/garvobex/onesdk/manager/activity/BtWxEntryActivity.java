// Stand-in for the game SDK's WeChat sign-in callback activity (com.garvobex.onesdk): logs the callback and closes.
package com.garvobex.onesdk.manager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BtWxEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BtWxEntryActivity", "callback " + getIntent());
        finish();
    }
}
