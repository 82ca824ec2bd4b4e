/*
 * Drives ad presentation in the page and receives the analytics endpoints that the page sends
 * back. initialize and showAd evaluate script in the page. The four setters are called by the page
 * under DraraTixPresentationListener. They forward to the delegator straight away on the bridge
 * thread, without posting to the main looper as InitializationController does.
 */
package com.draratix.android.sdk.presentation

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.placement.PlacementImpl
import org.json.JSONObject

class PresentationController(private val webView: WebView, private val presentationDelegator: PresentationDelegator,
                             clientErrorController: ClientErrorControllerIf) : PresentationControllerIf {
    init {
        webView.addJavascriptInterface(this, "DraraTixPresentationListener")
    }

    override fun initialize() = webView.evaluateJavascript("DraraTixPresentationController.initialize()", null)

    override fun showAd(placement: PlacementImpl) =
            webView.evaluateJavascript("DraraTixPresentationController.showAd(${JSONObject.quote(placement.name)})", null)

    @JavascriptInterface
    fun setDurationUpdateEndpoint(endpoint: String) = presentationDelegator.onDurationUpdateEndpointReceived(endpoint)

    @JavascriptInterface
    fun setCompletionEndpoint(endpoint: String) = presentationDelegator.onCompletionEndpointReceived(endpoint)

    @JavascriptInterface
    fun setWebTrafficVisitEndpoint(endpoint: String) = presentationDelegator.onWebTrafficVisitEndpointReceived(endpoint)

    @JavascriptInterface
    fun setSharingEndpoint(endpoint: String) = presentationDelegator.onSharingEndpointReceived(endpoint)

    /**
     * Receives the endpoints the page reports; in the tests they end up on the event controller.
     */
    interface PresentationDelegator {
        fun onDurationUpdateEndpointReceived(durationUpdateEndpoint: String)
        fun onCompletionEndpointReceived(completionEndpoint: String)
        fun onWebTrafficVisitEndpointReceived(webTrafficVisitEndpoint: String)
        fun onSharingEndpointReceived(sharingEndpoint: String)
    }
}
