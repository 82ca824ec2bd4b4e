/*
 * Contract for preparing presentation and showing the ad of one placement.
 */
package com.draratix.android.sdk.presentation

import com.draratix.android.sdk.placement.PlacementImpl

interface PresentationControllerIf {
    fun initialize()
    fun showAd(placement: PlacementImpl)
}
