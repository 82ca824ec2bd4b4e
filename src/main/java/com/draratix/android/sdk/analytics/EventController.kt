/*
 * Holds the four analytics endpoint strings that the page sends during presentation. Each stays
 * null until its set function runs. The property setters are private, so changes go only through
 * those functions.
 */
package com.draratix.android.sdk.analytics

import android.webkit.WebView
import com.draratix.android.sdk.model.PlatformData

class EventController(webView: WebView, platformData: PlatformData, clientErrorController: ClientErrorControllerIf) {
    var durationUpdateEndpoint: String? = null
        private set
    var completionEndpoint: String? = null
        private set
    var webTrafficVisitEndpoint: String? = null
        private set
    var sharingEndpoint: String? = null
        private set

    fun setDurationUpdateEndpoint(endpoint: String) { durationUpdateEndpoint = endpoint }

    fun setCompletionEndpoint(endpoint: String) { completionEndpoint = endpoint }

    fun setWebTrafficVisitEndpoint(endpoint: String) { webTrafficVisitEndpoint = endpoint }

    fun setSharingEndpoint(endpoint: String) { sharingEndpoint = endpoint }
}
