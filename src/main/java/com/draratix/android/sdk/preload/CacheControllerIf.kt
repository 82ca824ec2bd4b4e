/*
 * Contract for the offer cache. CacheLoadListener is a fun interface, so a lambda can signal that
 * the journals finished loading.
 */
package com.draratix.android.sdk.preload

import android.content.Context

interface CacheControllerIf {
    fun loadCacheJournalFromDisk(context: Context, listener: CacheLoadListener)
    fun clearCache(context: Context)
    fun cacheOffer(offerId: String, vastXml: String, mediaUrl: String)
    fun offerIds(): Set<String>

    fun interface CacheLoadListener {
        fun onCacheLoaded()
    }
}
