/*
 * Serializable record of where a cached media file was written, stored in the asset journal keyed
 * by media URL.
 */
package com.draratix.android.sdk.api.data

import java.io.Serializable

data class AssetCacheEntity(val path: String) : Serializable
