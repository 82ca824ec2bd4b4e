/*
 * Keeps the current consent value and exposes it to page script under the name DraraTixConsent.
 * setConsent stores the new status before pushing its number to the page, so later reads by the
 * page match what was pushed.
 */
package com.draratix.android.sdk.consent

import android.webkit.JavascriptInterface
import android.webkit.WebView

class ConsentController(private val webView: WebView, private var consentStatus: ConsentStatus) : ConsentControllerIf {
    init {
        webView.addJavascriptInterface(this, "DraraTixConsent")
    }

    override fun setConsent(consentStatus: ConsentStatus) {
        this.consentStatus = consentStatus
        webView.evaluateJavascript("DraraTixConsentController.setConsent(${consentStatus.consent})", null)
    }

    /**
     * Called from page script; returns 0, 1 or 2 as defined in ConsentStatus.
     */
    @JavascriptInterface
    fun getConsentStatus() = consentStatus.consent
}
