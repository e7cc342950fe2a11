/*
 * Checks an ad-tracking subscriber that turns bus events into action-log calls, read back from the
 * "GDTManager2" log tag. gdt() returns and clears that log, so each assertion sees only calls made
 * since the previous read. The tests cover launch initialisation and resume, forwarding of
 * register, login, purchase and role events, and the conversion of payment amounts into whole
 * cents.
 */
package com.garvobex.tencent.gdt.plugin;

import static org.junit.Assert.assertEquals;

import com.garvobex.onesdk.event.lifecycle.OnResumeEvent;
import com.garvobex.onesdk.event.login.LoginVerifiedSuccessEvent;
import com.garvobex.onesdk.event.login.RegisterEvent;
import com.garvobex.onesdk.event.payment.PaymentSuccessEvent;
import com.garvobex.onesdk.event.role.OnCreateRoleEvent;
import com.garvobex.onesdk.event.role.OnUpgradeRoleEvent;
import com.garvobex.onesdk.oneplugin.bus.OnePluginBus;
import com.norrinix.peng.gw.MainActivity;
import com.norrinix.peng.gw.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = UnityMessages.startApp();
    }

    /** What GDTManager2 logged since the last call. */
    private static List<String> gdt() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDTManager2")) calls.add(item.msg);
        ShadowLog.clear();
        return calls;
    }

    private static int purchased(double money) {
        OnePluginBus.INSTANCE.post(new PaymentSuccessEvent(money, null, null, null, null, null));
        // A payment produces one log line first; the regex keeps only the digits after
        // "totalCost=".
        String call = gdt().get(0);
        return Integer.parseInt(call.replaceAll(".*totalCost=(\\d+).*", "$1"));
    }

    @Test
    public void initAndStartAtLaunchThenStartOnResume() {
        // Launch logs init followed by two start calls, and each later resume adds one more start.
        assertEquals("[logActionInit(actionSetId=1110452876, secretKey=d40db4bd15b4670ae3fd4623f23d8eca, channel=15),"
                + " logActionStart(), logActionStart()]", gdt().toString());
        OnePluginBus.INSTANCE.post(new OnResumeEvent(activity));
        assertEquals("[logActionStart()]", gdt().toString());
    }

    @Test
    public void forwardsAccountPurchaseAndRoles() {
        // Drops the launch calls so the list below holds only the forwarded events.
        gdt();
        OnePluginBus.INSTANCE.post(new RegisterEvent("3.2.0"));
        OnePluginBus.INSTANCE.post(new LoginVerifiedSuccessEvent("3.2.0", "u1001"));
        OnePluginBus.INSTANCE.post(new PaymentSuccessEvent(6, "gold", "order-1", "60", "alipay", "3.2.0"));
        OnePluginBus.INSTANCE.post(new OnCreateRoleEvent("Aria", Collections.singletonMap("roleName", "Aria")));
        OnePluginBus.INSTANCE.post(new OnUpgradeRoleEvent(12, Collections.singletonMap("roleLevel", "12")));
        // An amount of 6 becomes totalCost=600, the version string given to each event appears as
        // sdk_version, and the maps passed with role events appear as given.
        assertEquals("[logActionRegister({sdk_version=3.2.0}),"
                + " logActionLogin(success=true, userId=u1001, {sdk_version=3.2.0}),"
                + " logActionPurchase(currencyType=gold, orderId=order-1, currencyAmount=60, paymentType=alipay,"
                + " totalCost=600, success=true, type=0, {sdk_version=3.2.0}),"
                + " logActionCreateRole({roleName=Aria}), logActionUpgradeRole({roleLevel=12})]", gdt().toString());
    }

    @Test
    public void purchaseMoneyToExactCents() {
        gdt();
        // In double arithmetic 0.29 * 100 is 28.999999999999996, so plain truncation would give
        // 28; the expected 29 shows the amount is rounded to the nearest cent.
        assertEquals(29, purchased(0.29));
        assertEquals(57, purchased(0.57));
        assertEquals(115, purchased(1.15));
        assertEquals(1999, purchased(19.99));
    }
}
