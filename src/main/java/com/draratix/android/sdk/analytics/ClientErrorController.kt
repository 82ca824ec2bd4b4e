/*
 * Reports a client-side error to the page. The error fields are added to a fresh platform JSON
 * object, and the page's error handler is called with it.
 */
package com.draratix.android.sdk.analytics

import android.webkit.WebView
import com.draratix.android.sdk.model.PlatformData
import com.draratix.android.sdk.utility.DraraTixErrorType

class ClientErrorController(private val platformData: PlatformData, private val webView: WebView) : ClientErrorControllerIf {
    override fun sendClientError(type: DraraTixErrorType, message: String, severity: Int) {
        // toJSON builds a new object on each call, so these extra keys never reach other payloads.
        // The JSON text escapes the message, so the object can be placed directly as a script
        // argument.
        val error = platformData.toJSON().put("error_type", type.name).put("error_message", message).put("severity", severity)
        webView.evaluateJavascript("DraraTixErrorController.sendClientError($error)", null)
    }
}
