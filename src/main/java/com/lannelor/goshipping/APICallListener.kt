/*
 * Receives a finished download's result, with one callback for main content and one for resources.
 */
package com.lannelor.goshipping

interface APICallListener {
    fun onAPICallMainContentCompleted(response: APICallResponse)
    fun onAPICallResourceCompleted(response: APICallResponse)
}
