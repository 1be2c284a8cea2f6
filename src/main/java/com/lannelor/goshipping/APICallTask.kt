/*
 * Fetches one URL on a background thread and passes the outcome to the listener on the UI thread.
 * Main-content tasks read the body as text, and other tasks read it as raw bytes. Failures become
 * an unsuccessful response with a message instead of an exception. The connection is kept in a
 * field so disconnect() can abort it, and that call also sets a flag that stops onPostExecute from
 * notifying the listener.
 */
package com.lannelor.goshipping

import android.os.AsyncTask
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.io.readBytes
import kotlin.io.readText

class APICallTask(private val isMainContent: Boolean, private val listener: APICallListener) :
    AsyncTask<String, Void, APICallResponse>() {
    private var connection: HttpURLConnection? = null
    private var externalDisconnect: Boolean = false

    override fun doInBackground(vararg params: String): APICallResponse {
        return try {
            // Only the first parameter is used. With no arguments, the index error is caught below
            // and returned as a failed response.
            val query = params[0]
            connection = (URL(query).openConnection()) as HttpURLConnection

            // Both timeouts are 20 seconds. Exceeding either throws SocketTimeoutException, which
            // maps to the busy message below.
            connection!!.connectTimeout = 20000
            connection!!.readTimeout = 20000
            val response = if (isMainContent) {
                val result = connection!!.inputStream.bufferedReader().readText()
                APICallResponse(true, result, null)
            } else {
                val resultBytes = connection!!.inputStream.readBytes()
                APICallResponse(true, null, resultBytes)
            }
            connection!!.disconnect()
            response
        } catch (e: SocketTimeoutException) {
            APICallResponse(
                false,
                "The server is too busy at this time",
                null
            )
        } catch (e: Exception) {
            // e.message can be null, in which case toString() yields the text "null".
            APICallResponse(false, e.message.toString(), null)
        }
    }

    fun disconnect() {
        if (connection != null) {
            externalDisconnect = true
            connection?.disconnect()
        }
    }

    override fun onPostExecute(response: APICallResponse) {
        super.onPostExecute(response)

        // Once disconnect() has been called, the callback is skipped, even if the download had
        // already finished.
        if (!externalDisconnect) {
            if (isMainContent) listener.onAPICallMainContentCompleted(response) else listener.onAPICallResourceCompleted(
                response
            )
        }
    }
}
