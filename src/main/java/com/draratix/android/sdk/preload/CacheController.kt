/*
 * Caches preloaded offers and their media files, and keeps two journals on disk in step with
 * memory. The journals are loaded once, off the main thread, before offers are reported.
 * cacheOffer downloads first and only then records the offer and rewrites both journals, so a
 * failed download leaves no entry. Offers are keyed by offer id and assets by media URL.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import android.os.Handler
import com.draratix.android.sdk.analytics.ClientErrorControllerIf
import com.draratix.android.sdk.api.data.AssetCacheEntity
import com.draratix.android.sdk.api.data.OfferCacheEntity
import com.draratix.android.sdk.core.DraraTixController
import com.draratix.android.sdk.utility.CacheSerializer
import com.draratix.android.sdk.utility.DraraTixErrorType
import com.draratix.android.sdk.utility.Utils
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class CacheController(private val handler: Handler,
                      private val offerSerializer: CacheSerializer<OfferCacheEntity>,
                      private val assetSerializer: CacheSerializer<AssetCacheEntity>,
                      private val clientErrorController: ClientErrorControllerIf,
                      context: Context) : CacheControllerIf {
    /**
     * Written from the disk executor and read by offerIds from other threads.
     */
    private val offers = ConcurrentHashMap<String, OfferCacheEntity>()
    private val assets = ConcurrentHashMap<String, AssetCacheEntity>()
    private val assetsDir = File(context.filesDir, "draratix_assets")

    override fun loadCacheJournalFromDisk(context: Context, listener: CacheControllerIf.CacheLoadListener) {
        DraraTixController.EXECUTOR_FOR_DISK_IO.execute {
            val error = try {
                offers.putAll(offerSerializer.read())
                assets.putAll(assetSerializer.read())
                null
            } catch (e: Exception) {
                offers.clear()
                assets.clear()
                "Failed to load cache journal: $e"
            }
            // Posted to the handler so that the listener and the error report run on its thread.
            // The listener is called even when loading failed.
            handler.post {
                listener.onCacheLoaded()
                error?.let { clientErrorController.sendClientError(DraraTixErrorType.HYPRErrorTypeSDKInternalError, it, 3) }
            }
        }
    }

    override fun clearCache(context: Context) {
        offers.clear()
        assets.clear()
        assetsDir.deleteRecursively()
        offerSerializer.delete()
        assetSerializer.delete()
    }

    override fun cacheOffer(offerId: String, vastXml: String, mediaUrl: String) {
        // mkdirs runs on every call, so the folder exists again after clearCache deleted it. A
        // repeated offer id overwrites its file.
        val file = File(assetsDir.apply { mkdirs() }, offerId)
        Utils.download(mediaUrl, file)
        offers[offerId] = OfferCacheEntity(vastXml, mediaUrl)
        assets[mediaUrl] = AssetCacheEntity(file.path)
        // Each write replaces the whole journal with the current map.
        offerSerializer.write(offers)
        assetSerializer.write(assets)
    }

    /**
     * Returns a copy, so later cache changes do not affect what callers hold.
     */
    override fun offerIds() = offers.keys.toSet()
}
