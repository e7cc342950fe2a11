// Stand-in for the game SDK's WeChat payment callback activity (com.garvobex.onesdk): logs the callback and closes.
package com.garvobex.onesdk.manager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BtWxPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BtWxPayEntryActivity", "callback " + getIntent());
        finish();
    }
}
