package net.http

import java.net.URLEncoder

/**
 * Form fields of a request, kept in the order they were put.
 */
class RequestParams {
    private val values = LinkedHashMap<String, String>()

    fun put(key: String, value: String?): RequestParams {
        values[key] = value ?: ""
        return this
    }

    /** application/x-www-form-urlencoded body. */
    fun encode(): String = values.entries.joinToString("&") {
        URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }
}
