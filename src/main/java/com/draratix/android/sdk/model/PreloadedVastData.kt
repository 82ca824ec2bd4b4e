/*
 * Turns a snapshot of the cached offer ids into a JSON array, for example ["o1"].
 */
package com.draratix.android.sdk.model

import com.draratix.android.sdk.preload.CacheControllerIf
import org.json.JSONArray

class PreloadedVastData(private val cacheController: CacheControllerIf) {
    fun toJSON() = JSONArray(cacheController.offerIds())
}
