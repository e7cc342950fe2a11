/*
 * Empty subclass that places BtWxPayEntryActivity's behavior under this app's wxapi package.
 */
package com.norrinix.peng.gw.wxapi;

import com.garvobex.onesdk.manager.activity.BtWxPayEntryActivity;

public class WXPayEntryActivity extends BtWxPayEntryActivity {}
