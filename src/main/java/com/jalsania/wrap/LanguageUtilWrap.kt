/*
 * Maps the device's system locale to short language codes for callers whose string param is only
 * logged. Both string methods get the locale from getSystemLanguage(), which reads the system
 * Resources configuration and lets getLocale pick the field the API level supports. They lowercase
 * the language and country, then match them against the private constants. The two mappers differ
 * only in the codes they return, and any unmatched language falls back to "en".
 */
package com.jalsania.wrap

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.Log

import java.util.Locale

object LanguageUtilWrap {

    private const val TAG = "LanguageUtilWrap"

    /**
     * Returns the older code set. For zh, country "cn" gives "zh" and "hk" or "tw" gives "tw",
     * while zh with any other country or none gives "en". ja maps to "jp" and ko to "ko".
     */
    @kotlin.jvm.JvmStatic
    fun getSystemLanguage(param: String): String {
        Log.d(TAG, "getSystemLanguage param = $param")
        val locale = getSystemLanguage()
        var language = locale.language?.lowercase(Locale.getDefault()) ?: ""
        if (TextUtils.isEmpty(language)) {
            language = ""
        }
        var country = locale.country?.lowercase(Locale.getDefault()) ?: ""
        if (TextUtils.isEmpty(country)) {
            country = ""
        }
        Log.d(TAG, "getSystemLanguage language = $language , country = $country ")
        return when (language) {
            LANGUAGE_EN -> return "en"
            LANGUAGE_ZH -> {
                when (country) {
                    "cn" ->  LANGUAGE_ZH
                    "hk", "tw" -> LANGUAGE_TW
                    else -> "en"
                }
            }
            LANGUAGE_JA -> "jp"
            LANGUAGE_KO -> LANGUAGE_KR
            else -> "en"
        }
    }

    /**
     * Returns region-tagged codes. For zh, "hk" or "tw" gives "zh-TW", and every other country,
     * including none, gives "zh-CN". ja, ko and pt are returned unchanged.
     */
    @kotlin.jvm.JvmStatic
    fun getSystemLanguageV2(param: String): String {
        Log.d(TAG, "getSystemLanguage param = $param")
        val locale = getSystemLanguage()
        var language = locale.language?.lowercase(Locale.getDefault()) ?: ""
        if (TextUtils.isEmpty(language)) {
            language = ""
        }
        var country = locale.country?.lowercase(Locale.getDefault()) ?: ""
        if (TextUtils.isEmpty(country)) {
            country = ""
        }
        Log.d(TAG, "getSystemLanguageV2 language = $language , country = $country ")
        return when (language) {
            LANGUAGE_EN -> return "en"
            LANGUAGE_ZH -> {
                when (country) {
                    "cn" -> "zh-CN"
                    "hk", "tw" -> "zh-TW"
                    else -> "zh-CN"
                }
            }
            LANGUAGE_JA -> "ja"
            LANGUAGE_KO -> "ko"
            LANGUAGE_PT -> "pt"
            else -> "en"
        }
    }

    /**
     *
     * 使用方式：
     * ```
     * import java.util.Locale
     * val systemLanguage: Locale = LanguageUtilWrap.getSystemLanguage()
     * var language: String = systemLanguage.getCountry().lowercase(Locale.getDefault())
     * ```
     */
    @kotlin.jvm.JvmStatic
    fun getSystemLanguage(): Locale {
        val configuration: Configuration = Resources.getSystem().configuration
        return getLocale(configuration)
    }

    /**
     * From API 24 the first entry of the locale list is used, which is the user's top preference.
     * Older releases read the single locale field, where !! throws NullPointerException if it is
     * null.
     */
    private fun getLocale(configuration: Configuration): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            configuration.locale!!
        }
    }

    /**
     * These are lowercase codes compared with the lowercased locale language. LANGUAGE_ZH,
     * LANGUAGE_TW and LANGUAGE_KR are also returned as results.
     */
    private const val LANGUAGE_EN = "en"
    private const val LANGUAGE_ZH = "zh"
    private const val LANGUAGE_TW = "tw"
    private const val LANGUAGE_HK = "hk"
    private const val LANGUAGE_KR = "ko"
    private const val LANGUAGE_JP = "jp"
    private const val LANGUAGE_KO = "ko"
    private const val LANGUAGE_JA = "ja"
    private const val LANGUAGE_PT = "pt"

}
