/*
 * Process-wide registry of shared objects keyed by fixed strings. Each setter overwrites the value
 * under its key and returns the previous value or null, as MutableMap.put does. Values are stored
 * as Any, so readers must cast them.
 */
package com.draratix.android.sdk.core

object DependencyHolder {
    val dependencies = mutableMapOf<String, Any>()

    /**
     * Removes every entry; lookups return null until the setters run again.
     */
    fun reset() = dependencies.clear()
    fun setAppContext(value: Any) = dependencies.put("appContext", value)
    fun setEventController(value: Any) = dependencies.put("eventController", value)
    fun setClientErrorController(value: Any) = dependencies.put("clientErrorController", value)
    fun setCacheManager(value: Any) = dependencies.put("cacheManager", value)
    fun setMraidPreloadManager(value: Any) = dependencies.put("mraidPreloadManager", value)
    fun setUserId(value: Any) = dependencies.put("userId", value)
    fun setDistributorId(value: Any) = dependencies.put("distributorId", value)
    fun setPlatformData(value: Any) = dependencies.put("platformData", value)
    fun setPreloadedData(value: Any) = dependencies.put("preloadedData", value)
    fun setImageCacheManager(value: Any) = dependencies.put("imageCacheManager", value)
}
