/*
 * Empty subclass that places BtWxEntryActivity's behavior under this app's wxapi package.
 */
package com.norrinix.peng.gw.wxapi;

import com.garvobex.onesdk.manager.activity.BtWxEntryActivity;

public class WXEntryActivity extends BtWxEntryActivity {}
