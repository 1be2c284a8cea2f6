/*
 * Carries a download's outcome as a success flag, text or bytes, and an optional JSON slot that
 * callers can fill later.
 */
package com.lannelor.goshipping

import org.json.JSONObject

class APICallResponse(val success: Boolean, val messageString: String?, val messageBytes: ByteArray?) {
    var json: JSONObject? = null
}
