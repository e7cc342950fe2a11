/*
 * Parses a URL query string into an ordered name-to-value map. Each part can be percent-decoded,
 * and a bad escape never throws.
 */
package com.jalsania.sdk.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {

    /**
     * Splits "a=1&b=2" (a leading "?" is dropped) into its pairs, in order. Only the first "="
     * of a pair separates, so values may hold "=". A name without "=" gets "". With decode, names
     * and values are URL-decoded in the given charset.
     */
    public static Map<String, String> doParse(String query, Charset charset, boolean decode) {
        // The LinkedHashMap keeps query order. A repeated name keeps its first position but takes
        // the last value.
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        if (query.startsWith("?")) {
            query = query.substring(1);
        }
        for (String pair : query.split("&")) {
            // Skips the empty pieces that "&&" or a leading "&" produce; split already drops
            // trailing ones.
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            // For "x=a=b" the index is 1, so the name is "x" and the value is "a=b".
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            if (decode) {
                name = decode(name, charset);
                value = decode(value, charset);
            }
            result.put(name, value);
        }
        return result;
    }

    private static String decode(String text, Charset charset) {
        try {
            // URLDecoder also turns "+" into a space, so "a+b" decodes to "a b".
            return URLDecoder.decode(text, charset.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A bad escape such as "%zz" leaves the text as it came.
            return text;
        }
    }
}
