/*
 * Builds the loadAd payload from platform data plus the preload state at call time. JSONObject.put
 * with a null value removes the key, so preloaded_vast or preloaded_mraid is left out while
 * absent.
 */
package com.draratix.android.sdk.model

class QueryParameters(private val platformData: PlatformData,
                      private val preloadedVastData: PreloadedVastData? = null,
                      private val preloadedMraidData: PreloadedMraidData? = null) {
    fun toJSON() = platformData.toJSON()
            .put("preloaded_vast", preloadedVastData?.toJSON())
            .put("preloaded_mraid", preloadedMraidData?.toJSON())
}
