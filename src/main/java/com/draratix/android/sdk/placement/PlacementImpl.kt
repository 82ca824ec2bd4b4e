/*
 * Placement that forwards loadAd and showAd to the delegator along with its own name.
 * isAdAvailable starts false and is changed only when PlacementController relays the page's
 * report.
 */
package com.draratix.android.sdk.placement

class PlacementImpl(private val placementDelegator: PlacementDelegator, override val name: String) : Placement {
    override var isAdAvailable = false

    override fun loadAd() = placementDelegator.loadAd(name)

    override fun showAd() = placementDelegator.showAd(name)

    interface PlacementDelegator {
        fun getPlacement(placementName: String): Placement
        fun loadAd(placementName: String)
        fun showAd(placementName: String)
    }
}
