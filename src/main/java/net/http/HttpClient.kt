package net.http

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One POST of form fields to base URL + event name.
 */
class HttpClient private constructor() {
    private var baseUrl = ""
    private var event = ""
    private var params = RequestParams()

    fun baseUrl(url: String) = apply { baseUrl = url }

    fun event(name: String) = apply { event = name }

    fun params(params: RequestParams) = apply { this.params = params }

    /**
     * Sends on a thread of its own and hands the response body to the callback there. A request
     * that fails reaches no callback.
     */
    fun send(callback: Api.Callback) {
        Thread {
            try {
                val connection = URL(baseUrl + event).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(params.encode().toByteArray()) }
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()
                callback.onDone(response)
            } catch (e: IOException) {
                Log.w("HttpClient", "request to $baseUrl$event failed: $e")
            }
        }.start()
    }

    companion object {
        fun newRequest() = HttpClient()
    }
}
