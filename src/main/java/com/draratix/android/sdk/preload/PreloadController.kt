/*
 * Lets page script ask for an offer, an MRAID script or an image to be cached. Each request is
 * queued on the disk executor, so the bridge call returns at once. An IOException is logged
 * instead of reaching the page; other exceptions are not caught here.
 */
package com.draratix.android.sdk.preload

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.draratix.android.sdk.core.DraraTixController
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.ImageCacheManager
import java.io.IOException

class PreloadController(webView: WebView, private val cacheController: CacheControllerIf,
                        private val mraidController: MraidController, private val imageCacheManager: ImageCacheManager) {
    init {
        webView.addJavascriptInterface(this, "DraraTixPreloader")
    }

    @JavascriptInterface
    fun preloadVastOffer(offerId: String, vastXml: String, mediaUrl: String) = onDisk { cacheController.cacheOffer(offerId, vastXml, mediaUrl) }

    @JavascriptInterface
    fun preloadMraid(url: String) = onDisk { mraidController.preloadMraid(url) }

    @JavascriptInterface
    fun preloadImage(url: String) = onDisk { imageCacheManager.cacheImage(url) }

    /**
     * Jobs go to the shared disk executor, whose unbounded queue holds them until a thread is
     * free.
     */
    private fun onDisk(block: () -> Unit) = DraraTixController.EXECUTOR_FOR_DISK_IO.execute {
        try {
            block()
        } catch (e: IOException) {
            DraraTixLog.e("Preload failed: $e")
        }
    }
}
