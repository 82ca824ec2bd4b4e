/*
 * Serializable record of a preloaded offer's VAST XML and media URL, stored in the offer journal
 * keyed by offer id.
 */
package com.draratix.android.sdk.api.data

import java.io.Serializable

data class OfferCacheEntity(val vastXml: String, val mediaUrl: String) : Serializable
