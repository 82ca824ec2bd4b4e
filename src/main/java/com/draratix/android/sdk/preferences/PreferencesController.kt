/*
 * Lets page script read, but never write, the app's own preferences file named after its package.
 */
package com.draratix.android.sdk.preferences

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

class PreferencesController(context: Context, webView: WebView) : PreferencesControllerIf {
    private val preferences = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    init {
        webView.addJavascriptInterface(this, "DraraTixPreferences")
    }

    @JavascriptInterface
    override fun getPreference(key: String) = preferences.all[key]?.toString()
}
