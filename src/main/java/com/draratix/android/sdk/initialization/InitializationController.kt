/*
 * Starts the page's initialization and relays the page's answers to a delegator. initialize must
 * run first because it sets the delegator; callbacks that arrive before then are dropped by the
 * null check. Page calls arrive on the WebView's bridge thread, so each one is posted to the main
 * looper. When an upgrade timeout is given, a delayed runnable reports failure unless a success or
 * failure arrives first and cancels it.
 */
package com.draratix.android.sdk.initialization

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.draratix.android.sdk.model.PlatformData
import org.json.JSONObject

class InitializationController(private val webView: WebView, private val platformData: PlatformData) : InitializationControllerIf {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted with a delay by initialize; reports failure if the page has not answered in time.
     */
    private val timeout: Runnable = Runnable { initializationFailed("JS upgrade timed out.") }
    private var delegator: InitializationDelegator? = null

    init {
        webView.addJavascriptInterface(this, "DraraTixInitListener")
    }

    override fun initialize(delegator: InitializationDelegator, jsUpgradeTimeout: Int?) {
        this.delegator = delegator
        webView.evaluateJavascript("DraraTixInitController.initialize(${platformData.toJSON()})", null)
        // The timeout is in milliseconds; for example, 1000 fails the start one second after the
        // call if no reply arrives.
        jsUpgradeTimeout?.let { handler.postDelayed(timeout, it.toLong()) }
    }

    override fun javascriptUpgradeFailed(reason: String) =
            webView.evaluateJavascript("DraraTixInitController.javascriptUpgradeFailed(${JSONObject.quote(reason)})", null)

    @JavascriptInterface
    fun initializationSuccessWithPlacements(json: String) = post {
        handler.removeCallbacks(timeout)
        delegator?.initializationComplete(json)
    }

    @JavascriptInterface
    override fun initializationFailed(reason: String) = post {
        handler.removeCallbacks(timeout)
        delegator?.initializationFailed(reason)
    }

    @JavascriptInterface
    fun updateToNewJavascript(newCoreJS: String, timeout: Int) = post { delegator?.onUpdateJavascript(newCoreJS, timeout) }

    @JavascriptInterface
    fun rollback() = post { delegator?.sharedJSRollback() }

    private fun post(block: () -> Unit) {
        handler.post(block)
    }
}
