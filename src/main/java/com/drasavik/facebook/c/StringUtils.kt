/*
 * Text helpers that pull one regex group out of a string and undo common HTML entity escapes; both
 * return an empty string for null or empty input.
 */
package com.drasavik.facebook.c

import java.util.regex.Pattern

object StringUtils {
    fun findRegexGroup(inputString: String?, regex: String, groupIndex: Int = 1): String {
        if (inputString.isNullOrEmpty()) return ""
        val pattern = Pattern.compile(regex)
        val match = pattern.matcher(inputString)
        if (match.find()) {
            return match.group(groupIndex)
        }
        return ""
    }

    fun unescapeHtml(inputString: String?): String {
        if (inputString.isNullOrEmpty()) return ""
        // &amp; is replaced last, so input is decoded only one level: "&amp;lt;" yields "&lt;"
        // rather than "<".
        return inputString.replace("&#123;", "{")
            .replace("&#125;", "}")
            .replace("&gt;", ">")
            .replace("&lt;", "<")
            .replace("&quot;", "\"")
            .replace("&apos;", "\'")
            .replace("&#039;", "\'")
            .replace("&#39;", "\'")
            .replace("&amp;", "&")
    }

}
