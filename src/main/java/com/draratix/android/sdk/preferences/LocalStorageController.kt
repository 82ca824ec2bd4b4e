/*
 * Gives page script a persistent key-value store backed by a private SharedPreferences file.
 * Values outlive the WebView, so later controllers read them back.
 */
package com.draratix.android.sdk.preferences

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

class LocalStorageController(context: Context, webView: WebView) {
    private val storage = context.getSharedPreferences("draratix_local_storage", Context.MODE_PRIVATE)

    init {
        webView.addJavascriptInterface(this, "DraraTixLocalStorage")
    }

    @JavascriptInterface
    fun setItem(key: String, value: String) = storage.edit().putString(key, value).apply()

    @JavascriptInterface
    fun getItem(key: String) = storage.getString(key, null)
}
