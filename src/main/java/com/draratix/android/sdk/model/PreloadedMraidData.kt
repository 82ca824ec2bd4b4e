/*
 * Reports the preloaded MRAID URL, or null before any preload has finished.
 */
package com.draratix.android.sdk.model

import com.draratix.android.sdk.preload.MraidController

class PreloadedMraidData(private val mraidController: MraidController) {
    fun toJSON() = mraidController.url
}
