@file:JvmName("SystemConfigurationUtilWrap")

package com.jalsania.wrap

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.os.ConfigurationCompat
import com.jalsania.bridge.NativeManager
import java.util.Locale

/**
 * 语言国际化相关方法
 */

private const val TAG = "SystemConfiguration"
private const val SEP = '-'

@JvmOverloads
fun getLocale(param: String, context: Context = NativeManager.getContext()): String {
    // The first configured locale is used; if there is none, the result is an empty string.
    val locale = ConfigurationCompat.getLocales(context.resources.configuration).get(0)
    val bcp47language = locale?.toBcp47Language()
    Log.d(TAG, "bcp47language: $bcp47language")
    return bcp47language.orEmpty()
}

/**
 * Converts the locale to a BCP 47 language tag.
 * @receiver Locale
 * @return String
 */
private fun Locale.toBcp47Language(): String {
    // From API 21 the platform builds the tag. Older devices get the hand-built version below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        return this.toLanguageTag()
    }
    var language = getLanguage()
    var region = getCountry()
    var variant = getVariant()

    // special case for Norwegian Nynorsk since "NY" cannot be a variant as per BCP 47
    // this goes before the string matching since "NY" wont pass the variant checks
    if (language == "no" && region == "NO" && variant == "NY") {
        language = "nn"
        region = "NO"
        variant = ""
    }
    val emptyString = ""
    // A language that is not 2–8 letters becomes "und". The old codes iw, in and ji are mapped to
    // he, id and yi.
    if (language.isEmpty() || !language.matches("\\p{Alpha}{2,8}".toRegex())) {
        language = "und"
    } else if (language == "iw") {
        language = "he"
    } else if (language == "in") {
        language = "id"
    } else if (language == "ji") {
        language = "yi"
    }
    // A region is kept only if it is 2 letters or 3 digits; otherwise it is dropped from the tag.
    region = if (region.matches("\\p{Alpha}{2}|\\p{Digit}{3}".toRegex())) {
        region
    } else {
        emptyString
    }
    variant = if (variant.matches("\\p{Alnum}{5,8}|\\p{Digit}\\p{Alnum}{3}".toRegex())) {
        variant
    } else {
        emptyString
    }
    // For example, language "en", region "US" and no variant give "en-US".
    val bcp47Tag = StringBuilder(language)
    if (region.isNotEmpty()) {
        bcp47Tag.append(SEP).append(region)
    }
    if (variant.isNotEmpty()) {
        bcp47Tag.append(SEP).append(variant)
    }
    return bcp47Tag.toString()
}
