/*
 * Checks how the system locale maps to the two language codes and to the locale string given to
 * Unity, setting each locale through Robolectric qualifiers after the app starts.
 */
package com.jalsania.wrap;

import static org.junit.Assert.assertArrayEquals;

import com.norrinix.peng.gw.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilWrapTest {
    @Test
    public void systemLanguageInBothVersionsAndLocale() {
        UnityMessages.startApp();
        // Each row gives a qualifier, then getSystemLanguage, getSystemLanguageV2 and getLocale;
        // for example, zh-rHK gives "tw" and "zh-TW", while the locale stays "zh-HK", and fr-rFR
        // falls back to "en" in both codes.
        String[][] cases = {{"ja-rJP", "jp", "ja", "ja-JP"}, {"zh-rCN", "zh", "zh-CN", "zh-CN"},
                {"zh-rHK", "tw", "zh-TW", "zh-HK"}, {"zh-rTW", "tw", "zh-TW", "zh-TW"}, {"zh", "en", "zh-CN", "zh"},
                {"ko-rKR", "ko", "ko", "ko-KR"}, {"pt-rBR", "en", "pt", "pt-BR"}, {"fr-rFR", "en", "en", "fr-FR"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // The qualifier serves as the failure message, which names the row that broke.
            assertArrayEquals(c[0], new String[]{c[1], c[2], c[3]}, new String[]{LanguageUtilWrap.getSystemLanguage("{}"),
                    LanguageUtilWrap.getSystemLanguageV2("{}"), SystemConfigurationUtilWrap.getLocale("{}")});
        }
    }
}
