/*
 * Public handle for one ad slot: its name, whether an ad is ready, and the load and show actions.
 */
package com.draratix.android.sdk.placement

interface Placement {
    val name: String
    val isAdAvailable: Boolean
    fun loadAd()
    fun showAd()
}
