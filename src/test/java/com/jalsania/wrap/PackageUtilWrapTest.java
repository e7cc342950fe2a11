/*
 * Checks PackageUtilWrap's answers about the device's package manager: whether a system feature
 * named in JSON is present, that malformed or empty input gives false, and the app's identity
 * taken from its manifest.
 */
package com.jalsania.wrap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.norrinix.peng.gw.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilWrapTest {
    @Test
    public void systemFeatureOfTheDevice() {
        shadowOf(UnityMessages.startApp().getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        assertTrue(PackageUtilWrap.hasSystemFeature("{\"feature\":\"android.hardware.nfc\"}"));
        assertFalse(PackageUtilWrap.hasSystemFeature("{\"feature\":\"android.hardware.type.watch\"}"));
    }

    @Test
    public void noFeatureGivesFalse() {
        // The empty feature name is marked present, so a false result below comes from the input,
        // not from the name being absent.
        shadowOf(UnityMessages.startApp().getPackageManager()).setSystemFeature("", true);
        // A missing key, an empty name, a non-string value, an empty parameter and non-JSON text
        // must each give false without throwing.
        for (String param : new String[]{"{}", "{\"feature\":\"\"}", "{\"feature\":1}", "", "not json"}) {
            assertFalse(param, PackageUtilWrap.hasSystemFeature(param));
        }
    }

    @Test
    public void appBeanOfTheApp() {
        UnityMessages.startApp();
        assertEquals("{\"packageName\":\"com.norrinix.peng.gw\",\"appName\":\"Peng\",\"versionName\":\"1.0.0\",\"versionCode\":1}",
                PackageUtilWrap.getAppBean("{}"));
    }
}
