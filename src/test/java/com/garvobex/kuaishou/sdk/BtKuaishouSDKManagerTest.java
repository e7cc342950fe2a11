/*
 * Calls each static event method of the SDK manager and checks two effects per call: a message
 * under the "TurboAgent" log tag and an invoke event posted on the plugin bus. Invokes subscribes
 * to those events and records sdk, title and msg joined by slashes, so the test compares both logs
 * against the same five calls in order.
 */
package com.garvobex.kuaishou.sdk;

import static org.junit.Assert.assertEquals;

import com.garvobex.onesdk.event.callback.OnMethodInvokeEvent;
import com.garvobex.onesdk.oneplugin.bus.OnePluginBus;
import com.garvobex.onesdk.oneplugin.bus.annotation.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtKuaishouSDKManagerTest {
    public static class Invokes {
        final List<String> got = new ArrayList<>();

        @Subscribe(event = OnMethodInvokeEvent.class)
        public void on(OnMethodInvokeEvent e) {
            got.add(e.getSdk() + "/" + e.getTitle() + "/" + e.getMsg());
        }
    }

    @Test
    public void ownCallsReachAgentAndPostInvokeEvents() {
        Invokes invokes = new Invokes();
        OnePluginBus.INSTANCE.register(invokes);
        // Cleared after registration so only the five calls below contribute log lines.
        ShadowLog.clear();
        BtKuaishouSDKManager.onGameWatchRewardVideo();
        BtKuaishouSDKManager.onGameConsumption(12.5);
        BtKuaishouSDKManager.onWatchAppAd();
        BtKuaishouSDKManager.onPassKeyGameCard();
        BtKuaishouSDKManager.onVipLevelUp(3);
        StringBuilder agent = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TurboAgent")) agent.append(item.msg);
        assertEquals("onGameWatchRewardVideo()onGameConsumption(12.5)onWatchAppAd()onPassKeyGameCard()onVipLevelUp(3)",
                agent.toString());
        // msg carries the argument as Money=12.5 or VipLevel=3 and is empty for calls without one.
        assertEquals("[快手/观看激励视频/, 快手/游戏消费/Money=12.5, 快手/首日观看广告/, 快手/通过游戏关键卡点/, 快手/VIP等级升级/VipLevel=3]",
                invokes.got.toString());
    }
}
